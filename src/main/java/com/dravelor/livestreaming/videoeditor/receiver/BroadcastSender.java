/*
 * Sends implicit broadcasts from the application context, either with only an action or with a
 * file path under the "path" extra key.
 */
package com.dravelor.livestreaming.videoeditor.receiver;

import android.content.Intent;

import com.dravelor.livestreaming.videoeditor.BaseApplication;

public class BroadcastSender {

	public static void sendAction(String action) {
		Intent intent = new Intent();
		intent.setAction(action);
		BaseApplication.getContext().sendBroadcast(intent);
	}
	public static void sendActionWithPath(String action, String path) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.putExtra("path", path);
		BaseApplication.getContext().sendBroadcast(intent);
	}

}
