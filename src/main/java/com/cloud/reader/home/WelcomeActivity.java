/*
 * Activity that adds nothing to EventBusActivity except entering and leaving with no transition
 * animation.
 */
package com.cloud.reader.home;

import android.os.Bundle;

import com.toutiao.reader.R;
import com.obnoren.app.EventBusActivity;

public class WelcomeActivity extends EventBusActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void enterAnimation() {
        // R.anim.none is used for both the incoming and outgoing side.
        overridePendingTransition(R.anim.none, R.anim.none);
    }

    @Override
    protected void exitAnimation() {
        overridePendingTransition(R.anim.none, R.anim.none);
    }
}
