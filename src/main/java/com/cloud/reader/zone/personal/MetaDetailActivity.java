/*
 * Hosts a PersonalPage built from the NdPersonalData.Entry passed in the intent, placing the
 * page's content view in a full-size frame and forwarding lifecycle, key, menu and activity-result
 * calls to it. initView creates the page during onCreate, and switchUser can tear it down and
 * build a new one. Menu, key and result calls go to the page first and fall back to the default
 * handling when the page is absent or doesn't consume them.
 */
package com.cloud.reader.zone.personal;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cloud.logging.Logger;
import com.cloud.reader.BaseActivity;
import com.cloud.reader.zone.session.SessionManager;
import com.toutiao.reader.R;
import com.obnoren.protocol.binary.NdPersonalData;

public class MetaDetailActivity extends BaseActivity {

    /**
     * Intent extra key; its value must be a Serializable NdPersonalData.Entry. Without the extra,
     * metadata is null and the title falls back to the user-grade label.
     */
    public static final String CODE_META_DATA = "meta_data";
    private FrameLayout panelDetailShell;

    private PersonalPage metaDetail;

    private NdPersonalData.Entry metadata;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!SessionManager.ensureUserLoaded()) {
            finish();
        }

        setContentView(R.layout.layout_meta_detail);

        metadata = (NdPersonalData.Entry) getIntent().getSerializableExtra(CODE_META_DATA);

        initView();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // showBackWizard runs each time the window gains focus, not only the first time.
            showBackWizard();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (metaDetail != null) {
            metaDetail.onStart();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle onSaveInstanceState) {
        if (metaDetail != null) {
            metaDetail.onRestoreState(onSaveInstanceState);
        }
        super.onSaveInstanceState(onSaveInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (metaDetail != null) {
            metaDetail.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        // The page's view is removed from the frame before the page itself is destroyed.
        if (panelDetailShell != null) {
            panelDetailShell.removeAllViews();
        }

        if (metaDetail != null) {
            metaDetail.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // The page's onStop is tied to finish, so it runs once the activity is marked finishing
        // rather than on every stop.
        if (metaDetail != null) {
            metaDetail.onStop();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return (metaDetail != null && metaDetail.onKeyDown(keyCode, event)) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (metaDetail == null || !metaDetail.onActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Clears the frame and destroys the current page before building a new one, so the frame holds
     * at most one page's view.
     */
    private void switchUser() {
        if (panelDetailShell != null) {
            panelDetailShell.removeAllViews();
        }

        if (metaDetail != null) {
            metaDetail.onDestroy();
        }

        requestBySwitchUser();

    }


    /**
     * Passes this activity, the entry and all intent extras to PersonalPage.create. The view is
     * added only when the frame, the page and its view all exist. Exceptions are logged, and if
     * create throws, metaDetail keeps its earlier value.
     */
    private void requestBySwitchUser() {
        try {

            metaDetail = PersonalPage.create(this, metadata, getIntent().getExtras());

            if (panelDetailShell != null && metaDetail != null
                    && metaDetail.getContentView() != null) {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                panelDetailShell.addView(metaDetail.getContentView(), lp);
            }

        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return (metaDetail != null && metaDetail.onCreateOptionsMenu(menu))
                || super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return (metaDetail != null && metaDetail.onPrepareOptionsMenu(menu))
                || super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return (metaDetail != null && metaDetail.onOptionsItemSelected(item))
                || super.onOptionsItemSelected(item);
    }

    private void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar's navigation button finishes the activity.
        toolbar.setNavigationOnClickListener(mOnNavigationClickListener);

        TextView txtCategory = (TextView) findViewById(R.id.title);
        txtCategory.setText(metadata == null ? getString(R.string.usergrade_label) : metadata.title);

        panelDetailShell = (FrameLayout) findViewById(R.id.panel_meta_detail);

        requestBySwitchUser();
    }

    private View.OnClickListener mOnNavigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
}
