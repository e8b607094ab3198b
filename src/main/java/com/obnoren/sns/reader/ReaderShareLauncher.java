/*
 * Adapts the SnsShare interface to the in-app share screen: share starts ReaderShareActivity with
 * the content as an extra and ignores the share type. It does nothing when no activity was given.
 */
package com.obnoren.sns.reader;

import android.app.Activity;
import android.content.Intent;

import com.obnoren.sns.ShareContent;
import com.obnoren.sns.SnsShare;

public class ReaderShareLauncher extends SnsShare {

    private Activity activity;

    private ShareListener callback;

    public ReaderShareLauncher(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void setListener(ShareListener listener) {
        this.callback = listener;
    }

    @Override
    public void cancel() {
    }

    @Override
    public void share(int type, ShareContent data) {
        if (activity != null) {
        	Intent intent = new Intent(activity, ReaderShareActivity.class);
            intent.putExtra(ReaderShareActivity.KEY_SHARE_DATA, data);
            activity.startActivity(intent);
        }
    }

    @Override
    public boolean handleResult(int requestCode, int resultCode, Intent intent) {
    	
    	// Claims this single request code as handled and no other.
    	if(requestCode == 13590){
    		return true;
    	}
    	return false;
    }
}
