/*
 * Shows one image file, either directly or by handing it to another screen, and moves between
 * images, archive entries or online chapters. When `AppUtils.isAnimatedGif` reports true and the
 * image is larger than the screen, the full bitmap is decoded and a worker thread cuts it into
 * strips with `BitmapSplitter`. `vipImageHandler` then installs a `VipImageView` on the main
 * thread and overlays a toolbar and head and end hint bars. Every other case goes to `ViewImage`
 * through `normalImageHandler`. Online chapter moves run on worker threads and report through
 * `onlineChapterHandler`; `chapterIndex` is moved first and moved back when a load fails. Reading
 * history is written to `HistoryDatabase` in `onPause`.
 */
package com.cloud.reader.bookread.vipimage;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cloud.base.graphics.bitmap.BitmapSplitter;
import com.cloud.logging.BitmapPool;
import com.cloud.logging.Logger;
import com.cloud.base.util.file.PathUtil;
import com.cloud.reader.BaseActivity;
import com.cloud.reader.SuperViewerActivity;
import com.cloud.reader.bookread.download.DownloadBookInfo;
import com.cloud.reader.bookread.picture.ViewImage;
import com.cloud.reader.bookread.text.TextViewerActivity;
import com.cloud.reader.bookshelf.BookShelf;
import com.cloud.reader.browser.compressfile.CompressFileFactory;
import com.cloud.reader.browser.compressfile.ZipCompressFile;
import com.cloud.reader.browser.sort.PinyinComparator;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.common.UrlUtils;
import com.cloud.reader.data.ChapterInfo2;
import com.cloud.reader.favorite.HistoryDatabase;
import com.cloud.reader.favorite.note.ReadHistory;
import com.cloud.reader.setting.SettingEx;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.zone.account.LoginGate;
import com.cloud.reader.zone.novelzone.ChapterItem;
import com.cloud.reader.zone.novelzone.ChapterPageLoader;
import com.cloud.reader.zone.novelzone.ROChapterActivity;
import com.toutiao.reader.R;
import com.obnoren.dialog.CommonDialog;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * Activity state is filled in `onCreate`, and the toolbar, hint bars and `isParsing` change only
 * after `vipImageHandler` has run. Toolbar and hint-bar methods therefore assume parsing has
 * finished.
 */
public class VipImage extends SuperViewerActivity{
	
	/**
	 * Message codes handled by `hintHandler`. The negative value hides and the positive value
	 * shows the head bar (±5) or the end bar (±1). `VipImageView` is given `hintHandler`, so these
	 * values are what it must post.
	 */
	public static final int HEAD_HIDE = -5;
	public static final int HEAD_SHOW = 5;
	public static final int END_HIDE = -1;
	public static final int END_SHOW = 1;
	
	/**
	 * Codes posted by the worker threads of `turnOnlinePrePage` and `turnOnlineNextPage` and
	 * handled on the main thread by `onlineChapterHandler`.
	 */
	public static final int MSG_ONLINEHANDLER_DIALOG = 2;
	public static final int MSG_ONLINEHANDLER_FAIL = 3;
	public static final int MSG_ONLINEHANDLER_UNLOGIN = 4;
	public static final int MSG_ONLINEHANDLER_LAST = 5;
	public static final int MSG_ONLINEHANDLER_NETWORK_ERROR = 6; //提示网络错误
	public static final int MSG_ONLINEHANDLER_PAY_FAIL = 7;
	public static final int MSG_ONLINEHANDLER_SUCCESS = 1;
	/**
	 * Tags for `refreshChapterInfo` that pick whether `chapterIndex + 1`, `chapterIndex - 1` or
	 * `chapterIndex` itself is loaded; the callers here pass `JUMP_FLAG_NOJUMP`.
	 */
	private static final int JUMP_FLAG_JUMPNEXT = -2;
	private static final int JUMP_FLAG_JUMPPRE = -1;
	private static final int JUMP_FLAG_NOJUMP = 0;
	private static final int JUMP_PRE = -1;
	private static final int JUMP_NEXT = 1;
	
	/*系统设置相关参数*/
	private int SCREENWIDTH = 0, SCREENHEIGHT = 0;
	
	/*绘图相关参数*/
	private Bitmap bitmap = null, tempBitmap[] = new Bitmap[3];
	/**
	 * Strips of rectangles returned by `BitmapSplitter.split`, handed to the view in
	 * `vipImageHandler`. A null result makes `beginParser` fall back to `ViewImage`.
	 */
	ArrayList<ArrayList<Rect> > list = null;
	/**
	 * Replaced by a fresh instance when the font or spacing changes, and set to null in `onPause`
	 * when the screen is being left.
	 */
	private VipImageView view;
	
	/*其他*/
	private Resources res;
	private RelativeLayout toolBar = null;
	private Animation showAnim = null;
	private Animation hideAnim = null;
	/**
	 * `toSetting` is set while the settings screen is open, so that `onPause` keeps the bitmap.
	 * `isMove` marks a drag of more than 3 pixels, which stops the finger lift from counting as a
	 * tap.
	 */
	private boolean toSetting = false, isMove = false;
	private float y;
	/**
	 * While true, `onKeyDown` and `onTouchEvent` return false and let the system handle input. It
	 * is cleared in `vipImageHandler` and set again when `onActivityResult` starts a new split.
	 */
	public boolean isParsing = true;
	private String path = null;
	/**
	 * Neighbours of `path` in the sorted directory listing. They are computed only in "directory"
	 * mode; null means there is no neighbour in that direction.
	 */
	private File nextFile = null, prevFile = null;
	/**
	 * Set when this screen is being left for good (back key or switching to another image), so
	 * that `onPause` recycles the bitmap and releases the view.
	 */
	private boolean isBack = false;
	private String from = null;
	private ArrayList<String> namelist = null;//当不是从fileBrowser过来时,可能需要使用此读取文件名列表
	private String compressFileAbsolutePath = null;
	/**
	 * Index into `compressFilePathList` and `compressEntryIdList`. `onCreate` overwrites it from
	 * the `filePosition` extra, which reads as 0 when absent.
	 */
	private int currentPosition = -1;
	/**
	 * Parallel to `compressFilePathList`. For zip archives the entry at `currentPosition` is
	 * parsed with `Integer.parseInt` as the chapter index, so it must hold a decimal number.
	 */
	private ArrayList<String> compressEntryIdList = null;
	private ArrayList<String> compressFilePathList = null;
	private ArrayList<String> fileNameList = null;
	protected Bundle mBundle = null;
	/**
	 * Set by `setRODownloadUtil`. `turnOnlineNextPage` also checks it against the total chapter
	 * count.
	 */
	private ChapterPageLoader downloadUtil = null;//在线阅读引用
	protected String siteID; // 站点ID
	protected String bookID; // 图书ID
	/**
	 * The chapter-turn methods move `chapterIndex` before loading. `currentChapterIndex` keeps the
	 * value before the move and is what `addHistory()` saves.
	 */
	protected int chapterIndex = 0;
	protected int currentChapterIndex = 0;
	protected int siteFlag = 0;
	protected ArrayList<String> onLineTitleList = null;//在线小说目录
	protected String chapterURL = null;
	/**
	 * Zoom and rotation step counts. They are only read from the extras and passed on to the next
	 * screen.
	 */
	private int scaleStep = 0;
	private int rotateSetp = 0;
	
	private View jumpLayout_head = null;
	private View jumpLayout_end = null;
	/**
	 * True while a head or end hint bar is shown. In that state a touch or the menu key, with no
	 * drag in progress, hides the bars instead of acting normally.
	 */
	private boolean isHintShow = false;
	/**
	 * Font size and line spacing used for the last split. `onActivityResult` compares them with
	 * the current settings to decide whether to split again.
	 */
	private int textSize = 0;
	private int vSpace = 0;
	
	/**
	 * Accepts gif, bmp, jpg and png names with a case-insensitive check under the default locale.
	 * For example "A.PNG" passes, while "a.jpeg" does not.
	 */
	public FileFilter imageFileFilter = new FileFilter() {
		
		@Override
		public boolean accept(File file) {
			return (file.getName().toLowerCase(Locale.getDefault()).endsWith(".gif") ||
					file.getName().toLowerCase(Locale.getDefault()).endsWith(".bmp") ||
					file.getName().toLowerCase(Locale.getDefault()).endsWith(".jpg") ||
					file.getName().toLowerCase(Locale.getDefault()).endsWith(".png"));
		}
	};
	
	/*Handler*/
	Handler normalImageHandler = new Handler(){
		// Forwards to `ViewImage` with the current `path` and the archive lists, then finishes.
		// Callers that change image therefore set `path` before sending. The bundle always says it
		// comes from "RARBrowser" and carries the current `chapterIndex`.
		public void handleMessage(Message msg) {
			Intent mIntent = new Intent(VipImage.this, ViewImage.class);
			mIntent.putStringArrayListExtra("fileList", namelist);
			mIntent.putExtra("filepath", path);
			mIntent.putExtra("compressFileAbsolutePath", compressFileAbsolutePath);
			mIntent.putExtra("scaleStep", scaleStep);
			mIntent.putExtra("rotateSetp", rotateSetp);
			Bundle currentBundle = new Bundle();
			currentBundle.putString("from", "RARBrowser");
			currentBundle.putBoolean("isFromHistory", true);
			currentBundle.putStringArrayList("filePathList", compressFilePathList);
			currentBundle.putStringArrayList("fileList", fileNameList);
			currentBundle.putStringArrayList("compressEntryIdList", compressEntryIdList);
			currentBundle.putInt("filePosition", currentPosition);
			currentBundle.putInt("chapterIndex", chapterIndex);
			mIntent.putExtras(currentBundle);
			startActivity(mIntent);
			VipImage.this.finish();
		}
	};
	//图片解析结束的handler
	Handler vipImageHandler = new Handler(){
		// Runs on the main thread once the worker has split the bitmap. The view must be the
		// content view before the overlays are added. `initMenu` must come last, because its
		// `findViewById` lookups only find the toolbar's items once the toolbar has been added.
		public void handleMessage(Message msg){
			view.setList(list);
			view.setBitmap(bitmap);
			view.setTempBitmap(tempBitmap);
			view.preloadPages();
			setContentView(view);
			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			toolBar = (RelativeLayout)inflater.inflate(R.layout.vipimage_toolbar, null);
			jumpLayout_head = inflater.inflate(R.layout.hintbar_head, null);
			jumpLayout_end = inflater.inflate(R.layout.hintbar_end, null);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Input handling starts from here on. Before this point `toolBar` and the hint bars
			// are still null.
			isParsing = false;
			VipImage.this.addContentView(toolBar, params);
			VipImage.this.addContentView(jumpLayout_head, params);
			VipImage.this.addContentView(jumpLayout_end, params);
			// The toolbar starts hidden and is toggled by `showMenu` and `hideMenu` from taps or
			// the menu key.
			toolBar.setVisibility(View.INVISIBLE);
			initMenu();
		}
	};
	
	public Handler onlineChapterHandler = new Handler() {
		// The waiting indicator shown by the chapter-turn methods is dismissed for every message,
		// including unknown codes.
		public void handleMessage(Message msg) {
			ChapterInfo2 chapterInfo = null;
			hideWaiting();
			switch (msg.what) {
			case MSG_ONLINEHANDLER_DIALOG:
				chapterInfo = (ChapterInfo2) msg.obj;
				if (chapterInfo != null && chapterInfo.getDialogBuilder() != null) {
					chapterInfo.setDialog(chapterInfo.getDialogBuilder().create());
					chapterInfo.getDialog().show();
				}
				break;
			case MSG_ONLINEHANDLER_FAIL:
				ToastUtil.showResShort(R.string.toast_msg_download_index_fail);
				break;
			case MSG_ONLINEHANDLER_UNLOGIN: {
				String mUrl = (String) msg.obj;
				// The worker sends "-1" for the previous chapter and "1" for the next one.
				// `loginToBuy` later passes this number to `onActivityResult` as the request code.
				int myPrice = Integer.parseInt(mUrl);
				loginToBuy(myPrice);
				break;
			}
			case MSG_ONLINEHANDLER_LAST:
				ToastUtil.showResShort(R.string.last_chapter);
				break;
			case MSG_ONLINEHANDLER_NETWORK_ERROR:
				ToastUtil.showResShort(R.string.network_error);
				break;
			case MSG_ONLINEHANDLER_PAY_FAIL:
				ToastUtil.showShort((String)msg.obj);
				break;
			case MSG_ONLINEHANDLER_SUCCESS:
				String filePath = (String) msg.obj;
				// Opens the reader for the chapter file at the already-moved `chapterIndex`,
				// passing the original URL from the intent, and closes this screen.
				String oldURL = getIntent().getStringExtra("key_primeval_url");
				if (oldURL != null) {
					ChapterPageLoader.openReaderWithJump(VipImage.this, filePath, chapterIndex, siteID, bookID, from , oldURL, false, 0, 0);
				} else {
					ChapterPageLoader.openReaderWithJump(VipImage.this, filePath, chapterIndex, siteID, bookID, from, oldURL, false, 0, 0);
				}
				VipImage.this.finish();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public BaseActivity.ActivityType getActivityType() {
		return BaseActivity.ActivityType.vip_image;
	}
	
	@Override
	public void onCreate(Bundle icicle) {
		// Field setup here must finish before `parseFile`, because parsing and the worker read
		// `path`, `from`, `namelist` and the screen size.
		super.onCreate(icicle);
		//获取系统设置的各项参数
		SCREENWIDTH = getWindowManager().getDefaultDisplay().getWidth();
		SCREENHEIGHT = getWindowManager().getDefaultDisplay().getHeight();
		
		// `System.gc` is only a request to the runtime before a possibly large decode.
		System.gc();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		res = getResources();
		//获取参数
		mBundle = getIntent().getExtras();
		path = getIntent().getStringExtra("absolutePath");
		compressFileAbsolutePath = getIntent().getStringExtra("compressFileAbsolutePath");
		from = getIntent().getStringExtra("from");
		// `mBundle` comes from `getIntent().getExtras()`, so this screen requires an intent with
		// extras; without them these reads throw.
		compressEntryIdList = mBundle.getStringArrayList("compressEntryIdList");
		compressFilePathList = mBundle.getStringArrayList("filePathList");
		fileNameList = mBundle.getStringArrayList("fileList");
		chapterURL = mBundle.getString("chapterURL");
		currentPosition = mBundle.getInt("filePosition");
		scaleStep = mBundle.getInt("scaleStep", 0);//缩放步进
		rotateSetp = mBundle.getInt("rotateSetp", 0);//旋转步进
		
		HistoryDatabase database = null;
		
		//获取章节ID等
		if (from != null) {
			if (from.equals("directory")){
				namelist = getIntent().getStringArrayListExtra("fileList");
			}else if (from.equals("zip")){
				
			}
		}else{
			// Later code calls `from.equals` directly, so a missing "from" extra is turned into
			// the empty string here.
			from = "";
		}
		
		// The "ro" flag or a launch from the chapter activity takes chapter, site and book from
		// the extras. Otherwise they come from the history row for `path`, except when launched
		// from TextViewer, where they keep their defaults.
		if (mBundle.getBoolean("ro", false) || (from != null && from.equals("chapteractivity"))) {
			chapterIndex = mBundle.getInt("chapterIndex");
			siteID = mBundle.getString("siteID");
			bookID = mBundle.getString("bookID");
			siteFlag = mBundle.getInt("siteFlag");
		}else{
			if (from != null && from.equals("TextViewer")) {
				
			}else{
				database = new HistoryDatabase();
				database.openDatabase();
				// Columns 9 to 12 are read by position, so the history query's column order must
				// not change.
				Cursor cursor = database.queryHistoryByPath(path);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					chapterIndex = cursor.getInt(9);
					siteID = cursor.getString(10);
					bookID = cursor.getString(11);
					siteFlag = cursor.getInt(12);
				}
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
				database.close();
				database = null;
			}
		}
		
		// An "online" launch without a book ID is handled like directory browsing, which turns on
		// sibling navigation in `getNextAndPrev`.
		if (from.equals("online") && (bookID == null || bookID.equals(""))){
			from = "directory";
			namelist = getIntent().getStringArrayListExtra("fileList");
		}
		
		// For these two sources the extras' chapter index overrides any value read from history
		// above.
		if (from != null && ( from.equals("RARBrowser") || from.equals("history") ) ) {
			chapterIndex = mBundle.getInt("chapterIndex");
		}
		
		// Starting point that `addHistory()` saves unless a chapter turn changes it.
		currentChapterIndex = chapterIndex;
		
		/*开始处理图片，并显示到图层上*/
		view = new VipImageView(this, SCREENWIDTH, SCREENHEIGHT);
		// The view reports head and end hints through `hintHandler`.
		view.setHintHandler(hintHandler);
		// The waiting layout stays visible until `vipImageHandler` swaps in the view, or until the
		// screen is handed off.
		setContentView(R.layout.waiting_layout);
		Logger.debug("theme = " + getSharedPreferences("theme", MODE_PRIVATE).getString("theme", "null"));
		// Pooled bitmaps are released before `createTempBitmap` borrows three new screen-size
		// ones.
		BitmapPool.getInstance().releaseAll();
		parseFile();
	}
	
	/**
	 * 解析文件
	 */
	private void parseFile(){
		// `path` must be set; it is read by both branches and by the worker.
		BookShelf.resetState(path);
		// Anything for which `isAnimatedGif` returns false goes straight to `ViewImage`.
		if (!AppUtils.isAnimatedGif(path)){
			normalImageHandler.sendEmptyMessage(0);
		}else{
			// The first decode only reads the size (`inJustDecodeBounds`), so no pixels are
			// allocated.
			BitmapFactory.Options option = new BitmapFactory.Options();
			option.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, option);
			// Splitting is used when either side is larger than the screen. On a 480x800 screen, a
			// 480x3000 image is split and a 400x700 image is forwarded.
			if (option.outWidth > SCREENWIDTH || option.outHeight > SCREENHEIGHT) {
				// The second decode keeps full resolution (sample size 1) so the strips keep the
				// original detail.
				option.inSampleSize = 1;
				option.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeFile(path, option);
				// A failed decode closes the screen with a toast.
				if (bitmap == null) {
					finish();
					ToastUtil.showResShort(R.string.vipImage_label_pictureCanNotEncode);
					Logger.debug("path = " + path);
				}else{
					// The alpha byte of the top-left pixel alone decides whether the view treats
					// the image as transparent.
					if ((bitmap.getPixel(0, 0) & 0xff000000) == 0){
						//有透明度的
						view.setImageIsTransparent(true);
					}else{
						//没有透明度的
						view.setImageIsTransparent(false);
					}
					beginParser();//大图片开始由BitmapSplitter加载与分割
				}
			}else{
				normalImageHandler.sendEmptyMessage(0);
			}
		}
	}
	
	/**
	 * 开始具体解析图片
	 */
	private void beginParser(){
		// The worker finds the neighbouring images, splits the bitmap and borrows the temporary
		// bitmaps, then posts to one of the two handlers. A failure in `getNextAndPrev` is logged
		// and does not stop the split.
		new Thread(){
			public void run() {
				try {
					getNextAndPrev();
				} catch (Exception e) {
					Logger.error(e);
				}
				BitmapSplitter picSplitter = null;
				// The font size plus 12 is clamped to the range 15–40, and the strip height is
				// `SCREENWIDTH * 20` divided by it. At width 480: font 18 gives 30 and height 320;
				// font 30 gives 42, clamped to 40, and height 240; font 0 gives 12, raised to 15,
				// and height 640.
				int height = SCREENWIDTH * 20 / (settingContent.getCurrentFontSize() + 12 > 40 ? 40 : (settingContent.getCurrentFontSize() + 12 < 15 ? 15 : settingContent.getCurrentFontSize() + 12));
				// These values are recorded for `onActivityResult`, which re-splits when either
				// one changes.
				textSize = settingContent.getCurrentFontSize();
				vSpace = settingContent.getCurrentVSpace();
				picSplitter = new BitmapSplitter(bitmap, height ,SCREENHEIGHT);
				list = picSplitter.split();
				System.gc();
				// Without strips the image goes to the plain viewer instead.
				if(list == null){
					normalImageHandler.sendEmptyMessage(0);
				}else{
					// The temporary bitmaps must exist before `vipImageHandler` passes
					// `tempBitmap` to the view.
					bitmapInit();
					vipImageHandler.sendEmptyMessage(0);
				}
			};
		}.start();
	}
	
	/**
	 * bitmap初始化
	 */
	private void bitmapInit(){
		createTempBitmap();
	}
	
	public void onResume(){
		// The view drops its drawn state and repaints when the screen returns, for example from
		// settings.
		super.onResume();
		view.dropDrawable();
		view.invalidate();
	}
	/**
	 * 初始化toolBar
	 */
	private void initMenu(){
		View linearLayout = null;
		// Menu item 6 opens settings. `toSetting` keeps `onPause` from recycling the bitmap while
		// settings is shown.
		linearLayout = findViewById(R.id.vip_menu_item_6);
		linearLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				toSetting = true;
				hideMenu();
				Intent mIntent = new Intent(VipImage.this, SettingEx.class);
				startActivityForResult(mIntent, 0);
			}
		});
		
		// Menu item 2 goes back by one step. The mode is chosen in this order: online zone chapter
		// with site flag 1, then an archive ending in .zip or .rar, then the previous image in the
		// directory.
		linearLayout = findViewById(R.id.vip_menu_item_2);
		linearLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				hideMenu();
				if (isFromZoneChapter() && siteFlag == 1){
					turnOnlinePrePage(); // 上一章 
				} else if (compressFileAbsolutePath != null && (compressFileAbsolutePath.endsWith(".zip") || compressFileAbsolutePath.endsWith(".rar"))) {
					// Index 0 is the first entry, so nothing before it can be opened.
					if (currentPosition <= 0) {
						ToastUtil.showResShort(R.string.first_chapter);
					} else {
						currentPosition--;
						String currentFile = compressFilePathList.get(currentPosition);
						String entryName;
						int chapterIndex = -1;
						// Zip entries take their chapter index from compressEntryIdList. Rar
						// keeps -1, and an extraction failure of either closes this screen.
						if (compressFileAbsolutePath.endsWith(".zip")) {
							chapterIndex = Integer.parseInt(compressEntryIdList
									.get(currentPosition));
							ZipCompressFile cfile = new ZipCompressFile(
									compressFileAbsolutePath);
							try {
								String entry = compressFilePathList
										.get(currentPosition);
								cfile.extractIndexedEntryToCache(entry, entry,
										chapterIndex);
							} catch (IOException e) {
								e.printStackTrace();
								Toast.makeText(VipImage.this,
										getString(R.string.unzip_fail),
										Toast.LENGTH_LONG).show();
								finish();
								return;
							}
							// Zip entries are read from their extracted copy under "/temp/",
							// resolved by `PathUtil.getReadablePath`.
							entryName = PathUtil.getReadablePath(
									"/temp/"
											+ compressFilePathList
													.get(currentPosition));
						} else {
							try {
								CompressFileFactory.createCompressFile(
										compressFileAbsolutePath)
										.extractEntry(currentFile, false);
							} catch (Exception e) {
								Toast.makeText(VipImage.this,
										getString(R.string.unzip_fail),
										Toast.LENGTH_LONG).show();
								finish();
								return;
							}
							// Rar entry names may use backslashes, so they are converted to the
							// platform separator before the "/temp/" path is resolved.
							entryName = PathUtil.resolvePath("/temp/"
									+ currentFile.replace("\\",
											File.separator));
						}
						// An entry whose name has an image suffix reopens this activity on the
						// extracted file; any other entry opens the text viewer on the archive at
						// this position.
						if (AppUtils.endsWithAnySuffix(entryName,
								R.array.fileEndingImage)) {
							// 需要启动VipImage
							Intent intent = new Intent(VipImage.this,
									VipImage.class);
							intent.putStringArrayListExtra("fileList",
									fileNameList);
							intent.putExtra("absolutePath", entryName);
							intent.putExtra("scaleStep", scaleStep);
							intent.putExtra("rotateSetp", rotateSetp);
							Bundle bundle = new Bundle();
							bundle.putString("from", "RARBrowser");
							bundle.putBoolean("isFromHistory", true);
							bundle.putStringArrayList("filePathList",
									compressFilePathList);
							bundle.putStringArrayList("fileList", fileNameList);
							bundle.putStringArrayList("compressEntryIdList",
									compressEntryIdList);
							bundle.putString("compressFileAbsolutePath",
									compressFileAbsolutePath);
							bundle.putInt("filePosition", currentPosition);
							intent.putExtras(bundle);
							startActivity(intent);
							// Going back stores progress 0 for the newly opened entry.
							HistoryDatabase db = new HistoryDatabase();
							db.openDatabase();
							db.updateReadProgress(compressFileAbsolutePath,
									currentFile, chapterIndex, 0);
							db.close();
						} else {
							Intent intent = new Intent(VipImage.this,
									TextViewerActivity.class);
							intent.putStringArrayListExtra("fileList",
									fileNameList);
							intent.putExtra("absolutePath",
									compressFileAbsolutePath);
							Bundle bundle = new Bundle();
							bundle.putString("from", "RARBrowser");
							bundle.putBoolean("isFromHistory", true);
							bundle.putStringArrayList("filePathList",
									compressFilePathList);
							bundle.putStringArrayList("fileList", fileNameList);
							bundle.putStringArrayList("compressEntryIdList",
									compressEntryIdList);
							bundle.putString("compressFileAbsolutePath",
									compressFileAbsolutePath);
							bundle.putInt("filePosition", currentPosition);
							bundle.putInt("chapterIndex", chapterIndex);
							bundle.putString("chapterName", currentFile);
							intent.putExtras(bundle);
							startActivity(intent);
						}
						// This screen closes after either hand-off.
						finish();
					}
				} else { // 图片上一张
					// Directory mode: `prevFile` is null when the current image is first or when
					// no neighbours were found.
					if (prevFile == null) {
						ToastUtil
								.showResShort(R.string.vipImage_label_firstVipPicAlready);
					} else {
						// `path` is changed first, because both the history entry and
						// `normalImageHandler` read it.
						path = prevFile.getAbsolutePath();
						addHistory(path, "");
						// 如果上一张图片是bmp,jpg,png格式的,直接显示
						if (!path.toLowerCase(Locale.getDefault()).endsWith(
								"bmp")
								&& !path.toLowerCase(Locale.getDefault())
										.endsWith("jpg")
								&& !path.toLowerCase(Locale.getDefault())
										.endsWith("png")) {
							Intent intent = new Intent(VipImage.this,
									TransferNextOrPrevImage.class);
							Bundle bundle = new Bundle();
							if (from.equals("directory")) {
								bundle.putString("from", "directory");
								bundle.putStringArrayList("fileList", namelist);
							}
							bundle.putString("absolutePath", path);
							intent.putExtras(bundle);
							startActivity(intent);
							finish();
							// `isBack` is set so that `onPause` frees the bitmap and the view
							// while this screen closes.
							isBack = true;
						} else {
							normalImageHandler.sendEmptyMessage(0);
							isBack = true;
						}
					}
				}
			}
		});
		
		// Menu item 3 goes forward by one step, with the same mode order as menu item 2.
		linearLayout = findViewById(R.id.vip_menu_item_3);
		linearLayout.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				hideMenu();
				if (isFromZoneChapter() && siteFlag == 1){ //判断是否为小说区在线阅读
					turnOnlineNextPage();
				} else if (compressFileAbsolutePath != null && (compressFileAbsolutePath.endsWith(".zip") || compressFileAbsolutePath.endsWith(".rar"))) {
					// Index `size() - 1` is the last entry. For example, with 5 entries position 4
					// is last.
					if (currentPosition == compressFilePathList.size() - 1){
						ToastUtil.showResShort(R.string.last_chapter);
					}else{
						currentPosition++;
						String currentFile = compressFilePathList.get(currentPosition);
						String entryName;
						int chapterIndex = -1;
						if (compressFileAbsolutePath.endsWith(".zip")) {
							chapterIndex = Integer.parseInt(compressEntryIdList.get(currentPosition));
							ZipCompressFile cfile = new ZipCompressFile(compressFileAbsolutePath);
							try {
								String entry = compressFilePathList.get(currentPosition);
								cfile.extractIndexedEntryToCache(entry, entry,chapterIndex);
							} catch (IOException e) {
								e.printStackTrace();
								Toast.makeText(VipImage.this, getString(R.string.unzip_fail), Toast.LENGTH_LONG).show();
								finish();
								return;
							}
							entryName = PathUtil.getReadablePath("/temp/" + compressFilePathList.get(currentPosition));
						}else{
							try {
								CompressFileFactory.createCompressFile(compressFileAbsolutePath).extractEntry(currentFile, false);
							} catch (Exception e) {
								Toast.makeText(VipImage.this, getString(R.string.unzip_fail), Toast.LENGTH_LONG).show();
								finish();
								return;
							}
							entryName = PathUtil.resolvePath("/temp/" + currentFile.replace("\\", File.separator));
						}
						if (AppUtils.endsWithAnySuffix(entryName, R.array.fileEndingImage)) {	//需要启动VipImage
							Intent intent = new Intent(VipImage.this, VipImage.class);
							intent.putStringArrayListExtra("fileList", fileNameList);
							intent.putExtra("absolutePath", entryName);
							intent.putExtra("scaleStep", scaleStep);
							intent.putExtra("rotateSetp", rotateSetp);
							Bundle bundle = new Bundle();
							bundle.putString("from", "RARBrowser");
							bundle.putBoolean("isFromHistory", true);
							bundle.putStringArrayList("filePathList", compressFilePathList);
							bundle.putStringArrayList("fileList", fileNameList);
							bundle.putStringArrayList("compressEntryIdList", compressEntryIdList);
							bundle.putString("compressFileAbsolutePath", compressFileAbsolutePath);
							bundle.putInt("filePosition", currentPosition);
							intent.putExtras(bundle);
							startActivity(intent);
							HistoryDatabase db = new HistoryDatabase();
							db.openDatabase();
							// Moving onto the last entry stores progress 100, any other entry 0.
							// With 5 entries, going from 3 to 4 stores 100.
							int flag = 0;
							if (currentPosition < compressFilePathList.size() - 1) {
								flag = 0;
							} else {
								flag = 1;
							}
							db.updateReadProgress(compressFileAbsolutePath, currentFile, chapterIndex, flag == 1 ? 100 : 0);
							db.close();
						}else{
							Intent intent = new Intent(VipImage.this, TextViewerActivity.class);
							intent.putStringArrayListExtra("fileList", fileNameList);
							intent.putExtra("absolutePath", compressFileAbsolutePath);
							Bundle bundle = new Bundle();
							bundle.putString("from", "RARBrowser");
							bundle.putBoolean("isFromHistory", true);
							bundle.putStringArrayList("filePathList", compressFilePathList);
							bundle.putStringArrayList("fileList", fileNameList);
							bundle.putStringArrayList("compressEntryIdList", compressEntryIdList);
							bundle.putString("compressFileAbsolutePath", compressFileAbsolutePath);
							bundle.putInt("filePosition", currentPosition);
							bundle.putInt("chapterIndex", chapterIndex);
							bundle.putString("chapterName", currentFile);
							intent.putExtras(bundle);
							startActivity(intent);
						}
						finish();
					}
				}else{//图片下一张
					// `nextFile` is null when the current image is last or when no neighbours were
					// found.
					if (nextFile == null) {
						ToastUtil.showResShort(R.string.vipImage_label_lastVipPicAlready);
					}else{
						path = nextFile.getAbsolutePath();
						System.gc();
						addHistory(path, "");
						// 如果下一张图片是bmp,jpg,png格式的,直接显示
						if (!path.toLowerCase(Locale.getDefault()).endsWith("bmp")
								&& !path.toLowerCase(Locale.getDefault()).endsWith("jpg")
								&& !path.toLowerCase(Locale.getDefault()).endsWith("png")) {
							Intent intent = new Intent(VipImage.this, TransferNextOrPrevImage.class);
							Bundle bundle = new Bundle();
							if (from.equals("directory")) {
								bundle.putString("from", "directory");
								bundle.putStringArrayList("fileList", namelist);
							}
							bundle.putString("absolutePath", path);
							intent.putExtras(bundle);
							startActivity(intent);
							finish();
							isBack = true;
						}else{
							normalImageHandler.sendEmptyMessage(0);
							isBack = true;
						}
					}
				}
			}
		});
		
		// Menu item 4 only closes the toolbar.
		linearLayout = findViewById(R.id.vip_menu_item_4);
		linearLayout.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				hideMenu();
			}
		});
		// The animations are loaded only here, so `showMenu` and `hideMenu` rely on `initMenu`
		// having run; input handling is blocked until then by `isParsing`.
		hideAnim = AnimationUtils.loadAnimation(this, R.anim.hide_anim);
		showAnim = AnimationUtils.loadAnimation(this, R.anim.show_anim);
	}
	
	/**
	 * 获取上一张或下一张图片
	 */
	private void getNextAndPrev(){
		// Directory mode rebuilds `namelist` from the image files next to `path`, sorted by
		// `PinyinComparator`, and finds the neighbours. If the parent cannot be listed,
		// `listFiles` returns null and the sort throws; `beginParser` catches and logs this.
		if(from.equals("directory")){
			File[] array = new File(path).getParentFile().listFiles(imageFileFilter);
			Arrays.sort(array, new PinyinComparator());
			namelist = new ArrayList<String>();
			for(int i = 0; i < array.length; i++){
				Logger.debug("AbsolutePath = " + array[i].getAbsolutePath());
				namelist.add(array[i].getAbsolutePath());
			}
			// With zero or one image there are no neighbours.
			if(namelist.size() <= 1){
				nextFile = null;
				prevFile = null;
			}else{
				// The entry is found by comparing absolute path strings. If `path` is not in the
				// list, both neighbours keep their earlier values.
				for(int i = 0; i < namelist.size(); i++){
					if(namelist.get(i).equals(path)){
						if(i==namelist.size()-1)
							nextFile = null;
						else
							nextFile = new File(namelist.get(i + 1));
						if(i==0)
							prevFile = null;
						else
							prevFile = new File(namelist.get(i - 1));
					}
				}
			}
		}else{
			// Other modes only fill `namelist` when the caller did not supply one; their
			// neighbours stay null.
			if(namelist == null){
				File[] array = new File(path).getParentFile().listFiles(imageFileFilter);
				Arrays.sort(array, new PinyinComparator());
				namelist = new ArrayList<String>();
				for(int i = 0; i < array.length; i++){
					namelist.add(array[i].getAbsolutePath());
				}
			}
		}
	}

	/**
	 * The toolbar is shown with full screen turned off, and focus moves to it.
	 */
	private void showMenu(){
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		toolBar.setVisibility(View.VISIBLE);
		toolBar.requestFocus();
		showAnim.setAnimationListener(new VipImage.NoOpAnimationListener());
		toolBar.startAnimation(showAnim);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		view.dropDrawable();
		view.invalidate();
		if (textSize != settingContent.getCurrentFontSize() || vSpace != settingContent.getCurrentVSpace()){	//如果字体大小变化了，重新解析图片
			isParsing = true;
			textSize = settingContent.getCurrentFontSize();
			vSpace = settingContent.getCurrentVSpace();
			view = new VipImageView(this, SCREENWIDTH, SCREENHEIGHT);
			view.setHintHandler(hintHandler);
			setContentView(R.layout.waiting_layout);
			BitmapPool.getInstance().releaseAll();
			if ((bitmap.getPixel(0, 0) & 0xff000000) == 0){
				//有透明度的
				view.setImageIsTransparent(true);
			}else{
				//没有透明度的
				view.setImageIsTransparent(false);
			}
			beginParser();
		}
	}

	
	/**
	 * Does nothing when the toolbar is already hidden, so it is safe to call from every path.
	 */
	private void hideMenu(){
		if(toolBar.getVisibility() == View.VISIBLE){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			toolBar.setVisibility(View.INVISIBLE);
			toolBar.startAnimation(hideAnim);
		}
	}
	
	/**
	 * 添加历史
	 */
	private void addHistory(String filePath, String chapterName){
		HistoryDatabase database = null;
		try{
			database = new HistoryDatabase();
			database.openDatabase();
			ReadHistory bookmark = new ReadHistory();
			bookmark.setBookName(filePath);
			// `markHistoryDeleted` is called only when `isNotInHistory` returns true for this
			// path.
			if (database.isNotInHistory(filePath)) database.markHistoryDeleted(filePath);
			bookmark.setMarkExcursion(-1L);
			bookmark.setSummary("");
			bookmark.setPercentum(0);
			bookmark.setTime(Calendar.getInstance().getTimeInMillis());
			bookmark.setSectOffset(0);
			bookmark.setChapterName(chapterName);
			database.saveBookmark(bookmark);
		}finally{
			if(database != null)
			database.close();
		}
	}
	
	/**
	 * 屏蔽默认的返回
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isConsume = true;
		if(isParsing) {
			isConsume = false;
		}else if(keyCode == KeyEvent.KEYCODE_MENU) {
			if (isMove || !isHintShow) {
				
				if (toolBar.getVisibility() == View.INVISIBLE) {
					showMenu();
				} else {
					hideMenu();
				}
			} else {
				hideEndJump();
				hideHeadJump();
			}
			
		}else if(keyCode == KeyEvent.KEYCODE_BACK){
			if(toolBar.getVisibility() == View.VISIBLE)
				hideMenu();
			else{
				finish();
				isBack = true;
			}
		}
		return isConsume;
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean isConsume = true;
		// While a hint bar shows and no drag is in progress, any touch only hides the bars.
		if ( !isMove && isHintShow ){
			hideHeadJump();
			hideEndJump();
		} else if(isParsing) {
			isConsume = false;
		} else {
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				y = event.getY();
			}else if(event.getAction() == MotionEvent.ACTION_MOVE){
				if(isHintShow && isMove){
					isConsume = false;
				} else {
					// The length is positive when the finger moves up. It is applied on every move
					// event, and only the "is a drag" flag depends on the 3-pixel threshold.
					int length = (int) (y - event.getY());
					if(Math.abs(length) > 3){
						isMove = true;
					}
					if(view != null){
						view.scrollBy(length);
					}
					y = event.getY();
				}
			}else{
				if(isMove){
					isMove = false;
				}else{
					int py = (int) event.getY();
					if(py > SCREENHEIGHT / 3 && py < SCREENHEIGHT * 2 / 3){
						if(toolBar.getVisibility() == View.INVISIBLE)
							showMenu();
						else
							hideMenu();
					}else{
						if(py <= SCREENHEIGHT / 3){
							view.scrollBy(-SCREENHEIGHT);
						}else if(py >= SCREENHEIGHT * 2 / 3){
							view.scrollBy(SCREENHEIGHT);
						}
					}
				}
			}
		}
		
		return isConsume;
	}
	
	/**
	 * 建造三个临时的bitmap，尽量减少new bitmap
	 */
	private void createTempBitmap() {
		System.gc();
		for (int i = 0; i < 3; i++) {
			if (tempBitmap[i] == null) {
				try {
					tempBitmap[i] = BitmapPool.getInstance().lendBitmap(SCREENWIDTH, SCREENHEIGHT);
				} catch (Exception e) {
					Logger.error(e);
					System.gc();
					System.gc();
					System.gc();
					System.gc();
					System.gc();
					tempBitmap[i] = BitmapPool.getInstance().lendBitmap(SCREENWIDTH, SCREENHEIGHT);
				}
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (!toSetting && isBack) {
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
			view.release();
			view.clearDrawable();
			view = null;
			System.gc();
		}
		toSetting = false;
		addHistory();
	}

	/**
	 * Animation listener with empty callbacks, attached to the show animation.
	 */
	private final class NoOpAnimationListener implements Animation.AnimationListener {

		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
		}

		public void onAnimationRepeat(Animation animation) {
		}
	}
	
	/**
	 * Reads "from" from the intent itself, not from the field, because `onCreate` may have changed
	 * the field to "directory" or "".
	 */
	private boolean isFromZoneChapter(){
		String tfrom = getIntent().getExtras().getString("from");
		if ((tfrom !=null && tfrom.equals("online")) || mBundle.getBoolean("ro",
				false))
			return true;
		else
			return false;
	}
	
	/**
	 * Skipped for archive and text-viewer sources. It marks earlier records for `path`, and for
	 * the site and book as well when an online book ID is known. It then saves a bookmark with
	 * progress 100 and `currentChapterIndex`. Errors are logged and the database is closed in
	 * `finally`.
	 */
	private void addHistory() {
		boolean isFromZone = false;
		if (from == null || !(from.equals("compressFile") || from.equals("RARBrowser") || from.equals("TextViewer"))){
			HistoryDatabase db = null;
			db = new HistoryDatabase();
			db.openDatabase();
			String tfrom = null;
			try {
				tfrom = getIntent().getExtras().getString("from");			
				isFromZone = isFromZoneChapter();
				if (isFromZone || (tfrom !=null && tfrom.equals("chapteractivity"))){
					if (bookID != null && !bookID.equals("")){// 如果是整本小说在线阅读
						db.markHistoryDeleted(path);
						db.markHistoryDeletedByType(siteFlag, siteID, bookID);
					} else {// 如果不是整本小说在线阅读
						db.markHistoryDeleted(path);
					}
				}else{
					db.markHistoryDeleted(path);
				}
				
				if (siteFlag == 1)
					db.deleteChapterRecords(path);
				ReadHistory bookmark = new ReadHistory();
				bookmark.setBookName(path);
				bookmark.setMarkExcursion(-1L);
				bookmark.setSummary("");
				bookmark.setPercentum(100);
				bookmark.setTime(System.currentTimeMillis());
				bookmark.setSectOffset(0);
				bookmark.setChapterIndex(currentChapterIndex);
				bookmark.setBookID(bookID);
				bookmark.setSiteID(siteID);
				bookmark.setSiteFlag(siteFlag);
				// The original URL is saved with common parameters removed; a missing URL is
				// stored as "".
				String mUrl = deleteParams(getIntent().getStringExtra("key_primeval_url"));
				bookmark.setChapterURL(mUrl);
				// 根据章节URL判断图片类型
				int picType = -1;
				if(mUrl == null || mUrl.equals("")){
					picType = -1;
				}else if(mUrl.contains("ndaction:readonline")){
					picType = 0;
				}else if(mUrl.contains("ndaction:readcomic")){
					picType = 1;
				}else if(mUrl.contains("ndaction:readbook")){
					picType = 2;
				}else if(mUrl.contains("ndaction:readmag")){
					picType = 3;
				}
				bookmark.setType(picType);
				bookmark.setNewUpdate(1);
				// The chapter name is the part after the last '/'. For example "/sd/b/ch1.gif"
				// gives "ch1.gif".
				bookmark.setChapterName(path.substring(path.lastIndexOf('/') + 1));
				db.saveBookmark(bookmark);
				// A chapter record is saved only for online or "ro" launches with site flag 1.
				if ((tfrom !=null && tfrom.equals("online")) || getIntent().getExtras().getBoolean("ro",false)){
					if (siteFlag == 1)//是否网络小说区在线阅读
						db.saveChapterRecord(bookmark);
				}				
			} catch (Exception e) {
				Logger.error(e.getMessage());
			} finally {
				if (db != null)
					db.close();
			}
		}
	}
	
	private void turnOnlinePrePage() {
		turnOnlinePrePage(true);
	}

	/**
	 * `chapterIndex` is moved back first; below 0 it is restored and a toast is shown. The worker
	 * first looks for a stored chapter record whose file exists and opens it directly. Otherwise
	 * it loads through `refreshChapterInfo`. Every outcome except status 6 moves the index forward
	 * again before posting.
	 */
	private void turnOnlinePrePage(final boolean allowDialog) { // 上一章
		currentChapterIndex = chapterIndex;
		chapterIndex--;
		if (chapterIndex < 0) {
			chapterIndex++;
			ToastUtil.showResShort(R.string.first_chapter);
		} else {
			showWaiting(0);
			new Thread() {
				@Override
				public void run() {
					ChapterInfo2 chapterInfo = null;
					Message msg = null;
					HistoryDatabase history = new HistoryDatabase();
					history.openDatabase();
					Cursor cursor = history.queryChapterRecords(bookID, chapterIndex);
					if (cursor != null && cursor.getCount() > 0) {
						cursor.moveToFirst();
						String fileName = cursor.getString(0);
						if (new File(fileName).exists()) {
							siteID = cursor.getString(10);
							siteFlag = cursor.getInt(12);
							msg = new Message();
							msg.obj = fileName;
							msg.what = MSG_ONLINEHANDLER_SUCCESS;
							onlineChapterHandler.sendMessage(msg);
							if (cursor != null) {
								cursor.close();
								cursor = null;
							}
							history.close();
							history = null;
							return;
						}
					}
					if (cursor != null) {
						cursor.close();
						cursor = null;
					}
					history.close();
					history = null;

					// `refreshChapterInfo` returns null when this is not a site-flag-1 zone
					// chapter, which leads to the failure branch below.
					chapterInfo = refreshChapterInfo(JUMP_FLAG_NOJUMP, true, allowDialog);
					if (chapterInfo != null) {
						switch (chapterInfo.getStatus()) {
						case 1:
							// Status 1 adds confirm and cancel buttons to the returned dialog.
							// Confirm retries with `allowDialog` false, so the retry does not ask
							// again.
							final CommonDialog.AlertDialogBuilder builder = chapterInfo.getDialogBuilder();
							if (builder != null) {
								builder.setPositiveButton(R.string.common_btn_confirm,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												turnOnlinePrePage(false);
											}
										});
								builder.setNegativeButton(R.string.cancel,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.cancel();
											}
										});
							}
							msg = new Message();
							msg.obj = chapterInfo;
							msg.what = MSG_ONLINEHANDLER_DIALOG;
							chapterIndex++;
							onlineChapterHandler.sendMessage(msg);
							break;
						case 2:
						case 3:
						case 4:
							msg = new Message();
							msg.obj = chapterInfo;
							msg.what = MSG_ONLINEHANDLER_DIALOG;
							chapterIndex++;
							onlineChapterHandler.sendMessage(msg);
							break;
						// Status 6 keeps the moved index and opens the loaded file.
						case 6:
							msg = new Message();
							msg.obj = chapterInfo.getFilePath();
							msg.what = MSG_ONLINEHANDLER_SUCCESS;
							onlineChapterHandler.sendMessage(msg);
							break;
						case 13:
							chapterIndex++;
							msg = new Message();
							// The string is parsed back into an int by `onlineChapterHandler` for
							// `loginToBuy`.
							msg.obj = "-1";
							msg.what = MSG_ONLINEHANDLER_UNLOGIN;
							onlineChapterHandler.sendMessage(msg);
							break;
						case 14:
							chapterIndex++;
							onlineChapterHandler.sendEmptyMessage(MSG_ONLINEHANDLER_NETWORK_ERROR);
							break;

						default:
							chapterIndex++;
							onlineChapterHandler.sendEmptyMessage(MSG_ONLINEHANDLER_FAIL);
						}
					} else {
						chapterIndex++;
						onlineChapterHandler
								.sendEmptyMessage(MSG_ONLINEHANDLER_FAIL);
					}
				}
			}.start();
		}
	}

	private void turnOnlineNextPage() {
		turnOnlineNextPage(true);
	}

	/**
	 * There is no lower bound to check here. The upper bound is checked after loading, because
	 * `downloadUtil` may only be created inside `refreshChapterInfo`. With 10 chapters, index 9
	 * becomes 10, is greater than 9, is moved back and shows the last-chapter toast.
	 */
	private void turnOnlineNextPage(final boolean allowDialog) { // 下一章
		currentChapterIndex = chapterIndex;
		chapterIndex++;

		showWaiting(0);
		new Thread() {
			@Override
			public void run() {
				ChapterInfo2 chapterInfo = null;
				Message msg = null;
				HistoryDatabase history = new HistoryDatabase();
				history.openDatabase();
				Cursor cursor = history.queryChapterRecords(bookID, chapterIndex);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					String fileName = cursor.getString(0);
					if (new File(fileName).exists()) {
						siteID = cursor.getString(10);
						siteFlag = cursor.getInt(12);
						msg = new Message();
						msg.obj = fileName;
						msg.what = MSG_ONLINEHANDLER_SUCCESS;
						onlineChapterHandler.sendMessage(msg);
						if (cursor != null) {
							cursor.close();
							cursor = null;
						}
						history.close();
						history = null;
						return;
					}
				}
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
				history.close();
				history = null;

				// The load runs before the bound check, so it is also attempted for an index one
				// past the end.
				chapterInfo = refreshChapterInfo(JUMP_FLAG_NOJUMP, true, allowDialog);

				if ((downloadUtil != null) && (chapterIndex > (downloadUtil.getTotalCount() - 1))) {
					chapterIndex--;
					onlineChapterHandler.sendEmptyMessage(MSG_ONLINEHANDLER_LAST);
				}else if (chapterInfo != null) {
					switch (chapterInfo.getStatus()) {
						case 1:
							final CommonDialog.AlertDialogBuilder builder = chapterInfo.getDialogBuilder();
							if (builder != null) {
								builder.setPositiveButton(R.string.common_btn_confirm,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
														int which) {
												dialog.dismiss();
												turnOnlineNextPage(false);
											}
										});
								builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.cancel();
											}
										});
							}
							msg = new Message();
							msg.obj = chapterInfo;
							msg.what = MSG_ONLINEHANDLER_DIALOG;
							chapterIndex--;
							onlineChapterHandler.sendMessage(msg);
							break;
						case 2:
						case 3:
						case 4:
							msg = new Message();
							msg.obj = chapterInfo;
							msg.what = MSG_ONLINEHANDLER_DIALOG;
							chapterIndex--;
							onlineChapterHandler.sendMessage(msg);
							break;
						case 6:
							msg = new Message();
							msg.obj = chapterInfo.getFilePath();
							msg.what = MSG_ONLINEHANDLER_SUCCESS;
							onlineChapterHandler.sendMessage(msg);
							break;
						case 13:
							chapterIndex--;
							msg = new Message();
							msg.obj = "1";
							msg.what = MSG_ONLINEHANDLER_UNLOGIN;
							onlineChapterHandler.sendMessage(msg);
							break;
						case 14:
							chapterIndex--;
							onlineChapterHandler.sendEmptyMessage(MSG_ONLINEHANDLER_NETWORK_ERROR);
							break;
						default:
							chapterIndex--;
							onlineChapterHandler.sendEmptyMessage(MSG_ONLINEHANDLER_FAIL);
					}
				} else {
					chapterIndex--;
					onlineChapterHandler.sendEmptyMessage(MSG_ONLINEHANDLER_FAIL);
				}
			}
		}.start();
	}

	/**
	 * After `LoginGate` reports a ready session, `onActivityResult` is called with the price as
	 * request code and a "request" extra of "ro".
	 */
	private void loginToBuy(final int price) {
		LoginGate.getInstance().requireLogin(this, new LoginGate.LoginCallback() {
			@Override
			public void onSessionReady() {
				Intent data = new Intent();
				data.putExtra("request", "ro");
				onActivityResult(price, 0, data);
			}
		});
	}

	/**
	 * The shared `ChapterPageLoader` is reused when one exists for the same book ID. Otherwise a
	 * new one is built from the "info" file in the directory of `path`: "/a/b/3.gif" reads
	 * "/a/b/info". Either branch leaves `downloadUtil` non-null.
	 */
	private void setRODownloadUtil() {
		DownloadBookInfo bookInfo = null;
		downloadUtil = ChapterPageLoader.getInstance();
		if (downloadUtil == null) {
			bookInfo = DownloadBookInfo.loadFromFile(new File(path.substring(0,
					path.lastIndexOf('/') + 1)
					+ "info"));
			downloadUtil = ChapterPageLoader.create(bookID, bookInfo.getLocalPath(), siteID, bookInfo.getBookName());
			downloadUtil.setCurrentIndex(chapterIndex);
			System.gc();
		}
		if (!downloadUtil.getBookId().equals(bookID)) {
			bookInfo = DownloadBookInfo.loadFromFile(new File(path.substring(0,
					path.lastIndexOf('/') + 1)
					+ "info"));
			downloadUtil = ChapterPageLoader.create(bookID, bookInfo.getLocalPath(), siteID, bookInfo.getBookName());
			downloadUtil.setCurrentIndex(chapterIndex);
			System.gc();
		}
	}

	/**
	 * 获取上一章或者下一章的在线章节
	 * 
	 * @param tag
	 *            JUMP_FLAG_JUMPPRE:前一章;JUMP_FLAG_JUMPNEXT:后一章;JUMP_FLAG_NOJUMP:当前章节
	 * @param check
	 *            检查标志
	 * @param allowDialog
	 *            是否可以弹框
	 * @return 章节信息,不是在线阅读时为null
	 */
	private ChapterInfo2 refreshChapterInfo(int tag, boolean check, boolean allowDialog) {
		ChapterInfo2 chapterInfo = null;
		if (onLineTitleList == null) {
			onLineTitleList = new ArrayList<String>();
		}
		if (isFromZoneChapter() && siteFlag == 1) {
			setRODownloadUtil();
			switch (tag) {
				case JUMP_FLAG_JUMPNEXT:
					chapterInfo = downloadUtil.loadChapter(this, null, chapterIndex+1, false, siteFlag, check, allowDialog, false, true, false);
					break;
				case JUMP_FLAG_JUMPPRE:
					chapterInfo = downloadUtil.loadChapter(this, null, chapterIndex-1, false, siteFlag, check, allowDialog, false, true, false);
					break;
				case JUMP_FLAG_NOJUMP:
					chapterInfo = downloadUtil.loadChapter(this, null, chapterIndex, false, siteFlag, check, allowDialog, false, true, false);
					break;
				default:
					break;
			}
			if (downloadUtil != null) {
				ChapterItem[] pages = downloadUtil.getPages();
				if (pages != null && pages.length > 0) {
					onLineTitleList.clear();
					for (ChapterItem page : pages) {
						onLineTitleList.add(page.getChapterName());
					}
				}
			}
		}

		return chapterInfo;
	}
	
	@Override
	protected void onDestroy() {
		if(bitmap != null){
			bitmap.recycle();
			bitmap = null;
		}
		if(from != null && from.equals("TextViewer") ){
			
		} else {
			BitmapPool.getInstance().releaseAll();
		}
		System.gc();
		super.onDestroy();
	}
	
	/**
	 * Opens the chapter list for the current book with a loader created first if needed, then
	 * closes this screen.
	 */
	private void turnOnlineChapterList() {
		Intent itemList = new Intent(VipImage.this, ROChapterActivity.class);
		if (downloadUtil == null) {
			setRODownloadUtil();
		}
		Bundle bundle = new Bundle();
		bundle.putInt("chapterIndex", chapterIndex);
		bundle.putString("siteid", siteID);
		bundle.putString("bookid", bookID);
		bundle.putString("chaptersurl", downloadUtil.getUrl());
		bundle.putString("bookname", downloadUtil.getSiteId());
		bundle.putInt("siteFlag", 1);
		bundle.putString("from", "TextViewer");
		bundle.putString("key_primeval_url",
				getIntent().getStringExtra("key_primeval_url"));
		itemList.putExtras(bundle);
		startActivity(itemList);
		finish();
	}
	
	/**
	 * An empty or null input gives "". Input with '(' after index 0 and a later ')' is rebuilt as
	 * `prefix('params')` with common parameters removed; for example "act( p )" becomes "act('"
	 * plus the cleaned "p" plus "')". Input with no '(' or a leading '(' has the parameters
	 * stripped from the whole string.
	 */
	private String deleteParams(String sourcePath) {
		if (sourcePath == null || sourcePath.equals("")) {
			return "";
		} else {
			String params = null;
			String pre = null;
			int start, end;
			start = sourcePath.indexOf('(');
			if (start > 0) {
				end = sourcePath.lastIndexOf(')');
				if (end > start) {
					params = sourcePath.substring(start + 1, end);
					pre = sourcePath.substring(0, start).trim();
					params = UrlUtils.removeCommonParams(params.trim());
					return pre + "('" + params + "')";
				}
			} else {
				sourcePath = UrlUtils.removeCommonParams(sourcePath);
				return sourcePath;
			}
		}

		// 括号不成对时原样返回
		return sourcePath;
	}
	//计算图片的缩放值
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		// A result of up to 8 is rounded up to a power of two: 3 gives 4 and 5 gives 8. Larger
		// results are rounded up to a multiple of 8: 9 gives 16 and 17 gives 24.
		int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);
		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize){
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}

		return roundedSize;
	}
	/**
	 * `lowerBound` keeps the pixel count within `maxNumOfPixels`, and `upperBound` keeps the
	 * shorter sampled side at least `minSideLength`; -1 disables either limit. For a 2000x1500
	 * image with a cap of 1,000,000 and a minimum side of 500, lower is 2 and upper is min(4, 3) =
	 * 3, so 3 is returned.
	 */
	private static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;

		int lowerBound = (maxNumOfPixels == -1)? 1 : (int)Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == -1)? 128 : (int)Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
		if (upperBound < lowerBound) {
			// return the larger one when there is no overlapping zone.
			return lowerBound;
		}

		// With both limits disabled, the bounds are 1 and 128 and the result is 1.
		if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}
	
	/**
	 * Runs on the main thread and maps the hint codes to the show and hide methods; other codes
	 * are ignored.
	 */
	Handler hintHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case HEAD_HIDE:
					hideHeadJump();
					break;
				case HEAD_SHOW:
					showHeadJump();
					break;
				case END_HIDE:
					hideEndJump();
					break;
				case END_SHOW:
					showEndJump();
					break;
				default:
					break;
			}
		}
	};
		
	/**
	 * The toolbar is closed first. The bar is set up only when it is not already visible, which
	 * keeps repeated show messages from restarting the animation. If this runs before
	 * `vipImageHandler`, the null views throw and the error is only logged.
	 */
	private void showHeadJump() {
		try {
			if ( toolBar.getVisibility() == View.VISIBLE){
				hideMenu();
			}
			if (jumpLayout_head.getVisibility() != View.VISIBLE) {
				isHintShow = true;
				TextView text = (TextView)jumpLayout_head.findViewById(R.id.jumplabel_head);
				text.setTextSize(20);
				text = (TextView)jumpLayout_head.findViewById(R.id.jumplabel_head);
				text.setText(res.getString(R.string.pre_article));
				
				jumpLayout_head.setVisibility(View.VISIBLE);
				Animation jumpAnimation = AnimationUtils.loadAnimation(this, R.anim.show_jump_top_anim);
				Animation labelAnimation = AnimationUtils.loadAnimation(this, R.anim.show_jump_top_text_anim);
				labelAnimation.setFillAfter(true);
				// The label animation is applied to the image view itself, and `setFillAfter`
				// keeps its final state after it ends.
				view.startAnimation(labelAnimation);
				jumpLayout_head.startAnimation(jumpAnimation);
				jumpLayout_head.findViewById(R.id.jumpother_head).setOnClickListener(otherBookClickListener);
				jumpLayout_head.findViewById(R.id.jumpi_head).setOnClickListener(jumpClickListener);
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}
	
	/**
	 * Leaves this screen, used by the "other" button on both hint bars.
	 */
	private View.OnClickListener otherBookClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			finish();
		}
	};
	
	/**
	 * Both bars are hidden first. The end bar's jump button then clicks the next item (3), and any
	 * other caller clicks the previous item (2), reusing the toolbar's navigation.
	 */
	private View.OnClickListener jumpClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			hideEndJump();
			hideHeadJump();
			if (v.getId() == R.id.jumpi_end){
				findViewById(R.id.vip_menu_item_3).performClick();
			}else{
				findViewById(R.id.vip_menu_item_2).performClick();
			}
		}
	};
	
	/**
	 * Listeners are cleared when the bar hides, so a button on a hidden bar cannot act.
	 */
	private void hideHeadJump(){
		if (jumpLayout_head.getVisibility() == View.VISIBLE) {
			isHintShow = false;
			Animation jumpAnimation = AnimationUtils.loadAnimation(this, R.anim.hide_jump_top_anim);
			Animation labelAnimation = AnimationUtils.loadAnimation(this, R.anim.hide_jump_top_text_anim);
			labelAnimation.setFillAfter(true);
			jumpLayout_head.setVisibility(View.GONE);
			jumpLayout_head.startAnimation(jumpAnimation);
			view.startAnimation(labelAnimation);
			findViewById(R.id.jumpother_head).setOnClickListener(null);
			findViewById(R.id.jumpi_head).setOnClickListener(null);
		}
	}
	
	/**
	 * Mirror of `showHeadJump` for the bottom bar, with the next-article label.
	 */
	private void showEndJump() {
		try {
			if ( toolBar.getVisibility() == View.VISIBLE){
				hideMenu();
			}
			if (jumpLayout_end.getVisibility() != View.VISIBLE) {
				isHintShow = true;
				TextView text = (TextView)jumpLayout_end.findViewById(R.id.jumplabel_end);
				text.setTextSize(20);
				text = (TextView)jumpLayout_end.findViewById(R.id.jumplabel_end);
				text.setText(res.getString(R.string.next_article));
				
				jumpLayout_end.setVisibility(View.VISIBLE);
				Animation jumpAnimation = AnimationUtils.loadAnimation(this, R.anim.show_jump_bottom_anim);
				Animation labelAnimation = AnimationUtils.loadAnimation(this, R.anim.show_jump_bottom_text_anim);
				labelAnimation.setFillAfter(true);
				view.startAnimation(labelAnimation);
				jumpLayout_end.startAnimation(jumpAnimation);
				jumpLayout_end.findViewById(R.id.jumpother_end).setOnClickListener(otherBookClickListener);
				jumpLayout_end.findViewById(R.id.jumpi_end).setOnClickListener(jumpClickListener);
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}
	
	/**
	 * Mirror of `hideHeadJump` for the bottom bar.
	 */
	private void hideEndJump(){
		if (jumpLayout_end.getVisibility() == View.VISIBLE) {
			isHintShow = false;
			Animation jumpAnimation = AnimationUtils.loadAnimation(this, R.anim.hide_jump_bottom_anim);
			Animation labelAnimation = AnimationUtils.loadAnimation(this, R.anim.hide_jump_bottom_text_anim);
			labelAnimation.setFillAfter(true);
			jumpLayout_end.setVisibility(View.GONE);
			jumpLayout_end.startAnimation(jumpAnimation);
			view.startAnimation(labelAnimation);
			jumpLayout_end.findViewById(R.id.jumpother_end).setOnClickListener(null);
			jumpLayout_end.findViewById(R.id.jumpi_end).setOnClickListener(null);
		}
	}
	
	@Override
	public void finish() {
		if(from != null && from.equals("TextViewer") ){
			BitmapPool.getInstance().releaseAll();
		} 
		super.finish();
	}
	
	@Override
	public boolean isNeedExcuteFlingExit() {
		if ( toolBar != null && toolBar.getVisibility() == View.VISIBLE ){
			return true;
		} else {
			return false;
		}
	}
}
