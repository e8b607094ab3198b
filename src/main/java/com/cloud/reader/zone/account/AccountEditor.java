/*
 * Sends an account edit (a new nickname and, optionally, an encrypted new password) to the server
 * and reports the outcome to the hosting activity. updateAccount builds the request URL, shows the
 * host's waiting indicator and issues one asynchronous request. Its callback hides the indicator,
 * then either saves the new values locally on success, toasts the server's message on refusal, or
 * opens ShowResultActivity's retry dialog under request code 1 when no usable reply came back. The
 * host must forward its onActivityResult here so a confirmed retry reaches the listener, and must
 * call release when done.
 */
package com.cloud.reader.zone.account;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.cloud.logging.Crypto;
import com.cloud.logging.Logger;
import com.cloud.logging.UrlEncoder;
import com.cloud.reader.BaseActivity;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.common.UrlUtils;
import com.cloud.reader.common.net.NdDataHandler;
import com.cloud.reader.common.net.NdDataHandler.RequestParams;
import com.cloud.reader.common.net.NdDataHandler.RequestType;
import com.cloud.reader.common.net.ResultCallback;
import com.cloud.reader.zone.session.LoginUtils;
import com.toutiao.reader.R;
import com.obnoren.protocol.binary.EditAccountData;

/**
 * 帐号操作
 */
public class AccountEditor {

    /**
     * Supplies the waiting indicator and launches the retry dialog; the loading helpers tolerate
     * null, but the retry path and the local save use it directly.
     */
    private BaseActivity activity;
    private EditAccountListener listener;
    /**
     * Created in the constructor and set to null by release, so updateAccount must not be called
     * after release.
     */
    private NdDataHandler dataPuller;
    
    public AccountEditor(BaseActivity activity, EditAccountListener listener) {
    	this.activity = activity;
    	this.listener = listener;
    	this.dataPuller = new NdDataHandler();
    }
    
    private void showLoading(int loadingMsg) {
    	if (activity != null) {
    		activity.showWaiting(loadingMsg);
    	}
    }
    
    private void hideLoading() {
    	if (activity != null) {
    		activity.hideWaiting();
    	}
    }
    
    private void notifyUploadSuccess(boolean modifyState) {
    	if (listener != null) {
    		listener.uploadSuccess(modifyState);
    	}
    }
    
    private void notifyUpdatePerData() {
    	if (listener != null) {
    		listener.updatePerData();
    	}
    }
    
	// 修改网络帐号+ 启动异步task 和 ui的联系
	public void updateAccount(final String nickName, final String pwd) {
		StringBuffer path = new StringBuffer("https://api.reader.example/Service/Api.ashx?act=6015");
		try {
			// The key is appended before the value is encoded, so an encoding failure leaves
			// "&newnickname=" with no value, and the request still goes out.
			path.append("&newnickname=").append(UrlEncoder.encode(nickName, "utf-8"));
		} catch (Exception e) {
			Logger.error(e);
		}
		// Final so the callback can store it; it stays null when pwd is empty or encryption
		// throws, and in both cases no newpsw value is sent.
		final String encryPwd;
		if (!TextUtils.isEmpty(pwd)) {
			String realPwd = null;
			try {
				realPwd = Crypto.getInstance().encrypt("ENCRYPTION_KEY_PLACEHOLDER", pwd);
				path.append("&newpsw=").append(UrlEncoder.encode(realPwd,"utf-8"));
			} catch (Exception e) {
				Logger.error(e);
			}
			encryPwd = realPwd;
		} else {
			encryPwd = null;
		}
		
		showLoading(0);// 显示进度条
		dataPuller.requestAsync(RequestType.ACT,
				7001,
				UrlUtils.withCommonParams(path.toString()),
				EditAccountData.class, null, null,
				new ResultCallback<EditAccountData>() {
					@Override
					public void onResult(int reqId, EditAccountData result, RequestParams reqParmas) {
						hideLoading();// 隐藏进度条
				        // A null result is treated like a network failure and goes to the retry
				        // dialog through onProgress.
				        if (result != null) {
				        	// modifyState false means the server refused the change; showError
				        	// toasts its message, or a generic failure string when the message is
				        	// empty.
				        	if (result.modifyState) {
				        		//修改成功 不该显示提示
					        	notifyUploadSuccess(true);// UI改变
					        	// The local record receives the encrypted password, not the plain
					        	// one, and null when no password was changed.
					        	LoginUtils.updateAccount(activity, nickName, encryPwd, null); // 更新保存本地
				        	} else {
				        		showError(result.message);
				        	}
				        } else {
			        		onProgress(reqId, 0, reqParmas);
			        	}
					}
					@Override
					public void onProgress(int reqId, int resId, RequestParams reqParmas) {
						 hideLoading();// 隐藏进度条, 弹出对话框重新总方法
						 Intent intent = new Intent(activity,ShowResultActivity.class);
						 intent.putExtra(ShowResultActivity.KEY_DIALOG_ID, ShowResultActivity.DIALOG_RETRY);
						 // Request code 1 must match the check in onActivityResult below.
						 activity.startActivityForResult(intent, 1);
					}
				}, true);
	}
	
	private void showError(String errorInfo) {
		if(!TextUtils.isEmpty(errorInfo)){
			ToastUtil.showTextWithGravity(errorInfo, Gravity.CENTER, Toast.LENGTH_SHORT);
		} else {
			ToastUtil.showResWithGravity(R.string.usergrade_edit_fail,Gravity.CENTER, Toast.LENGTH_SHORT);
		}
	}
	
    /**
     * Returns true only for request code 1 with RESULT_OK, which ShowResultActivity sets when
     * retry is pressed; the listener's updatePerData then runs rather than a resend of the edit.
     * Any other code or result returns false so the host can handle it itself.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    	boolean result = true;
    	if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
    		notifyUpdatePerData();
    	} else {
    		result = false;
    	}
    	return result;
    }
    
    public void release() {
    	if (dataPuller != null) {
    		dataPuller.destroy();
    		dataPuller = null;
    	}
    }
    
    public interface EditAccountListener {
    	public void uploadSuccess(boolean modifyState);
    	public void updatePerData();
    }
	
}
