/*
 * Non-touchable overlay, sized to its content, that shows two counts. It places itself from
 * dimension resources and, while shown, listens for configuration changes to re-place itself and
 * refresh the window.
 */
package com.dravelor.livestreaming.videoeditor.floating2;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.receiver.ConfigChangeNotifier;
import com.dravelor.livestreaming.videoeditor.util.DeviceUtils;

public class FloatingCounterView extends FloatingWindow implements ConfigChangeNotifier.ConfigChangeListener {
    private TextView firstCountText;
    private TextView secondCountText;
    private View divider;
    private ImageView iconView;

    public FloatingCounterView(Context context) {
        super(context);
        setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setTouchable(false);
        setContentView(createContentView());
        updatePosition();
    }

    private View createContentView() {
        LinearLayout contentView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.layout_viewers_counter, null);
        iconView= contentView.findViewById(R.id.imageViewer);
        firstCountText = contentView.findViewById(R.id.tv_viewer_count);
        divider = contentView.findViewById(R.id.view_divider);
        secondCountText = contentView.findViewById(R.id.tv_stream_count);
        return contentView;
    }

    /**
     * Both orientations share the same x; landscape, judged by display height less than width,
     * takes the status bar height as y instead of the portrait y dimension.
     */
    private void updatePosition() {
        boolean isLandscape = DeviceUtils.getDisplayHeight(context) < DeviceUtils.getDisplayWidth(context);
        if (isLandscape) {
            setPositionX(context.getResources().getDimensionPixelOffset(R.dimen.floating_counter_position_x));
            setPositionY(DeviceUtils.getStatusBarHeight(context));
        } else {
            setPositionX(context.getResources().getDimensionPixelOffset(R.dimen.floating_counter_position_x));
            setPositionY(context.getResources().getDimensionPixelOffset(R.dimen.floating_counter_position_y));
        }
    }

    @Override public void dismiss() {
        ConfigChangeNotifier.getInstance().removeListener(this);
        super.dismiss();
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        updatePosition();
        // After re-placing, updateView is called so the shown window is refreshed at the new
        // position.
        super.updateView();
    }

    /**
     * Position is recomputed and the listener registered before showing, so the first placement
     * already matches the current orientation; dismiss removes the listener again.
     */
    @Override public void show() {
        updatePosition();
        ConfigChangeNotifier.getInstance().addListener(this);
        super.show();
    }

    /**
     * Negative counts are ignored and the previous text stays; setSecondCount follows the same
     * rule.
     */
    public void setFirstCount(int count) {
        if (count >= 0){
            this.firstCountText.setText(String.valueOf(count));
        }
    }

    public void setSecondCount(int count) {
        if (count >= 0){
            this.secondCountText.setText(String.valueOf(count));
        }
    }
}
