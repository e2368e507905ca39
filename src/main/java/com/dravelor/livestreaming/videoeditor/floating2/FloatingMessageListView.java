/*
 * Fixed-size overlay window holding a RecyclerView of messages, placed beside the toggle tab using
 * the same dimension resources as that tab. Orientation is read on construction, on show and on
 * each configuration change, and each read sets both the window position and the list's
 * reverse-layout flag. setMessages copies the given list into the adapter, which formats each
 * entry when it is bound.
 */
package com.dravelor.livestreaming.videoeditor.floating2;

import android.content.Context;
import android.content.res.Configuration;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.encoder.StreamAddress;
import com.dravelor.livestreaming.videoeditor.receiver.ConfigChangeNotifier;
import com.dravelor.livestreaming.videoeditor.util.DeviceUtils;
import com.dravelor.livestreaming.videoeditor.ui.StrokeTextView;

import java.util.ArrayList;

/**
 * Overlay list showing each StreamAddress as "name : text". While shown, it follows configuration
 * changes to re-place itself and flip the list direction.
 */
public class FloatingMessageListView extends FloatingWindow implements ConfigChangeNotifier.ConfigChangeListener {
    private RecyclerView recyclerView;
    private boolean isPortrait;
    private MessageAdapter adapter;
    private LinearLayoutManager layoutManager;

    public FloatingMessageListView(Context context) {
        super(context);
        // Size must be set before updateOffsets, which reads getWindowWidth and getWindowHeight.
        setWidth(this.context.getResources().getDimensionPixelOffset(R.dimen.floating_list_width));
        setHeight(this.context.getResources().getDimensionPixelOffset(R.dimen.floating_list_height));
        // isPortrait is true when screen height is at least screen width. It selects both the
        // placement and the reverse-layout setting.
        isPortrait = DeviceUtils.getScreenHeight(this.context) >= DeviceUtils.getScreenWidth(this.context);
        setContentView(createContentView());
        updateOffsets();
        updateLayoutDirection();
    }

    private View createContentView() {
        View contentView = LayoutInflater.from(context).inflate(R.layout.layout_list_messages, null);
        recyclerView = contentView.findViewById(R.id.list);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        // stackFromEnd fills the list from the bottom. Removing the item animator makes full
        // data-set refreshes redraw without change animations.
        layoutManager.setStackFromEnd(true);
        recyclerView.setItemAnimator(null);
        adapter = new MessageAdapter();
        recyclerView.setAdapter(adapter);
        return contentView;
    }

    /**
     * Shared by show and onConfigurationChanged; orientation is read again because the screen may
     * have rotated since the last call.
     */
    private void relayout() {
        isPortrait = DeviceUtils.getScreenHeight(context) >= DeviceUtils.getScreenWidth(context);
        updateOffsets();
        updateLayoutDirection();
        updateView();
    }

    /**
     * In the isPortrait case the list sits at the left, above the toggle: its y is the screen
     * height minus its own height, the toggle bottom margin and the toggle height. Otherwise it is
     * right-aligned and placed just below the toggle's bottom margin plus height.
     */
    private void updateOffsets() {
        if (isPortrait) {
            setPositionX(context.getResources().getDimensionPixelOffset(R.dimen.floating_toggle_offset_x));
            // For example screen height 1920, list height 600, toggle bottom margin 100 and toggle
            // height 80 give y 1140.
            setPositionY(DeviceUtils.getScreenHeight(context) - getWindowHeight() - context.getResources().getDimensionPixelOffset(R.dimen.floating_toggle_bottom)-context.getResources().getDimensionPixelOffset(R.dimen.floating_toggle_height));
        } else {
            // With screen width 1920, list width 600 and offset 20 the list starts at x 1300, the
            // same x FloatingToggleView computes as its expanded landscape position.
            setPositionX(DeviceUtils.getScreenWidth(context) - getWindowWidth() - context.getResources().getDimensionPixelOffset(R.dimen.floating_toggle_offset_x));
            setPositionY(context.getResources().getDimensionPixelOffset(R.dimen.floating_toggle_bottom) + context.getResources().getDimensionPixelOffset(R.dimen.floating_toggle_height));
        }
    }

    private void updateLayoutDirection() {
        // Items are in reverse order whenever isPortrait is false.
        layoutManager.setReverseLayout(!isPortrait);
    }

    @Override public void dismiss() {
        ConfigChangeNotifier.getInstance().removeListener(this);
        super.dismiss();
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        relayout();
    }

    @Override public void show() {
        // Registering comes first so later rotations are seen; once the window is shown the list
        // scrolls to its last item.
        ConfigChangeNotifier.getInstance().addListener(this);
        relayout();
        super.show();
        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
    }

    public void setMessages(ArrayList<StreamAddress> messages) {
        // Replaces the whole list; a null list leaves the current items in place.
        if (adapter != null) {
            adapter.setItems(messages);
        }
    }

    class MessageAdapter extends RecyclerView.Adapter<MessageViewHolder> {
        /**
         * The adapter's own copy, so later changes to the caller's list are not shown until
         * setMessages is called again.
         */
        private final ArrayList<StreamAddress> items = new ArrayList<>();

        @Override public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {
            holder.textView.setText(buildText(items.get(position)));
        }

        /**
         * A null message binds empty text; otherwise the name is coloured with colorPrimary and
         * followed by " : " and the text.
         */
        private SpannableStringBuilder buildText(StreamAddress message) {
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
            if (message != null) {
                String user = message.name ;
                String text =  message.text;
                SpannableString span = new SpannableString(user);
                span.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.colorPrimary)), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                stringBuilder.append(span).append(" : ").append(text);
            }
            return stringBuilder;
        }

        @NonNull @Override public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new MessageViewHolder(LayoutInflater.from(context).inflate(R.layout.view_comment_item, parent, false));
        }

        public void setItems(ArrayList<StreamAddress> messages) {
            if (messages != null) {
                items.clear();
                items.addAll(messages);
                notifyDataSetChanged();
            }
        }

        @Override public int getItemCount() {
            return items.size();
        }
    }

    class MessageViewHolder extends RecyclerView.ViewHolder {
        /**
         * Found by id text in each inflated item view.
         */
        StrokeTextView textView;

        public MessageViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.text);
        }
    }
}
