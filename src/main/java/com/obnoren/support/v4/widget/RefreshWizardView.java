/*
 * Builds the pull-to-refresh header for a RefreshLayout. It inflates the wizard layout and
 * measures it, then places it above the layout's top edge using a negative top margin equal to its
 * height. It also tells the layout that height as the refresh height. setState maps the layout's
 * state codes onto an arrow rotation, a progress bar and a status text, and offset changes are
 * ignored.
 */
package com.obnoren.support.v4.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.obnoren.support.R;

public class RefreshWizardView extends RefreshWizard {

    private RefreshLayout refreshLayout;

    private ImageView arrowView;
    private ProgressBar progressBar;
    private TextView statusText;

    private Animation pullAnimation;
    private Animation releaseAnimation;

    private String pullText;
    private String releaseText;
    private String refreshingText;

    /**
     * The field is assigned before initialize because getContext reads it.
     */
    public RefreshWizardView(RefreshLayout refreshLayout) {
        super(refreshLayout);
        this.refreshLayout = refreshLayout;
        initialize();
    }

    private Context getContext() {
        return refreshLayout.getContext();
    }

    private void initialize() {
        loadAnimations();
        setupView();
    }

    /**
     * Fill-after keeps the arrow at the end angle of each rotation. The pulling or releasing pose
     * therefore holds until the next state clears it.
     */
    private void loadAnimations() {
        pullText = getContext().getString(R.string.tag_pull);
        releaseText = getContext().getString(R.string.tag_release);
        refreshingText = getContext().getString(R.string.tag_refresh);

        pullAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_clockwise);
        pullAnimation.setFillEnabled(true);
        pullAnimation.setFillAfter(true);

        releaseAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_clockwise_anti);
        releaseAnimation.setFillEnabled(true);
        releaseAnimation.setFillAfter(true);
    }

    private void setupView() {
        View view = View.inflate(getContext(), R.layout.multiple_refresh_wizard, null);
        // The height is read after measuring and before the view is attached, so the margin and
        // refresh height can be set up front.
        measureView(view);
        final int measuredHeight = view.getMeasuredHeight();
        RefreshLayout.RefreshLayoutParams params = new RefreshLayout.RefreshLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.height = measuredHeight;
        params.gravity = Gravity.TOP;
        // For example, a 120 px header gets a top margin of -120 and starts entirely above the
        // visible area.
        params.topMargin = -measuredHeight;
        refreshLayout.addView(view, params);
        refreshLayout.setRefreshHeight(measuredHeight);

        arrowView = (ImageView) view.findViewById(R.id.arrow);
        arrowView.setVisibility(View.VISIBLE);
        progressBar = (ProgressBar) view.findViewById(R.id.wait);
        progressBar.setVisibility(View.INVISIBLE);
        statusText = (TextView) view.findViewById(R.id.text);
    }

    /**
     * Codes outside 0 to 3 fall through and leave the header unchanged.
     */
    @Override
    public void setState(int state) {
        // 0 idle, 1 pulling, 2 releasing, 3 refreshing
        switch (state) {
            case 0:
                showIdle();
                break;
            case 1:
                showPulling();
                break;
            case 2:
                showReleasing();
                break;
            case 3:
                showRefreshing();
                break;
        }
    }

    @Override
    public void onOffsetChanged(int offset) {
    }

    /**
     * Clearing first lets a running or filled rotation be replaced by the new one.
     */
    private void showPulling() {
        arrowView.clearAnimation();
        arrowView.startAnimation(pullAnimation);
        statusText.setText(pullText);
    }

    private void showReleasing() {
        arrowView.clearAnimation();
        arrowView.startAnimation(releaseAnimation);
        statusText.setText(releaseText);
    }

    /**
     * The arrow is swapped for the progress bar while refreshing.
     */
    private void showRefreshing() {
        arrowView.clearAnimation();
        arrowView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        statusText.setText(refreshingText);
    }

    /**
     * Returning to idle restores the arrow, hides the progress bar and resets the text to the pull
     * prompt.
     */
    private void showIdle() {
        arrowView.clearAnimation();
        arrowView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        statusText.setText(pullText);
    }

}
