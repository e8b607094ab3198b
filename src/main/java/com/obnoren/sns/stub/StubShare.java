/*
 * A no-op SnsShare: the constructor discards its arguments, share and cancel do nothing, and no
 * listener is kept, so no callbacks ever happen.
 */
package com.obnoren.sns.stub;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.obnoren.sns.ShareContent;
import com.obnoren.sns.SnsShare;

public class StubShare extends SnsShare {

    public StubShare(Activity activity, String appId, String appSecret, @Nullable String extra) {
    }

    @Override
    public void setListener(ShareListener listener) {

    }

    @Override
    public void share(int platform, ShareContent content) {

    }

    @Override
    public boolean handleResult(int requestCode, int resultCode, Intent data) {
        // Never consumes a result, so callers can pass it on to other handlers.
        return false;
    }

    @Override
    public void cancel() {

    }
}
