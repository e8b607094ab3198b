/*
 * Builds and drives a bottom-docked panel holding a roll-speed SeekBar, inflated into the host
 * container the first time it is shown or toggled. The public show, hidePanel and toggleAtPoint
 * calls go through initPanel, which wires the bar and the exit button. They then reach revealPanel
 * or hideAnimated, which flip the panel's visibility and play the loaded animations. Dragging the
 * bar writes the speed to ReadSettings, reports it to the RollingListener and shows a percentage
 * in progressText. A Handler hides that text again one second after the last change, and showing
 * only happens while canShow holds.
 */
package com.cloud.reader.common;

import android.app.Activity;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.cloud.logging.Logger;
import com.cloud.reader.setting.ReadSettings;
import com.cloud.reader.util.AppUtils;
import com.toutiao.reader.R;

public class RollingBarController {

    /**
     * This is the only way to get an instance; the constructor just stores its arguments, so
     * nothing is inflated until the first show or toggle.
     */
    public static RollingBarController create(Activity activity, ViewGroup container, TextView progressText) throws Throwable {
        return new RollingBarController(activity, container, progressText);
    }

    public void show(boolean animated) {
        // The first flag passed on is always true here; the caller's animated value travels as the
        // second argument, named is, to onPanelShown.
        showPanel(true, animated);
    }

    private RollingBarController(Activity activity, ViewGroup view, TextView progressText) {
        this.activity = activity;
        this.container = view;
        this.progressText = progressText;
    }

    private void inflatePanel() {
        try {
            // Inflated with no parent so the container-specific layout params below decide
            // placement; on failure panelView stays null and the method returns without adding
            // anything.
            panelView = View.inflate(activity, R.layout.layout_rolling, null);
        } catch (Throwable e) {
            Logger.error(e);
        }

        if (panelView == null) {
            return;
        }

        // Only FrameLayout and RelativeLayout containers get the panel docked at the bottom at
        // full width; any other container type leaves it inflated but not attached.
        if (container instanceof FrameLayout) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.BOTTOM;
            container.addView(panelView, lp);
        } else if (container instanceof RelativeLayout) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            container.addView(panelView, lp);
        }
    }

    private void showPanel(boolean isAnimated, boolean is) {
        // Checked before inflation, so a finishing activity or a call off the main thread neither
        // creates nor shows the panel, and the listener is not told.
        if (!canShow()) {
            return;
        }

        if (panelView == null) {
            initPanel();
        }

        if (panelView != null) {
            revealPanel();
        }
        // The listener is notified even when inflation failed, in which case it receives a null
        // view.
        if (listener != null) {
            listener.onPanelShown(panelView, isAnimated, is);
        }
    }

    public void hidePanel(boolean isAnimated) {
        // Nothing happens, including the listener call, until the panel has been inflated;
        // isAnimated is only forwarded, and the hide animation plays either way.
        if (panelView != null) {
            hideAnimated();
            if (listener != null) {
                listener.onPanelHidden(panelView, isAnimated);
            }
        }
    }

    public void toggleAtPoint(PointF point, boolean isAnimated) {
        if (panelView == null) {
            initPanel();
        }

        // A tap on a visible panel hides it only when no point is given or the point lies above
        // the top edge of boosterPanel on screen; with boosterPanel at y 1500, a tap at y 900
        // hides the panel and one at y 1600 keeps it. The listener is not notified on this path.
        if (isPanelVisible(panelView)) {
            int[] loc = new int[2];
            boosterPanel.getLocationOnScreen(loc);
            if (point == null || point.y < loc[1]) {
                hideAnimated();
            }
        } else {
            revealPanel();
        }
    }

    public void setListener(RollingListener listener) {
        this.listener = listener;
    }

    private void initPanel() {
        inflatePanel();
        if (panelView != null) {
            // Forces roll style 3 whenever page turning mode is 1, each time the panel is first
            // built.
            if (ReadSettings.getInstance().getPageTurningMode() == 1) {
                ReadSettings.getInstance().setRollStyleNum(3);
            }
            // Looked up in the container rather than in panelView, unlike the bar and the button
            // below.
            boosterPanel = (View) container.findViewById(R.id.panel_booster_opeat);
            rollingBar = (SeekBar) panelView.findViewById(R.id.bar_rolling);
            // Range 0..99; updateProgressText shows the top value as a full percentage.
            rollingBar.setMax(99);
            rollingBar.setProgress(ReadSettings.getInstance().getRollSpeed());
            rollingBar.setOnSeekBarChangeListener(seekListener);

            View exitBtn = panelView.findViewById(R.id.btn_rolling_exit);
            exitBtn.setOnClickListener(clickListener);
        }

        // Loaded even when inflation failed, and both forced to 150 ms whatever the resource
        // values are.
        hideAnim = AnimationUtils.loadAnimation(activity, R.anim.hide_anim);
        showAnim = AnimationUtils.loadAnimation(activity, R.anim.show_anim);

        hideAnim.setDuration(150);
        showAnim.setDuration(150);

    }

    private void hideAnimated() {
        // Visibility is set before the animation starts, so isPanelVisible reports hidden at once
        // and a second call does nothing.
        if (isPanelVisible(panelView)) {
            panelView.setVisibility(View.GONE);
            panelView.startAnimation(hideAnim);
        }
    }

    private void revealPanel() {
        if (!isPanelVisible(panelView)) {
            panelView.setVisibility(View.VISIBLE);
            panelView.startAnimation(showAnim);
        }
        // Runs on every reveal, even when the panel is already visible, so the bar always resyncs
        // to the stored speed.
        int progress = ReadSettings.getInstance().getRollSpeed();
        if (rollingBar != null) {
            rollingBar.setProgress(progress);
        }
    }

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            switch (id) {
                case R.id.btn_rolling_exit:
                    // Same as hidePanel with animation, except that the listener is told even when
                    // the panel was already hidden, and always with isAnimated true.
                    hideAnimated();
                    if (listener != null) {
                        listener.onPanelHidden(panelView, true);
                    }
                    break;
                default:
            }
        }
    };

    private OnSeekBarChangeListener seekListener = new OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Re-saves the stored speed, already updated by onProgressChanged with flag false,
            // this time with flag true, and only while canShow holds.
            if (canShow()) {
                ReadSettings.getInstance().setRollSpeed(ReadSettings.getInstance().getRollMode(), ReadSettings.getInstance().getRollSpeed(), true);
                if (listener != null) {
                    listener.onSeekStop();
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (listener != null) {
                listener.onSeekStart();
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Programmatic setProgress calls, like those in initPanel and revealPanel, do not
            // write settings but still reach the listener and show the text.
            if (fromUser) {
                ReadSettings.getInstance().setRollSpeed(ReadSettings.getInstance().getRollMode(), progress, false);
            }

            if (listener != null) {
                listener.onProgress(progress);
            }
            if (progressText != null) {
                progressText.setVisibility(View.VISIBLE);
            }
            scheduleHide();
            updateProgressText(progress);
        }
    };

    private void scheduleHide() {
        // Restarting the delayed message on each change makes the text disappear 1000 ms after the
        // last progress change rather than the first.
        if (hideHandler.hasMessages(1635)) {
            hideHandler.removeMessages(1635);
        }
        hideHandler.sendEmptyMessageDelayed(1635, 1000);
    }

    private void updateProgressText(int progress) {
        if (progressText != null) {
            // Values outside 0..100 leave the old text in place; for example, 45 becomes "45%".
            if (progress >= 0 && progress <= 100) {
                // 99 view as 100%
                String percent = ((progress == 99) ? String.valueOf(100) : String.valueOf(progress)) + "%";
                progressText.setText(percent);
            }
        }
    }

    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that constructs the controller.
     */
    private Handler hideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1635:
                    if (progressText != null) {
                        progressText.setVisibility(View.INVISIBLE);
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    private boolean isPanelVisible(View panel) {
        return panel != null && panel.getVisibility() == View.VISIBLE;
    }

    private boolean canShow() {
        // AppUtils.isMainThread gates both showing and the save on stop, so calls from background
        // threads are ignored.
        return (activity != null) && !activity.isFinishing() && AppUtils.isMainThread();
    }

    /**
     * Callbacks for panel visibility and seek-bar drags; onProgress fires on every progress
     * change, whether the user made it or not.
     */
    public interface RollingListener {
        void onPanelHidden(View panelView, boolean isAnimated);

        void onPanelShown(View panelView, boolean isAnimated, boolean is);

        void onSeekStart();

        void onProgress(int progress);

        void onSeekStop();
    }

    private Activity activity;
    private ViewGroup container;
    private View panelView;
    private View boosterPanel;
    private RollingListener listener;
    private Animation hideAnim;
    private Animation showAnim;
    private SeekBar rollingBar;
    private TextView progressText;
}
