/*
 * Feeds a RecyclerView of pictures that sit under one header row, with an optional native ad row,
 * and tracks which pictures are selected. Three backing lists (all, edited and original) hold
 * every known picture. setType copies the list chosen by the current PictureFilter into
 * mPictureItems, and dataSetChanged rebuilds mRecyclerItems from it as header, pictures and ad.
 * Holders report taps through PictureClickListener, and ListChangeListener hears about list and
 * selection changes.
 */
package com.dravelor.livestreaming.videoeditor.fragment.picture.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.recyclerview.widget.RecyclerView;

import com.android.library.admatrix.AdListener;
import com.android.library.admatrix.AdUnits;
import com.android.library.admatrix.ads.nativead.NativeAdHolder;
import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.activities.PicturePreviewActivity;
import com.dravelor.livestreaming.videoeditor.config.AdConfig;
import com.dravelor.livestreaming.videoeditor.picture.listener.ListChangeListener;
import com.dravelor.livestreaming.videoeditor.picture.listener.PictureClickListener;
import com.dravelor.livestreaming.videoeditor.picture.model.PictureItem;
import com.dravelor.livestreaming.videoeditor.util.FileUtils;
import com.dravelor.livestreaming.videoeditor.util.Logger;

import java.util.ArrayList;

public class PictureAdapter
    extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    implements PictureClickListener {

  public static final int VIEW_ITEM_TYPE = 0;
  public static final int HEAD_ITEM_TYPE = 1;
  public static final int NATIVE_ITEM_TYPE = 2;
  private final Context mContext;
  private final ListChangeListener mListener;
  /**
   * Holds the rows in display order. A Logger instance marks the header, PictureItem objects are
   * pictures and the NativeAdHolder is the ad row; getItemViewType depends on these exact classes.
   */
  private final ArrayList<Object> mRecyclerItems;
  /**
   * Holds the pictures now shown, refilled from one backing list by setType. Their rows in
   * mRecyclerItems are shifted by the header and, when present, the ad.
   */
  private final ArrayList<PictureItem> mPictureItems;
  /**
   * Keeps pictures in the order they were checked; each item's selected index is its place in this
   * list.
   */
  private final ArrayList<PictureItem> mSelectedItems;
  private final ArrayList<PictureItem> mAllItems;
  private final ArrayList<PictureItem> mEditedItems;
  private final ArrayList<PictureItem> mOriginalItems;
  private NativeAdHolder mNativeAds;
  private PictureFilter mType;

  public PictureAdapter(Context context, ListChangeListener listener) {
    mContext = context;
    mListener = listener;
    mType = PictureFilter.ALL;
    mRecyclerItems = new ArrayList<>();
    mPictureItems = new ArrayList<>();
    mSelectedItems = new ArrayList<>();
    mAllItems = new ArrayList<>();
    mEditedItems = new ArrayList<>();
    mOriginalItems = new ArrayList<>();
    initAds();
  }

  /**
   * The header is added first every time, so an empty filter still shows one row. Once the ad has
   * loaded, adsIndex 0 puts it right after the first picture: three pictures give header, picture
   * 1, ad, picture 2, picture 3. Before the ad loads, or after it fails, no ad row is added.
   */
  private void dataSetChanged() {
    mRecyclerItems.clear();
    mRecyclerItems.add(new Logger());
    if (mPictureItems.size() > 0) {
      int adsIndex = -1;
      if (mNativeAds != null && mNativeAds.isLoaded()) {
        adsIndex = 0;
      }
      for (int i = 0; i < mPictureItems.size(); i++) {
        mRecyclerItems.add(mPictureItems.get(i));
        if (i == adsIndex) {
          mRecyclerItems.add(mNativeAds);
        }
      }
    }
    notifyDataSetChanged();
  }

  /**
   * Picks the backing list for mType; any value without its own case falls back to all pictures.
   */
  private ArrayList<PictureItem> getCurrentList() {
    ArrayList<PictureItem> items;
    switch (mType) {
      case EDITED:
        items = mEditedItems;
        break;
      case ORIGINAL:
        items = mOriginalItems;
        break;
      case ALL:
      default:
        items = mAllItems;
        break;
    }
    return items;
  }

  /**
   * Returns null at the header and ad positions, so callers must check the result.
   */
  private PictureItem getItem(int position) {
    Object object = mRecyclerItems.get(position);
    if (object instanceof PictureItem) {
      return (PictureItem) object;
    }
    return null;
  }

  /**
   * The loaded and failed callbacks both rebuild the rows, so the ad row appears once it is ready.
   */
  private void initAds() {
    mNativeAds = new NativeAdHolder(mContext);
    mNativeAds.setAdUnit(AdUnits.fromConfig(AdConfig.getUnitId(AdConfig.PICTURE_NATIVE)));

    mNativeAds.setNativeLayoutId(R.layout.na_complex_cover_banner_layout);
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

  /**
   * Removes only the first item whose path equals the given one; if nothing matches, the list is
   * left as it was.
   */
  private void removeItemFromList(ArrayList<PictureItem> items, String path) {
    int index = -1;
    for (int i = 0; i < items.size(); i++) {
      final PictureItem next = items.get(i);
      if (next.getPath().equals(path)) {
        index = i;
        break;
      }
    }
    if (index != -1) {
      items.remove(index);
    }
  }

  /**
   * The item goes to the front of its lists, and isEdited() picks edited or original. setType
   * then clears the selection.
   */
  public void addItem(String path, boolean isEdited) {
    synchronized (mPictureItems) {
      // A path with no file behind it is ignored, with no refresh and no listener call.
      if (FileUtils.exists(path)) {
        final PictureItem item = new PictureItem(path, isEdited);
        mAllItems.add(0, item);
        if (item.isEdited()) {
          mEditedItems.add(0, item);
        } else {
          mOriginalItems.add(0, item);
        }
        setType(mType);
      }
    }
  }

  /**
   * getAdapterPosition() is the position last bound, so that row is refreshed. The listener is
   * told that nothing is selected.
   */
  public void deselectAll() {
    for (PictureItem item : mSelectedItems) {
      item.setSelectedIndex(-1);
      notifyItemChanged(item.getAdapterPosition());
    }
    mSelectedItems.clear();
    if (mListener != null) {
      mListener.onSelectChanged(0);
    }
  }

  @Override
  public int getItemCount() {
    return mRecyclerItems.size();
  }

  @Override
  public int getItemViewType(int position) {
    if (mRecyclerItems.get(position) instanceof Logger) {
      return HEAD_ITEM_TYPE;
    } else if (mRecyclerItems.get(position) instanceof NativeAdHolder) {
      return NATIVE_ITEM_TYPE;
    }
    return VIEW_ITEM_TYPE;
  }

  /**
   * Counts only the pictures in the current filter, unlike getItemCount, which also counts the
   * header and the ad.
   */
  public int getRealItemCount() {
    return mPictureItems.size();
  }

  /**
   * Returns the adapter's own list, which setType, deselectAll and removeAllSelected clear in
   * place.
   */
  public ArrayList<PictureItem> getSelectedItems() {
    return mSelectedItems;
  }

  public void initList(ArrayList<PictureItem> allItems, ArrayList<PictureItem> editedItems,
      ArrayList<PictureItem> originalItems) {
    mAllItems.addAll(allItems);
    mEditedItems.addAll(editedItems);
    mOriginalItems.addAll(originalItems);
    setType(mType);
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    // The header label is the filter's format string, filled in with the number of pictures shown.
    if (holder instanceof HeadItemHolder) {
      ((HeadItemHolder) holder).setText(mContext.getString(mType.labelRes, mPictureItems.size()));
    } else if (holder instanceof PictureItemHolder) {
      // Storing the bound position in the item lets the selection code redraw that row later with
      // notifyItemChanged.
      PictureItem item = getItem(position);
      if (item != null) {
        item.setAdapterPosition(position);
        ((PictureItemHolder) holder).build(mContext, item);
      }
    } else if (holder instanceof NativeItemHolder) {
      if (mRecyclerItems.get(position) instanceof NativeAdHolder) {
        ((NativeItemHolder) holder).bindNative(
            (NativeAdHolder) mRecyclerItems.get(position));
      }
    }
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    if (viewType == HEAD_ITEM_TYPE) {
      return new HeadItemHolder(LayoutInflater.from(mContext)
          .inflate(R.layout.item_list_header, parent, false), this);
    }
    if (viewType == NATIVE_ITEM_TYPE) {
      return new NativeItemHolder(
          LayoutInflater.from(mContext).inflate(R.layout.native_list_item_banner, parent, false));
    }
    return new PictureItemHolder(
        LayoutInflater.from(mContext).inflate(R.layout.item_picture, parent, false), this);
  }

  @Override
  public void onHeadItemClicked(final HeadItemHolder holder) {
    // Lists the three filters with their counts. The order ALL, ORIGINAL, EDITED must match the
    // position switch below, where position 0 or any unexpected position picks ALL.
    final ListPopupWindow popupWindow = new ListPopupWindow(mContext);
    ArrayList<String> items = new ArrayList<>();
    items.add(mContext.getString(PictureFilter.ALL.labelRes, mAllItems.size()));
    items.add(mContext.getString(PictureFilter.ORIGINAL.labelRes, mOriginalItems.size()));
    items.add(mContext.getString(PictureFilter.EDITED.labelRes, mEditedItems.size()));
    PopupListAdapter adapter = new PopupListAdapter(mContext, items);

    popupWindow.setAdapter(adapter);
    popupWindow.setAnchorView(holder.selectLayout);

    popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
          default: {
            setType(PictureFilter.ALL);
            break;
          }
          case 1: {
            setType(PictureFilter.ORIGINAL);
            break;
          }
          case 2: {
            setType(PictureFilter.EDITED);
            break;
          }
        }
        popupWindow.dismiss();
      }
    });
    popupWindow.setModal(true);
    popupWindow.setBackgroundDrawable(new BitmapDrawable());
    popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
    popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
      @Override
      public void onDismiss() {
        holder.dividerView.setVisibility(View.GONE);
      }
    });
    holder.dividerView.setVisibility(View.VISIBLE);
    popupWindow.show();
  }

  /**
   * Toggles the item, then renumbers so the indexes stay 0..n-1 in selection order. For example,
   * with A, B, C selected, removing B leaves A=0 and C=1, shown as 1 and 2.
   */
  @Override
  public void onPictureCheckClicked(PictureItemHolder holder) {
    synchronized (mSelectedItems) {
      if (holder.item.isSelected()) {
        holder.item.setSelectedIndex(-1);
        mSelectedItems.remove(holder.item);
        // The removed item's row is redrawn here because the loop below only touches items that
        // are still selected.
        notifyItemChanged(holder.item.getAdapterPosition());
      } else {
        mSelectedItems.add(holder.item);
      }
      // Runs after both adding and removing, so every remaining item gets a fresh index and its
      // row is redrawn.
      for (int i = 0; i < mSelectedItems.size(); i++) {
        PictureItem item = mSelectedItems.get(i);
        item.setSelectedIndex(i);
        notifyItemChanged(item.getAdapterPosition());
      }
      if (mListener != null) {
        mListener.onSelectChanged(mSelectedItems.size());
      }
    }
  }

  @Override
  public void onPictureItemClicked(PictureItemHolder holder) {
    // The preview gets only the current filter's paths and starts at the tapped picture's place in
    // that list, not at its row position.
    int pos = mPictureItems.indexOf(holder.item);
    final ArrayList<String> paths = new ArrayList<>(mPictureItems.size());

    for (PictureItem item : mPictureItems) {
      paths.add(item.getPath());
    }
    PicturePreviewActivity.open(mContext, paths, pos);
  }

  /**
   * Drops the selected items from every backing list. setType then rebuilds the shown list and
   * reports an empty selection. No files are touched here.
   */
  public void removeAllSelected() {
    mAllItems.removeAll(mSelectedItems);
    mEditedItems.removeAll(mSelectedItems);
    mOriginalItems.removeAll(mSelectedItems);
    mSelectedItems.clear();
    setType(mType);
  }

  /**
   * A path among the shown pictures is removed from every list, and the rows are rebuilt. A path
   * found only in a hidden filter is removed from the backing lists with no rebuild. onListChanged
   * fires in both cases, even when nothing matched.
   */
  public void removeItem(String path) {
    synchronized (mPictureItems) {
      int index = -1;
      for (int i = 0; i < mPictureItems.size(); i++) {
        if (mPictureItems.get(i).getPath().equals(path)) {
          index = i;
          break;
        }
      }
      if (index != -1) {
        PictureItem item = mPictureItems.get(index);
        mAllItems.remove(item);
        mOriginalItems.remove(item);
        mEditedItems.remove(item);
        mPictureItems.remove(item);
        dataSetChanged();
      } else {
        removeItemFromList(mAllItems, path);
        removeItemFromList(mOriginalItems, path);
        removeItemFromList(mEditedItems, path);
      }
      if (mListener != null) {
        mListener.onListChanged();
      }
    }
  }

  /**
   * Any call, even with the same filter, resets every selected index to -1 and empties the
   * selection before the shown list is refilled. The listener hears the list change first, then a
   * selection count of 0.
   */
  public void setType(PictureFilter type) {
    mType = type;
    for (PictureItem item : mSelectedItems) {
      item.setSelectedIndex(-1);
    }
    mSelectedItems.clear();
    mPictureItems.clear();
    mPictureItems.addAll(getCurrentList());
    if (mListener != null) {
      mListener.onListChanged();
      mListener.onSelectChanged(0);
    }
    dataSetChanged();
  }
}
