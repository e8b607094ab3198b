/*
 * Base for a screen section hosted inside an Activity. Its lifecycle and menu hooks are empty
 * defaults for subclasses to override, and ActivityPageFactory assigns activity before calling
 * onCreate. The visibility helpers act on whatever view getContentView returns and do nothing when
 * it is null. hideContentWithAnimation plays a slide-out whose listener sets the view to GONE when
 * it ends, and showContent detaches and cancels such an animation first so that callback cannot
 * hide the view again.
 */
package com.cloud.reader.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.toutiao.reader.R;

public class ActivityPage {
    protected Activity activity;
    /**
     * Shared by every hide animation. It hides the view only when the animation ends, so the view
     * stays visible while sliding out.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            View content = getContentView();
            if (content != null && content.getVisibility() != View.GONE) {
                content.setVisibility(View.GONE);
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onRestart() {
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    public void onBackPressed() {
    }

    /**
     * Returning null makes every visibility helper do nothing; subclasses return their root view.
     */
    public View getContentView() {
        return null;
    }

    public void showContent() {
        View content = getContentView();
        // The listener is detached before clearing so the pending end callback cannot hide the
        // view that is about to be shown.
        if (content != null && content.getAnimation() != null) {
            content.getAnimation().setAnimationListener(null);
            content.clearAnimation();
        }
        if (content != null && content.getVisibility() != View.VISIBLE) {
            content.setVisibility(View.VISIBLE);
        }
    }

    public final void hideContent() {
        hideContentWithAnimation(false);
    }

    public void hideContentWithAnimation(boolean useAnimation) {
        View content = getContentView();
        if (content != null && content.getVisibility() != View.GONE) {
            if (useAnimation) {
                // Uses activity as the context, so this needs activity set, as ActivityPageFactory
                // does.
                Animation ani = AnimationUtils.loadAnimation(activity,
                        R.anim.push_right_out);
                ani.setAnimationListener(animationListener);
                content.startAnimation(ani);
            } else {
                content.setVisibility(View.GONE);
            }
        }
    }

    public final boolean isContentVisible() {
        View content = getContentView();
        return content != null && content.getVisibility() == View.VISIBLE;
    }
}
