/*
 * Shows a web page in an embedded web view and gives its scripts a payment bridge. The page URL
 * comes from saved state or the "code_visit_url" intent extra. Page-load callbacks from the web
 * client drive the loading view, the error view and the toolbar title. mCurrentFirstUrl marks the
 * entry page: back navigation walks the web history until it reaches that page, then finishes the
 * activity. A session id is recorded in onPause; if the default session id differs at onResume, or
 * onNewIntent flagged a reload, the page is revisited in the background and reloaded. Activity
 * results go first to the billing helper, then to the H5 handler for request code 1.
 */
package com.cloud.reader.zone;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.cloud.logging.Logger;
import com.cloud.base.util.file.PathUtil;
import com.cloud.reader.BaseActivity;
import com.cloud.reader.common.UrlUtils;
import com.cloud.reader.common.view.SuperWebViewClient;
import com.cloud.reader.common.view.WebGroup;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.zone.session.SessionManager;
import com.cloud.reader.zone.session.login.LoginUiTask;
import com.cloud.reader.zone.js.PayAccessor;
import com.toutiao.reader.R;
import com.talvevik.android.env.webkit.CompatWebViewHelper;
import com.talvevik.android.env.webkit.CompatWebViewSettings;
import com.obnoren.broadcast.EventBus;
import com.obnoren.pay.googlepay.PaymentManager;
import com.obnoren.e.h5pay.H5PayHandler;
import com.obnoren.e.wxpay.PayHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ShowInfoBrowserActivity extends BaseActivity {
	/**
	 * Bundle key for the current page URL; onSaveInstanceState writes it and onCreate reads it
	 * back.
	 */
	public final static String CODE_LAST_URL = "last_url";
	private final static int TIME_SCROLLER = 1000;

	/**
	 * Session id recorded in onPause (and in onNewIntent); needReload compares it with the current
	 * default session id.
	 */
	private String mCurSessionId = null;
	private String url;
	/**
	 * Entry page of this screen; execGoBack and updateSessionId treat reaching it as the bottom of
	 * history, and updateSessionId may replace it.
	 */
	private String mCurrentFirstUrl = "";
	/**
	 * At most one session refresh runs at a time; updateSessionId cancels the previous task before
	 * starting a new one.
	 */
	private AsyncTask<String, Integer, Boolean> task;
	/**
	 * Set by onNewIntent when no URL arrived but a reload is due; onResume clears it after acting
	 * on it.
	 */
	private boolean newIntent = false;
	private WebGroup.InnerWebView mCenterWebView;
	
	/**
	 * When true, finish broadcasts ACTION_CHANGE_USER_MESSAGE before closing.
	 */
	private boolean mGotoRecharge = false;
	public static final String GOTO_RECHARGE = "goto_recharge";
	
	private H5PayHandler mWftpayHelper;
	private PayHandler mWeChatPayHelper;
	private PaymentManager mGoogleIabHelper;
	private PaymentManager.OrderProvider mGoogleIabNotify = new PaymentManager.OrderProvider() {
		@Override
		public String buildOrderInfo(String productId, String price, String ordernumber, String qdbsid) {
			// 生成客户端订单
			String baseurl = "http://pay.example/google/Handlers/HtmlHandler.ashx?action=getgooglepay";
			String url = UrlUtils.appendParams(baseurl, "productid", productId);
			url = UrlUtils.appendParams(url, "amount", price);
			// The sign is the MD5 hex of session id + productId + price + qdbsid concatenated in
			// that order; ordernumber is appended but not signed.
			String appsite = SessionManager.getSessionIdOrLoad();
			String sign = appsite + productId + price + qdbsid;
			String signmd5 = org.apache.commons.codec.digest.DigestUtils.md5Hex(sign);
			url = UrlUtils.appendParams(url, "sign", signmd5);
			url = UrlUtils.appendParams(url, "ordernumber", ordernumber);
			return url;
		}

		@Override
		public Map<String, String> buildOrderParams(String orderId, String packageName, String productId, String purchaseToken) {
			Map<String, String> postParams = new HashMap<String, String>();
			postParams.put("orderId", orderId);
			postParams.put("packageName", packageName);
			postParams.put("productId", productId);
			postParams.put("purchaseToken", purchaseToken);
			return postParams;
		}
	};

	/**
	 * Bridges web client lifecycle events to the loading and error views of the enclosing
	 * WebGroup.
	 */
	private SuperWebViewClient.WebClientListener webClientListener = new SuperWebViewClient.WebClientListener() {
		@Override
		public void onPageLoaded() {
			if (mCenterWebView != null) {
				hideWait();
				// Images are blocked in initView and only unblocked once a page has loaded.
				mCenterWebView.getSettings().setBlockNetworkImage(false);
				showTitle();
				hideError();
			}
		}

		@Override
		public void onUrlLoading() {
		}

		@Override
		public boolean shouldOverrideUrl(String url) {
			// Returning false here never claims a URL for this listener.
			return false;
		}

		@Override
		public void onPageStarted2() {
			Logger.debug("Current Url : " + mCenterWebView.getUrl());
			showWait();
		}

		@Override
		public void onPageError() {
			hideWait();
			showError();
		}
	};

	private View.OnClickListener mOnNavigationClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			execGoBack();
		}
	};

	/**
	 * A title tap scrolls the page to the top over TIME_SCROLLER ms. Close hides the keyboard and
	 * finishes the activity through goBackHandler 200 ms later rather than at once.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			hideWait();
			switch (v.getId()) {
			case R.id.title:
				if (mCenterWebView != null) {
					mCenterWebView.smoothScroll(0, 0, TIME_SCROLLER);
				}
				break;
			case R.id.close:
				AppUtils.hideKeyboard(mCenterWebView);
				if (goBackHandler != null) {
					goBackHandler.sendEmptyMessageDelayed(0, 200);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Any message it receives finishes the activity; only the close button posts to it.
	 */
	private Handler goBackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			finish();
		};
	};

	@Override
	public ActivityType getActivityType() {
		return ActivityType.info_browser;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_layout);
		// A recreated activity resumes the page it last showed instead of the intent's original
		// URL.
		if (savedInstanceState != null) {
			url = savedInstanceState.getString(CODE_LAST_URL);
		} else {
			url = getIntent().getStringExtra("code_visit_url");
		}
		mCurrentFirstUrl = url;
		
		// The extra is read from the launching intent only; a later intent through onNewIntent
		// does not change it.
		mGotoRecharge = getIntent().getBooleanExtra(GOTO_RECHARGE, false);
		
		// The payment helpers must exist before initView, which hands them to the PayAccessor
		// bridge.
		mWeChatPayHelper = PayHandler.create(this, "YOUR_WECHAT_APP_ID");
		mWftpayHelper = H5PayHandler.create();
		mGoogleIabHelper = new PaymentManager(this, mGoogleIabNotify);
		
		initView();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Runs on every focus gain, not only the first.
			showBackWizard();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Falls back to the initial url once the web view has been torn down.
		outState.putString(CODE_LAST_URL, mCenterWebView != null ? mCenterWebView.getUrl() : url);
	}

	@Override
	protected void onPause() {
		super.onPause();
		CompatWebViewHelper.onPause(mCenterWebView);
		// Snapshot taken so that onResume can detect a session change made while the screen was
		// hidden.
		mCurSessionId = AppUtils.getDefaultSessionId();
	}

	@Override
	protected void onResume() {
		CompatWebViewHelper.onResume(mCenterWebView);
		super.onResume();

		if (needReload() && mCenterWebView != null) {
			newIntent = false;
			String curUrl = mCenterWebView.getUrl();
			// A known URL is revisited with common params before loading again; with no URL there
			// is nothing to revisit, so the view just reloads.
			if (!TextUtils.isEmpty(curUrl)) {
				updateSessionId(curUrl);
			} else {
				mCenterWebView.reload();
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (mCenterWebView != null) {
			// The client is detached first so that stopping and destroying the view delivers no
			// more page callbacks to this activity.
			mCenterWebView.setWebViewClient(null);
			mCenterWebView.stopLoading();
			mCenterWebView.getWebGroup().destroyWebView();
			mCenterWebView = null;
		}
		if (mWeChatPayHelper != null) {
			mWeChatPayHelper.release();
		}
		if (mGoogleIabHelper != null) {
			mGoogleIabHelper.release();
		}
		super.onDestroy();
	}

	/**
	 * Cancels any running refresh, then visits curUrl with common params on a background thread
	 * (doInBackground always yields true). Back on the UI thread it hides the loading view and
	 * either reloads or loads curUrl as the new entry page.
	 */
	private void updateSessionId(final String curUrl) {
		if (task != null && (!task.isCancelled())) {
			task.cancel(true);
		}
		task = null;
		task = new AsyncTask<String, Integer, Boolean>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showWait();
			}

			@Override
			protected Boolean doInBackground(String... params) {
				return loginInBackground(params);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				onLoginResult(result);
			}

			protected Boolean loginInBackground(String... params) {
				// Without a non-empty first argument no visit is made, but the result is still
				// true.
				if (params != null && params.length > 0 && !TextUtils.isEmpty(params[0])) {
					LoginUiTask.visitScoreUrl(UrlUtils.withCommonParams(params[0]));
				}
				return true;
			}

			protected void onLoginResult(Boolean result) {
				super.onPostExecute(result);
				hideWait();
				if (mCenterWebView != null) {
					// The view reloads when it is deeper than the entry page, not on a root error
					// page, and has history. Otherwise the URL with common params becomes
					// mCurrentFirstUrl and is loaded fresh.
					if (mCurrentFirstUrl != null && !mCurrentFirstUrl.equals(curUrl) 
						&& !isRootErrorUrl(curUrl) && mCenterWebView.canGoBack()) {
						mCenterWebView.reload();
					} else {
						mCurrentFirstUrl = UrlUtils.withCommonParams(curUrl);
						mCenterWebView.loadUrl(mCurrentFirstUrl);
					}
				}
			}
		};
		task.execute(curUrl);
	}

	/**
	 * Example: paused with session "A" and resumed with "B" gives true; an empty recorded id gives
	 * true only through newIntent.
	 */
	private boolean needReload() {
		return (!TextUtils.isEmpty(mCurSessionId) && (!mCurSessionId.equals(AppUtils.getDefaultSessionId()))) || newIntent;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The intent is replaced first, so getIntent and later reads see the new extras.
		this.setIntent(intent);
		intent = getIntent();
		String strValue = intent.getStringExtra("code_visit_url");
		// A new URL loads at once. Otherwise the session snapshot is refreshed and newIntent is
		// set, so needReload at onResume becomes true only through newIntent.
		if (!TextUtils.isEmpty(strValue)) {
			if (mCenterWebView != null) {
				mCenterWebView.loadUrl(strValue);
			}
		} else if (needReload()) {
			mCurSessionId = AppUtils.getDefaultSessionId();
			newIntent = true;
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initView() {
		mCenterWebView = ((WebGroup) findViewById(R.id.shop_webview)).getWebView();
		CompatWebViewSettings settings = CompatWebViewSettings.get(mCenterWebView);
		settings.setSaveFormData(false);
		settings.setSavePassword(false);
		settings.setAppCachePath(PathUtil.getRootDir() + File.separator + "temp");
		// Paired with onPageLoaded, which lifts this block.
		settings.setBlockNetworkImage(true);
		SimpleWebClient webClient = new SimpleWebClient(this);
		webClient.setWebClientListener(webClientListener);
		mCenterWebView.setWebViewClient(webClient);
		mCenterWebView.setWebChromeClient(new AlertChromeClient());
		mCenterWebView.setFocusable(true);
		mCenterWebView.requestFocus();

		// Page scripts reach the payment helpers through the object named "YunYueWenXue".
		mCenterWebView.addJavascriptInterface(new PayAccessor(this, mCenterWebView, mWeChatPayHelper, mWftpayHelper, mGoogleIabHelper), "YunYueWenXue");

		int layerType = AppUtils.getLayerType(url);
		AppUtils.setLayerType(mCenterWebView, layerType);
		// A failed load hides the web view instead of propagating the exception.
		try {
			if (url != null){
				mCenterWebView.loadUrl(url);
			}
		} catch (Exception e) {
			mCenterWebView.setVisibility(View.GONE);
		}

		// title
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// The toolbar's navigation icon follows the same back rules as the hardware back key.
		toolbar.setNavigationOnClickListener(mOnNavigationClickListener);
		TextView title = ((TextView) findViewById(R.id.title));
		title.setOnClickListener(onClickListener);
		findViewById(R.id.close).setOnClickListener(onClickListener);
	}
	
	  /**
	   * Script alert() calls become short toasts and are confirmed at once, so the script
	   * continues without a dialog.
	   */
	  public class AlertChromeClient extends  WebChromeClient {
	        public void onReceivedTitle(WebView view, String title) {
	            super.onReceivedTitle(view, title);
	        }

	        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
	        	Toast.makeText(ShowInfoBrowserActivity.this, message, Toast.LENGTH_SHORT).show();
	            result.confirm();
	        	return true;
	        }
	    }

	private void showTitle() {
		if (mCenterWebView != null) {
			String title = mCenterWebView.getTitle();
			// While the error view shows, the error title replaces the page title; an empty title
			// leaves the old text in place.
			if (isError()) {
				title = getString(R.string.error_title);
			}
			if (!TextUtils.isEmpty(title)) {
				((TextView) findViewById(R.id.title)).setText(title);
			}
		}
	}

	/**
	 * Walks back in web history while the page is not the entry page, not a root error page, not
	 * the matched payment landing page and history allows it. Otherwise it hides the keyboard and
	 * finishes.
	 */
	private void execGoBack() {
		if (mCenterWebView != null) {
			String url = mCenterWebView.getUrl();
			boolean isAlipay = url!=null && url.startsWith("http://d.alipay.com/i/index.htm?from=mobileweb");
			if (mCurrentFirstUrl != null && !mCurrentFirstUrl.equals(url) 
					&& !isRootErrorUrl(url) && mCenterWebView.canGoBack() && !isAlipay) {
				if (isErrorUrl(url)) {
					// From the error page it steps back two entries instead of one.
					mCenterWebView.goBackOrForward(-2);//错误页返回直接返回最初打开的页面
				} else {
					mCenterWebView.goBack();
				}
			} else {
				AppUtils.hideKeyboard(mCenterWebView);
				finish();
			}
		}
	}

	/**
	 * True only on the error page when history holds at most two entries, or when the entry just
	 * before it is the entry page. Example: history [first, error] has size 2 and gives true.
	 */
	private boolean isRootErrorUrl(String curUrl) {
		if (isErrorUrl(curUrl)) {
			WebBackForwardList history = mCenterWebView.copyBackForwardList();
			if (history.getSize() <= 2) {
				return true;
			}
			String lastUrl = null;
			if (history != null && history.getSize() > 1) {
				lastUrl = history.getItemAtIndex(history.getSize() - 2).getUrl().toString();
			}
			if (TextUtils.equals(mCurrentFirstUrl, lastUrl)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is routed through execGoBack, and delete is consumed so it never reaches the
		// activity's default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			execGoBack();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_DEL) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void finish() {
		if (mGotoRecharge) {
			EventBus.sendEvent(this, "ACTION_CHANGE_USER_MESSAGE", null, true);
		}
		super.finish();
	}
	
	@Override
	public boolean isNeedExcuteFlingExit() {
		// Fling-to-exit stays on unless the current URL contains "multouch=0".
		return mCenterWebView == null || mCenterWebView.getUrl() == null || mCenterWebView.getUrl().indexOf("multouch=0") == -1;
	}

	/**
	 * During a pull-to-refresh showWait skips the loading overlay, so the two indicators do not
	 * stack.
	 */
	private boolean isRefresh() {
		WebGroup shopGroup = (WebGroup) findViewById(R.id.shop_webview);
		if (shopGroup != null) {
			return shopGroup.isRefreshing();
		}
		return false;
	}

	private boolean isErrorUrl(String curUrl) {
		// Prefix match on the bundled error asset, so the error page still matches when it carries
		// a query or fragment.
		return !TextUtils.isEmpty(curUrl) && curUrl.startsWith("file:///android_asset/NetConnectError.htm");
	}

	private void showWait() {
		if (!isRefresh() && mCenterWebView != null) {
			mCenterWebView.getWebGroup().showLoadingView();
		}
	}

	private void hideWait() {
		if (mCenterWebView != null) {
			mCenterWebView.getWebGroup().hideLoading();
		}
	}

	private void showError() {
		if (mCenterWebView != null) {
			mCenterWebView.getWebGroup().showError();
		}
	}

	private void hideError() {
		if (mCenterWebView != null) {
			mCenterWebView.getWebGroup().hideError();
		}
	}

	private boolean isError() {
		return mCenterWebView != null ? mCenterWebView.getWebGroup().isErrorShown() : false;
	}

	public void setCurrentFirstUrl(String currentFirstUrl) {
		this.mCurrentFirstUrl = currentFirstUrl;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The billing helper gets the first chance; only a result it does not consume, with
		// request code 1, goes to the H5 handler.
		if((mGoogleIabHelper == null || !mGoogleIabHelper.onActivityResult(requestCode, resultCode, data))) {
			if (requestCode == 1) {
				if (mWftpayHelper != null) {
					mWftpayHelper.handleResult(data, mCenterWebView);
				}
			}
		}
	}
}
