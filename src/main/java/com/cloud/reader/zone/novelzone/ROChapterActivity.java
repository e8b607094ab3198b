/*
 * Shows a book's chapter list 20 chapters per page, and opens the chapter the reader taps.
 * initData reads the book from the intent and turns the starting chapter index into a page and a
 * position. notifyActivity wires the chapter menu and makes the first loadData call. loadData
 * fetches a page on a worker thread and posts it to chaptersHandler, which binds the adapter. A
 * tap goes through readChapterByPosition to handleClickEvent: charged chapters pass through a
 * PayHandler, free ones are downloaded directly. Each outcome is posted to chapterDownloadHandler,
 * which saves the last-read index and launches TextViewerActivity or VipImage, or returns to a
 * calling viewer. Menu downloads run ChapterAdvancer tasks whose listeners report through
 * listenerHandler. Fields such as chapters, currentIndex, clickPosition, isLoading and
 * downloadPath are written on worker threads and read on the main thread through these handlers.
 */
package com.cloud.reader.zone.novelzone;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cloud.base.util.file.PathUtil;
import com.cloud.logging.Logger;
import com.cloud.reader.BaseActivity;
import com.cloud.reader.StatLogger;
import com.cloud.reader.app.AppSession;
import com.cloud.reader.bookread.bookinfo.BookArchive;
import com.cloud.reader.bookread.download.DownloadBookInfo;
import com.cloud.reader.bookread.text.TextViewerActivity;
import com.cloud.reader.bookread.vipimage.VipImage;
import com.cloud.reader.common.ApiResult;
import com.cloud.reader.common.BookParamParser;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.common.content.ContentActivity;
import com.cloud.reader.download.DownloadFactory;
import com.cloud.reader.download.DownloadUtils;
import com.cloud.reader.favorite.HistoryDatabase;
import com.cloud.reader.loader.LoaderFacade;
import com.cloud.reader.model.OrderInfo;
import com.cloud.reader.model.PayHandler;
import com.cloud.reader.model.PurchaseCache;
import com.cloud.reader.model.PurchaseHelper;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.util.FileUtils;
import com.cloud.reader.zone.ResTypeParser;
import com.cloud.reader.zone.chapter.ChapterAdvancer;
import com.cloud.reader.zone.chapter.ChapterMenuController;
import com.cloud.reader.zone.chapter.DownloadHelper;
import com.cloud.reader.zone.chapter.FreeChapterDownloader;
import com.cloud.reader.zone.chapter.FreeChapterTask;
import com.cloud.reader.zone.chapter.NovelChapterDownloader;
import com.cloud.reader.zone.chapter.PageDownloadTask;
import com.cloud.reader.zone.ndaction.BaseNdAction;
import com.cloud.reader.zone.ndaction.ChapterOpener;
import com.cloud.reader.zone.session.SessionManager;
import com.toutiao.reader.R;
import com.obnoren.broadcast.EventBus;
import com.obnoren.dialog.CommonDialog;
import com.obnoren.protocol.image.ImageProtocol;

import java.io.File;
import java.io.FileFilter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Paged chapter list screen built on the ContentActivity list, pager and tab views; chapter
 * positions used here are always offsets inside the page currently held in chapters.
 */
public class ROChapterActivity extends ContentActivity{
	/**
	 * Request code for viewers started from chapterDownloadHandler; onActivityResult reads their
	 * result code 1 as previous chapter and 2 as next chapter.
	 */
	private final int READCHAPTER = 3;
	private String bookid;   // 书ID
	private String siteid;   // 站点ID
	private String restype;  // 资源类型
	private String chapterURL;// 章节列表URL
	/**
	 * Items of the page on screen, replaced by every successful loadData; clickPosition,
	 * turnPrePage and turnNextPage index into this array.
	 */
	private ChapterItem[] chapters;	// 每页章节列表
	/**
	 * Set only by the first successful load and never replaced, so menu download tasks, the delete
	 * action and endActivity all work from the page the screen was opened on.
	 */
	private ChapterItem[] chaptersBackUp = null;	// 初次加载的章节列表备份
	/**
	 * Loader base URL captured together with chaptersBackUp and handed with it to the download
	 * tasks.
	 */
	private String normalBaseUrlBackUp;
	private ChapterCache loader;  // 章节列表加载器
	private String bookname;  // 书名
	private ChapterAdapter chapterAdapter;
	private ChapterMenuController chapterMenuUser;
	private ImageView rightView;
	/**
	 * Page the screen was opened on; when chaptersHandler shows this page it preselects
	 * chapterIndexBackUp and scrolls to initChapterIndex.
	 */
	private int lastCurrentIndex = -1; // 初始页码
	private int currentIndex;  // 页码
	private int currentIndexBackUp;  // 初始页码备份
	/**
	 * Number of items on the current page, which can be below PAGESIZE on the last page;
	 * onActivityResult uses it to decide when "next chapter" must load the following page.
	 */
	private int pageSize;	// 页大小
	/**
	 * Page count reported by the loader for the latest load; pager labels, clamping in jumpPage
	 * and pageJump, and wrap-around in pagePre all depend on it.
	 */
	private int pageNum;	// 页数
	private int recordNum;	// 总记录数
	private Set<String> purchasedChapters; // 已购章节集合
	
	/**
	 * onActivityResult answers this request code by calling loginForDownload to resume the pending
	 * charged download.
	 */
	public static final int REQUEST_CODE_LOGIN_FOR_DOWNLOAD = 4500; // 为了下载而登录
	
	/**
	 * Posted once from notifyActivity; chaptersHandler handles it before anything else and
	 * returns, so it never touches the loading state.
	 */
	private static final int MSG_HIDE_MENU_ICON = 3;
	/**
	 * The next four codes are handled by listenerHandler, not by chaptersHandler.
	 */
	private static final int MSG_REFRESH_LIST = 4300; // 更新列表显示
	private static final int MSG_CHARGE_CHAPTER_LOADING = 4301; // 消费下载提示
	private static final int MSG_CHARGE_DISPATCH_MESSAGE = 4302; // 分发下载结果
	private static final int MSG_HIDE_WATTING = 4303; // 隐藏等待框
	
	
	private static final int MSG_REFRESH_LAYOUT = 4304; // 刷新布局
	/**
	 * Chapter index arithmetic in chapterDownloadHandler uses this value too.
	 */
	private static final int PAGESIZE = 20;
	private static final int DIALOG_ID_HINT_EXIT = 4400;
    /**
     * Absolute path of the chapter file to open, written by handleClickEvent or onPayReady on a
     * worker thread and read by chapterDownloadHandler; its ending picks the viewer.
     */
    protected String downloadPath; // 章节下载地址
	private DownloadBookInfo book = null;
	/**
	 * Set by onActivityResult before loading the previous page; chaptersHandler clears it and
	 * opens the last row of the new page.
	 */
	private boolean turnPrePage = false;	// 上一页
	/**
	 * Counterpart of turnPrePage for the next page; chaptersHandler opens row 0 after the load.
	 */
	private boolean turnNextPage = false;	// 下一页
	
	/**
	 * Taken from the action URL in notifyActivity and passed to every download task through
	 * setSource.
	 */
	private String strFreeType;
	
    /**
     * Position within the start page of the chapter named by the intent, derived in initData; it
     * stays fixed while the user pages around.
     */
    private int chapterIndexBackUp;	// 要跳转的章节位置
    /**
     * Largest page count seen so far, -1 before the first load; when a later load reports fewer
     * pages, loadData records that page URL and book name, and repairInfo hands them to
     * ChapterCache.backupCache on exit.
     */
    private int pageNum_tmp = -1;	// 临时页数
    private String errorPageUrl = "";	// 错误的章节列表url
    private String errorBookName = "";	// 错误的章节列表bookname
    private ArrayList<Integer> checkList = new ArrayList<Integer>();
    /**
     * Row the list scrolls to when the start page is shown; same value as chapterIndexBackUp at
     * startup.
     */
    private int initChapterIndex = 0;	// 跳转到某一章，滚动条滚动到的章节位置
    /**
     * Set when a load or chapter open fails. chaptersHandler uses it to drop exactly one load
     * result that arrives after the 30-second timeout was already reported; loadData resets it
     * before each new load.
     */
    private boolean networkError = false;	// 章节获取网络错误
	/**
	 * Latest scroll state from scrollStateChanged; listenerHandler rebinds rows only while it is
	 * idle.
	 */
	private int listViewScrollState; // 存放当前scroll state
    /**
     * True from loadData or handleClickEvent until a handler clears it; paging, jumps and taps are
     * ignored while it is set.
     */
    private boolean isLoading = false;	// 加载中时屏蔽章节列表跳转
    /**
     * Set after the first loadData call so purchasedhandler does not hide the wait box opened by
     * that first load; purchasedhandler clears it on its first message.
     */
    private boolean isInit = false;
    /**
     * One-shot request read by getPurchasedChapter, which clears it and forces the purchased set
     * to be reloaded.
     */
    private boolean mNeedPurchasedChapters = false;  //是否需要刷新已购列表

	/**
	 * Bit flags tested by chapterAdapterNotifyDataSetChanged; both may be combined in one call.
	 */
	private static final int FlagPurchase = 1 << 1;
	private static final int FlagDownload = 1 << 2;
	
	/**
	 * Replaced by each loadData call; chaptersHandler cancels the latest one when a result or
	 * failure arrives.
	 */
	private Timer timer;

    /**
     * Position within the current page of the chapter being opened; the absolute chapter index is
     * (currentIndex-1)*PAGESIZE+clickPosition.
     */
    private int clickPosition;//被点击的章节位置
    /**
     * Menu download type from onSelected, reused by loginForDownload when the task resumes after
     * login.
     */
    private int flagDownloadLoader;//下载类型

    /**
     * Set when the screen is being left; chaptersHandler and chapterDownloadHandler then only hide
     * the wait box and stop.
     */
    private boolean back = false;

    /**
     * True when the intent flag is set or the action URL contains the readonline or listenonline
     * action; only then are the chapter menu and download listeners set up.
     */
    private boolean isReadOnline;

    /**
     * Set in onPayResult when a code-5 result comes for a chapter not yet in the purchased set;
     * the .txt launch then forwards msg.obj as returnMsg.
     */
    private boolean isPayFor=false;//是否发生过交易
    /**
     * Set when a download task reports a state change and cleared on each tap; when set, the .txt
     * launch forwards DownloadHelper's task string and clears it.
     */
    private boolean onPayed=false;//是否已支付
    private PayHandler flow;

    
    /**
     * Tag shared by the adapter's image requests, so scrollStateChanged can pause and resume just
     * those requests.
     */
    private final Object mTag = new Object();

    public static class FlagUtils{
    	/**
    	 * True only when every bit of flag is set in value; for example value 6 with flag 2 gives
    	 * 6&2 = 2, so true, while value 4 with flag 2 gives 0, so false.
    	 */
    	public static boolean hasFlag(int value,int flag){
    		return (value & flag) == flag;
    	}
    }
    
    @Override
    public BaseActivity.ActivityType getActivityType(){
        return BaseActivity.ActivityType.ro_chapter;
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        // initData must run before notifyActivity, because notifyActivity passes bookid, siteid
        // and currentIndex on to the menu controller and to the first load.
        super.onCreate(savedInstanceState);
        initData();
        notifyActivity();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 初始化布局
     */
    @Override
    protected void notifyActivity() {
        super.notifyActivity();
        // The top-right view opens the chapter menu; it starts GONE and later flips between
        // VISIBLE and INVISIBLE as loads finish.
        rightView = (ImageView) findViewById(R.id.right_view2);
        rightView.setOnClickListener(ccClickListener);
        rightView.setVisibility(View.GONE);
        // The cache is created before the menu controller, which receives it, and before showMenu,
        // which reads isAvailable from it.
        loader = new ChapterCache();

        // Posted rather than set directly, so the icon is made INVISIBLE on a later pass of the
        // main loop.
        chaptersHandler.sendEmptyMessage(MSG_HIDE_MENU_ICON);
        
        String key_primeval_url=getIntent().getStringExtra("key_primeval_url");
        isReadOnline = getIntent().getBooleanExtra("is_read_online", false) || 
        		(!TextUtils.isEmpty(key_primeval_url) && (key_primeval_url.contains("ndaction:readonline") || key_primeval_url.contains("ndaction:listenonline")));
        if(isReadOnline){
        	strFreeType = DownloadHelper.extractFreeType(key_primeval_url);
			
        	BaseNdAction.ActionRequest data = BaseNdAction.ActionRequest.parse(key_primeval_url);   // 解码当前的action
			// A missing or unparsable action falls back to priority 5 for the menu controller.
			int orderWay = data != null ? BookParamParser.parseBookParams(data.getUrl()).getPriority() : 5;  // 如果action为空，默认为5
			
			chapterMenuUser = new ChapterMenuController(this, bookid, siteid, orderWay, bookname, loader);
			chapterMenuUser.setMenuListener(downloadChapterListener);
			chapterMenuUser.setDownloadListener(stopDownloadListener);
			chapterMenuUser.setActionListener(deleteChapterListener);
			
			showMenu();
			
			// A download already running is reattached: charged range tasks report to
			// chargeLoadListener, page tasks to freeLoadListener.
			if(DownloadHelper.isFreeChapterTaskRunning() || DownloadHelper.isNovelChapterDownloaderRunning())
				DownloadHelper.addTaskListener(chargeLoadListener);
			else if(DownloadHelper.isPageDownloadTaskRunning()){
				// A download still running from earlier is reattached: range downloads report to
				// chargeLoadListener and page tasks to freeLoadListener.
				DownloadHelper.addTaskListener(freeLoadListener);
			}
        }
        
        // The first load never forces a purchased-set refresh; onDismissed is what sets this flag
        // later.
        mNeedPurchasedChapters = false;
        loadData(bookid, siteid, currentIndex, PAGESIZE, null);// 第一次加载
        isInit = true;
    }
    
    private void showMenu(){
    	// The icon becomes visible only for a non-local book whose cache is available while no
    	// user is logged in; otherwise the current visibility is kept.
    	if(!LoaderFacade.isLocalBook(siteid) && loader.isAvailable() && !AppSession.getInstance().isLoggedIn()){
    		if(rightView != null){
    			rightView.setVisibility(View.VISIBLE);
    		}
    	}
    }
    
    private void hideMenu(boolean filterShow){
    	if(rightView != null){
    		// INVISIBLE keeps the icon's space in the layout for read-online screens, while GONE
    		// removes it.
    		rightView.setVisibility( filterShow ? View.INVISIBLE : View.GONE);
    	}
    }
    
    private void setRightView(int visible){
    	if(rightView != null){
            rightView.setVisibility(visible);
    	}
    }
    
    /**
     * 获取已阅读章节索引
     */
    private int getReadChapterIndex(){
    	HistoryDatabase db = null;
    	Cursor c = null;
    	try {
    		db = new HistoryDatabase();
			db.openDatabase();
			c = db.queryHistoryByType(bookid, siteid, 0);
			
			// A page index is computed only when the history table holds an entry for this book
			// and site; from the start position and start page, calcPageIndex yields the value
			// handed to the menu. No entry or any exception yields -1.
			if(c != null && c.getCount() > 0){
				// For the TRO subclass, when the start is page 1 position 0, a fixed slot with
				// those same values is used in place of the backups.
				ChapterSlot chapter = this instanceof TROChapterActivity && chapterIndexBackUp == 0 && currentIndexBackUp ==1 ? new ChapterSlot(1, 0, true) : null;
				return DownloadHelper.calcPageIndex(chapter != null ? chapter.chapterPos : chapterIndexBackUp, chapter != null ? chapter.pageIndex : currentIndexBackUp, PAGESIZE);
			}
		} catch (Exception e) {
			Logger.error(e);
		} finally{
			// Cursor and database are closed on every path, including the early return above.
			if(c != null){
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
    	return -1;
    }

    /**
     * 点击手机返回键的操作
     */
    @Override
    protected boolean keyBack() {
        // While a wait box is up, the download progress cache is reset and a what=1 message is
        // posted; chaptersHandler treats that as a failed load, cancelling the timer and marking
        // networkError.
        if(isWaiting()){
            if(loader != null){
                DownloadFactory.resetCache(loader.getDownloadProgress());
            }
            if(chaptersHandler!=null) {
                chaptersHandler.sendEmptyMessage(1);
            }
        }
        endActivity();
        return true;
    }

    /**
     * 点击标题栏的返回键的操作
     */
    @Override
    protected void btnBack() {
        super.btnBack();
        
        // A later load reported fewer pages than before, so the remembered page URL and book name
        // go to backupCache and are cleared, as repairInfo also does.
        if(pageNum < pageNum_tmp){
			ChapterCache.backupCache(errorPageUrl, errorBookName);
			pageNum_tmp = -1;
			errorPageUrl = null;
			errorBookName = null;
		}

        if("TextViewer".equals(getIntent().getStringExtra("from"))){

        // 传 isNotice 回去给 TextViewerActivity
        Intent data = new Intent();
        // A TextViewer caller gets the notice flag back even on cancel.
        data.putExtra("isNotice", isNotice());
        setResult(RESULT_CANCELED, data);
        	finish();
        }else if(DownloadHelper.isTaskAlive()){
    		showDialog(DIALOG_ID_HINT_EXIT);
    	}else {
    	    finish();
    	}
    }

    /**
     * 上一页的操作
     */
    @Override
    protected void pagePre(View view) {
        super.pagePre(view);
        if(!isLoading){
            // On page 1 this wraps to the last page, using the larger remembered count; for
            // example page 1 with pageNum 5 and pageNum_tmp 6 goes to page 6, while page 4 goes to
            // page 3. If the load fails, chaptersHandler restores currentIndex from the pager
            // label.
            currentIndex = currentIndex <= 1 ? pageNum < pageNum_tmp ? pageNum_tmp : pageNum : currentIndex - 1;
            loadData(bookid, siteid, currentIndex, PAGESIZE, null);
        }
    }

    /**
     * 下一页的操作
     */
    @Override
    protected void pageNext(View view) {
        super.pageNext(view);
        if(!isLoading){
            // On the last page the button reads "refresh" (see setPaginationView), and onDismissed
            // reloads the current page with refresh set.
            if(currentIndex >= pageNum){
                StatLogger.logEvent(this, 30001,"目录_刷新");
                if (downloadChapterListener != null){
                    downloadChapterListener.onDismissed();
                }
            } else {
                currentIndex +=1;
                loadData(bookid, siteid, currentIndex, PAGESIZE, null);
            }
        }
    }

    @Override
    protected void pageJump(String jumpTo) {
        super.pageJump(jumpTo);
        // Text that is not a number goes to the last page, then the value is clamped to
        // 1..pageNum; for example "0" gives 1, "99" with 7 pages gives 7, and "abc" gives 7.
        if (!jumpTo.equals("")) {
            int index = currentIndex;
            try {
                index = Integer.parseInt(jumpTo);
            } catch(NumberFormatException e) {
                index = pageNum;
                Logger.debug(e);
            }
            if (index <= 0) {
                index = 1;
            } else if (index > pageNum) {
                index = pageNum;
            }

            // jumpPage clamps again and ignores the current page or a jump made while loading.
            jumpPage(index, null);
        }
    }

    /**
     * 点击item的操作
     */
    @Override
    protected void itemClick(AdapterView<?> parent, View view, int position,
            long id) {
        super.itemClick(parent, view, position, id);
        chapterAdapter.setSelectedIndex(position);
        chapterAdapter.notifyDataSetChanged();
        // Clears the pay state left by an earlier download, so this open does not forward a stale
        // task message.
        onPayed = false;
        readChapterByPosition(position);
    }
    
    /**
     * 判断是否从readuserdo的action调转过来的
     */
    private boolean isFromReadUserDo() {
		return getIntent() != null ? "readuserdo".equals(getIntent().getStringExtra("from")) : false;
    }
    
    /**
     * 根据ndaction创建ndl
     */
    private void createNdl() {
		// Saves the book through BookArchive only when the action URL parses to a non-empty book
		// id.
		Intent intent = getIntent();
		if (intent != null) {
			String key_primeval_url = intent.getStringExtra("key_primeval_url");
			BaseNdAction.ActionRequest data = BaseNdAction.ActionRequest.parse(key_primeval_url);
			if (data != null && !TextUtils.isEmpty(data.getUrl())) {
				DownloadBookInfo info = BookParamParser.parseBookParams(data
						.getUrl());
				if (info != null && !TextUtils.isEmpty(info.getBookId())) {
					BookArchive.saveBookInfoDelayed(false, info.getBookName(), info.getBookId(), info.getPriority(), key_primeval_url);
				}
			}
		}
    }
    
    private void readChapterByPosition(final int index){
    	if(isFromReadUserDo()) {
    		createNdl();
    	}
    	 
    	// Negative positions and taps made during a load are ignored; the wait box stays up until
    	// a handler hides it.
    	if(index >= 0 && !isLoading){
    		showWaiting(0);
    		openChapterInBackground(index);
    	}
    }

    private void openChapterInBackground(final int index){
    	// Free chapters are downloaded synchronously inside handleClickEvent, so they run on a new
    	// thread. Charged chapters, and the case with no page loaded, run on the caller's thread,
    	// where the PayHandler is created.
    	if(chapters == null || chapters[index].isCharge()){
    		handleClickEvent(index);
    	}else{
    		new Thread(){
    			public void run() {
    				handleClickEvent(index);
    			};
    		}.start();
    	}
    }

    @Override
    protected void itemLongClick(AdapterView<?> parent, View view, int position,
            long id) {
    	super.itemLongClick(parent, view, position, id);
    }

    @Override
    protected void scrollStateChanged(AbsListView view, int scrollState) {
        super.scrollStateChanged(view, scrollState);
        // Image requests pause during a fling and resume on touch scroll or idle; reaching idle
        // also refreshes the purchase marks.
        listViewScrollState = scrollState;
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:            //空闲状态
            	ImageProtocol.getInstance().resumeRequests(mTag);
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:   //手指滚动状态
            	ImageProtocol.getInstance().resumeRequests(mTag);
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:        //惯性滑动状态
            	ImageProtocol.getInstance().pauseRequests(mTag);
                break;
            default:
                break;
        }
        
        if(listViewScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
        	chapterAdapterNotifyDataSetChanged(FlagPurchase);
        }
    }

    @Override
    protected void onContentResume() {
        super.onContentResume();
        // getPurchasedChapter runs here off the main looper, so it loads the set synchronously
        // before purchasedhandler refreshes the list.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    getPurchasedChapter();
                    if (purchasedhandler != null) {
                        purchasedhandler.sendEmptyMessage(0);
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        }).start();
    }

    @Override
    protected void onTabChangeBefore(int index) {
    	super.onTabChangeBefore(index);
    	// Tab 0 is the chapter list and may show the menu icon; other tabs hide it, keeping its
    	// space for read-online screens.
    	if(index == 0)
    		showMenu();
    	else
    		hideMenu(isReadOnline);
    }

    /**
     *获取书签参数
     */
    @Override
    protected Bundle getBookMarkData() {
        Bundle args = new Bundle();
        // Intent values are passed through as they are; a missing chapterIndex becomes -1.
        args.putInt("type", 1); // 类型：0,笔记；1，摘录
        args.putString("bookName", getIntent().getStringExtra("filepath"));// 书名
        args.putString("bookID", getIntent().getStringExtra("markBookId"));// bookID
        args.putString("url", getIntent().getStringExtra("key_primeval_url"));// NDetailUrl/NUrl
        args.putInt("chapterIndex", getIntent().getIntExtra("chapterIndex", -1));// 章节id
        args.putString("chapterName", getIntent().getStringExtra("chapterName"));// 章节名
        return args;
    }

    /**
     * 笔记参数
     * @return 笔记参数
     */
    @Override
    protected Bundle getBookNoteData() {
        Bundle args = new Bundle();
        String bookname = getIntent().getStringExtra("filepath");
        String bookId = getIntent().getStringExtra("markBookId");
        String nDetailUrl = getIntent().getStringExtra("key_primeval_url");
        int chapterId = getIntent().getIntExtra("chapterIndex", -1);
        String chaptername = getIntent().getStringExtra("chapterName");
        // With neither a file path nor an action URL this is a plain note (type 0) keyed by
        // booknoteids; otherwise it is an excerpt carrying the same fields as getBookMarkData.
        if (TextUtils.isEmpty(bookname) && TextUtils.isEmpty(nDetailUrl)){ 
            args.putInt("type", 0); // 类型：0,笔记；1，摘录         
            args.putString("bookName", getIntent().getStringExtra("booknoteids"));// 书名
        } else {
            args.putInt("type", 1); // 类型：0,笔记；1，摘录         
            args.putString("bookName", bookname);// 书名
            args.putString("bookID", bookId);// bookID
            args.putString("url", nDetailUrl);// NDetailUrl/NUrl
            args.putInt("chapterIndex", chapterId);// 章节id
            args.putString("chapterName", chaptername);// 章节名
        }  
        return args;
    }

    /**
     * 关闭菜单后结束Activity
     */
    @Override
    public void finish() {
    	// The chapter menu is hidden before the activity finishes.
    	if(chapterMenuUser != null)
    		chapterMenuUser.hide();
        super.finish();
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Passes a null listener to DownloadHelper in place of the one registered in
    	// notifyActivity.
    	DownloadHelper.addTaskListener((ChapterAdvancer.Listener) null);
    }

    /****以下是事件处理****/

    /**
     * 右上方图片事件监听
     */
    private View.OnClickListener ccClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.right_view2:
                  StatLogger.logEvent(ROChapterActivity.this, 30002,"目录_菜单");
                  if(chapterMenuUser!=null) {
                      
                      // 传递当前阅读到的章节id
                      chapterMenuUser.showMenu(getReadChapterIndex());
                  }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 购买后的章节显示处理
     */
	private Handler purchasedhandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs after onContentResume has loaded the purchased set on a worker thread.
            chapterAdapterNotifyDataSetChanged(FlagPurchase);
            
            // init时，如果purchasedhandler先于chaptersHandler，则不隐藏等待框
            if(isLoading && !isInit){
            	hideWaiting();
                isLoading = false;
            }
            
            isInit = false;
        };
    };
    
	/**
	 * 加载章节列表，显示处理
	 */
	private Handler chaptersHandler = new Handler() {

		// Messages: MSG_HIDE_MENU_ICON; what=1 for a failed or timed-out load; what=0 for a loaded
		// page with arg1 the total chapter count, arg2 the page size and obj a ChapterMessage.
		public void handleMessage(Message msg) {
			if(msg.what == MSG_HIDE_MENU_ICON){
				setRightView(View.INVISIBLE);
				return;
			}
			
			isLoading = false;
			hideWaiting();
			
			// Once the screen is being left, results no longer touch the views.
			if(back)
				return;

			boolean local = LoaderFacade.isLocalBook(siteid);
			// The icon is shown for non-local books once the cache is available; it is INVISIBLE
			// otherwise.
			setRightView(!local && loader.isAvailable() ? View.VISIBLE : View.INVISIBLE);
			
			if (msg.what == 1) {    // 显示网络连接异常，msg.what=1 也表示超时
				// pagePre, pageNext and onActivityResult change currentIndex before loading, so a
				// failure restores it from the pager label "current/total"; for example "3/12"
				// puts currentIndex back to 3. A label without '/' leaves it unchanged.
				String temp = text_jump.getText().toString();
				if(!TextUtils.isEmpty(temp)){
					int index = temp.lastIndexOf("/");
					if(index != -1){
						temp = temp.substring(0,index);
						if(!TextUtils.isEmpty(temp)){
							try {
								currentIndex = Integer.parseInt(temp);
							} catch (NumberFormatException e) {
								Logger.debug(e);
							}
						}
					}
				}
                // Cancels the timer of the latest load; when the timer itself posted this message,
                // the cancel has no effect.
                timer.cancel();
                networkError = true;
                skipToTab(0);
                skipContentToTab(1);
                // The toast tells a connection failure apart from a server failure using the
                // current network state; doExtendAction then stops the pending task, and the TRO
                // subclass finishes.
                ToastUtil.showResShort(DownloadUtils.isNetworkConnected()?R.string.network_error:R.string.common_message_netConnectFail);
            	doExtendAction(false, true);
			}else if(networkError){
				networkError = false;
			}else{
				timer.cancel();
				// No page has loaded yet, so the result is reported as a failure.
				if (chapters == null) {
					skipToTab(0);
					skipContentToTab(1);
                    ToastUtil.showResShort(DownloadUtils.isNetworkConnected()?R.string.network_error:R.string.common_message_netConnectFail);
					doExtendAction(false, true);
				} else {
					if(!TextUtils.isEmpty(loader.getCaption())){
						caption.setText(loader.getCaption());
						caption.setVisibility(View.VISIBLE);
					}else{
						caption.setText("");
						caption.setVisibility(View.GONE);
					}
					setPaginationView();
					
	                // Only the start page preselects the starting row; any other page passes -1.
	                chapterAdapter = new ChapterAdapter(ROChapterActivity.this,mTag,chapters,lastCurrentIndex == currentIndex?chapterIndexBackUp:-1);
	                chapterAdapter.setSelectedIds(getPurchasedChapter());
					
					// The label shows the larger page count seen, which pagePre can also wrap to.
					if(pageNum_tmp > pageNum){
						text_jump.setText(currentIndex + "/" + pageNum_tmp);
					}else{
						text_jump.setText(currentIndex + "/" + pageNum);
					}
					listView.setAdapter(chapterAdapter);
					chapterAdapterNotifyDataSetChanged(FlagPurchase);
					listView.invalidate();
					
					// Only on the start page does the list scroll to the starting chapter.
					if(lastCurrentIndex == currentIndex){
						listView.setSelection(initChapterIndex);
						listView.requestFocus();
					}
					
					ChapterMessage cm = null;
					if (msg.obj != null && msg.obj instanceof ChapterMessage) {
						cm = (ChapterMessage) msg.obj;
					}
					
					// scrollToSelected carries loadData's refresh flag; the row is the chapter
					// total modulo the page size, so 45 chapters with size 20 select row 5, and a
					// size of 0 falls back to PAGESIZE.
					if(cm != null && cm.scrollToSelected){
						listView.setSelection(msg.arg1 % (msg.arg2 > 0 ? msg.arg2 : PAGESIZE));
					}

					// After a previous-chapter step crosses a page, the last row (19) of the new
					// page is opened; after a next-chapter step, row 0.
					if (turnPrePage) {
						turnPrePage = false;
						openChapterInBackground(PAGESIZE - 1);
					} else if (turnNextPage) {
						turnNextPage = false;
						openChapterInBackground(0);
					}
			
					skipToTab(0);
					skipContentToTab(0);
					
					// The base class's request to show the chapter menu is consumed once, after
					// the list is ready.
					if(mIsShowContentMenu){
						mIsShowContentMenu = false;
						if(chapterMenuUser!=null){
							chapterMenuUser.showMenu(getReadChapterIndex());
						}
					}
					
					// readOrigin sends a ChapterJump with readNow when the start chapter lies on
					// another page, so it is opened here once that page has loaded.
					if(cm != null && cm.jump != null && cm.jump.readNow){
						readChapterByPosition(cm.jump.chapterIndex);
					}
				}
			}
	
		}
	};
	
	
	/**
	 *章节下载后的处理
	 */
	private Handler chapterDownloadHandler = new Handler() {
		// what=0 comes from pay verification and what=2 from a file that already exists or was
		// just downloaded; both go on to open downloadPath. what=2 first refreshes the purchase
		// marks. what=1 and what=3 are failures.
		public void handleMessage(Message msg) { //0 - 跳转到阅读，1- 下载失败，2- 下载成功，3- 下载异常
			// The wait box is hidden and loading cleared even while leaving, so no state stays
			// stuck.
			if(back){
				hideWaiting();
				isLoading = false;
				return;
			}

			if(msg.what == 2){
                isLoading=false;
                chapterAdapterNotifyDataSetChanged(FlagPurchase);
            }else if(msg.what == 1){
                isLoading=false;
                hideWaiting();
                networkError = true;
                ToastUtil.showResShort(DownloadUtils.isNetworkConnected()?R.string.network_error:R.string.common_message_netConnectFail);
            	doExtendAction(false, true);
                return;
            }else if(msg.what == 3){
                isLoading=false;
                hideWaiting();
                networkError = true;
                ToastUtil.showShort((String)msg.obj);
            	doExtendAction(false, true);
            	return;
            }
			
			// The last-read index is stored before the viewer opens, in a file named after the
			// book name, or the book id when the name is empty.
			if(book == null)
				book = new DownloadBookInfo();
			book.setBookName(bookname);
			book.setBookId(bookid);
			book.setSiteId(siteid);
			// Rebuilds the absolute chapter index from page and position, the inverse of initData.
			// For example, page 3, position 5 gives (3-1)*20+5 = 45.
			book.setLastReadChapterIndex((currentIndex-1)*PAGESIZE+clickPosition);
			
			DownloadBookInfo.saveToFile(TextUtils.isEmpty(bookname)?bookid:bookname, book);
			
			String path = downloadPath;
			
			Logger.debug("..............path = "+path);
			if (path != null) {
				// Image chapters open in VipImage, and any other ending than .gif or .txt opens
				// nothing; with a TextViewer caller the intent becomes this screen's result and
				// the screen finishes.
				if (path.endsWith(".gif")) {
					Intent data = new Intent(ROChapterActivity.this,VipImage.class);
					data.putExtra("absolutePath", path);
					if(getIntent().getStringExtra("from") !=null && getIntent().getStringExtra("from").equals("TextViewer")){
						data.putExtra("from","online");
					}else{
						data.putExtra("from","chapteractivity");
					}
					data.putExtra("ro", true);
					data.putExtra("chapterIndex", (currentIndex-1)*PAGESIZE+clickPosition);
					data.putExtra("siteID", siteid);
					data.putExtra("bookID", bookid);
					data.putExtra("siteFlag", 1);
					data.putExtra("chapterURL", chapterURL);
					data.putExtra("key_primeval_url", getIntent().getStringExtra("key_primeval_url"));
					doExtendAction(true, false);
					if(getIntent().getStringExtra("from") !=null && getIntent().getStringExtra("from").equals("TextViewer")){
						setResult(RESULT_OK, data);
					}else{
						// In every other case the image viewer is started for READCHAPTER and this
						// screen stays open.
						ROChapterActivity.this.startActivityForResult(data,READCHAPTER);
					}
					
					if(getIntent().getStringExtra("from") !=null && getIntent().getStringExtra("from").equals("TextViewer")){
						finish();
					}
				} else if (path.endsWith(".txt")) {
					Intent data = new Intent(ROChapterActivity.this,TextViewerActivity.class);
					data.putExtra("ro", true);
					if(getIntent().getStringExtra("from") !=null && getIntent().getStringExtra("from").equals("TextViewer")){
						data.putExtra("from","online");
					}else{
						data.putExtra("from","chapteractivity");
					}
					// msg.obj, when present, is the Boolean from onPayReady, so its string form is
					// forwarded; a non-empty task string below overwrites it.
					if(isPayFor && msg.obj != null){
						data.putExtra("returnMsg",msg.obj.toString());
					}	
					String returnMsg = DownloadHelper.getTaskString();
					if(onPayed && !TextUtils.isEmpty(returnMsg)){
						// The recorded task key is cleared once its message has been handed to the
						// viewer.
						DownloadHelper.applyTaskKey("");  // 跳转后，清空之前记录的任务
						data.putExtra("returnMsg", returnMsg);
					}
					
			        // With skipUi set and no TextViewer caller, the viewer gets the parsed action
			        // with this chapter's absolute index as text, in place of the file extras.
			        if (ChapterOpener.skipUi && (getIntent().getStringExtra("from") ==null || !getIntent().getStringExtra("from").equals("TextViewer"))) {
			        	BaseNdAction.ActionRequest request = BaseNdAction.ActionRequest
								.parse(getIntent()
										.getStringExtra("key_primeval_url"));
			        	
			        	request.setChapterIndex("" + ((currentIndex - 1) * PAGESIZE + clickPosition));
			        	Bundle bundle = new Bundle();
			        	bundle.putSerializable("key_entity", request);
			        	bundle.putBoolean("key_create_ndl", false);
			        	data.putExtras(bundle);
			        } else {
						data.putExtra("absolutePath", path);
						data.putExtra("chapterIndex", (currentIndex-1)*PAGESIZE+clickPosition);
						data.putExtra("siteID", siteid);
						data.putExtra("bookID", bookid);
						data.putExtra("siteFlag", 1);
						data.putExtra("chapterURL", chapterURL);
						data.putExtra("key_primeval_url", getIntent().getStringExtra("key_primeval_url"));
						
						// Reading position extras are carried over only when reopening the same
						// chapter the calling viewer came from; a missing chapterIndex extra
						// counts as 0.
						if("TextViewer".equals(getIntent().getStringExtra("from")) && getIntent().getIntExtra("chapterIndex", 0) == (currentIndex - 1) * PAGESIZE + clickPosition) {
							data.putExtra("location", getIntent().getLongExtra("location", 0));
							data.putExtra("sectOffset", getIntent().getIntExtra("sectOffset", 0));
						}
						data.putExtra("actualOffset", getIntent().getIntExtra("actualOffset", 0));
						data.putExtra("key_auto_scroll", getIntent().getBooleanExtra("key_auto_scroll", false));
						data.putExtra("key_auto_playbook_from_bookshop", getIntent().getIntExtra("key_auto_playbook_from_bookshop", 0));
			        }
					hideWaiting();
					doExtendAction(true, false);
					if(getIntent().getStringExtra("from") !=null && getIntent().getStringExtra("from").equals("TextViewer")){
						// 返回isNotice
						data.putExtra("isNotice", isNotice());
						
						setResult(RESULT_OK, data);
					}else{
						ROChapterActivity.this.startActivityForResult(data,READCHAPTER);
					}
					// This screen always finishes after a text chapter, whether it started the
					// viewer or only set the result.
					finish();
				}
			}
		};
	};
	
	/**
	 * 目录菜单的下载与刷新监听
	 */
    private ChapterMenuController.MenuListener downloadChapterListener = new ChapterMenuController.MenuListener() {//目录列表-菜单-显示下载列表
        // Type 0 starts a page task reporting to freeLoadListener; types 1 and 2 and any other
        // value build range downloaders reporting to chargeLoadListener and go through
        // executeChargeChapterLoader. All are seeded from the first-loaded page and its base URL.
        @Override
        public void onSelected(final int type,final String url) {
            flagDownloadLoader = type;//设置 下载状态
            // The wait box is hidden by listenerHandler once a task reports or cannot start.
            showWaiting(0);
            new Thread(new Runnable() {//在线程里进行下载

                @Override
                public void run() {
                    try{
                        if (type == 0) {
                            PageDownloadTask task = new PageDownloadTask(bookid,bookname);
                            task.setActivity(ROChapterActivity.this);
                            task.setSource(siteid, strFreeType, chapterURL);
                            task.setListener(freeLoadListener);
                            task.onItemsLoaded(chaptersBackUp, normalBaseUrlBackUp);
                            task.start();
                        } else if (type == 1) {
                            FreeChapterTask task = new FreeChapterTask(bookid, bookname);
                            task.setActivity(ROChapterActivity.this);
                            task.setSource(siteid, strFreeType, chapterURL);
                            task.setPageRange(chapterIndexBackUp,currentIndexBackUp,pageNum,loader!=null?loader.getTotalChapters():0);
                            task.loadType = type;
                            task.setListener(chargeLoadListener);
                            task.onItemsLoaded(chaptersBackUp, normalBaseUrlBackUp);
                            executeChargeChapterLoader(task, type);
                        } else if(type == 2){
                            NovelChapterDownloader task = new NovelChapterDownloader(bookid,bookname);
                            task.setActivity(ROChapterActivity.this);
                            task.setSource(siteid, strFreeType, chapterURL);
                            task.setDownloadRange(chapterIndexBackUp,currentIndexBackUp,pageNum,loader!=null?loader.getTotalChapters():0);
                            task.loadType = type;
                            task.setListener(chargeLoadListener);
                            task.onItemsLoaded(chaptersBackUp, normalBaseUrlBackUp);
                            executeChargeChapterLoader(task, type);
                        }else{
                        	ChapterSlot chapter = null;
                        	// For the TRO subclass at page 1 position 0, the downloader is seeded
                        	// with the current page and the loader's current base URL instead of
                        	// the backups.
                        	if(ROChapterActivity.this instanceof TROChapterActivity && chapterIndexBackUp == 0 && currentIndexBackUp == 1){
                        		chapter = new ChapterSlot(1, 0, true);
                        	}
                        	FreeChapterDownloader task = new FreeChapterDownloader(bookid, bookname);
                            task.setActivity(ROChapterActivity.this);
                            // Only this downloader type receives the URL passed in from the menu.
                            task.setLastUrl(url);
                            task.setSource(siteid, strFreeType, chapterURL);
                            task.setDownloadRange(chapter != null ? chapter.chapterPos : chapterIndexBackUp,
                            		chapter != null ? chapter.pageIndex : currentIndexBackUp,pageNum,loader!=null?loader.getTotalChapters():0);
                            task.loadType = type;
                            task.setListener(chargeLoadListener);
                            task.onItemsLoaded(chapter != null ? chapters : chaptersBackUp, chapter != null ? 
                            		loader.getBaseUrl() : normalBaseUrlBackUp);
                            executeChargeChapterLoader(task, type);
                        }
                    }catch(Exception e){
                        Logger.error(e);
                    }
                }
            }).start();
        }

        @Override
        public void onDismissed() {
        	// The reload forces a fresh purchased set and passes refresh=true, which
        	// chaptersHandler reads as scrollToSelected.
        	mNeedPurchasedChapters = true;
            loadData(bookid, siteid, currentIndex, PAGESIZE, true, null);
        }
    };
	private ChapterAdvancer.Listener freeLoadListener = new ChapterAdvancer.Listener() {//免费加载章节

        @Override
        public void onStart() {
            refreshList();
        }

        @Override
        public void onTaskStateChanged(ChapterAdvancer task, boolean success, String info) {
            onPayed = true;
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
	                if(getIntent() != null && "TextViewer".equals(getIntent().getStringExtra("from"))){
	            		finish();
	            	}else{
	                	readOrigin();
	            	}
                }
            });
		}
        
        @Override
        public void onFileProgress(int msg, String bookid) {
        	// Drops any refresh still queued so a burst of progress reports leaves one pending
        	// refresh; the book id in obj lets listenerHandler rebind only the visible rows.
        	if(listenerHandler != null){
        		listenerHandler.removeMessages(MSG_REFRESH_LIST);
        		listenerHandler.sendMessage(listenerHandler.obtainMessage(MSG_REFRESH_LIST, msg, msg, bookid));
        	}
        }
        
        @Override
        public void onResult(ApiResult result) {
        	super.onResult(result);
        }

        @Override
        public void onUrlChanged(String bookid) {
        	refreshList();
        }
        
        /**
         * 更新UI目录顺序
         */
        @Override
        public void onStateChanged(int what) {
            refreshList();
        }
        
        @Override
        public void onProgress(int index) {
        	super.onProgress(index);
        }
        
    };
	private ChapterAdvancer.Listener chargeLoadListener = new ChapterAdvancer.Listener() {//充值加载章节
        @Override
        public void onStart() {
            refreshList();
        }

		@Override
		public void onResult(ApiResult result) {
			super.onResult(result);
			if(listenerHandler != null){
        		// The result code decides the next step in listenerHandler's
        		// MSG_CHARGE_DISPATCH_MESSAGE branch.
        		listenerHandler.sendMessage(listenerHandler.obtainMessage(MSG_CHARGE_DISPATCH_MESSAGE, result));
        	}
		}
		
        @Override
        public void onTaskStateChanged(final ChapterAdvancer task, final boolean success, final String info) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    onPayed = true;
                    // A successful single-chapter download opens its chapter, whose index
                    // readChapterByPosition takes as a position on the current page; any other
                    // outcome behaves like freeLoadListener.
                    if(success && task != null && task instanceof FreeChapterDownloader){
		        		readChapterByPosition(((FreeChapterDownloader)task).getChapterIndex());
		        	}else{
                        if(getIntent() != null && "TextViewer".equals(getIntent().getStringExtra("from"))){
		            		finish();
		            	}else{
		                	readOrigin();
		            	}
		        	}
                    // Sent after every outcome of a charged download.
                    EventBus.sendEvent(ROChapterActivity.this, "ACTION_CHANGE_USER_MESSAGE", null, true);
                }
            });
        }

        @Override
        public void onFileProgress(int msg, String bookid) {
        	if(listenerHandler != null){
        		listenerHandler.removeMessages(MSG_REFRESH_LIST);
        		listenerHandler.sendMessage(listenerHandler.obtainMessage(MSG_REFRESH_LIST, msg, msg, bookid));
        	}
        }

        
        @Override
        public void onUrlChanged(String bookid) {
        	refreshList();
        }
        
        @Override
        public void onProgress(int index) {
        	super.onProgress(index);
        	
        }
        
        @Override
        public void onStateChanged(int what) {
            refreshList();
            if (listenerHandler != null) {
            	listenerHandler.removeMessages(MSG_REFRESH_LAYOUT);
                listenerHandler.sendEmptyMessage(MSG_REFRESH_LAYOUT);
            }
        }
   };
   private ChapterMenuController.DownloadListener stopDownloadListener = new ChapterMenuController.DownloadListener() {

		@Override
		public void onDownload(int type, String url) {
			// Type 1 records the URL on the current task; any other type makes the same
			// updateTask(true, false) call that stopping a task makes elsewhere.
			if(type == 1)
				DownloadHelper.applyTaskUrl(url);
			else
				DownloadHelper.updateTask(true, false);
		}
	};
	private ChapterMenuController.MenuActionListener deleteChapterListener = new ChapterMenuController.MenuActionListener() {
		
		@Override
		public void onAction() {
			// The running task is updated before the book folder is cleared.
			DownloadHelper.updateTask(false, true);
			
			String chapterName = null;
			// The chapter to keep is found from the start position within the first-loaded page;
			// an out-of-range position leaves no name, so only the other keep rules apply.
			if (chaptersBackUp != null && chapterIndexBackUp >= 0 && (chapterIndexBackUp < chaptersBackUp.length)) {
				ChapterItem chapter = chaptersBackUp[chapterIndexBackUp];
				if (chapter != null) {
					chapterName = chapter.getChapterName();
				}
			}
			
			// The chapter's note file shares its name with .NDE in place of .txt; for example
			// "c1.txt" gives "c1.NDE".
			final String ndeName = chapterName != null ? chapterName.replace(".txt", ".NDE") : null;
			final String chapterPrefix = chapterName;
			// The book folder is named after the book name, or the book id when the name is empty,
			// passed through stripIllegalChars. handleClickEvent builds the same path.
			String path = PathUtil.resolvePath("/download/" + AppUtils.stripIllegalChars(TextUtils.isEmpty(bookname) ? bookid : bookname));
			final File dir = new File(path);
			if (dir.exists()) {
				showWaiting(new Runnable() {
					
					@Override
					public void run() {
						// 保留笔记、书籍信息和当前章节的文件
						FileUtils.deleteFiltered(dir, new FileFilter() {
							
							@Override
							public boolean accept(File pathname) {
								// Accepted are non-empty names other than "NDE" that do not start
								// with the .NDE name; a directory is then always accepted, while a
								// file is rejected if it is named "info" or starts with the
								// chapter name. For example "c2.txt" is accepted and "c1.txt" is
								// not when the kept chapter is "c1.txt".
								String name = pathname.getName();
								return !name.equals("NDE") &&
									   !(ndeName != null && name.startsWith(ndeName)) &&
									   !TextUtils.isEmpty(name) &&
								    (pathname.isDirectory() ||
											!name.equals("info") &&
											!(!TextUtils.isEmpty(chapterPrefix) && name.startsWith(chapterPrefix)));
							}
						});
						
						ToastUtil.showResShort(R.string.delete_success);
						// refreshList posts to listenerHandler, so the list is redrawn on the main
						// thread.
						refreshList();
					}
				});
			}
		}
	};
	
	
	/**
	 * 用于处理要刷新的章节的Handler
	 */
	private Handler listenerHandler = new Handler(){
		
		public void handleMessage(Message msg) {
			if(msg.what == MSG_REFRESH_LIST){
				hideWaiting();
				// Rows are not touched while the list scrolls; the idle state triggers a full
				// refresh in scrollStateChanged.
				if(listViewScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
					 
					 // Without a list, a page or a book id string in obj, the whole adapter is
					 // refreshed instead of the visible rows.
					 if(!(listView!=null && chapters!= null && msg.obj != null && msg.obj instanceof String && !TextUtils.isEmpty((String)msg.obj))){
						 chapterAdapterNotifyDataSetChanged(FlagPurchase);
						 return;
					 }
					 
					try {
						int flp = listView.getFirstVisiblePosition();
		                int llp = listView.getLastVisiblePosition();
		                // Only rows on screen are rebound, each to the child at its offset from
		                // the first visible position, stopping at the page end.
		                for (int i = flp; i <= llp; i++){
	                        if (i >= chapters.length){
	                            break;
	                        }
	                        
	                        // Marks the starting chapter, but only while the start page is the one
	                        // shown.
	                        boolean isCurrentChapter = currentIndexBackUp == currentIndex && i == chapterIndexBackUp;
	                		View view = listView.getChildAt(i - flp );
		                	ChapterItem chapter = chapters[i];// 得到章节项
		                	
							if(chapterAdapter != null)
								chapterAdapter.bindView(i,chapter,view,isPurchasedChapter(chapter), isCurrentChapter);
		                }
					} catch (Throwable e) {
						Logger.debug(e);
					}
				}
			}else if(msg.what == MSG_CHARGE_CHAPTER_LOADING && msg.obj != null && msg.obj instanceof ApiResult){
				
				// Confirmation for a charged batch; the checkbox starts selected and sets the
				// batch-purchase flag before the task starts. Cancel updates the task, and the TRO
				// subclass finishes.
				ApiResult result = (ApiResult) msg.obj;
				View contentView = View.inflate(ROChapterActivity.this , R.layout.dialog_hit_download , null);
				if (contentView != null) {
					TextView textView = (TextView) contentView.findViewById(R.id.txt_batch_download);
					textView.setText(result.getMessage());
					
					final View chkView = contentView.findViewById(R.id.chk_batch_payment);
					chkView.setSelected(true);
					chkView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							v.setSelected(!v.isSelected());
						}
					});
					
					new CommonDialog.AlertDialogBuilder(ROChapterActivity.this)
							.setTitle(R.string.hite_humoral)
							.setView(contentView)
							.setPositiveButton(R.string.common_btn_confirm,new DialogInterface.OnClickListener() {
	
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											DownloadHelper.setBatchPurchase(chkView != null && chkView.isSelected());
											DownloadHelper.startTask();
										}
							}).setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
											DownloadHelper.updateTask(false,false);
											if (ROChapterActivity.this instanceof TROChapterActivity) {
												ROChapterActivity.this.finish();
											}
										}
							}).show();
				}
			}else if(msg.what == MSG_CHARGE_DISPATCH_MESSAGE && msg.obj != null && msg.obj instanceof ApiResult){
				ApiResult result= ((ApiResult)msg.obj);
				// Code 0 starts the task, code 5 asks for confirmation first, code -9 only clears
				// the wait box, and any other code goes to DownloadHelper.dispatchMessage, which
				// refreshes the list when done.
				if(result.getCode() ==0){
					chapterAdapterNotifyDataSetChanged(FlagPurchase);
					DownloadHelper.startTask();
				}else if(result.getCode() == 5){
					sendMessage(obtainMessage(MSG_CHARGE_CHAPTER_LOADING, result));
				}else if(result.getCode() == -9){
					hideWaiting();
					chapterAdapterNotifyDataSetChanged(FlagPurchase);
				}else{
					DownloadHelper.dispatchMessage(ROChapterActivity.this, result, new DownloadHelper.OnDoneListener() {
						
						@Override
						public void onDone() {
							sendEmptyMessage(MSG_REFRESH_LIST);
						}
					});
				}
			}else if(msg.what == MSG_HIDE_WATTING){
				hideWaiting();
			}else if(msg.what == MSG_REFRESH_LAYOUT){
				if(listView != null)
					listView.requestLayout();
			}else{
				super.handleMessage(msg);
			}
			
		}
		
	};
	
	//****************以下是初始化方法*********************//

    // 初始化数据
    private void initData() {
        // A parceled book takes precedence; otherwise the book is rebuilt from separate extras
        // with a last-read index of 0.
        book = (DownloadBookInfo) getIntent().getParcelableExtra("book");
            
        if (null == book) {
            bookid = getIntent().getStringExtra("bookid"); // 我们的书ID
            bookname = getIntent().getStringExtra("bookname");// 书名
            siteid = getIntent().getStringExtra("siteid"); // siteid
            restype = getIntent().getStringExtra("restype"); // 资源类型
            chapterURL = getIntent().getStringExtra("chaptersurl");// 获取章节列表的URL
            
            book = new DownloadBookInfo();
            book.setBookId(bookid);  // 我们的书ID
            book.setBookName(bookname);  // 书名
            book.setSiteId(siteid);  // SiteID
            if (null != restype) {
                // restype must be numeric, and it is normalised through Integer; for example "05"
                // is stored as "5".
                book.setType(String.valueOf(Integer.valueOf(restype).intValue()));
            }
            book.setLocalPath(chapterURL);
            book.setLastReadChapterIndex(0);
        } else {
            bookid = book.getBookId();// 我们的书ID
            bookname = book.getBookName();// 书名
            restype = book.getType();// 资源类型
            siteid = book.getSiteId();// siteid
            chapterURL = book.getLocalPath(); //取得章节列表链接
        }
        
        int chapterIndex = getIntent().getIntExtra("chapterIndex", 0);
        // For example chapter 19 gives page 1, row 19, and chapter 20 gives page 2, row 0.
        currentIndex = chapterIndex / PAGESIZE + 1;//当前页
        initChapterIndex = chapterIndex % PAGESIZE; //当前页中需要跳转到的章节位置
        chapterIndexBackUp = initChapterIndex;
        lastCurrentIndex = currentIndex;

        currentIndexBackUp = currentIndex;
        // Clears any backup kept for this book name before the first load.
        ChapterCache.removeBackup(bookname);
    }

    private void endActivity(){
    	if("TextViewer".equals(getIntent().getStringExtra("from"))){
    		
    		if(chaptersBackUp != null){
    			// The first-loaded page is restored before isNotice is computed, so a TextViewer
    			// caller gets the flag for the page it opened on.
    			chapters = chaptersBackUp;
    			currentIndex = currentIndexBackUp;
    		}
    		
			repairInfo();

			// 返回isNotice
			Intent data = new Intent();
			data.putExtra("isNotice", isNotice());
	        setResult(RESULT_CANCELED, data);
		
			finish();
		}else if(DownloadHelper.isTaskAlive()){
			showDialog(DIALOG_ID_HINT_EXIT);
		}else {
			// back is set before finishing so that handler messages still queued stop early.
			back = true;
			repairInfo();
			finish();
		}
    }
    
    /**
     * 当加入返回时的回退章节列表
     */
    private void repairInfo(){
    	// pageNum below the largest count seen means a later load shrank the list; the recorded
    	// URL and name are sent to backupCache once and then cleared.
    	if(pageNum < pageNum_tmp){
			Logger.debug("onKeyDown ****** " + errorPageUrl + " ****** " + errorBookName);
			ChapterCache.backupCache(errorPageUrl, errorBookName);
			pageNum_tmp = -1;
			errorPageUrl = null;
			errorBookName = null;
		}
    }
    
    /**
     * DLG
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	
    	switch (id) {
    	case DIALOG_ID_HINT_EXIT:
    		dialog = new CommonDialog.AlertDialogBuilder(this).setTitle(R.string.hite_humoral)
				 .setMessage(R.string.hint_exit_textviewer)
				 .setPositiveButton(R.string.common_btn_confirm, new DialogInterface.OnClickListener() {
					 @Override
					 public void onClick(DialogInterface dialog, int which) {
						// Confirming marks the screen as closing, flushes the page backup, updates
						// the running task and finishes; cancel only closes the dialog.
						back = true;
						repairInfo();
						DownloadHelper.updateTask(true,false);
					 	finish();
					 }
				 }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			         @Override
			         public void onClick(DialogInterface dialog, int which) {
			        	dialog.cancel();
			         }
			     }).create();
	        break;
		default:
			dialog = super.onCreateDialog(id);
    	}
    	
    	return dialog;
    }

    private void loadData(String bookId, String siteId, int pageIndex, int size, ChapterJump jump) {
        // Plain loads pass refresh=false, so chaptersHandler does no selection scroll.
        loadData(bookId, siteId, pageIndex, size, false, jump);
    }

    /**
     * 加载指定页的章节列表
     */
    private void loadData(final String bookId, final String siteId, final int pageIndex, final int size, final boolean refresh, final ChapterJump jump) {
        // Resets the error flag and marks loading before the wait box appears and the worker
        // starts; the pending check list is emptied.
        networkError = false;
        isLoading = true;
        showWaiting(false, 0);
        if (checkList != null) {
            checkList.clear();
        }
        final String url = ChapterPageLoader.resolvePageUrl(chapterURL, book, bookId, bookname, siteId, pageIndex, size);
        // If no result clears it within 30 seconds, a what=1 message reports the load as failed.
        timer = new Timer();
        // 超时未返回时按网络错误处理
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (chaptersHandler != null) {
                    chaptersHandler.sendEmptyMessage(1);
                }
            }
        }, 30000L);
        new Thread() {
            @Override
            public void run() {
                try {
                    // Gives this worker thread a Looper; a failure is only logged.
                    Looper.prepare();
                } catch (Exception e) {
                    Logger.error(e);
                }
                // Off the main looper, getPurchasedChapter loads the set synchronously, so the
                // marks are ready before the page is posted.
                if (DownloadUtils.isNetworkConnected() && loginSuccess()) {
                    getPurchasedChapter();
                }
                try {
                    ChapterItem[] items = LoaderFacade.fetchChapters(loader, url, bookId, bookname, currentIndex, siteId, refresh);
                    if (items != null) {
                        chapters = items;
                        // The first page to load is kept as the backup together with its base URL.
                        if (chaptersBackUp == null) {
                            chaptersBackUp = chapters;
                            normalBaseUrlBackUp = loader.getBaseUrl();
                        }
                        if (chapters != null) {
                            pageSize = chapters.length;
                        }
                        if (book != null) {
                            book.setChapterCount(loader.getTotalChapters());
                        }
                        // currentIndex is set only after a successful fetch, so a failed load
                        // leaves it as the caller set it.
                        pageNum = loader.getPageCount();
                        recordNum = loader.getTotalChapters();
                        currentIndex = pageIndex;
                        // For example the first load gives 6 pages, so pageNum_tmp becomes 6; a
                        // later load giving 5 records this URL and name; a load giving 7 raises
                        // pageNum_tmp to 7.
                        if (pageNum_tmp != -1 && pageNum_tmp >= pageNum) {
                            if (pageNum_tmp != -1 && pageNum < pageNum_tmp) {
                                errorPageUrl = url;
                                errorBookName = bookname;
                                Logger.debug("loadData ****** " + errorPageUrl + " ****** " + errorBookName);
                            }
                        } else {
                            pageNum_tmp = pageNum;
                        }
                        // arg1 and arg2 carry the chapter total and page size used for the
                        // selection scroll in chaptersHandler.
                        chaptersHandler.sendMessage(chaptersHandler.obtainMessage(0, recordNum, size, new ChapterMessage(jump, refresh)));
                    } else {
                        chaptersHandler.sendEmptyMessage(1);
                    }
                } catch (Exception e) {
                    if (chapterDownloadHandler != null) {
                        // An exception is reported to chapterDownloadHandler as what=3, whose
                        // message is shown as a toast.
                        chapterDownloadHandler.sendMessage(chapterDownloadHandler.obtainMessage(3, e.getMessage()));
                    }
                }
            }
        }.start();
    }

    private boolean loginSuccess() {
        // Logged in means the session holds a current user.
        return SessionManager.getCurrentUser() != null;
    }
    
    /**
     * 更新已购章节集合 
     */
    private Set<String> getPurchasedChapter() {
        boolean needRefresh = false;
        // The refresh request is consumed once, even when the load below fails.
        if (mNeedPurchasedChapters) {
            needRefresh = true;
            mNeedPurchasedChapters = false;
        }
        
        // On the main looper, a needed refresh or an empty cache is loaded on a new thread and
        // this call returns the set held so far, which may still be null. Elsewhere the set is
        // loaded synchronously.
        if(AppUtils.isOnMainLooper() && (needRefresh || !PurchaseCache.hasCachedChapters(bookid))){
        	final boolean nowNeedFresh = needRefresh;
            new Thread() {
                public void run() {
                    super.run();
                    try {
	                    purchasedChapters = PurchaseHelper.loadChapterIds(null, bookid, siteid, ResTypeParser.parseResType(getIntent().getStringExtra("key_primeval_url")) , nowNeedFresh);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        } else {
            try{
                purchasedChapters = PurchaseHelper.loadChapterIds(null, bookid, siteid, ResTypeParser.parseResType(getIntent().getStringExtra("key_primeval_url")) , needRefresh);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return purchasedChapters;
	}

    /**
     * 从购买列表中查找当前章节是否已购买
     */
    public boolean isPurchasedChapter(ChapterItem chapter) {
    	Set<String> purchaseChapterIds = getPurchasedChapter();
        // A chapter counts as purchased when either its chapter id or its item id is in the set; a
        // null chapter or set gives false.
        return (chapter != null && purchaseChapterIds != null) && (purchaseChapterIds.contains(chapter.getChapterId()) || purchaseChapterIds.contains(chapter.getItemId()));
    }

    public void jumpPage(int index, ChapterJump cj) {
    	// Clamps to 1..pageNum, then skips a load for the current page or while loading.
    	if (index <= 0) {
            index = 1;
        } else if (index > pageNum) {
            index = pageNum;
        }
        if(index != currentIndex && !isLoading){
            loadData(bookid, siteid, index, PAGESIZE, cj);
        }
    }

    
    // 设置分页
    private void setPaginationView(){
        // The pager shows only with more than one page; on page 1 the previous button reads "last
        // page" and on the last page the next button reads "refresh", matching pagePre and
        // pageNext.
        if (pageNum > 1) {
            if(layout_floor != null){
                layout_floor.setVisibility(View.VISIBLE);
            }
            if(btn_page_pre != null){
                btn_page_pre.setText(currentIndex<=1?R.string.contents_last_page : R.string.prev_page); // Previous
            }
            if(btn_page_next != null){
            	btn_page_next.setText(currentIndex>=pageNum?R.string.refresh:R.string.next_page); // Next
            }
        }else{
            if(layout_floor != null){
                layout_floor.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 打开当前页中指定位置的章节
     */
    private void handleClickEvent(int clickPosition) {
        Logger.debug("handleClickEvent ..............");
        // Cleared again by chapterDownloadHandler, by onPayError or by the next list load result.
        isLoading = true;
        isPayFor=false;
        if (chapters != null) {
            // With no page loaded nothing is opened, and isLoading stays set.
            ChapterItem chapterItem = chapters[clickPosition];
            this.clickPosition=clickPosition;
            handleClickEvent(clickPosition, chapterItem);
        }
    }

    /**
     * 下载或直接打开章节
     */
    private void handleClickEvent(final int clickPositionAll, final ChapterItem chapterItem) {
        final String chapterID = chapterItem.getChapterId();

        // 章节下载路径
        String path = "/download/" + AppUtils.stripIllegalChars(TextUtils.isEmpty(bookname) ? bookid : bookname);
        // Local file name is the chapter name plus its file ending, unless the name already ends
        // in .gif; for example "c1" with ".zip" gives "/download/<book>/c1.zip".
        String serverFileName = chapterItem.getChapterName();
        String localFilePath = path + "/" + ((!serverFileName.endsWith(".gif") ? serverFileName
                + chapterItem.getFileEnding() : serverFileName));

        if (chapterItem.isCharge()) {// 收费章节
            // A charged chapter already on disk opens at once; otherwise it goes through pay
            // verification when online, and is reported as a network failure when offline.
            String url = ChapterPageLoader.resolveLocalFile(localFilePath);// 取得章节所在路径
            if (null != url) {
                downloadPath = PathUtil.resolvePath(url);
                if (chapterDownloadHandler != null) {
                    chapterDownloadHandler.sendEmptyMessage(2);
                }
            } else {
            	if(DownloadUtils.isNetworkConnected()){
                    OrderInfo orderInfo = loader.buildRequest(chapterItem, localFilePath, ResTypeParser.parseResType(getIntent().getStringExtra("key_primeval_url")), isPurchasedChapter(chapterItem));
    	            this.flow = new PayHandler(this, orderInfo) {
    	                @Override
    	                public boolean checkPayable(final OrderInfo info) {
                            boolean result = false;
				        	File file = new File(PathUtil.resolvePath(info.getToken()));
				        	if (file.exists()) {
				        		if (chapterDownloadHandler != null) {
                                    chapterDownloadHandler.sendEmptyMessage(0);
                                }
				        		result = true;
				        	}
    	                    return result;
    	                }
    	                @Override
    	                public void onPayReady(OrderInfo info){
    	                	// The chapter id is added to the purchased store before the path is
    	                	// resolved and opening is posted with the recharge flag.
    	                	addAllChapterIds(info);
    	                    PurchaseHelper.addChapterIds(bookid, siteid, info.getRetryTimes(), chapterID);//把章节加入到已购标签里面
                            downloadPath = PathUtil.resolvePath(ChapterPageLoader.resolveLocalFile(info.getToken()));
                            if (chapterDownloadHandler != null) {
                                Message message = chapterDownloadHandler.obtainMessage();
                                message.what = 0;
                                message.obj = info.isRechargeNeeded();
                                chapterDownloadHandler.sendMessage(message);
                            }
    	                }
    	                
    	                @Override
    	                public void onPayResult(ApiResult result, OrderInfo info){
    	                	// Only code 5 updates the marks: the chapter is recorded as purchased
    	                	// and the user-info event is sent.
    	                	if(result!=null && 5 == result.getCode()){
    	                		if(!isPurchasedChapter(chapterItem)){//处理计费情况
    	                			isPayFor=true;
    	                		}
    	                		addAllChapterIds(info);
    	                		addPurchedChapterId(chapterID);
    	                		chapterAdapterNotifyDataSetChanged(FlagPurchase);
    	                		EventBus.sendEvent(ROChapterActivity.this, "ACTION_CHANGE_USER_MESSAGE", null, true);
    	                	}
    	                }
    	                
    	                private void addAllChapterIds(OrderInfo info) {
    	                	// For a free order on a local book, every chapter id on the current
    	                	// page is recorded as purchased.
    	                	if (LoaderFacade.isLocalBook(siteid) && info.isFree() && chapters != null) {
    	            			ArrayList<String> chapterIDs = new ArrayList<String>();
    	            			for (ChapterItem item2 : chapters) {
    	            				chapterIDs.add(item2.getChapterId());
    	            			}
    	            			
    	            			PurchaseHelper.addChapterIds(bookid, siteid, info.getRetryTimes(), chapterIDs);
    	            		}
						}
						@Override
                        public void onPayError(ApiResult result, OrderInfo info){
                            // Clears loading here because no open message follows; only code -11
                            // also reports a network failure.
                            isLoading=false;
                            hideWaiting();
                            if (result!=null && result.getCode()==-11 && chapterDownloadHandler != null) {
                                chapterDownloadHandler.sendEmptyMessage(1);
                            }
                        }
	                };
	                // Verification starts after the download folder is set on the handler.
	                this.flow.setDownloadPath(path);
	                this.flow.startVerify();	           
            	}else if (chapterDownloadHandler != null) {
                    chapterDownloadHandler.sendEmptyMessage(1);
                }
            }
        } else {// 免费章节
            // URLEncoder uses form encoding, so spaces become '+', which are then turned into %20;
            // for example "a b" becomes "a%20b".
            String downloadUrl = !TextUtils.isEmpty(chapterItem.getDownloadUrl()) ? URLEncoder
                    .encode(chapterItem.getDownloadUrl()).replace("+", "%20")
                    : null;
            String baseURL = loader.getBaseUrl();
            //如果已经存在，那么则直接跳转到章节阅读

            // 如果是ZIP的，检测GIF或TXT是否存在
            if (localFilePath.endsWith(".zip")) {
                // For a zip chapter, an unpacked copy is searched first as .gif, then as .txt; the
                // first one found opens without a download.
                String gifPath = localFilePath.replace(".zip", ".gif");
                if (PathUtil.exists(gifPath)) {
                    downloadPath = PathUtil.resolvePath(gifPath);
                    if(chapterDownloadHandler != null){
                        chapterDownloadHandler.sendEmptyMessage(2);
                    }
                    return ;
                }
                
                String txtPath = gifPath.replace(".gif", ".txt");
                if (PathUtil.exists(txtPath)) {
                    downloadPath = PathUtil.resolvePath(txtPath);
                    if(chapterDownloadHandler != null){
                        chapterDownloadHandler.sendEmptyMessage(2);
                    }
                    return ;
                }
                
                String zipText = localFilePath.replace(".zip", ".txt");
                if (PathUtil.exists(zipText)) {
                    downloadPath = PathUtil.resolvePath(zipText);
                    if(chapterDownloadHandler != null){
                        chapterDownloadHandler.sendEmptyMessage(2);
                    }
                    return ;
                }
            } else {
                if (PathUtil.exists(localFilePath)) {
                    downloadPath = PathUtil.resolvePath(localFilePath);
                    if(chapterDownloadHandler != null){
                        chapterDownloadHandler.sendEmptyMessage(2);
                    }
                    return ;
                }
            }
            
            // The encoded download path is appended to the loader's base URL.
            baseURL += downloadUrl;
            Logger.debug(baseURL);
            
            ApiResult result = LoaderFacade.loadContent(chapterItem, baseURL, localFilePath);
			// On success the archive is unpacked and the resulting path opened; local books get
			// their path resolved. An empty or null path, or a failed download, is reported as
			// what=1.
			if ( result != null && result.getCode() == 0) {
				
				downloadPath = ChapterPageLoader.decompressZip(localFilePath, chapterItem
						.getChapterName());
				if(LoaderFacade.isLocalBook(chapterItem.getSiteId())){
					downloadPath = PathUtil.resolvePath(downloadPath);
				}
				
				if (downloadPath == null || downloadPath.length() == 0) {
					if (chapterDownloadHandler != null) {
						chapterDownloadHandler.sendEmptyMessage(1);
					}
				} else {
					if (chapterDownloadHandler != null) {
						chapterDownloadHandler.sendEmptyMessage(2);
					}
				}
			} else if (chapterDownloadHandler != null) {// 章节下载失败
				chapterDownloadHandler.sendEmptyMessage(1);
			}
            
		}
	}
    
    private void chapterAdapterNotifyDataSetChanged(int flag){
    	// FlagPurchase updates the adapter's purchased ids on the calling thread.
    	if(FlagUtils.hasFlag(flag, FlagPurchase)){
    		if(chapterAdapter!=null){
                chapterAdapter.setSelectedIds(getPurchasedChapter());
                chapterAdapter.notifyDataSetChanged();
            }
    	}
    	// FlagDownload loads the set on a new thread with a wait box and applies it on the UI
    	// thread; it has no effect before the adapter exists.
    	if(FlagUtils.hasFlag(flag, FlagDownload)) {
    		new Thread(){
				public void run() {
					super.run();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showWaiting(1);
						}
					});
					final Set<String> purchaseChapterIds = getPurchasedChapter();
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							hideWaiting();
							if(purchaseChapterIds!=null && chapterAdapter != null)
							{
								chapterAdapter.setSelectedIds(purchaseChapterIds);
								chapterAdapter.notifyDataSetChanged();
							}
						}
					});
					
				};
			}.start();
    	}
    }
    
    /**
     * 把已购买章节的id加入到已购集合，方便标签显示
     */
    private void addPurchedChapterId(String chapterId){
    	// Adds to the set held in purchasedChapters; nothing is recorded while that set is still
    	// null.
    	Set<String> purchaseChapterIds = getPurchasedChapter();
        if(purchaseChapterIds != null)
        	purchaseChapterIds.add(chapterId);
    }
    
    /**
     * Passed as msg.obj of a loaded-page message; scrollToSelected carries the load's refresh
     * flag.
     */
    public static class ChapterMessage {
    	public ChapterJump jump;
    	public boolean scrollToSelected;
    	public ChapterMessage(ChapterJump jump, boolean scrollToSelected){
    		this.jump = jump;
    		this.scrollToSelected = scrollToSelected;
    	}
    }
    
    /**
     * chapterIndex is a position within the target page; readNow makes chaptersHandler open it
     * right after the page loads.
     */
    public static class ChapterJump {
    	public boolean readNow;
    	public int chapterIndex;
    	public ChapterJump(boolean readNow, int chapterIndex){
    		this.readNow = readNow;
    		this.chapterIndex = chapterIndex;
    	}
    }
    
    /**
     * Page index and position used in place of the start backups for the TRO subclass's page-1
     * case.
     */
    public static class ChapterSlot {
    	public int pageIndex;
    	public int chapterPos;
    	public boolean forceLoad;
    	public ChapterSlot(int pageIndex, int chapterPos, boolean forceLoad){
    		this.pageIndex = pageIndex;
    		this.chapterPos = chapterPos;
    		this.forceLoad = forceLoad;
    	}
    }
    
    
    /**
     * 执行充值下载
     */
    public void executeChargeChapterLoader(ChapterAdvancer task, int downloadFlag){
    	if (task != null) {
    		try{
                // A task that cannot start under the current batch-purchase setting only clears
                // the wait box.
                if (task.canStart(DownloadHelper.isBatchPurchase())) {
					task.start();
				} else if(listenerHandler != null){
					listenerHandler.sendEmptyMessage(MSG_HIDE_WATTING);
				}
    		}catch(Exception e){
    			Logger.error(e);
    		}
        }
    }
    
    private void refreshList(){
    	if(listenerHandler != null){
			// Coalesces refresh requests so at most one MSG_REFRESH_LIST is pending.
			listenerHandler.removeMessages(MSG_REFRESH_LIST);
			listenerHandler.sendEmptyMessage(MSG_REFRESH_LIST);
		}
    }
    
    private void readOrigin(){
    	// On the start page the starting chapter opens at once; otherwise the start page is loaded
    	// with a readNow jump, and chaptersHandler opens it after the load.
    	if(currentIndex == currentIndexBackUp){
			readChapterByPosition(chapterIndexBackUp);
    	}else{
    		jumpPage(currentIndexBackUp, new ChapterJump(true, chapterIndexBackUp));
    	}
    }
    
    private void doExtendAction(boolean start, boolean finish){
    	// start resumes the pending task; otherwise updateTask(true, false) is called. finish
    	// closes only the TRO subclass.
    	if(start)
    		DownloadHelper.startTask();
    	else
    		DownloadHelper.updateTask(true, false);
    	
    	if(finish && this instanceof TROChapterActivity){
        	finish();
		}
    }
    
	private boolean isNotice() {
		// True when any item on the page currently held is a special item; an empty or missing
		// page gives false.
		if(chapters != null && chapters.length  > 0){
			for (int i = 0; i < chapters.length; i++) {
				if(chapters[i].isSpecialItem()){
					return true;
				}
			}
		}
		return false;
	}
	/**
     * 登录后执行充值下载逻辑
     */
    public void loginForDownload(){
        final ChapterAdvancer task = DownloadHelper.getTask();
        // Without a loaded user the TRO subclass closes.
        if(SessionManager.ensureUserLoaded()){
            // The charged download resumes on a new thread with the menu type chosen before the
            // login.
            new Thread(new Runnable(){

                @Override
                public void run() {
                    executeChargeChapterLoader(task, flagDownloadLoader);
                }
            }).start();
        }else{
            if(task!=null){
                if (this instanceof TROChapterActivity) {
                    finish();
                }
            }
        }
    }
    
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
            switch (requestCode) {  
            case 0:
                // Request code 0 only refreshes the purchase marks.
                chapterAdapterNotifyDataSetChanged(FlagPurchase);
                break;
            case READCHAPTER:
                if (resultCode == 1) { // 上一章
                    // For example, position 0 on page 3 loads page 2 with turnPrePage set, and
                    // chaptersHandler then opens row 19; on page 1 only a toast is shown.
                    if (clickPosition > 0) {// 当前页内上一章
                        clickPosition--;
                        openChapterInBackground(clickPosition);
                    } else {
                        if (currentIndex > 1) {// 上一页
                            currentIndex--;
                            turnPrePage = true;
                            loadData(bookid, siteid, currentIndex, PAGESIZE, null);
                        } else {// 已是第一章
                            ToastUtil.showResShort(R.string.first_chapter);
                        }
                    }
                } else if (resultCode == 2) { // 下一章
                    // Uses the current page's real length; for example position 19 of a 20-item
                    // page loads the next page and opens row 0, while on the last page only a
                    // toast is shown.
                    if (clickPosition < (pageSize - 1)) {// 当前页内下一章
                        clickPosition++;
                        openChapterInBackground(clickPosition);
                    } else {
                        if (currentIndex < pageNum) {// 页尾越页情况
                            currentIndex++;
                            turnNextPage = true;
                            loadData(bookid, siteid, currentIndex, PAGESIZE, null);
                        } else {
                            ToastUtil.showResShort(R.string.last_chapter); // 已是最后一章
                        }
                    }

                }
                break;
            case 11:
                if(resultCode == 0){
                	chapterAdapterNotifyDataSetChanged(FlagPurchase);
                	// Reopens the last tapped chapter on the main thread, unlike
                	// openChapterInBackground.
                	if(clickPosition > -1)
                		handleClickEvent(clickPosition);
                }
                break;
            case REQUEST_CODE_LOGIN_FOR_DOWNLOAD:
                loginForDownload();
                break;
            default:
                break;
        }
    } 

}
