/*
 * Base WebViewClient that relays page start, finish and error events both to the
 * WebGroup.InnerWebView showing the page and to a WebClientListener, and decides how links are
 * followed. tel: links open a VIEW intent through the BaseActivity, and links with the other
 * special scheme are swallowed. Every other URL, empty ones included, first gets a layer type, a
 * PurchaseCache invalidation and resolution through AppSession. It is then handed to
 * ActionDispatcher, whose interceptor asks the listener's shouldOverrideUrl.
 */
package com.cloud.reader.common.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cloud.logging.Logger;
import com.cloud.reader.BaseActivity;
import com.cloud.reader.app.AppSession;
import com.cloud.reader.model.PurchaseCache;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.zone.EmptyWebViewListener;
import com.cloud.reader.zone.ndaction.ActionDispatcher;
import com.cloud.reader.zone.ndaction.BaseNdAction;

@SuppressLint("Override")
public abstract class SuperWebViewClient extends WebViewClient {
	
	public interface WebClientListener {
		boolean shouldOverrideUrl(final String url);
		void onPageLoaded();
		void onPageError();
		void onUrlLoading();
		void onPageStarted2();
	}

	/**
	 * volatile pairs with the double-checked lazy default in getWebClientListener.
	 */
	private volatile WebClientListener webClientListener;
	private BaseActivity baseActivity;
	
	public SuperWebViewClient(final BaseActivity baseActivity) {
		super();
		this.baseActivity = baseActivity;
	}
	
	public void setWebClientListener(final WebClientListener webClientListener) {
		this.webClientListener = webClientListener; 
	}

	@Override
	public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		if (view != null && view instanceof WebGroup.InnerWebView) {
			((WebGroup.InnerWebView) view).onPageStarted();
		}
		// The listener is notified after the inner view's own hook.
		getWebClientListener().onPageStarted2();
	}
	
	@Override
	public void onPageFinished(final WebView view, final String url) {
		super.onPageFinished(view, url);
		if (view != null && view instanceof WebGroup.InnerWebView) {
			((WebGroup.InnerWebView) view).onPageFinished();
		}
		getWebClientListener().onPageLoaded();
		view.requestFocus();
	}

	@Override
	public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
		if (view != null && view instanceof WebGroup.InnerWebView) {
			((WebGroup.InnerWebView) view).onPageError();
		}
		getWebClientListener().onPageError();
		view.requestFocus();
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		super.onReceivedSslError(view, handler, error);
	}

	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		Logger.debug("url=" + url);
		if (!TextUtils.isEmpty(url) && url.startsWith("alipays://")) {
			// alipays:// links are consumed without being loaded
		} else if (!TextUtils.isEmpty(url) && url.startsWith("tel:")) { // 跳转到拨号界面
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			getBaseActivity().startActivity(intent);
			return true;
		} else {
			// The layer type is chosen per URL before the load is dispatched.
			AppUtils.setLayerType(view, AppUtils.getLayerType(url));
			PurchaseCache.invalidateCache(url);
			String destUrl = AppSession.getInstance().resolveUrl(url);
			getWebClientListener().onUrlLoading();
			return ActionDispatcher.create(getBaseActivity()).dispatch(view, destUrl, new BaseNdAction.UrlInterceptor() {
				
				@Override
				public boolean shouldOverrideUrl(WebView view, String url) {
					return getWebClientListener().shouldOverrideUrl(url);
				}
			}, false);
		}
		// Reached only by the two scheme branches; returning true keeps the WebView from loading
		// those URLs itself.
		return true;
	}
	
	protected BaseActivity getBaseActivity() {
		return this.baseActivity;
	}
	
	/**
	 * Lazily installs an EmptyWebViewListener, so every callback has a listener to call. The
	 * second null check under the lock keeps two threads from each installing one; the lock is the
	 * class object, shared by all instances.
	 */
	protected WebClientListener getWebClientListener() {
		if (this.webClientListener == null) {
			synchronized (SuperWebViewClient.class) {
				if (this.webClientListener == null) 
					this.webClientListener = new EmptyWebViewListener();
			}
		}
		return this.webClientListener; 
	}
}
