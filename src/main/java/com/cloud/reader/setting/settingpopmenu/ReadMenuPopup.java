/*
 * Builds and drives the in-book reading menu: a toolbar sliding from the top, a bottom bar with a
 * progress seek bar and chapter buttons, and a toggleable overflow panel. Setup binds every view
 * to one shared click handler and one seek bar listener; the handler routes each tap to the
 * reading controller, to a listener set from outside, or to a push, auto-purchase or auto-pay
 * toggle. Each time the menu is shown, those three toggle icons are read back from their stores or
 * services, and asynchronous results come back through two listener fields. The clickEnabled flag
 * is shared with the slide animations, so taps are ignored while a bar is moving.
 */
package com.cloud.reader.setting.settingpopmenu;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cloud.reader.BaseActivity;
import com.cloud.reader.bookread.text.layout.ReadSettingListener;
import com.cloud.reader.menu.MenuListeners;
import com.cloud.reader.push.PushBindManager;
import com.cloud.reader.setting.theme.ReadThemeManager;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.zone.chapter.ChapterSaleMenu;
import com.cloud.reader.zone.ndaction.ActionDispatcher;
import com.toutiao.reader.R;
import com.obnoren.protocol.binary.NdDataConst;

import java.util.Locale;

public class ReadMenuPopup extends BasePopupMenu {
    /**
     * Turns clicks off for the run of a bar's slide animation. Both bars get their own listener
     * but share the one flag, so the first animation to end turns clicks back on.
     */
    class ViewAnimationListener implements Animation.AnimationListener {
        private View targetView;

        public ViewAnimationListener(View targetView) {
            this.targetView = targetView;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Clears the finished animation from the view so it stops holding the animated state.
            this.targetView.clearAnimation();
            clickEnabled = true;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
            clickEnabled = false;
        }
    }

    /**
     * Hides the percent toast; posted after each user seek change and cancelled when the next
     * change comes in.
     */
    private class ToastHideTask implements Runnable {
        private ToastHideTask() {
        }

        @Override
        public void run() {
            if (toast != null) {
                toast.setVisibility(View.INVISIBLE);
            }
        }
    }

    private String bookId;
    private String bookSource;
    private ImageView bookmarkView;
    /**
     * Read by menuClickHandler; while false, every tap on the menu is dropped.
     */
    private boolean clickEnabled;
    private View.OnClickListener externalClickListener;
    private View toast;
    private SeekBar.OnSeekBarChangeListener seekBarListener;
    private Toolbar toolbar;
    private TextView percentText;
    /**
     * The pending toast-hide task, kept so the next seek change can cancel it before posting a new
     * one.
     */
    private Runnable toastTask;

    private SeekBar percentBar;
    private TextView dayNightText;
    private ImageView dayNightIcon;

    private View bottomBar;
    private View overflowMenu;
    private View chapterPushIcon;

    private View autoNextChapterIcon;
    private View autoNewChapterIcon;
    /**
     * Passed to the auto-pay calls and the reward action; the reward action maps 5 to 1 and any
     * other value to -1.
     */
    private int resType;

    /**
     * Shared by every clickable view bound in removeFromWindow. The text_menu_item_3,
     * text_menu_item_4 and default branches call externalClickListener with no null check, so
     * setExternalClickListener must be called before the menu takes taps.
     */
    private View.OnClickListener menuClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (clickEnabled) {
                // Taps on the middle area, the bottom space and the day/night item skip the
                // setSetting call.
                if (view.getId() != R.id.middle_view && view.getId() != R.id.bottom_space
                        && view.getId() != R.id.text_menu_item_3) {
                    AppUtils.recordAction(ReadMenuPopup.this.hashCode(), 800);
                }

                // 保持更多菜单的显示
                if (view.getId() != R.id.overflow && view.getId() != R.id.text_menu_overflow_item_push
                        && view.getId() != R.id.text_menu_overflow_auto_nextchapter
                        && view.getId() != R.id.text_menu_overflow_auto_newchapter) {
                    // Any tap other than the overflow button and the three toggle rows closes the
                    // overflow panel first, so toggles leave it open for more changes.
                    overflowMenu.setVisibility(View.GONE);
                }

                switch (view.getId()) {
                    case R.id.overflow:
                        overflowMenu.setVisibility(overflowMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                        break;
                    // A tap outside the bars first closes an open overflow panel; only a second
                    // tap dismisses the whole menu.
                    case R.id.middle_view:
                    case R.id.bottom_space:
                        if (overflowMenu.getVisibility() == View.VISIBLE) {
                            overflowMenu.setVisibility(View.GONE);
                        } else {
                            dismiss();
                        }
                        break;
                    case R.id.text_download:
                        dismiss();
                        controller.download();
                        break;
                    case R.id.read_reward:
                        sendReadReward();
                        dismiss();
                        break;
                    case R.id.text_menu_overflow_item_1:
                        dismiss();
                        controller.onSizeChanged();
                        break;
                    case R.id.text_menu_overflow_item_2:
                        dismiss();
                        controller.onDetach();
                        break;
                    case R.id.text_menu_overflow_item_share:
                        dismiss();
                        controller.sharePage();
                        break;
                    case R.id.text_menu_overflow_item_push:
                        togglePush();
                        break;
                    case R.id.text_menu_overflow_auto_nextchapter:
                        toggleAutoNextChapter();
                        break;
                    case R.id.text_menu_overflow_auto_newchapter:
                        toggleAutoNewChapter();
                        break;
                    case R.id.pre_article:
                        dismiss();
                        controller.previousChapter();
                        break;

                    case R.id.next_article:
                        dismiss();
                        controller.nextChapter();
                        break;
                    // The external listener switches the theme before updateDayNightItem reads it,
                    // so the label then offers the opposite mode.
                    case R.id.text_menu_item_3:
                        externalClickListener.onClick(view);
                        dismiss();
                        updateDayNightItem();
                        break;
                    case R.id.text_menu_item_4:
                        externalClickListener.onClick(view);
                        hideMenuWithoutAnimation();
                        break;
                    // Covers the bookmark, listen, btn_right and the text_menu_item_1, 2 and 5
                    // items; the menu is dismissed before the external listener runs.
                    default:
                        dismiss();
                        externalClickListener.onClick(view);
                        break;

                }
            }
        }
    };

    /**
     * Receives the push state reported by PushBindManager and writes it to the push icon,
     * overriding the state set on tap.
     */
    private PushBindManager.StateListener pushStateListener = new PushBindManager.StateListener() {
        @Override
        public void onStateChanged(boolean isPush) {
            if (chapterPushIcon != null) {
                chapterPushIcon.setSelected(isPush);
            }
        }
    };
    /**
     * Only states 0 and 1 change the auto-pay icon; any other state leaves it as it is.
     */
    private ChapterSaleMenu.AutoPayStateListener newChapterListener = new ChapterSaleMenu.AutoPayStateListener() {
        @Override
        public void onAutoPayState(int state) {
            switch (state) {
                case 0:
                    if (autoNewChapterIcon != null) {
                        autoNewChapterIcon.setSelected(false);
                    }
                    break;
                case 1:
                    if (autoNewChapterIcon != null) {
                        autoNewChapterIcon.setSelected(true);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The seek bar listener and the book fields must be set before removeFromWindow runs, because
     * that method attaches the listener and sets visibility from bookId.
     */
    public ReadMenuPopup(Context context, ReadSettingListener callback, String bookSource, String bookId,
            int resType) {
        super(context, callback);
        clickEnabled = true;
        // onProgressChanged calls refreshProgress(false), which returns at once, so only the toast
        // is updated during a drag.
        seekBarListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                refreshProgress(false);
                showPercentToast(progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress runs in tenths of a percent, so dividing by 1000 gives a fraction:
                // progress 123 jumps to 0.123.
                controller.jumpToProgress(((float) seekBar.getProgress()) / 1000.0f);
            }
        };

        toastTask = null;
        setContentViewRes(R.layout.popup_menu_textview);
        this.bookSource = bookSource;
        this.bookId = bookId;
        this.resType = resType;
        removeFromWindow();
    }

    /**
     * Finds and binds every menu view and sets the starting state. Items tied to a book (download,
     * reward, push, both auto toggles, btn_right, text_menu_item_1 and its divider) are hidden
     * when bookId is null or empty.
     */
    public void removeFromWindow() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        bookmarkView = (ImageView) findViewById(R.id.bookmark);
        bookmarkView.setOnClickListener(this.menuClickHandler);

        View v = findViewById(R.id.text_download);
        v.setVisibility(TextUtils.isEmpty(bookId) ? View.GONE : View.VISIBLE);
        v.setOnClickListener(this.menuClickHandler);

        v = findViewById(R.id.read_reward);
        v.setVisibility(TextUtils.isEmpty(bookId) ? View.GONE : View.VISIBLE);
        v.setOnClickListener(this.menuClickHandler);

        findViewById(R.id.listen).setOnClickListener(this.menuClickHandler);
        findViewById(R.id.overflow).setOnClickListener(this.menuClickHandler);
        findViewById(R.id.middle_view).setOnClickListener(this.menuClickHandler);

        overflowMenu = findViewById(R.id.overflow_menu);
        // The overflow panel starts hidden; the overflow button, the menu key and taps outside
        // toggle or close it.
        overflowMenu.setVisibility(View.GONE);

        findViewById(R.id.text_menu_overflow_item_1).setOnClickListener(this.menuClickHandler);

        // The text_menu_overflow_item_2 row and its divider are always hidden here, though the row
        // still gets the click handler.
        v = findViewById(R.id.text_menu_overflow_item_2);
        v.setVisibility(View.GONE);
        v.setOnClickListener(this.menuClickHandler);

        v = findViewById(R.id.text_menu_overflow_divider_2);
        v.setVisibility(View.GONE);

        findViewById(R.id.text_menu_overflow_item_share).setOnClickListener(this.menuClickHandler);

        v = findViewById(R.id.text_menu_overflow_item_push);
        v.setVisibility(TextUtils.isEmpty(bookId) ? View.GONE : View.VISIBLE);
        v.setOnClickListener(this.menuClickHandler);
        chapterPushIcon = findViewById(R.id.chapter_push_icon);

        findViewById(R.id.text_menu_overflow_auto_nextchapter).setVisibility(
                TextUtils.isEmpty(bookId) ? View.GONE : View.VISIBLE);
        findViewById(R.id.text_menu_overflow_auto_nextchapter)
                .setOnClickListener(this.menuClickHandler);
        autoNextChapterIcon = findViewById(R.id.auto_nextchapter_icon);

        findViewById(R.id.text_menu_overflow_auto_newchapter).setVisibility(
                TextUtils.isEmpty(bookId) ? View.GONE : View.VISIBLE);
        findViewById(R.id.text_menu_overflow_auto_newchapter)
                .setOnClickListener(this.menuClickHandler);
        autoNewChapterIcon = findViewById(R.id.auto_newchapter_icon);

        bottomBar = findViewById(R.id.bottom_bar);

        dayNightIcon = (ImageView) findViewById(R.id.text_menu_item_icon_3);
        dayNightText = (TextView) findViewById(R.id.text_menu_item_text_3);
        updateDayNightItem();

        findViewById(R.id.bottom_space).setOnClickListener(this.menuClickHandler);

        findViewById(R.id.btn_right).setVisibility(
                TextUtils.isEmpty(bookId) ? View.GONE : View.VISIBLE);
        findViewById(R.id.btn_right).setOnClickListener(this.menuClickHandler);

        findViewById(R.id.pre_article).setOnClickListener(this.menuClickHandler);
        findViewById(R.id.next_article).setOnClickListener(this.menuClickHandler);

        percentBar = (SeekBar) findViewById(R.id.bar_percent);

        percentBar.setOnSeekBarChangeListener(this.seekBarListener);
        // Runs after the listener is attached; the programmatic setProgress reports fromUser
        // false, so no toast appears.
        refreshProgress(true);

        findViewById(R.id.text_menu_item_1).setVisibility(
                TextUtils.isEmpty(bookId) ? View.GONE : View.VISIBLE);
        findViewById(R.id.text_menu_item_1).setOnClickListener(this.menuClickHandler);
        findViewById(R.id.text_menu_divider_1).setVisibility(
                TextUtils.isEmpty(bookId) ? View.GONE : View.VISIBLE);
        findViewById(R.id.text_menu_item_2).setOnClickListener(this.menuClickHandler);
        findViewById(R.id.text_menu_item_3).setOnClickListener(this.menuClickHandler);
        findViewById(R.id.text_menu_item_4).setOnClickListener(this.menuClickHandler);
        findViewById(R.id.text_menu_item_5).setOnClickListener(this.menuClickHandler);
        toast = findViewById(R.id.toast);
        // INVISIBLE rather than GONE, so the toast keeps its space in the layout while hidden.
        toast.setVisibility(View.INVISIBLE);
        percentText = (TextView) findViewById(R.id.percent);
    }

    /**
     * With false the call does nothing; with true it loads the controller's current percentage
     * into the seek bar.
     */
    public void refreshProgress(boolean refresh) {
        if (!refresh) {
            return;
        }
        float percent = controller.getProgressPercent();
        // Progress is the percentage times 10, rounded. For example, 12.34 % gives progress 123.
        percentBar.setProgress(Math.round(10.0f * percent));
    }

    /**
     * Shows the position while the user drags. Each change cancels the pending hide and posts a
     * new one 100 ms out, so the toast stays up during a drag and disappears 100 ms after the last
     * change. Progress 123 shows as "12.3%".
     */
    private void showPercentToast(int progress, boolean fromUser) {
        if (fromUser) {
            if (this.toastTask != null) {
                removeCallbacks(this.toastTask);
                this.toastTask = null;
            }
            // The toast is skipped when the owner activity is null or finishing.
            if (percentText != null && toast != null && getOwnerActivity() != null
                    && !getOwnerActivity().isFinishing()) {
                percentText.setText(String.valueOf(((float) progress) * 1.0f / ((float) 10)) + "%");
                toast.setVisibility(View.VISIBLE);
                this.toastTask = new ToastHideTask();
                postDelayedRun(this.toastTask, 100L);
            }
        }
    }

    public void setExternalClickListener(View.OnClickListener externalClickListener) {
        this.externalClickListener = externalClickListener;
    }

    public void setToolbarNavigationListener(View.OnClickListener listener) {
        if (this.toolbar != null) {
            this.toolbar.setNavigationOnClickListener(listener);
        }
    }

    /**
     * Show and dismiss swap the bookmark icon between its selected and plain drawables.
     */
    public void beginShow() {
        this.bookmarkView.setImageResource(R.drawable.text_menu_ic_bookmark_selected);
    }

    public void beginDismiss() {
        this.bookmarkView.setImageResource(R.drawable.text_menu_ic_bookmark);
    }

    /**
     * The item offers the mode not in use: while night mode is off it shows the night icon and
     * text, otherwise the day ones.
     */
    public void updateDayNightItem() {
        if (!ReadThemeManager.getInstance().isNightEnabled(getContext())) {
            this.dayNightIcon.setImageResource(R.drawable.text_menu_ic_night);
            this.dayNightText.setText(R.string.text_menu_text_night);
        } else {
            this.dayNightIcon.setImageResource(R.drawable.text_menu_ic_day);
            this.dayNightText.setText(R.string.text_menu_text_day);
        }
    }

    /**
     * Flips the push icon at once, then asks PushBindManager to apply the change;
     * pushStateListener later writes the state it reports. A null activity is passed when the
     * owner is not a BaseActivity.
     */
    private void togglePush() {
        if (this.chapterPushIcon != null) {
            boolean isPush = !this.chapterPushIcon.isSelected();
            this.chapterPushIcon.setSelected(isPush);
            final Activity owner = getOwnerActivity();
            BaseActivity baseActivity = null;
            if (owner != null && owner instanceof BaseActivity) {
                baseActivity = (BaseActivity) owner;
            }
            final int curPosition = getCurrentPosition();
            PushBindManager.updatePushAction(baseActivity, isPush, pushStateListener,
                    this.bookId, curPosition);
        }
    }

    /**
     * Returns the controller's page count, or 0 when there is no controller, and togglePush sends
     * it as the position.
     */
    private int getCurrentPosition() {

        return (controller != null) ? controller.getPageCount() : 0;
    }

    /**
     * Sets the icon from the locally known push state first, then requests the server list, whose
     * answer comes back through pushStateListener.
     */
    private void syncPushState() {
        if (!TextUtils.isEmpty(this.bookId) && this.chapterPushIcon != null) {
            this.chapterPushIcon.setSelected(PushBindManager.isPushEnabled(this.bookId));
            PushBindManager.requestPushList(this.bookId, pushStateListener);
        }
    }

    /**
     * The flag is kept by AppUtils, keyed by book source and id, and the icon follows the value
     * just written. The row is hidden when bookId is empty.
     */
    private void toggleAutoNextChapter() {
        boolean isPurchase = !AppUtils.getPurchaseFlag(bookSource, bookId);
        AppUtils.setPurchaseFlag(bookSource, bookId, isPurchase);
        if (this.autoNextChapterIcon != null) {
            this.autoNextChapterIcon.setSelected(isPurchase);
        }
    }

    private void syncAutoNextChapterState() {
        boolean ispurchase = AppUtils.getPurchaseFlag(bookSource, bookId);
        if (this.autoNextChapterIcon != null) {
            this.autoNextChapterIcon.setSelected(ispurchase);
        }
    }

    /**
     * Asks for the opposite of the icon's current state but leaves the icon alone; it changes only
     * when newChapterListener gets the result.
     */
    private void toggleAutoNewChapter() {
        if (!TextUtils.isEmpty(this.bookId) && autoNewChapterIcon != null) {
            boolean isPurchase = !autoNewChapterIcon.isSelected();
            ChapterSaleMenu.setAutoPayAction(getOwnerActivity(), bookId, resType, isPurchase, newChapterListener);
        }
    }

    /**
     * Queries the auto-pay state on each show, with the result coming back through
     * newChapterListener.
     */
    private void syncAutoNewChapterState() {
        if (!TextUtils.isEmpty(this.bookId)) {
            ChapterSaleMenu.queryAutoPayState(bookId, resType, false, newChapterListener);
        }
    }

    /**
     * Builds an action command with the book id, the mapped resource type and the reward type used
     * twice, then hands it to ActionDispatcher for the owner activity.
     */
    private void sendReadReward() {
        StringBuilder sb = new StringBuilder();
        sb.append("ndaction:");
        sb.append("readuserdo");
        int restype = (this.resType == 5) ? 1 : -1;
        sb.append(String.format(Locale.getDefault(), "(%s/Service/Api.ashx?act=7001&id=%s&restype=%d&acttype=%d,%d)",
                "http://reader.example/", this.bookId, restype, NdDataConst.FrameUserDoType.REWARD.value,
                NdDataConst.FrameUserDoType.REWARD.value));
        ActionDispatcher.create(getOwnerActivity()).dispatch(sb.toString(), false);
    }

    /**
     * Re-reads all three toggle states on every show, since they can change while the menu is
     * closed.
     */
    @Override
    public void show() {
        super.show();
        syncPushState();
        syncAutoNextChapterState();
        syncAutoNewChapterState();

    }

    @Override
    public void onDismiss(MenuListeners listener) {
    }

    /**
     * Back closes an open overflow panel and consumes the key, otherwise the base class handles
     * it; the menu key toggles the panel and is always consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (overflowMenu.getVisibility() != View.VISIBLE) {
                    result = false;
                } else {
                    overflowMenu.setVisibility(View.GONE);
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                overflowMenu.setVisibility(overflowMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            default:
                result = false;
                break;
        }
        if (!result) {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Each bar is made visible before its slide-in starts, and each gets its own listener so
     * clicks stay off while it moves.
     */
    @Override
    protected void onShowStart() {
        toolbar.setVisibility(View.VISIBLE);
        Animation animation = slideFromTop();
        animation.setAnimationListener(new ViewAnimationListener(toolbar));
        toolbar.startAnimation(animation);
        bottomBar.setVisibility(View.VISIBLE);
        animation = slideFromBottom();
        animation.setAnimationListener(new ViewAnimationListener(bottomBar));
        bottomBar.startAnimation(animation);
    }

    /**
     * Both bars are set GONE and given their slide-out animations, each with a listener that turns
     * clicks off until it ends.
     */
    @Override
    protected void onDismissStart() {
        toolbar.setVisibility(View.GONE);
        Animation animation = slideToTop();
        animation.setAnimationListener(new ViewAnimationListener(toolbar));
        toolbar.startAnimation(animation);
        bottomBar.setVisibility(View.GONE);
        animation = slideToBottom();
        animation.setAnimationListener(new ViewAnimationListener(bottomBar));
        bottomBar.startAnimation(animation);
    }
}
