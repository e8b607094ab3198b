/*
 * Runs the main screen from start-up to use. onCreate builds the sliding menu and the four-tab bar
 * and hosts a navigation fragment behind the menu. It then starts a chain: built-in book setup,
 * zone config load, an optional splash ad, and executeInitApp. Separately, the ACTION_INIT_FINISH
 * event calls initializeFinish, which hides the splash once a minimum time has passed, starts
 * auto-login and handles the intent extras. Requests for the navigation fragment are queued in
 * mDelayReqByNavi until it attaches. mRepeatCount is shared with AutoLoginCallback to limit login
 * retries.
 */
package com.cloud.reader.app;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.cloud.logging.InitPrefs;
import com.cloud.logging.Logger;
import com.cloud.reader.BaseActivity;
import com.cloud.reader.StatLogger;
import com.cloud.reader.ad.AdManager;
import com.cloud.reader.bookshelf.BookFileUtils;
import com.cloud.reader.bookshelf.BookShelfFragment;
import com.cloud.reader.bookshop.BookChatContainerFragment;
import com.cloud.reader.bookshop.BookShopContainerFragment;
import com.cloud.reader.browser.filebrowser.FileBrowserActivity;
import com.cloud.reader.common.ActivityStack;
import com.cloud.reader.common.HistoryOpener;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.common.guide.GuideManager;
import com.cloud.reader.common.guide.GuideTip;
import com.cloud.reader.common.guide.ShelfGuideActivity;
import com.cloud.reader.common.widget.slidingmenu.SlidingMenu;
import com.cloud.reader.download.DownloadUtils;
import com.cloud.reader.favorite.FavoritesActivity;
import com.cloud.reader.ftp.FtpLauncher;
import com.cloud.reader.home.HomeSync;
import com.cloud.reader.home.SignService;
import com.cloud.reader.navi.NaviCallback;
import com.cloud.reader.navi.NaviFragment;
import com.cloud.reader.push.PushDispatchActivity;
import com.cloud.reader.setting.ReadSettings;
import com.cloud.reader.update.UpdateCallback;
import com.cloud.reader.update.UpdateChecker;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.util.CompressFileLauncher;
import com.cloud.reader.util.builtin.FileUtil;
import com.cloud.reader.zone.account.LoginGate;
import com.cloud.reader.zone.session.SessionManager;
import com.cloud.reader.zone.session.login.LoginTask;
import com.toutiao.reader.R;
import com.talvevik.android.support.tab.TabBar;
import com.talvevik.android.support.tab.impl.LinearTabStrip;
import com.obnoren.app.EventBusFragment;
import com.obnoren.broadcast.EventListener;
import com.obnoren.broadcast.LifecycleEvent;
import com.obnoren.util.AppInfoUtils;
import com.obnoren.protocol.binary.NdActionData;
import com.obnoren.protocol.binary.NdAdData;
import com.obnoren.protocol.binary.NdZoneConfigData;
import com.obnoren.protocol.image.HttpProtocol;
import com.obnoren.protocol.image.ResponseCallback;
import com.obnoren.push.PushManager2;
import com.obnoren.shelf.ShelfFragment;
import com.obnoren.shelf.ShelfNavigator;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class CloudReader extends BaseActivity implements NaviCallback, ShelfNavigator {
    /**
     * Saved as true in every state bundle, so a recreated activity knows it is a rebuild and does
     * not reopen the last-read book.
     */
    private static final String KEY_IS_CREATED = "is_created";
    /**
     * Request code that routes the shelf guide screen's result back to onActivityResult.
     */
    private static final int INTENT_CODE_SHELF_GUIDE = 1220;
    /**
     * MSG_INIT_FINISH finishes initialization once the splash minimum has passed. MSG_AUTO_LOGIN
     * reruns auto-login after a delay.
     */
    private static final int MSG_INIT_FINISH = 1101;
    private static final int MSG_AUTO_LOGIN = 1102;

    /**
     * Intent extra names read by checkSign, checkTimeLine and checkIntent, both at startup and
     * when a new intent arrives.
     */
    public static final String NAME_INTENT_SIGN = "push_sign";
    public static final String NAME_INTENT_TIMELINE = "time_line";
    public static final String NAME_INTENT_URL = "intent_url";

    private ImageView mInitAdv;
    /**
     * Link of the clicked splash ad, kept until initialOptUI opens it after the splash ends.
     */
    private String mInitAdvHref;
    /**
     * Start of the splash timer. It is reset when a splash ad is shown, so the minimum display
     * time counts from the ad.
     */
    private long mStartTime = 0L;

    /**
     * Remaining auto-login retries. AutoLoginCallback lowers it on each failure, a logout resets
     * it to 0, and tapping the disabled chat tab resets it to 3.
     */
    int mRepeatCount = 3;

    private View mSplashLayout;
    private View mViewAbove;
    private View mViewBehind;
    private SlidingMenu mSlidingMenu;
    private NaviFragment mNaviFragment;
    /**
     * True when the activity is rebuilt from saved state.
     */
    private boolean mIsCreated;
    private boolean mCheckUpdateIfNeed;
    private boolean mForceCopyZoneIfNeed;
    private boolean mCreateShortCutIfNeed;
    private TabBar<TabTag> mTabBar;
    private LinearTabStrip mTabStrip;
    private UpdateChecker mUpdateObserver;
    private ShelfFragment mShelfFragment;
    private BookShopContainerFragment mBookShopContainerFragment;
    private BookChatContainerFragment mBookChatContainerFragment;
    private GuideTip mWizardHelper;
    /**
     * Becomes true once NaviFragment is attached. Until then, navi requests are queued in
     * mDelayReqByNavi.
     */
    private final AtomicBoolean mNaviAttached = new AtomicBoolean(false);
    /**
     * Minimum splash time in ms. When an ad is shown it becomes the ad duration plus 500 ms, e.g.
     * a 3-second ad gives 3500.
     */
    private long mSplashMinTime = 2000L;
    /**
     * Set when ACTION_INIT_FINISH came early and a delayed MSG_INIT_FINISH is pending, so an ad
     * click can send it at once.
     */
    private final AtomicBoolean mInitFinishFlag = new AtomicBoolean(false);
    /**
     * Set by the first splash ad click. While set, the splash wait is skipped, and initialOptUI
     * clears it when opening the ad link.
     */
    private final AtomicBoolean mInitAdvClicked = new AtomicBoolean(false);
    /**
     * Deferred guide tip. It is run on every menu open and is never cleared.
     */
    private Runnable mWizardAction;
    /**
     * Set by onNewIntent and consumed in onResume to finish every other tracked activity.
     */
    private final AtomicBoolean mClearDirtyFlag = new AtomicBoolean(false);

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_IS_CREATED, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StatLogger.onAppStart(getApplicationContext());
        // 主页面不支持快速滑动
        disableFlingExit();

        // 根据版本判断是否检查更新、强制拷贝配置和创建快捷方式
        mCheckUpdateIfNeed = InitPrefs.matchesInitState(AppInfoUtils.getVersionCode(this));

        // Zone data is force-copied and a shortcut considered only in the opposite case to the
        // update check, when the init state does not match this version code.
        mForceCopyZoneIfNeed = !mCheckUpdateIfNeed;
        // The shortcut is created later in executeInitApp, and only if none exists yet.
        mCreateShortCutIfNeed = !mCheckUpdateIfNeed && !BookFileUtils.hasShortcut(this);

        setContentView(R.layout.activity_cloud_reader);
        // A non-null saved state means a rebuild. The flag then stops initializeFinish from
        // reopening the last-read book.
        mIsCreated = savedInstanceState != null ? savedInstanceState
                .getBoolean(KEY_IS_CREATED) : false;
        // The menu and tab bar are built before checkInitial starts the async chain, so later
        // callbacks find mTabBar set.
        initSlidingMenu();
        // 初始化启动页
        initSplash();

        // 开启推送
        PushManager2.startPush(this, "");

        final String[] actions = new String[]{"ACTION_INIT_FINISH", "ACTION_SETTING_RESTORE", "ACTION_UPDATE_USER_DATA", "ACTION_SESSION_CHANGED"};
        // These four actions are the ones handled by mEventReceiver, registered under the
        // CREATE_DESTROY lifecycle scope.
        registerEventReceiver(true, "event.key.CloudReader", LifecycleEvent.CREATE_DESTROY, mEventReceiver, actions);
        // ACTION_INIT_FINISH measures elapsed splash time from this value.
        mStartTime = System.currentTimeMillis();
        // Starts the chain: built-in books, zone config, optional splash ad, then executeInitApp.
        checkInitial();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent, because the check methods below read their extras through
        // getIntent().
        setIntent(intent);

        if (mClearDirtyFlag != null) {
            // Cleaning the other activities is deferred to onResume.
            mClearDirtyFlag.set(true);
        }

        // 签到
        checkSign();
        // 朋友圈
        checkTimeLine();
        // 内容
        checkIntent();
    }

    /**
     * Runs only when the sign extra is true. It requires a login first and then requests a sign.
     * Both the success and failure results are ignored.
     */
    private void checkSign() {
        final Intent intent = getIntent();
        if (intent != null && intent.getBooleanExtra(NAME_INTENT_SIGN, false)) {
            LoginGate.getInstance().requireLogin(this, new LoginGate.LoginCallback() {
                @Override
                public void onSessionReady() {
                    SignService.getInstance().requestSign(CloudReader.this, new SignService.SignCallback() {
                        @Override
                        public void onSuccess(NdActionData result) {
                        }

                        @Override
                        public void onFailure(NdActionData result) {
                        }
                    });
                }
            });

        }
    }

    private void checkTimeLine() {
        final Intent intent = getIntent();
        // Tab 2 is chat. The tag with index 1 becomes its initial position, or is passed to
        // insertOrUpdateCloudTag if the chat fragment already exists.
        if (intent != null && intent.getBooleanExtra(NAME_INTENT_TIMELINE, false) && mTabBar != null) {
            mTabBar.selectTab(2, true, new TabTag(1));
        }
    }

    private void checkIntent(){
        // Called on every startup and every new intent, whether or not the URL extra is present.
        AppUtils.openInBookShop(this,getIntent().getStringExtra(NAME_INTENT_URL));
    }


    private void clearDirty() {
        // Finishes every tracked activity except this one.
        ActivityStack.getInstance().finishMatching(new ActivityStack.ActivityPredicate() {
            @Override
            public boolean matches(BaseActivity activity) {
                return activity != CloudReader.this;
            }
        });
    }

    private void initSlidingMenu() {
        // Slide settings
        mSlidingMenu = (SlidingMenu) findViewById(R.id.sliding_menu);
        // menu setting
        mSlidingMenu.setMode(0);
        mSlidingMenu.setTouchModeAbove(1);
        mSlidingMenu.setTouchModeBehind(1);
        // The menu offset leaves the navi head frame's width visible. For example, a 1080 px
        // screen and a 200 px frame give an offset of 880.
        mSlidingMenu.setLeftBehindOffset(getResources().getDisplayMetrics().widthPixels - getResources().getDrawable(R.drawable.navi_head_frame).getIntrinsicWidth());
        mSlidingMenu.setShadowDrawable(R.drawable.slide_menu_shadow);
        mSlidingMenu.setShadowWidth(getResources().getDrawable(R.drawable.slide_menu_shadow).getIntrinsicWidth());
        mSlidingMenu.setOnMenuListener(mOnMenuListener);
        // The filter lets the menu open only on the shelf tab outside edit mode.
        mSlidingMenu.setMenuFilter(mMenuFilter);

        // 加载左滑页面
        mViewAbove = View.inflate(this, R.layout.activity_cloud_reader_menu_above, null);
        mSlidingMenu.setContent(mViewAbove);

        // 配置导航
        mTabStrip = (LinearTabStrip) mViewAbove.findViewById(R.id.tab_strip);

        mTabBar = TabBar.create(mTabStrip);
        mTabBar.setTabViewFactory(new TabCreator());
        // Four tabs are added in order: shelf 0, shop 1, chat 2 (enabled only with a loaded user)
        // and tab 3. Tab 3 is always disabled, so taps reach onTabDisabled and reopen the last
        // book.
        TabBar.Tab tab = null;
        tab = mTabBar.createTab();
        mTabBar.addTab(tab);
        tab = mTabBar.createTab();
        mTabBar.addTab(tab);
        tab = mTabBar.createTab();
        tab.setEnabled(enableChat());
        mTabBar.addTab(tab);
        tab = mTabBar.createTab();
        tab.setEnabled(false);
        mTabBar.addTab(tab);

        mTabBar.setTabListener(new TabSwitchListener());

        // 加载隐藏页面
        mViewBehind = View.inflate(this, R.layout.activity_cloud_reader_menu_behind, null);
        // The behind view holds menu_container, which NaviFragment is added to below.
        mSlidingMenu.setMenu(mViewBehind);

        // 加载导航Fragment
        mNaviFragment = new NaviFragment();
        mNaviFragment.setNaviCallback(this);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.menu_container, mNaviFragment);
        // Running the commit now attaches NaviFragment through onAttachFragment before the init
        // chain makes navi requests. commitAllowingStateLoss avoids an exception when state has
        // already been saved.
        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    /**
     * The chat tab is usable only when SessionManager reports a loaded user.
     */
    private boolean enableChat() {
        return SessionManager.ensureUserLoaded();
    }

    /**
     * Called after a logout and on ACTION_SESSION_CHANGED to re-check whether chat may be used.
     */
    final void configChatTab() {
        if (mTabBar != null) {
            mTabBar.getTab(2).setEnabled(enableChat());
        }
    }

    /**
     * Each menu open refreshes user data if a user is loaded, requests recommendations and reruns
     * any deferred guide tip.
     */
    private SlidingMenu.OnMenuListener mOnMenuListener = new SlidingMenu.OnMenuListener() {
        @Override
        public void onMenuOpened() {
            if (SessionManager.ensureUserLoaded()) {
                pullUserData(true);
            }

            requestRecommand();

            if (mWizardAction != null) {
                mWizardAction.run();
            }
        }

        @Override
        public void onMenuClosed() {
        }
    };

    private SlidingMenu.MenuFilter mMenuFilter = new SlidingMenu.MenuFilter() {

        @Override
        public boolean isMenuEnabled() {
            // Requires the shelf tab to be selected and the shelf fragment to exist and not be in
            // edit mode.
            return (mTabBar != null
                    && mTabBar.getSelectedIndex() == 0
                    && mShelfFragment != null
                    && !mShelfFragment.isInEditModel());
        }
    };

    private boolean isInEditModel() {
        return mShelfFragment != null && mShelfFragment.isInEditModel();
    }

    private void exitEditModel(boolean animate) {
        if (mShelfFragment != null) {
            mShelfFragment.exitEditModel(animate);
        }
    }

    /**
     * Opens reading history through HistoryOpener. Used at startup and from the disabled tab 3.
     */
    private void readLast() {
        new HistoryOpener(this, null).open();
    }

    private void initSplash() {
        mSplashLayout = findViewById(R.id.layout_splash);
        mInitAdv = $findViewById(R.id.init_adv);
    }

    /**
     * Ends the splash: hides it and drops the ad image and its click listener. On first-tab
     * redirect it moves to chat without animation, then shows the tab guide and opens the ad link
     * if the ad was clicked. Reached from initializeFinish(true) or after the guide screen
     * returns.
     */
    private void initialOptUI() {
        if (mSplashLayout != null) {
            mSplashLayout.setVisibility(View.GONE);
        }
        if (mInitAdv != null) {
            mInitAdv.setImageDrawable(null);
            mInitAdv.setOnClickListener(null);
            mInitAdv.setVisibility(View.GONE);
        }

        if (InitPrefs.isFirstTabRedirect(this) && mTabBar != null) {
            mTabBar.selectTab(2, false);
        }

        // 显示Tips
        showTabWizard();

        // 执行广告
        if (mInitAdvClicked.compareAndSet(true, false)) {
            AppUtils.openInBookShop(this, mInitAdvHref);
        }
    }

    // 初始化结束，系统引擎初始化完成 -- 可能仍然用户数据加载
    private void initializeFinish(boolean optimizeUi) {
        // False when the guide screen was launched. Its result calls initialOptUI later instead.
        if (optimizeUi) {
            initialOptUI();
        }

        // 执行自动登录
        executeAutoLogin();

        // 获取推荐
        requestRecommand();

        // 检测版本是否需要更新
        if (mCheckUpdateIfNeed) {
            // The checker is kept in a field so mUpdateCallback can show its dialog.
            mUpdateObserver = UpdateChecker.create(this);
            mUpdateObserver.checkUpdate(true, mUpdateCallback);
        }

        checkSign();
        checkIntent();

        // 如果是点击推送进入应用，则跳转相应的推送界面
        final Intent intent = getIntent();
        // A push with push_type 1 forwards all extras to PushDispatchActivity, and the last-read
        // book is then not reopened.
        if (intent != null && intent.getIntExtra("push_type", -1) == 1) {
            Intent pushIntent = new Intent(this, PushDispatchActivity.class);
            pushIntent.putExtras(intent);
            startActivity(pushIntent);
        }
        // 非重建时，按设置打开上次阅读
        else if (!mIsCreated) {
            // Reopens the last book only when the setting asks for it and
            // CompressFileLauncher.hasFavorites() is true.
            if (ReadSettings.getInstance().isNeedOpenLastRead()
                    && CompressFileLauncher.hasFavorites()) {
                // 读取阅读记录
                readLast();
            }
        }
    }

    @Override
    public void setAvatar(@Nullable String url) {
        if (mShelfFragment != null) {
            mShelfFragment.setAvatar(url);
        }
    }

    @Override
    public void showHintRed(boolean show) {
        if (mShelfFragment != null) {
            mShelfFragment.showHintRed(show);
        }
    }

    @Override
    public void retryAutoLogin() {
        // Starts a new login task without changing the retry counter.
        executeAutoLogin();
    }

    @Override
    public void transToChatMSG() {
        // Toggles the sliding menu, then selects chat with a tag of 0.
        onMenuClicked(false);
        if (mTabBar != null) {
            mTabBar.selectTab(2, true, new TabTag(0));
        }
    }

    /**
     * Shows a guide tip when it is a first showing or forced, after dismissing any tip still on
     * screen. A null type shows nothing.
     */
    class WizardAction implements Runnable {
        private GuideTip.TipType type;
        private boolean forceShow;

        public WizardAction(GuideTip.TipType type, boolean forceShow) {
            this.type = type;
            this.forceShow = forceShow;
        }

        @Override
        public void run() {
            if (type != null && (GuideTip.isFirstShow(CloudReader.this, type) || forceShow)) {

                if (mWizardHelper != null && mWizardHelper.isShowing()) {
                    mWizardHelper.dismiss();
                    mWizardHelper = null;
                }

                mWizardHelper = GuideTip.of(CloudReader.this, type);
                mWizardHelper.show();

            }
        }

    }

    @Override
    public void showBindWizard() {
        // If the menu is open, the bind tip shows now. Otherwise it is stored and run on the next
        // menu open.
        if (mSlidingMenu != null && mSlidingMenu.isMenuOpened()) {
            new WizardAction(GuideTip.TipType.mobile_bind, false).run();
        } else {
            mWizardAction = new WizardAction(GuideTip.TipType.mobile_bind, false);
        }
    }

    @Override
    public void addIgnoredView(View view) {
        if (mSlidingMenu != null) {
            mSlidingMenu.addIgnoredView(view);
        }
    }

    /**
     * Picks the tip for the selected tab. On the shelf, if both chat and menu tips are unseen they
     * combine into one mixed tip. On the shop, only the chat tip is used. Other tabs get none. For
     * example, with the menu tip seen and the chat tip not, the shelf shows main_tab_chat.
     */
    private void showTabWizard() {
        GuideTip.TipType type = null;
        if (mTabBar != null) {
            switch (mTabBar.getSelectedIndex()) {
                case 0:
                    boolean isFirstChat = GuideTip.isFirstShow(this, GuideTip.TipType.main_tab_chat);
                    boolean isFirstMenu = GuideTip.isFirstShow(this, GuideTip.TipType.sliding_menu);

                    if (isFirstChat && isFirstMenu) {
                        type = GuideTip.TipType.mix_chat_menu;
                    } else if (isFirstMenu) {
                        type = GuideTip.TipType.sliding_menu;
                    } else if (isFirstChat) {
                        type = GuideTip.TipType.main_tab_chat;
                    }

                    break;
                case 1:
                    boolean isFirstChatS = GuideTip.isFirstShow(this, GuideTip.TipType.main_tab_chat);

                    if (isFirstChatS) {
                        type = GuideTip.TipType.main_tab_chat;
                    }

                    break;

            }
        }

        // Forced, but a type is only chosen when its tip is still a first showing.
        new WizardAction(type, true).run();
    }

    // 引导UI显示
    private void showGuideUI() {
        startActivityForResult(new Intent(this, ShelfGuideActivity.class),
                INTENT_CODE_SHELF_GUIDE);
    }

    @Override
    public void onMenuClicked(boolean animate) {
        // Toggles between menu and content. It does nothing when AppUtils.isActionEnable rejects
        // the call for this content view with the value 350.
        if (mSlidingMenu != null && AppUtils.isActionEnable(mSlidingMenu.getContent().hashCode(), 350)) {
            if (mSlidingMenu.isMenuShowing()) {
                mSlidingMenu.showContent(animate);
            } else {
                mSlidingMenu.showMenu(animate);
            }
        }
    }

    @Override
    public void showFtpUI() {
        FtpLauncher.start(this, true, 0);
    }

    @Override
    public void showFileBrowerUI() {
        startActivity(new Intent(this, FileBrowserActivity.class));
    }

    @Override
    public void showHistoryUI() {
        startActivity(new Intent(this, FavoritesActivity.class));
    }

    @Override
    public void showShopUI() {
        if (mTabBar != null) {
            mTabBar.selectTab(1, true);
        }
    }

    private class TabSwitchListener extends TabBar.SimpleTabListener<TabTag> {

        @Override
        public void onTabSwitched(@Nullable TabBar.Tab fromTab, @NonNull TabBar.Tab toTab, boolean animate, @Nullable TabTag tag) {
            // Any tab change first leaves shelf edit mode.
            if (isInEditModel()) {
                exitEditModel(true);
            }

            // Fragment of the tab being left. It is hidden in the same transaction that shows the
            // target.
            EventBusFragment curFrag = null;
            if (fromTab != null) {
                switch (fromTab.getIndex()) {
                    case 0:
                        curFrag = mShelfFragment;
                        break;
                    case 1:
                        curFrag = mBookShopContainerFragment;
                        break;
                    case 2:
                        curFrag = mBookChatContainerFragment;
                        break;
                }
            }

            switch (toTab.getIndex()) {
                case 0:
                    // 切换界面
                    FragmentManager fm1 = getSupportFragmentManager();
                    FragmentTransaction ft1 = fm1.beginTransaction();
                    if (curFrag != null) {
                        ft1.hide(curFrag);
                    }
                    // Each tab's fragment is created on its first visit and only shown after that,
                    // so it keeps its state across switches.
                    if (mShelfFragment == null) {
                        mShelfFragment = new BookShelfFragment();
                        mShelfFragment.setShelfCallBack(CloudReader.this);

                        Bundle bunde = new Bundle();
                        // Tells the new shelf whether the guide is still needed.
                        bunde.putBoolean("code_verguid", GuideManager.getInstance().isNeedGuide());
                        mShelfFragment.setArguments(bunde);
                        ft1.add(R.id.content_container, mShelfFragment);
                    } else {
                        ft1.show(mShelfFragment);
                    }
                    ft1.commitAllowingStateLoss();
                    // Applies the switch now rather than on a later pass.
                    fm1.executePendingTransactions();
                    break;
                case 1:
                    // 切换界面
                    FragmentManager fm2 = getSupportFragmentManager();
                    FragmentTransaction ft2 = fm2.beginTransaction();
                    if (curFrag != null) {
                        ft2.hide(curFrag);
                    }
                    if (mBookShopContainerFragment == null) {
                        mBookShopContainerFragment = new BookShopContainerFragment();
                        ft2.add(R.id.content_container, mBookShopContainerFragment);
                    } else {
                        ft2.show(mBookShopContainerFragment);
                    }
                    ft2.commitAllowingStateLoss();
                    fm2.executePendingTransactions();
                    break;
                case 2:
                    // 切换界面
                    FragmentManager fm3 = getSupportFragmentManager();
                    FragmentTransaction ft3 = fm3.beginTransaction();
                    if (curFrag != null) {
                        ft3.hide(curFrag);
                    }

                    if (mBookChatContainerFragment == null) {
                        Bundle b = new Bundle();

                        // The tag index is the initial position only when the fragment is created.
                        // On later visits, the tag goes to insertOrUpdateCloudTag.
                        if (tag != null) {
                            b.putInt("key_book_chat_container_init_pos", tag.getIndex());
                        }

                        mBookChatContainerFragment = new BookChatContainerFragment();
                        mBookChatContainerFragment.setArguments(b);
                        ft3.add(R.id.content_container, mBookChatContainerFragment);
                    } else {
                        mBookChatContainerFragment.insertOrUpdateCloudTag(tag);
                        ft3.show(mBookChatContainerFragment);
                    }
                    ft3.commitAllowingStateLoss();
                    fm3.executePendingTransactions();
                    break;
            }
            // Only animated switches show the tab guide. initialOptUI shows the guide itself after
            // its own selection.
            if (animate) {
                showTabWizard();
            }
        }

        @Override
        public void onTabReselected(@NonNull TabBar.Tab newTab, boolean animate, @Nullable TabTag tag) {
            // Reselecting the shop refreshes its current page, reselecting chat forwards the tag,
            // and reselecting the shelf does nothing.
            switch (newTab.getIndex()) {
                case 0:
                    break;
                case 1:
                    if (mBookShopContainerFragment != null) {
                        mBookShopContainerFragment.executeRefreshCur();
                    }
                    break;
                case 2:
                    if (mBookChatContainerFragment != null) {
                        mBookChatContainerFragment.insertOrUpdateCloudTag(tag);
                    }
                    break;
            }
        }

        @Override
        public void onTabDisabled(@NonNull TabBar.Tab tab, boolean animate, @Nullable TabTag tag) {
            if (isInEditModel()) {
                exitEditModel(true);
            }

            // Tapping the disabled chat tab starts a new login when the network is up, or shows a
            // weak-network toast. Tapping tab 3 logs a stat event and reopens the last book.
            switch (tab.getIndex()) {
                case 2:
                    if (DownloadUtils.isNetworkConnected()) {
                        ToastUtil.showResShort(R.string.message_hold_on);
                        // Restores the full retry budget before the new login.
                        mRepeatCount = 3;
                        retryAutoLogin();
                    } else {
                        ToastUtil.showResShort(R.string.iflytek_net_weak);
                    }
                    break;
                case 3:
                    StatLogger.logEvent(CloudReader.this, 10001, "书架_按钮_上次");
                    // 读取阅读记录
                    readLast();
                    break;
            }
        }
    }

    private EventListener mEventReceiver = new EventListener() {

        @Override
        public void onEvent(String alias, String event, Bundle args) {
            if (TextUtils.equals(event, "ACTION_INIT_FINISH")) {
                // With the guide needed, the guide screen opens and initialization finishes
                // without the splash step, which runs when the guide returns.
                if (GuideManager.getInstance().isNeedGuide()) {
                    showGuideUI();
                    initializeFinish(false);
                } else {
                    long crrTime = System.currentTimeMillis();
                    // For example, if init finishes 800 ms after start with the default 2000 ms
                    // minimum and no ad click, MSG_INIT_FINISH is sent 1200 ms later. An ad click
                    // skips the wait.
                    if (crrTime - mStartTime < mSplashMinTime && !mInitAdvClicked.get()) {
                        if (mHandler != null) {
                            mHandler.sendEmptyMessageDelayed(MSG_INIT_FINISH, mSplashMinTime - (crrTime - mStartTime));
                        }

                        // Marks the delayed finish as pending, so an ad click can send it early.
                        mInitFinishFlag.compareAndSet(false, true);
                    } else {
                        initializeFinish(true);
                    }
                }
            } else if (TextUtils.equals(event, "ACTION_SETTING_RESTORE")) {
                if (mShelfFragment != null) {
                    mShelfFragment.restoreSetting();
                }

            } else if (TextUtils.equals(event, "ACTION_UPDATE_USER_DATA")) {
                if (mTabBar != null) {
                    TabBar.Tab chatTab = mTabBar.getTab(2);
                    if (chatTab != null) {
                        // Updates the chat tab's reselected state when user data changes.
                        chatTab.updateReselectedState();
                    }
                }
            } else if (TextUtils.equals(event, "ACTION_SESSION_CHANGED")) {
                configChatTab();
            }
        }
    };

    /**
     * Only a found update has an effect: the kept checker shows its dialog.
     */
    private UpdateCallback mUpdateCallback = new UpdateCallback() {

        @Override
        public void onCheckFailed() {
        }

        @Override
        public void onAlreadyLatest() {
        }

        @Override
        public void onUpdateFound(String type, String url, String note, String fileName) {
            if (mUpdateObserver != null) {
                mUpdateObserver.showUpdateDialog(url, note, fileName);
            }
        }
    };

    /**
     * The first click stores the ad link. If a delayed finish is pending, it is replaced by an
     * immediate message so the splash ends now. If init has not finished yet, the click flag makes
     * ACTION_INIT_FINISH skip the wait.
     */
    private class AdClickListener implements View.OnClickListener{
        private NdAdData.AdvInfo advInfo;

        public AdClickListener(NdAdData.AdvInfo advInfo) {
            this.advInfo = advInfo;
        }

        @Override
        public void onClick(View v) {
            if(mInitAdvClicked.compareAndSet(false, true)){
                mInitAdvHref = advInfo != null ? advInfo.href : null;
            }

            if(mInitFinishFlag.compareAndSet(true, false) && mHandler != null){
                mHandler.removeMessages(MSG_INIT_FINISH);
                mHandler.sendEmptyMessage(MSG_INIT_FINISH);
            }
        }
    }

    private ResponseCallback<NdZoneConfigData> mZoneConfigHttpListener = new ResponseCallback<NdZoneConfigData>() {

        @Override
        public void onSuccess(String requestCode, Object tag, Date time, NdZoneConfigData reObject, boolean cached) {
            // Without the guide, executeInitApp waits for the splash ad loader, which may report
            // no ad. With the guide, it runs directly.
            if(!GuideManager.getInstance().isNeedGuide()){
                AdManager.getInstance().loadSplashAd(new AdManager.AdListener() {
                    @Override
                    public void onAdLoaded(NdAdData.AdvInfo info) {
                        if(info != null && mInitAdv != null){
                            // Restarts the splash timer from when the ad shows and keeps the
                            // splash up for the ad duration plus 500 ms.
                            mStartTime = System.currentTimeMillis();
                            mSplashMinTime = info.duration * 1000 + 500;

                            AdManager.getInstance().showAd(info, mInitAdv);
                            mInitAdv.setOnClickListener(new AdClickListener(info));
                        }

                        executeInitApp();
                    }
                });
            }else{
                executeInitApp();
            }
        }

        @Override
        public void onError(String requestCode, Object tag, Exception error) {
            // A zone config error leaves through onBackPressed: the stack is cleared, exit is
            // logged and the HTTP layer is released.
            onBackPressed();
        }
    };

    /**
     * Runs delayed init finishing and delayed login retries on the thread that created the
     * activity.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_INIT_FINISH:
                    initializeFinish(true);
                    break;
                case MSG_AUTO_LOGIN:
                    executeAutoLogin();
                    break;
            }
        }
    };

    /**
     * 检测初始化框架是否已经完成
     */
    private void checkInitial() {
        // 屏幕长边不小于1280时取12，否则取9
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // For example, 1080x1920 has a long side of 1920, which gives 12. 720x1280 also gives 12,
        // because the test is >= 1280. 480x854 gives 9.
        final int sizeLevle = (Math.max(dm.heightPixels, dm.widthPixels) >= 1280) ? 12 : 9;

        // Book setup runs off the main thread. initZone starts only in onPostExecute, after the
        // setup ends, even if it failed, since a failure is only logged.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                // 创建文件夹
                if (!FileUtil.initBuiltinBooks(FileUtil.isCoversDirMissing(), sizeLevle)) {
                    Logger.error("create file error");
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // 拷贝书架推荐数据
                AppSession.getInstance().initZone(mForceCopyZoneIfNeed, true, mZoneConfigHttpListener);
            }
        }.execute();
    }

    /**
     * Runs after the zone config and any splash ad are handled. It creates the shortcut at most
     * once, selects the shelf tab and starts HomeSync when the sign alarm is enabled.
     */
    private void executeInitApp() {
        // 生成快捷方式
        if (mCreateShortCutIfNeed) {
            // Cleared before creating, so a later call does not create the shortcut again.
            mCreateShortCutIfNeed = false;
            BookFileUtils.createShortcut(this);
            BookFileUtils.markShortcutCreated(this);
        }

        if (mTabBar != null) {
            // Goes through TabSwitchListener, which creates the shelf fragment on its first visit.
            mTabBar.selectTab(0, false);
        }

        // 注册通知
        if (ReadSettings.getInstance().isSignAlarmEnable()) {
            HomeSync.start();
        }

    }

    // 登录获取用户数据信息
    private void executeAutoLogin() {
        // Each call makes a new LoginTask and a new callback. The results come back in
        // AutoLoginCallback.
        new LoginTask(this, new AutoLoginCallback(this))
                .execute("");
    }

    final void executeAutoLoginDelayed() {
        if (mHandler != null) {
            // The retry runs 300 ms later as MSG_AUTO_LOGIN through mHandler.
            mHandler.sendEmptyMessageDelayed(MSG_AUTO_LOGIN, 300);
        }
    }

    /**
     * Runs now if the navi fragment is attached. Otherwise it is queued under a fixed key, so only
     * the latest pending request of each kind is kept.
     */
    final void pullUserData(boolean showLoginDlg) {
        if (mNaviAttached.get()) {
            new PullDataAction(showLoginDlg).run();
        } else {
            mDelayReqByNavi.put("pull_user_data", new PullDataAction(showLoginDlg));
        }
    }

    /**
     * Queued under its own key, the same way as pullUserData.
     */
    final void showUserLoginFail() {
        if (mNaviAttached.get()) {
            new LoginFailAction().run();
        } else {
            mDelayReqByNavi.put("user_login_fail", new LoginFailAction());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isExec = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is swallowed while the splash is visible, closes an open menu, or lets the
                // shelf or shop fragment go back. Otherwise it falls to super.
                if (mSplashLayout != null
                        && mSplashLayout.getVisibility() == View.VISIBLE) {
                    isExec = true;
                } else if (mSlidingMenu != null
                        && mSlidingMenu.isMenuShowing()) {
                    onMenuClicked(true);
                    isExec = true;
                } else {
                    if (mTabBar != null) {
                        switch (mTabBar.getSelectedIndex()) {
                            case 0:
                                if (null != mShelfFragment
                                        && mShelfFragment.canGoBack()) {
                                    isExec = true;
                                    mShelfFragment.goBack();
                                }

                                break;
                            case 1:
                                if (null != mBookShopContainerFragment
                                        && mBookShopContainerFragment.canGoBack()) {
                                    isExec = true;
                                    mBookShopContainerFragment.goBack();
                                }

                                break;
                        }
                    }
                }

                break;
        }

        return isExec || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // compareAndSet clears the flag, so the stack is cleaned once per new intent.
        if (mClearDirtyFlag != null && mClearDirtyFlag.compareAndSet(true, false)) {
            clearDirty();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runnable wrappers let navi requests be queued until the fragment attaches. Each one does
     * nothing if mNaviFragment is null.
     */
    private class RecommendAction implements Runnable {

        @Override
        public void run() {
            if (mNaviFragment != null) {
                mNaviFragment.requestRecommand();
            }
        }
    }

    private class PullDataAction implements Runnable {
        private boolean refresh;

        public PullDataAction(boolean refresh) {
            this.refresh = refresh;
        }

        @Override
        public void run() {
            if (mNaviFragment != null) {
                mNaviFragment.pullUserData(refresh);
            }
        }
    }

    private class LoginFailAction implements Runnable {

        @Override
        public void run() {
            if (mNaviFragment != null) {
                mNaviFragment.showUserLoginFail();
            }
        }
    }

    /**
     * Pending navi requests keyed by kind. A newer request of the same kind replaces the older
     * one.
     */
    private final Map<String, Runnable> mDelayReqByNavi = new HashMap<String, Runnable>();

    private void requestRecommand() {
        if (mNaviAttached.get()) {
            new RecommendAction().run();
        } else {
            mDelayReqByNavi.put("request_recommand", new RecommendAction());
        }
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);

        // Flushes the queue only on the first attach of this activity's own NaviFragment. Called
        // on the main thread, runOnUiThread runs each runnable at once, in HashMap iteration order
        // rather than request order.
        if (childFragment instanceof NaviFragment
                && childFragment == mNaviFragment
                && mNaviAttached.compareAndSet(false, true)) {

            Set<Entry<String, Runnable>> set = mDelayReqByNavi.entrySet();
            Runnable runnable;
            for (Entry<String, Runnable> entry : set) {
                runnable = entry.getValue();
                if (runnable != null) {
                    runOnUiThread(runnable);
                }
            }
            // After this, the set flag sends later requests straight to the fragment.
            mDelayReqByNavi.clear();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case INTENT_CODE_SHELF_GUIDE:
                // Returning from the guide screen ends the splash, whatever the result code.
                initialOptUI();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back from the main screen clears the activity stack, logs app exit and releases the HTTP
        // layer before the default handling.
        ActivityStack.getInstance().clear();
        StatLogger.onAppExit();
        HttpProtocol.getInstance().release();
        super.onBackPressed();
    }

    @Override
    protected void enterAnimation() {
        // No transition animation on entry or exit.
        overridePendingTransition(R.anim.none, R.anim.none);
    }

    @Override
    protected void exitAnimation() {
        overridePendingTransition(R.anim.none, R.anim.none);
    }



}
