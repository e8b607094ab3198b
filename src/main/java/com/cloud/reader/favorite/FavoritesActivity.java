/*
 * Shows the favorites screen by building a page from ActivityPageFactory for FavoriteFragment2 and
 * placing it in the frame of activity_favorites, under a toolbar. onCreate sets the layout, looks
 * up the toolbar and frame, then creates the page from the launching intent's extras and attaches
 * it. Resume, pause, stop and destroy are passed on to the page once it exists. The navigation
 * button and the back key both finish the activity.
 */
package com.cloud.reader.favorite;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.cloud.reader.BaseActivity;
import com.cloud.reader.view.ActivityPage;
import com.cloud.reader.view.ActivityPageFactory;
import com.toutiao.reader.R;

/**
 * 收藏页面
 */
public class FavoritesActivity extends BaseActivity {

    public static final String CODE_FAVORITES_AMOUNT = "favorites_amount";
    private ActivityPage page;
    private FrameLayout frame;

    /**
     * Set on the toolbar's navigation button in initView.
     */
    private View.OnClickListener mOnNavigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before initView, since findViewById only finds views in the layout set here.
        setContentView(R.layout.activity_favorites);
        initData();
        initView();
        // Runs after initView so frame is already assigned when the page's view is added.
        notifyActivity();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only on gaining focus, so losing focus to a dialog does not trigger it.
        if (hasFocus) {
            showBackWizard();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // page stays null if the factory returned null, so each forwarded callback checks it.
        if (page != null) {
            page.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (page != null) {
            page.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (page != null) {
            page.onDestroy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (page != null) {
            page.onResume();
        }
    }

    private void initData() {

    }

    private void initView() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(mOnNavigationClickListener);

        frame = (FrameLayout) findViewById(R.id.frame);
    }

    private void notifyActivity() {
        // The page is built once per activity instance, and later calls only show its content
        // again, so no second view is added.
        if (page == null) {
            page = ActivityPageFactory.createPage(FavoriteFragment2.class, this, getIntent().getExtras());
            // If the factory fails or the page has no view, nothing is attached and the frame
            // stays empty.
            if (page != null && page.getContentView() != null && frame != null) {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                frame.addView(page.getContentView(), lp);
                page.showContent();
            }
        } else {
            page.showContent();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean handle = false;
        switch (keyCode) {
            // Back finishes directly and counts as consumed, so the default back handling in super
            // is skipped.
            case KeyEvent.KEYCODE_BACK: {
                finish();
                handle = true;
                break;
            }
        }
        // Other keys go to the default handling, and its result is returned.
        if (handle || super.onKeyDown(keyCode, event)) {
            return true;
        }

        return false;
    }
}
