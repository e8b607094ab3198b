/*
 * Checks for a newer app build through UpdateAgent and offers it to the user. checkUpdate wraps
 * the caller's UpdateCallback in a CheckUpdateListener, which turns the agent's result state into
 * one of the three callback methods. The caller can then pass the reported URL, note and file name
 * to showUpdateDialog, which queues a download through ActionDispatcher on confirmation. The
 * activity given to create is kept and used for both the check and the dialog.
 */
package com.cloud.reader.update;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.baidu.kirin.CheckUpdateListener;
import com.baidu.kirin.objects.KirinCheckState;
import com.cloud.reader.download.DownloadTask;
import com.cloud.reader.zone.ndaction.ActionDispatcher;
import com.toutiao.reader.R;
import com.obnoren.analytics.UpdateAgent;
import com.obnoren.dialog.CommonDialog;

import java.util.HashMap;

public class UpdateChecker {
	
	static {
		if (TextUtils.equals("xiaoshuotoutiao", "developer")) {
			UpdateAgent.getInstance().enableTestMode();
		}
	}
	
	private Activity activity;

	public static UpdateChecker create(@NonNull Activity activity) {
		return new UpdateChecker(activity);
	}

	private UpdateChecker(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * checkForce is passed straight to UpdateAgent. The result arrives later through
	 * UpdateResponseListener, not as a return value.
	 */
	public void checkUpdate(boolean checkForce, UpdateCallback callback) {
		UpdateAgent.getInstance().checkUpdate(activity, checkForce, new UpdateResponseListener(callback));
	}
	
	public void showUpdateDialog(final String appUrl, final String note, final String fileName) {
		CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(activity);
		builder.setTitle(R.string.tip_title_update);
		builder.setMessage(note);
		builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// With an empty URL nothing is downloaded, but the agent is still told of the
				// choice below.
				if (!TextUtils.isEmpty(appUrl)) {
    				DownloadTask dt = new DownloadTask();
    				// The URL travels in the task's link field and fileName in its name
    				// field.
    				dt.setLink(appUrl);
    				dt.setName(fileName);
    				dt.setType(1);
    				dt.setInstallState(1);
    				ActionDispatcher.downloadWithData(activity, false, dt);
    			}
				UpdateAgent.getInstance().promptUpdateChoice(activity);
			}
		});
		// Declining only closes the dialog; the agent is not told.
		builder.setNegativeButton(R.string.wait, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {}
		});
		builder.show();
	}
	
	private static class UpdateResponseListener implements CheckUpdateListener {

		private UpdateCallback callback;
		
		public UpdateResponseListener(UpdateCallback callback) {
			super();
			this.callback = callback;
		}

		@Override
		public void checkUpdateResponse(KirinCheckState state, HashMap<String, String> info) {
			// States other than these three are ignored, and a null callback receives nothing.
			// info is read only when a newer version is found.
			switch (state) {
			case ALREADY_UP_TO_DATE:
				if (callback != null) {
					callback.onAlreadyLatest();
				}
				break;
			case ERROR_CHECK_VERSION:
				if (callback != null) {
					callback.onCheckFailed();
				}
				break;
			case NEWER_VERSION_FOUND:
				String type = info.get("updatetype");
				String note = info.get("note");
				String time = info.get("time");
				String appUrl = info.get("appurl");
				String appName = info.get("appname");
				String version = info.get("version");
				String buildId = info.get("buildid");
				String attach = info.get("attach");
				// Joins app name and version with an underscore; for example, "reader" and "2.1"
				// give "reader_2.1". A missing key appears as "null".
				String fileName = appName + "_" + version;
				if (callback != null) {
					callback.onUpdateFound(type, appUrl, note, fileName);
				}
				break;
			default:
				break;
			}
		}
		
	}
	
}
