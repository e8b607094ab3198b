/*
 * Shows a single dialog chosen by the dialogId extra, with no transition animation, and closes
 * itself when that dialog is dismissed. Callers start it for a result: only the retry dialog's
 * retry button sets RESULT_OK, so cancelling or dismissing returns the default cancelled result.
 * The binding-success and login-fail dialogs render the message extra as HTML.
 */
package com.cloud.reader.zone.account;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.os.Bundle;

import com.cloud.reader.BaseActivity;
import com.toutiao.reader.R;
import com.obnoren.dialog.CommonDialog;
import com.obnoren.html.HtmlUtils;

public class ShowResultActivity extends BaseActivity {

	/**
	 * Extra keys read in initData; KEY_MESSAGE is used only by the two dialogs that show a
	 * message.
	 */
	public static final String KEY_DIALOG_ID = "dialogId";
	public static final String KEY_MESSAGE = "message";
	public static final int DIALOG_BINDING_SUCCESS = 1;
	public static final int DIALOG_LOGIN_FAIL = 2;
	public static final int DIALOG_RETRY = 3;
	/**
	 * -1 means no dialog was requested, and onCreate then calls finish.
	 */
	private int dialogId = -1;
	private String message;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData();
		if(dialogId < 0){
			finish();
		}
		// showDialog routes through onCreateDialog below with this same id.
		showDialog(dialogId);

	}
	
	private void initData() {
		dialogId = getIntent().getIntExtra(KEY_DIALOG_ID, -1);
		message = getIntent().getStringExtra(KEY_MESSAGE);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		CommonDialog.AlertDialogBuilder alertDialogBuilder = null;
		Dialog dialog = null;
		
		switch (id) {
		case DIALOG_BINDING_SUCCESS:
			alertDialogBuilder = new CommonDialog.AlertDialogBuilder(this);
			alertDialogBuilder.setTitle(R.string.congratulations);
			alertDialogBuilder.setMessage(HtmlUtils.fromHtml(message, null));
			alertDialogBuilder.setPositiveButton(R.string.know, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			dialog =  alertDialogBuilder.create();
			break;
			
		case DIALOG_LOGIN_FAIL:
			alertDialogBuilder = new CommonDialog.AlertDialogBuilder(this);
			alertDialogBuilder.setTitle(R.string.account_login_fail);
			alertDialogBuilder.setMessage(HtmlUtils.fromHtml(message, null));
			alertDialogBuilder.setPositiveButton(R.string.know, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			dialog = alertDialogBuilder.create();
			break;
			
		case DIALOG_RETRY:
			alertDialogBuilder = new CommonDialog.AlertDialogBuilder(this);
			alertDialogBuilder.setTitle(R.string.net_process);
			alertDialogBuilder.setPositiveButton(R.string.label_retry, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// This is the only result the activity sets; callers such as
							// InputPhoneNumberActivity and AccountEditor resend or refresh only
							// when they receive it.
							ShowResultActivity.this.setResult(RESULT_OK);
						}
					});
			alertDialogBuilder.setNegativeButton(R.string.opt_cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dialog = alertDialogBuilder.create();
			break;

		default:
			break;
		}
		
		if(dialog != null){
			// Every dialog built above finishes the activity when it is dismissed, so closing the
			// dialog also closes this screen.
			dialog.setOnDismissListener(new OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					ShowResultActivity.this.finish();
				}
			});
		}

		// Unknown ids fall back to the framework's default, which returns null.
		return dialog != null ? dialog : super.onCreateDialog(id);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void enterAnimation() {
		// Both directions use R.anim.none, so only the dialog itself appears to open and close.
		overridePendingTransition(R.anim.none, R.anim.none);	
	}
	
	@Override
	protected void exitAnimation() {
		overridePendingTransition(R.anim.none, R.anim.none);
	}
}
