/*
 * Opens FileTransferActivity in one of two modes. Wi-Fi transfer is rooted at the app root with
 * ExcludeDirFilter, and typeface transfer is rooted at the typeface folder with no filter.
 */
package com.cloud.reader.ftp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cloud.base.util.file.PathUtil;
import com.toutiao.reader.R;

public class FtpLauncher {

    public static void start(Activity activity, boolean isWifiTransfer, int requestCode) {
        Intent intent = new Intent(activity, FileTransferActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("key_ftp_title", activity.getString(isWifiTransfer ? R.string.title_wifi_transfer : R.string.title_file_transfer_typeface));
        bundle.putString("key_ftp_path", isWifiTransfer ? PathUtil.getRootDir() : PathUtil.resolvePath(activity.getString(R.string.label_typeface)));
        // An empty class name makes the activity skip loading a filter.
        bundle.putString("key_ftp_filter", isWifiTransfer ? ExcludeDirFilter.class.getName() : "");
        intent.putExtras(bundle);
        // A requestCode of 0 or less opens the screen without waiting for a result.
        if (requestCode > 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }
}
