/*
 * Shows a one-button error dialog. Its confirm button sends the user back into the login flow
 * through LoginGate.
 */
package com.cloud.reader.zone.session.login;

import android.app.Activity;
import android.content.DialogInterface;

import com.cloud.reader.zone.account.LoginGate;
import com.obnoren.dialog.CommonDialog.AlertDialogBuilder;
import com.toutiao.reader.R;

 public class LoginDialogs {

    public static void showLoginError(final Activity activity, String message,
            final LoginGate.LoginCallback loginCallback) {
        // Skipped when the activity is null or finishing, so no dialog is shown over a closing
        // screen.
        if ((activity != null) && (!activity.isFinishing())) {
            AlertDialogBuilder builder = new AlertDialogBuilder(
                    activity);
            builder.setTitle(R.string.hite_humoral);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.common_btn_confirm,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {
                            // Confirming calls requireLogin with true and the caller's callback,
                            // which LoginUiTask passes as null.
                            LoginGate
                            .getInstance()
                            .requireLogin(
                                    activity,
                                    true, loginCallback);
                        }
                    });

            builder.show();
        }
    }
}
