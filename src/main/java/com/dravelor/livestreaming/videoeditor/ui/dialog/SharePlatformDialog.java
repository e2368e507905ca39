/*
 * Offers three streaming platforms in a titled popup with a close button and reports the chosen
 * one to a PlatformListener. Each tap maps a view id to a StreamPlatform value, notifies the
 * listener when one is set, then dismisses the popup.
 */
package com.dravelor.livestreaming.videoeditor.ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.platform.StreamPlatform;

public class SharePlatformDialog extends RecPopupDialog implements View.OnClickListener {
	/**
	 * Set through setListener after construction; while it is null, a tap still dismisses the
	 * popup but reports nothing.
	 */
	private PlatformListener listener;

	public interface PlatformListener {
		void onPlatformSelected(StreamPlatform platform);
	}

	public SharePlatformDialog(@NonNull Context context) {
		super(context);
		setTitle(R.string.stream_share);
		setCanceledOnTouchOutside(true);
		setCloseButtonVisibility(true);
		View centreView = LayoutInflater.from(context).inflate(R.layout.dialog_stream_platform, null);
		centreView.findViewById(R.id.facebook1).setOnClickListener(this);
		centreView.findViewById(R.id.youtube).setOnClickListener(this);
		centreView.findViewById(R.id.twitch).setOnClickListener(this);
		setPanelView(centreView);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.facebook1:
				if (listener != null) {
					listener.onPlatformSelected(StreamPlatform.FACEBOOK);
				}
				break;
			case R.id.youtube:
				if (listener != null) {
					listener.onPlatformSelected(StreamPlatform.YOUTUBE);
				}
				break;
			case R.id.twitch:
				if (listener != null) {
					listener.onPlatformSelected(StreamPlatform.TWITCH);
				}
				break;
			default:
				// An unrecognised view id returns early, so the popup stays open.
				return;
		}
		this.dismissPopup();
	}

	public void setListener(PlatformListener listener) {
		this.listener = listener;
	}
}
