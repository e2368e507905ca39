/*
 * Shows grouped settings as one flat RecyclerView list of group captions, setting rows and an
 * optional native ad row. The constructor flattens the groups and then starts the ad load. The ad
 * listener's load and failure callbacks both rebuild the flat list, and every view type, bind and
 * count is read from that flat list. notifySettingItemChanged updates one row's hint in place
 * without a full rebuild.
 */
package com.dravelor.livestreaming.videoeditor.fragment.settings.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.android.library.admatrix.AdListener;
import com.android.library.admatrix.AdUnits;
import com.android.library.admatrix.ads.nativead.NativeAdHolder;
import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.config.AdConfig;
import com.dravelor.livestreaming.videoeditor.settings.item.Caption;
import com.dravelor.livestreaming.videoeditor.settings.item.ItemGroup;
import com.dravelor.livestreaming.videoeditor.settings.item.SettingItem;

import java.util.ArrayList;

public class SettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type ids returned by getItemViewType and matched in onCreateViewHolder; any type other
     * than header or native ad falls through to a setting row.
     */
    public static final int HEADER_ITEM = 0x00004001;
    public static final int SETTING_ITEM = 0x00004002;
    public static final int NATIVE_ITEM = 0x00004004;
    private final ArrayList<ItemGroup> mListItems;
    /**
     * Flattened rows in display order (Caption, SettingItem or NativeAdHolder objects), rebuilt
     * from mListItems by dataSetChanged.
     */
    private final ArrayList<Object> mRecycleItems;
    private final Context mContext;
    private NativeAdHolder mNativeAds;

    public SettingsAdapter(ArrayList<ItemGroup> item, Context context) {
        this.mListItems = item;
        this.mRecycleItems   = new ArrayList<>();
        this.mContext   = context;
        // Runs before initAds, so mNativeAds is still null here and the first list has no ad row.
        dataSetChanged();
        initAds();
    }

    /**
     * Rebuilds under a lock on the group list. Example: group A with two items and group B with
     * one, with the ad loaded, gives Caption A, a1, a2, ad, Caption B, b1, which is six rows.
     * Without a loaded ad, showPosition stays -1 and there are five rows.
     */
    private void dataSetChanged() {
        synchronized (mListItems) {
            mRecycleItems.clear();
            // once loaded, the native ad is placed after the first group
            int showPosition = -1;
            if(mNativeAds != null && mNativeAds.isLoaded()){
                showPosition = 0;
            }
            for (int i = 0; i < mListItems.size(); i++) {
                ItemGroup group = mListItems.get(i);
                mRecycleItems.add(new Caption(group.title));
                mRecycleItems.addAll(group.items);
                if (i == showPosition) {
                    mRecycleItems.add(mNativeAds);
                }
            }
            notifyDataSetChanged();
        }
    }

    private void initAds() {
        mNativeAds = new NativeAdHolder(mContext);
        mNativeAds.setNativeLayoutId(R.layout.settings_item_admob);
        mNativeAds.setAdUnit(AdUnits.fromId(AdConfig.getUnitId(AdConfig.SETTINGS_NATIVE)));
        mNativeAds.setListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                dataSetChanged();
            }

            @Override
            public void onAdFailedToLoad() {
                dataSetChanged();
            }
        });
        mNativeAds.loadAd();
    }

    @Override
    public int getItemCount() {
        return mRecycleItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (mRecycleItems.get(position) instanceof Caption) {
            return HEADER_ITEM;
        }

        if (mRecycleItems.get(position) instanceof NativeAdHolder) {
            return NATIVE_ITEM;
        }

        return SETTING_ITEM;
    }
    /**
     * Changes the hint of the first setting whose view id equals actionId and redraws only that
     * row. Later duplicates are left alone, and an unmatched id changes nothing.
     */
    public void notifySettingItemChanged(int actionId, String hint){
        for (int i=0; i<mRecycleItems.size(); i++) {
            Object obj = mRecycleItems.get(i);
            if (obj instanceof SettingItem) {
                SettingItem settingItem = (SettingItem) obj;
                if (settingItem.getViewId() == actionId) {
                    settingItem.setHint(hint);
                    notifyItemChanged(i);
                    break;
                }
            }
        }
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Each branch checks both the holder type and the row object type before casting, so a
        // mismatched pair binds nothing instead of throwing.
        if (holder instanceof SettingHeaderHolder) {
            if (mRecycleItems.get(position) instanceof Caption) {
                Caption caption = (Caption) mRecycleItems.get(position);
                ((SettingHeaderHolder) holder).init(caption.title);
            }
        } else if (holder instanceof SettingItemHolder) {
            if (mRecycleItems.get(position) instanceof SettingItem){
                SettingItem item = (SettingItem) mRecycleItems.get(position);
                if (item != null) {
                    ((SettingItemHolder) holder).bind(item);
                }
            }
        } else if (holder instanceof NativeSettingHolder) {
            if (mRecycleItems.get(position) instanceof NativeAdHolder) {
                NativeAdHolder adHolder = (NativeAdHolder) mRecycleItems.get(position);
                ((NativeSettingHolder) holder).bindNative(adHolder);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == HEADER_ITEM) {
            return new SettingHeaderHolder(LayoutInflater.from(mContext).inflate(R.layout.settings_item_header, parent, false));
        }
        if (viewType == NATIVE_ITEM) {
            // The ad row gets a bare FrameLayout built in code rather than an inflated layout.
            return new NativeSettingHolder(new FrameLayout(mContext));
        }
        return new SettingItemHolder(LayoutInflater.from(mContext).inflate(R.layout.settings_item_view, parent, false));
    }
}
