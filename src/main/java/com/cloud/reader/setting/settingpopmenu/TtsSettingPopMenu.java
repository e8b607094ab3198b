/*
 * A bottom popup menu for controlling text-to-speech reading. It switches between cloud and local
 * voices, picks a speaker from a tab strip, seeks with a slider, changes chapter, exits, and sets
 * a sleep timer in a second slide-up panel. The constructor inflates the layout and wires every
 * listener. The listeners forward user actions to the TtsController held in controller2, and send
 * chapter moves to the inherited controller. Two pieces of state tie the handlers together. The
 * visibility of clockLayout decides whether Back, Menu or a space-bar tap closes only the timer
 * panel or the whole menu. The pendingDismiss flag, set on those user-driven closes, is consumed
 * in onDismiss to resume playback.
 */
package com.cloud.reader.setting.settingpopmenu;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cloud.reader.StatLogger;
import com.cloud.reader.bookread.text.layout.ReadSettingListener;
import com.cloud.reader.bookread.text.tts.TtsController;
import com.cloud.reader.menu.MenuListeners;
import com.cloud.reader.util.AppUtils;
import com.toutiao.reader.R;
import com.talvevik.android.support.tab.TabBar;
import com.talvevik.android.support.tab.impl.ThumbTabStrip;
import com.obnoren.player.TtsPrefs;
import com.obnoren.player.Voice;
import com.obnoren.speech.SpeakerCatalog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class TtsSettingPopMenu extends BasePopupMenu {
    /**
     * Used only to render a remaining duration as hours and minutes. showClockTime parses "00:00"
     * as a base instant and formats the base plus the offset.
     */
    private static final SimpleDateFormat clockFormat = new SimpleDateFormat("HH:mm");

    private View spaceBar;
    private View bottomBar;
    private View configLayout;

    private RadioGroup modeGroup;
    private TabBar<Object> speakerTabs;

    private View speedLayout;
    private SeekBar speedSeekBar;

    private TextView clockText;
    private View previousChapterButton;
    private View nextChapterButton;

    private View clockLayout;
    private RadioGroup clockGroup;

    /**
     * The speech controller passed to the constructor. It is separate from the inherited
     * controller, which handles chapter navigation.
     */
    private final TtsController controller2;

    /**
     * Set when the user closes the menu by tapping the space bar or pressing Back or Menu.
     * onDismiss clears it with compareAndSet, so each such close resumes playback at most once.
     * The exit button never sets it.
     */
    private final AtomicBoolean pendingDismiss = new AtomicBoolean(false);

    private View.OnClickListener mainClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.space_bar:
                    // With the timer panel open, a tap outside closes only that panel. Otherwise
                    // the flag is marked before dismissing so onDismiss can restart speech.
                    // bottom_bar clicks also reach this listener but match no case.
                    if (clockLayout.getVisibility() == View.VISIBLE) {
                        hidePanel(clockLayout);
                    } else {
                        pendingDismiss.compareAndSet(false, true);
                        dismiss();
                    }
                    break;
            }
        }
    };

    /**
     * 在线朗读 / 离线朗读
     */
    private RadioGroup.OnCheckedChangeListener modeChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.mode_local:
                    // Local mode is applied only when isLocalPlaying() is true. Otherwise the
                    // selection is reverted to cloud and the current local package download is
                    // started instead.
                    if (controller2.isLocalPlaying()) {
                        StatLogger.logEvent(getContext(), 20014, "文本阅读_本地朗读");
                        controller2.stopPlayback();
                        controller2.switchPlayer();
                        refreshSpeakers(true);
                        controller2.scheduleAutoPlay();

                        // The stored play mode is 1 for local here and 0 for cloud below.
                        TtsPrefs.setPlayMode(getContext(), 1);
                    } else {
                        StatLogger.logEvent(getContext(), 20025, "朗读_下载离线语音包");
                        // The listener is detached around check() so that reverting to cloud does
                        // not re-enter this method and run the cloud branch's stop, switch and
                        // autoplay.
                        group.setOnCheckedChangeListener(null);
                        group.check(R.id.mode_cloud);
                        group.setOnCheckedChangeListener(this);

                        controller2.downloadCurrent();
                    }
                    break;
                case R.id.mode_cloud:
                    StatLogger.logEvent(getContext(), 20015, "文本阅读_在线朗读");
                    // Playback is stopped before switchPlayer so the old engine is not speaking
                    // during the swap. Speakers are rebuilt for the new engine, and then autoplay
                    // is scheduled. refreshSpeakers(false) omits the "more speakers" tab for
                    // cloud.
                    controller2.stopPlayback();
                    controller2.switchPlayer();
                    refreshSpeakers(false);
                    controller2.scheduleAutoPlay();

                    TtsPrefs.setPlayMode(getContext(), 0);
                    break;
            }
        }
    };

    //菜单栏点击响应
    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_clock:
                    StatLogger.logEvent(getContext(), 20020, "朗读_定时");
                    showPanel(clockLayout);
                    break;
                case R.id.btn_previous_chapter:
                    StatLogger.logEvent(getContext(), 20018, "朗读_上一章");
                    // All speech is stopped before the chapter changes, so audio for the old
                    // chapter does not continue over the new one.
                    if(controller2 != null){
                        controller2.stopAll();
                    }
                    if(controller != null){
                        controller.previousChapter();
                    }
                    break;
                case R.id.btn_next_chapter:
                    StatLogger.logEvent(getContext(), 20019, "朗读_下一章");
                    if(controller2 != null){
                        controller2.stopAll();
                    }
                    if(controller != null) {
                        controller.nextChapter();
                    }
                    break;
                case R.id.btn_exit:
                    // Exit finishes playback and hides the config panel right away. pendingDismiss
                    // stays false, so onDismiss does not restart playback.
                    if(controller2!=null){
                        controller2.finishPlayback(false);
                    }
                    onDismissStart();
                    dismiss();
                    break;
            }

        }
    };

    private SeekBar.OnSeekBarChangeListener speedChangeListener = new SeekBar.OnSeekBarChangeListener() {

        // A drag stops playback on touch and seeks on each user change. On release it schedules
        // playback again.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (controller2 != null) {
                controller2.scheduleAutoPlay();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (controller2 != null) {
                controller2.stopPlayback();
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // The fromUser check keeps programmatic setProgress calls, such as the one during
            // initialisation, from issuing seeks.
            if (fromUser && controller2 != null) {
                controller2.seekTo(progress);
            }
        }
    };

    /**
     * 定时挡的选择
     */
    private RadioGroup.OnCheckedChangeListener clockOptionListener = new RadioGroup.OnCheckedChangeListener() {

        // Returns 0 for any id outside the four timer buttons. getStatText returns null for the
        // same ids.
        private int getStatId(int checkId) {
            int id=0;
            switch (checkId) {
                case R.id.radio_15:
                    id=20021;
                    break;
                case R.id.radio_30:
                    id=20022;
                    break;
                case R.id.radio_60:
                    id=20023;
                    break;
                case R.id.radio_90:
                    id=20024;
                    break;
            }
            return id;
        }

        private String getStatText(int checkId) {
            String text=null;
            switch (checkId) {
                case R.id.radio_15:
                    text="朗读_定时15分钟";
                    break;
                case R.id.radio_30:
                    text="朗读_定时30分钟";
                    break;
                case R.id.radio_60:
                    text="朗读_定时60分钟";
                    break;
                case R.id.radio_90:
                    text="朗读_定时90分钟";
                    break;
            }
            return text;
        }

        // Each option is minutes converted to milliseconds. For example, radio_90 gives 90 * 60 *
        // 1000 = 5,400,000 ms. Unknown ids give 0.
        private long getDurationMillis(int checkId) {
            long duration = 0;
            switch (checkId) {
                case R.id.radio_15:
                    duration = 15 * 60 * 1000L;
                    break;
                case R.id.radio_30:
                    duration = 30 * 60 * 1000L;
                    break;
                case R.id.radio_60:
                    duration = 60 * 60 * 1000L;
                    break;
                case R.id.radio_90:
                    duration = 90 * 60 * 1000L;
                    break;
            }
            return duration;
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // clearCheck() fires this listener with NO_ID. That id is ignored, so clearing never
            // logs an event or starts a timer. Changes made while the panel is hidden are also
            // ignored.
            if (checkedId != View.NO_ID && clockLayout.getVisibility() == View.VISIBLE) {
                StatLogger.logEvent(getContext(), getStatId(checkedId), getStatText(checkedId));

                if (controller2 != null) {
                    long duration = getDurationMillis(checkedId);
                    controller2.startSleepTimer(duration);
                }
                hidePanel(clockLayout);
            }

        }
    };

    private View.OnClickListener clockClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                // Closing cancels the running timer. removeFromWindow then clears the selection,
                // resets the label and hides the panel. The arrow button below only hides the
                // panel and leaves the timer running.
                case R.id.btn_clock_close:
                    if (clockLayout.getVisibility() == View.VISIBLE) {
                        if (controller2 != null) {
                            controller2.cancelSleepTimer();
                        }
                        removeFromWindow();
                    }
                    break;
                case R.id.btn_clock_arrow_down:
                    if (clockLayout.getVisibility() == View.VISIBLE) {
                        hidePanel(clockLayout);
                    }
                    break;

            }

        }
    };

    //构造函数
    public TtsSettingPopMenu(final Context context, @NonNull TtsController controller, ReadSettingListener readSettingListener) {
        super(context, readSettingListener);
        this.controller2 = controller;
        // The content view must be set before initViews, because every init step looks its views
        // up with findViewById.
        setContentViewRes(R.layout.popup_menu_tts);
        initHook();
        initViews();
    }

    private void initHook() {
    }

    private void initViews() {
        initBottomBars();
        initConfigPanel();
        initClockPanel();
    }

    private void initBottomBars() {
        spaceBar = findViewById(R.id.space_bar);
        spaceBar.setOnClickListener(mainClickListener);
        bottomBar = findViewById(R.id.bottom_bar);
        bottomBar.setOnClickListener(mainClickListener);
    }

    private void initConfigPanel() {
        configLayout = findViewById(R.id.layout_config_setting);

        modeGroup = (RadioGroup) findViewById(R.id.mode_choice);
        // The initial mode is checked before the listener is attached, so this check does not
        // trigger a player switch or a stat event.
        modeGroup.check(controller2.isCloudActive() ? R.id.mode_cloud
                : R.id.mode_local);
        modeGroup.setOnCheckedChangeListener(modeChangeListener);
        // The mode choice is hidden entirely when the cloud engine is unavailable.
        modeGroup
                .setVisibility(controller2.isCloudAvailable() ? View.VISIBLE
                        : View.GONE);

        ThumbTabStrip tabStrip = (ThumbTabStrip) findViewById(
                R.id.speakerTabStrip);
        // A transparent indicator plus a transparent DividerDrawable leaves only fixed gaps
        // between the speaker tabs.
        tabStrip.setIndicatorColor(this.getContext().getResources().getColor(R.color.transparent));
        tabStrip.setScrollOffset(0);
        tabStrip.setAutoAnimated(false);
        DividerDrawable fillDrawable = new DividerDrawable(0);
        tabStrip.setDividerDrawable(fillDrawable);
        tabStrip.setShowDividers(LinearLayoutCompat.SHOW_DIVIDER_MIDDLE);
        speakerTabs = TabBar.create(tabStrip);
        // The "more speakers" tab is added only when the local engine is active.
        refreshSpeakers(!controller2.isCloudActive());

        speedLayout = findViewById(R.id.layout_speed);
        speedLayout.setVisibility(View.VISIBLE);

        speedSeekBar = (SeekBar) findViewById(R.id.seekBarSpeed);
        speedSeekBar.setMax(controller2.getPlaybackProgress());
        speedSeekBar.setProgress(controller2.getPlayerState());
        speedSeekBar.setOnSeekBarChangeListener(speedChangeListener);

        View btnClock = findViewById(R.id.btn_clock);
        btnClock.setOnClickListener(menuClickListener);

        clockText = (TextView) findViewById(R.id.clock_text);
        // A remaining time of 0 shows the default timer label rather than "00:00".
        showClockTime(0);

        previousChapterButton = findViewById(R.id.btn_previous_chapter);
        previousChapterButton.setOnClickListener(menuClickListener);

        nextChapterButton = findViewById(R.id.btn_next_chapter);
        nextChapterButton.setOnClickListener(menuClickListener);

        View btnExit = findViewById(R.id.btn_exit);
        btnExit.setOnClickListener(menuClickListener);
    }

    /**
     * 重置发音人标签
     */
    public void refreshSpeakers(boolean showMore) {
        // Rebuilds all tabs from the controller's voices. It does nothing if the tab bar has not
        // been created yet. The same list instance backs both the adapter and the listener, so tab
        // indexes map directly to list positions.
        if (speakerTabs != null) {
            speakerTabs.clear();

            Voice current = controller2.getCurrentVoice();
            List<Voice> speakers = new ArrayList<Voice>();
            speakers.addAll(controller2.getVoices());

            int selectedIndex = 0;
            // The last voice whose alias equals the current voice's alias wins. If none matches,
            // the first tab is selected.
            for (int i = 0, size = speakers.size(); i < size; i++) {
                if (TextUtils.equals(speakers.get(i).alias, current.alias)) {
                    selectedIndex = i;
                }
            }

            // The "more" entry is appended after the index is found, so it is never the initially
            // selected tab.
            if (showMore) {
                speakers.add(SpeakerCatalog.MORE_SPEAKERS);
            }

            SpeakerTabAdapter adapter = new SpeakerTabAdapter(speakers);
            speakerTabs.setTabViewFactory(adapter);

            for (Voice speaker : speakers) {
                TabBar.Tab tab = speakerTabs.createTab();
                // Only the "more" entry is disabled. Every real voice tab is enabled.
                if (speaker != SpeakerCatalog.MORE_SPEAKERS) {
                    tab.setEnabled(true);
                } else {
                    tab.setEnabled(false);
                }
                speakerTabs.addTab(tab);
            }

            SpeakerTabListener listener = new SpeakerTabListener(speakers);
            speakerTabs.setTabListener(listener);

            // false is passed as the second argument. SpeakerTabListener applies a voice on
            // selection only when that argument is true, so restoring the current voice does not
            // reapply it.
            speakerTabs.selectTab(selectedIndex, false);
        }
    }

    private void initClockPanel() {
        clockLayout = findViewById(R.id.layout_clock_setting);
        clockGroup = (RadioGroup) findViewById(R.id.radioGroupClock);
        // The selection is cleared before the listener is attached, so this initial clear produces
        // no callback.
        clockGroup.clearCheck();
        clockGroup.setOnCheckedChangeListener(clockOptionListener);
        View btnClockClose = findViewById(R.id.btn_clock_close);
        btnClockClose.setOnClickListener(clockClickListener);

        View btnArrowDown = findViewById(R.id.btn_clock_arrow_down);
        btnArrowDown.setOnClickListener(clockClickListener);
    }

    public void onIndexChanged(int playIndex) {
        switch (playIndex) {
            default:
                return;
        }
    }

    /**
     * The offset is added to midnight, local time, and formatted. For example, 5,400,000 ms
     * becomes "01:30". Seconds are dropped, and 24 hours or more wraps around.
     */
    public void showClockTime(long remainTime) {
        try {
            Date date = clockFormat.parse("00:00");
            date = new Date(date.getTime() + remainTime);
            String now = clockFormat.format(date);
            String txt = remainTime == 0 ? getContext().getString(R.string.tts_clock_timer) : now;
            clockText.setText(txt);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    //取消定时选择并收起定时面板
    public void removeFromWindow() {
        // The clock panel is still visible when clearCheck runs. The NO_ID check in
        // clockOptionListener is what keeps this from starting a zero-length timer.
        clockGroup.clearCheck();
        showClockTime(0);
        hidePanel(clockLayout);
    }

    /**
     * Checks the opposite mode button. The listener is attached, so this runs modeChangeListener
     * for the newly checked mode. If neither button is checked, nothing happens.
     */
    public void beginShow() {
        if (modeGroup != null) {
            switch (modeGroup.getCheckedRadioButtonId()) {
                case R.id.mode_local:
                    modeGroup.check(R.id.mode_cloud);
                    break;
                case R.id.mode_cloud:
                    modeGroup.check(R.id.mode_local);
                    break;
            }
        }
    }

    //返回键按下时需要执行的方法
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            // Back or Menu first closes the clock panel and consumes the key. Only when that panel
            // is hidden does it mark the dismissal for resuming and pass the key on.
            if (clockLayout.getVisibility() == View.VISIBLE) {
                hidePanel(clockLayout);
                consumed = true;
            } else {
                pendingDismiss.compareAndSet(false, true);
            }
        }
        return consumed || super.onKeyDown(keyCode, event);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onDismiss(MenuListeners listener) {
        super.onDismiss(listener);
        // Playback resumes only after a dismissal that set the flag, and only if the controller is
        // not already playing.
        if (pendingDismiss.compareAndSet(true, false) && controller2 != null
                && !controller2.isPlaying()) {
            controller2.play();
        }
    }

    @Override
    public void show() {
        // Play/pause is toggled before the menu appears, so opening the menu changes the playback
        // state.
        if (controller2 != null) {
            controller2.togglePlayPause();
        }
        super.show();
    }

    /**
     * Resets the timer selection and label and hides the timer panel. The config panel is left as
     * it is.
     */
    public void beginDismiss() {
        removeFromWindow();
    }

    //显示菜单
    @Override
    protected void onShowStart() {
        // The timer group is enabled only while the menu is showing. onDismissStart disables it
        // again.
        clockGroup.setEnabled(true);
        showPanel(configLayout);
    }

    //隐藏菜单需要多做的一些事
    @Override
    protected void onDismissStart() {
        clockGroup.setEnabled(false);
        hidePanel(configLayout);
    }

    /**
     * The panel is made visible first so the slide-in animation has something to draw. The
     * listener clears the animation when it ends.
     */
    private void showPanel(final View panel) {
        panel.setVisibility(View.VISIBLE);
        Animation anim = slideFromBottom();
        anim.setAnimationListener(new ClearAnimationListener(panel));
        panel.startAnimation(anim);
    }

    /**
     * The view is set GONE immediately and the slide-out animation runs on it. After 300 ms the
     * animation is cleared and the view is set GONE again, even if onAnimationEnd never fired.
     */
    private void hidePanel(final View panel) {
        panel.setVisibility(View.GONE);
        Animation anim = slideToBottom();
        anim.setAnimationListener(new ClearAnimationListener(panel));
        panel.startAnimation(anim);
        postDelayedRun(new Runnable() {

            @Override
            public void run() {
                panel.clearAnimation();
                panel.setVisibility(View.GONE);
            }
        }, 300);
    }

    /**
     * Clears the view's animation when it finishes, so the view is left without an animation
     * attached.
     */
    class ClearAnimationListener implements Animation.AnimationListener {

        private View view;

        public ClearAnimationListener(View view) {
            this.view = view;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            view.clearAnimation();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

    }

    /**
     * Maps tab callbacks back to voices by tab index in the list shared with SpeakerTabAdapter.
     */
    private class SpeakerTabListener implements TabBar.TabListener<Object> {

        private List<Voice> speakers;

        public SpeakerTabListener(List<Voice> speakers) {
            this.speakers = speakers;
        }

        @Override
        public void onTabDisabled(TabBar.Tab tab, boolean disabled, Object tag) {

        }

        @Override
        public void onTabUnselected(TabBar.Tab tab, boolean undo, Object tag) {
            // When a tab is unselected with undo true, the voice of the tab being left is applied
            // again.
            if (undo) {
                Voice speaker = speakers.get(tab.getIndex());
                if (controller2 != null) {
                    controller2.selectVoice(speaker);
                }
            }
        }

        @Override
        public void onTabReselected(TabBar.Tab tab, boolean undo, Object tag) {
        }

        @Override
        public void onTabSelected(TabBar.Tab tab, boolean undo, Object tag) {
            Voice speaker = speakers.get(tab.getIndex());
            // Selecting the "more" entry logs the event and stops the player rather than applying
            // a voice. An ordinary voice is applied only when undo is true.
            if (speaker == SpeakerCatalog.MORE_SPEAKERS) {
                StatLogger.logEvent(getContext(), 20026, "朗读_+更多发音人");
                controller2.stopPlayer();
            } else if (undo) {
                // a voice chosen by a click (undo true) is applied
                controller2.selectVoice(speaker);
            }
        }

    }

    private class SpeakerTabAdapter extends TabBar.TabViewAdapter {

        private List<Voice> speakers;

        public SpeakerTabAdapter(List<Voice> speakers) {
            this.speakers = speakers;
        }

        @Override
        public View configureTabView(Context context, TabBar.Tab tab, View tabView) {
            if (tabView == null) {
                tabView = View.inflate(context,
                        R.layout.tab_item_tts_speaker, null);
            }

            TextView label;

            label = (TextView) tabView.findViewById(R.id.text);
            Voice speaker = speakers.get(tab.getIndex());
            if (!TextUtils.isEmpty(speaker.displayName)) {
                label.setText(speaker.displayName + " - " + speaker.voiceId);
            } else {
                label.setText(speaker.voiceId);
            }

            tabView.setLayoutParams(new LinearLayoutCompat.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            return tabView;
        }

    }

    /**
     * A transparent divider sized to spread four fixed-width tab items across the screen with
     * three equal gaps. For example, a 1080 px screen with 40 px side padding and 150 px items
     * gives (1080 - 80 - 600) / 3 = 133 px, minus one dp converted to pixels. The height is fixed
     * at 5 px.
     */
    private class DividerDrawable extends ColorDrawable {

        private int width = -1;
        private int height = -1;

        public DividerDrawable(int color) {
            super(color);
            width  = (getContext().getResources().getDisplayMetrics().widthPixels
                - getContext().getResources().getDimensionPixelSize(R.dimen.tts_player_padding_lr) * 2
                - getContext().getResources().getDimensionPixelSize(R.dimen.tts_player_player_wh) * 4) / 3
                - AppUtils.dpToPx(1.0F);
            height = 5;
        }

        @Override
        public int getIntrinsicWidth() {
            return width;
        }

        @Override
        public int getIntrinsicHeight() {
            return height;
        }

    }

}
