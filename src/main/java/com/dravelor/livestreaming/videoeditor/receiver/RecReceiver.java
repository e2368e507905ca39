/*
 * Turns notification broadcasts into actions: screenshot actions open preview, share, edit or
 * delete screens for a file path, while recording, home, live and exit actions become command
 * strings sent to RecService. Action names are matched ignoring case. The file path comes from a
 * bundle stored in the intent under the action name itself. Most branches also collapse the status
 * bar.
 */
package com.dravelor.livestreaming.videoeditor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.activities.EditPictureActivity;
import com.dravelor.livestreaming.videoeditor.activities.PicturePreviewActivity;
import com.dravelor.livestreaming.videoeditor.service.RecService;
import com.dravelor.livestreaming.videoeditor.ui.dialog.FileDeleteDialog;
import com.dravelor.livestreaming.videoeditor.ui.dialog.ShareDialog2;
import com.dravelor.livestreaming.videoeditor.util.DeviceUtils;
import com.dravelor.livestreaming.videoeditor.util.Logger;

import java.util.ArrayList;

public class RecReceiver extends BroadcastReceiver {

	/**
	 * Key inside the per-action bundle, read by getFilePathFromBundle.
	 */
	public static String EXTRA_FILE_PATH = "file_path";

	public static String ACTION_START_RECORD = "com.screen.recorder.notification.START_RECORD";
	public static String ACTION_PAUSE_RECORD = "com.screen.recorder.notification.PAUSE_RECORDER";
	public static String ACTION_RESUME_RECORD = "com.screen.recorder.notification.RESUME_RECORDER";
	public static String ACTION_STOP_RECORD = "com.screen.recorder.notification.STOP_RECORDER";
	public static String ACTION_OPEN_TOOL = "com.screen.recorder.notification.OPEN_TOOL";

	public static String ACTION_GO_HOME = "com.screen.recorder.notification.GO_HOME";
	public static String ACTION_ENTER_HOME = "com.screen.recorder.notification.ENTER_HOME";
	public static String ACTION_LIVE_STREAM = "com.screen.recorder.notification.LIVE_STREAM";
	public static String ACTION_CLOSE_NOTIFICATION = "com.screen.recorder.notification.CLOSE_NOTIFICATION";

	public static String ACTION_OPEN_SCREENSHOT = "com.screen.recorder.notification.OPEN_SCREENSHOT";
	public static String ACTION_SHARE_SCREENSHOT = "com.screen.recorder.notification.SHARE_SCREENSHOT";
	public static String ACTION_EDIT_SCREENSHOT = "com.screen.recorder.notification.EDIT_SCREENSHOT";
	public static String ACTION_DELETE_SCREENSHOT = "com.screen.recorder.notification.DELETE_SCREENSHOT";


	@Override
	public void onReceive(final Context context, Intent intent) {
		String action = intent.getAction();
		// An intent without an action has nothing to dispatch on.
		if (TextUtils.isEmpty(action)) {
			return;
		}

		// Null when no bundle is stored under this action; the branches below pass it on as is.
		final String filePath = getFilePathFromBundle(action, intent);
		Logger.log("onReceive " + action + " __ " + filePath);

		// The two chains test disjoint action sets, so at most one branch across both runs for any
		// intent.
		if (action.equalsIgnoreCase(ACTION_OPEN_SCREENSHOT)) {
			PicturePreviewActivity.open(context, filePath);
			DeviceUtils.collapseStatusBar(context);
		} else if (action.equalsIgnoreCase(ACTION_SHARE_SCREENSHOT)) {
			ShareDialog2.show(context, ShareDialog2.ShareKind.IMAGE, filePath);
			DeviceUtils.collapseStatusBar(context);
		} else if (action.equalsIgnoreCase(ACTION_DELETE_SCREENSHOT)) {
			ArrayList<String> filePathList = new ArrayList<>();
			filePathList.add(filePath);
			// The plural title is filled with a count of 1 because the list holds exactly one
			// file.
			String title = String.format(context.getString(R.string.dialog_title_file_deletion_plural), 1);
			FileDeleteDialog.showForFiles(context, filePathList, title, context.getString(R.string.dialog_message_file_deletion), new FileDeleteDialog.Callback() {
				@Override
				public void onDeleted() {
					// Once the dialog reports the deletion, the removed path is broadcast under
					// the "path" extra.
					BroadcastSender.sendActionWithPath("record.receiver.BROADCAST_REMOVE_SCREEN_SHOT", filePath);
				}
			});
			DeviceUtils.collapseStatusBar(context);
		} else if (action.equalsIgnoreCase(ACTION_EDIT_SCREENSHOT)) {
			EditPictureActivity.startEditActivity(context, filePath);
			DeviceUtils.collapseStatusBar(context);
		} else if (action.equalsIgnoreCase(ACTION_GO_HOME)) {
			DeviceUtils.collapseStatusBar(context);
			RecService.sendCommand(context, "RecService.CMD_SCREEN_SHOT");
		} else if (action.equalsIgnoreCase(ACTION_ENTER_HOME)) {
			DeviceUtils.collapseStatusBar(context);
			RecService.sendCommand(context, "RecService.CMD_NOTI_GO_HOME");
		}

		if (action.equalsIgnoreCase(ACTION_LIVE_STREAM)) {
			DeviceUtils.collapseStatusBar(context);
			RecService.sendCommand(context, "RecService.CMD_NOTI_LIVE");
		} else if (action.equalsIgnoreCase(ACTION_CLOSE_NOTIFICATION)) {
			// Closing the notification sends the exit command without collapsing the status bar.
			RecService.sendCommand(context, "RecService.CMD_NOTI_EXIT");
		} else if (isRecordAction(action)) {
			// Every action accepted by isRecordAction has a mapping, so the command is non-null
			// here.
			String command = mapActionToCommand(action);
			if (!TextUtils.isEmpty(command)) {
				RecService.sendCommand(context, command);
				DeviceUtils.collapseStatusBar(context);
			}
		}
	}

	/**
	 * True only for the five recording and tool actions, compared ignoring case; null or empty
	 * input gives false.
	 */
	public boolean isRecordAction(String action) {
		return !TextUtils.isEmpty(action) && (action.equalsIgnoreCase(ACTION_START_RECORD)
				|| action.equalsIgnoreCase(ACTION_PAUSE_RECORD)
				|| action.equalsIgnoreCase(ACTION_RESUME_RECORD)
				|| action.equalsIgnoreCase(ACTION_STOP_RECORD)
				|| action.equalsIgnoreCase(ACTION_OPEN_TOOL));
	}

	/**
	 * Maps a recording action to its RecService command string, ignoring case; any other action,
	 * null included, returns null.
	 */
	public String mapActionToCommand(String action) {
		if (ACTION_START_RECORD.equalsIgnoreCase(action)) {
			return "RecService.CMD_START_RECORD";
		} else if (ACTION_PAUSE_RECORD.equalsIgnoreCase(action)) {
			return "RecService.CMD_PAUSE_RECORD";
		} else if (ACTION_RESUME_RECORD.equalsIgnoreCase(action)) {
			return "RecService.CMD_RESUME_RECORD";
		} else if (ACTION_STOP_RECORD.equalsIgnoreCase(action)) {
			return "RecService.CMD_STOP_RECORD";
		} else if (ACTION_OPEN_TOOL.equalsIgnoreCase(action)) {
			return "RecService.CMD_OPEN_TOOL";
		}

		return null;
	}

	/**
	 * Example: an intent with ACTION_OPEN_SCREENSHOT must carry its path in a bundle stored under
	 * that same action name, keyed there by EXTRA_FILE_PATH.
	 */
	public String getFilePathFromBundle(String action, Intent intent) {
		final Bundle bundle = intent.getBundleExtra(action);
		if (null != bundle) {
			return bundle.getString(EXTRA_FILE_PATH);
		}

		return null;
	}
}
