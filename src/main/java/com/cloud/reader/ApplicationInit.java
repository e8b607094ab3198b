/*
 * Application entry point that sets up global singletons and publishes app-wide static values:
 * version, channel, screen resolution, device key and session id. onCreate first sets the static
 * context and instance and initialises push. It then stops early in the push service process;
 * otherwise it sets up paths, settings, HTTP and image caches, loaders and the skin environment. A
 * background thread then builds the auto-login request URL and, on early launches, fetches a
 * session id from the server. buildRequestUrl must run first because loginAutomatically reads
 * requestUrl. The class also holds static note/book state and colour tables that other screens
 * read.
 */
package com.cloud.reader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import com.cloud.logging.InitPrefs;
import com.cloud.logging.Logger;
import com.cloud.textreader.logging.codec.FileDecoder;
import com.cloud.logging.StringUtils;
import com.cloud.base.util.file.PathUtil;
import com.cloud.reader.app.AppSession;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.download.DownloadFactory;
import com.cloud.reader.download.DownloadUtils;
import com.cloud.reader.favorite.note.NoteEdit;
import com.cloud.reader.loader.LoaderFacade;
import com.cloud.reader.setting.ReadSettings;
import com.cloud.reader.setting.theme.ReadThemeManager;
import com.cloud.reader.bookread.data.download.BookDownloadHelper;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.util.DeviceIdUtils;
import com.toutiao.reader.R;
import com.talvevik.android.env.EnvResManager;
import com.talvevik.android.env.impl.SharedPrefEnvSetup;
import com.talvevik.android.env.impl.VerSkinChecker;
import com.obnoren.util.AppInfoUtils;
import com.obnoren.push.PushManager2;
import com.obnoren.protocol.image.HttpProtocol;
import com.obnoren.protocol.image.ImageProtocol;

import java.io.File;
import java.util.ArrayList;

public class ApplicationInit extends com.talvevik.android.support.app.SupportApplication {
	public static String appVersion = null; // 应用的版本
	public static String channelId = null; // 应用的渠道id
	public static String screenResolution = null; // 屏幕的分辨率
	public static String mobileKey = null; // 手机唯一标示码
	public static Context appContext = null;
	public static ApplicationInit instance = null;
	public static String sessionId = null;
	public static String packageName = null;
	/**
	 * The current book list and selection are shared across screens through the static accessors
	 * below. Nothing here fills them, so they stay null until someone calls a setter.
	 */
	private static ArrayList<NoteEdit> bookList = null;
	private static NoteEdit currentBook = null;
	/**
	 * There are five translucent highlight colours (alpha 150), while noteDrawables has six
	 * entries including gray. Code that indexes both arrays must respect the different lengths.
	 */
	private static int[] noteColors = new int[] { Color.argb(150, 246, 45, 43), Color.argb(150, 234, 224, 55), Color.argb(150, 43, 243, 246), Color.argb(150, 68, 234, 55), Color.argb(150, 119, 55, 234) };
	private static int[] noteDrawables = new int[] { R.drawable.note_red, R.drawable.note_yellow, R.drawable.note_blue, R.drawable.note_green, R.drawable.note_purple, R.drawable.note_gray };
	private String requestSign = null;
	private String requestUrl = null;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex has to be installed in attachBaseContext, before onCreate loads any class from
		// a secondary dex.
		MultiDex.install(this);// 加载分包
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The static instance and context are set before any other setup, so later init calls and
		// other classes can reach them.
		instance = this;
		AppContextHolder.getInstance().init(getApplicationContext());
		appContext = getBaseContext();
		packageName = getPackageName();

		PushManager2.init(appContext);

		// 推送服务进程不做初始化
		String process = AppUtils.getProcessName(appContext);
		// This check comes after push setup, so the push service process gets push initialised but
		// skips everything below.
		if (process.equalsIgnoreCase(packageName + ":bdservice_v1")) {
			return;
		}

		initTask.execute();  

		PathUtil.init(appContext);// 搜索目录路径初始化
		ToastUtil.ensureHandler();
		ReadSettings.getInstance();
		ReadThemeManager.getInstance().init(this);
		AppSession.getInstance().init(this);
		HttpProtocol.getInstance().init(this);
		HttpProtocol.getInstance().initCache(new File(getCacheDir(), "http"));
		ImageProtocol.getInstance().init(this, null);
		ImageProtocol.getInstance().initCache(new File(getCacheDir(), "image"));
		LoaderFacade.init(this);
		EnvResManager.getGlobal().setEnvSetup(SharedPrefEnvSetup.getGlobal());// 初始化环境设置
		EnvResManager.getGlobal().setSkinChecker(VerSkinChecker.newInstance(1000, false));// 初始化皮肤
		// The stored auto-login session is read only when this process has no session id yet.
		if (sessionId == null || sessionId.equals("")) {
			sessionId = AppUtils.getAutoLoginSession(appContext);
		}
		appVersion = AppInfoUtils.getVersionName(this, "");
		FileDecoder.init();
		channelId = AppUtils.getChannelId(getApplicationContext());//获取渠道id
		int[] screenSize = AppUtils.getScreenSize();// 计算屏幕分辨率
		// For example, a 1080 by 1920 screen gives "1080x1920". updateScreenResolution recomputes
		// this later.
		screenResolution = screenSize[0] + "x" + screenSize[1];

		Logger.setLevel(16);

		// Network work runs off the main thread, and Looper.prepare lets code on this thread
		// create Handlers. The order matters: buildRequestUrl fills mobileKey and requestUrl,
		// which loginAutomatically then uses.
		new Thread() {
			public void run() {
				Looper.prepare();
				BookDownloadHelper.preload(ApplicationInit.this.getBaseContext());
				ApplicationInit.this.buildRequestUrl(); 
				ApplicationInit.this.loginAutomatically();// 自动登陆
			}
		}.start();
	
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	public void loginAutomatically() {
		int loadingTimes = InitPrefs.getLoadingTimes(this.getBaseContext());
		// Auto-login runs only while the stored counter is below 2. The counter rises only when a
		// session id is parsed, so login is attempted on every launch until two successful logins
		// have happened.
		if (loadingTimes < 2) {
			Logger.info("Auto Login url： + " + this.requestUrl);
			String response = DownloadUtils.selectRequest(DownloadFactory.RequestMethod.get).fetchString(this.requestUrl, -1);// 请求网络获取内容
			// parseSessionId accepts a null response and returns null for it.
			String parsedSessionId = this.parseSessionId(response);
			if (!TextUtils.isEmpty(parsedSessionId)) {
				sessionId = parsedSessionId;
				AppUtils.saveAutoLoginSession(sessionId, appContext);
			}
			Logger.info(TextUtils.isEmpty(parsedSessionId) ? "no session id" : "session id received");

			if ((parsedSessionId != null) && (!parsedSessionId.equals(""))) {
				InitPrefs.setLoadingTimes(this.getBaseContext(), ++loadingTimes);
			}
		}
	}

	private AsyncTask<String, Integer, Boolean> initTask = new AsyncTask<String, Integer, Boolean>() {
		@Override
		protected Boolean doInBackground(String... params) {
			return true;
		}
  
	};


	/**
	 * Returns the text between the first <sessionid> and the next </sessionid>; 11 is the length
	 * of the opening tag. For "<r><sessionid>abc</sessionid></r>" it returns "abc". A missing
	 * opening or closing tag gives null.
	 */
	private String parseSessionId(String response) {
		String responseString = null;
		int index = -1;
		index = response == null ? -1 : response.indexOf("<sessionid>");
		if (index < 0)
			;
		else {
			response = response.substring(index + 11);
			index = response.indexOf("</sessionid>");

			if (index >= 0)
				responseString = response.substring(0, index);
		}

		return responseString;
	}

	public void buildRequestUrl() {
		this.mobileKey = DeviceIdUtils.getDeviceId();
		// The signature is an MD5 of the device key plus a fixed suffix, and the request sends it
		// along with the key.
		this.requestSign = StringUtils.md5(this.mobileKey + "SIGN_SALT_PLACEHOLDER");
		// The query reads appVersion, channelId and screenResolution, so it must run after
		// onCreate has assigned them.
		this.requestUrl = "http://content.bookservice.example/Service/GetResourceData.aspx?mt=4&qt=601&pid=1&ver=" + appVersion + "&chl=" + channelId + "&sysver=48&mobilekey=" + mobileKey + "&sign=" + this.requestSign + "&resolution=" + screenResolution;
	}

	public static ArrayList<NoteEdit> getBookList() {
		return bookList;
	}

	public static void setBookList(ArrayList<NoteEdit> bookList) {
		ApplicationInit.bookList = bookList;
	}

	public static NoteEdit getCurrentBook() {
		return currentBook;
	}

	public static void setCurrentBook(NoteEdit currentBook) {
		ApplicationInit.currentBook = currentBook;
	}

	public static int[] getNoteColors() {
		return noteColors;
	}
 
	public static int[] getNoteDrawables() {
		return noteDrawables;
	}

	/**
	 * Decodes a drawable resource with default options. Any exception is logged and null is
	 * returned.
	 */
	public static Bitmap loadBitmap(int id) {
		Bitmap img = null;
		try {
			Resources r = appContext.getResources();
			BitmapFactory.Options options = new BitmapFactory.Options();
			img = BitmapFactory.decodeResource(r, id, options);
		} catch (Exception e) {
			Logger.error(e);
		}
		return img;
	}

	public static void updateScreenResolution() {
		int[] screenSize = AppUtils.getScreenSize();
		String newScreenResolution = screenSize[0] + "x" + screenSize[1];
		// screenResolution is reassigned only when the recomputed text differs.
		if (!TextUtils.equals(newScreenResolution, screenResolution)) {
			screenResolution = newScreenResolution;
		}
	}

}
