/*
 * Wraps one InnerWebView in a refresh layout. A refresh gesture reloads the page, and the
 * page-finished and page-error hooks, called from SuperWebViewClient, call stopRefreshing on the
 * group. InnerWebView appends common parameters to loaded URLs through UrlUtils, turns a reload of
 * the error or blank page into a back step, mirrors its visibility onto the group, and offers
 * Scroller-driven smooth scrolling. After destroyWebView, getWebView returns null.
 */
package com.cloud.reader.common.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.cloud.logging.Logger;
import com.cloud.reader.common.UrlUtils;
import com.cloud.reader.util.AppUtils;
import com.talvevik.android.env.webkit.CompatWebView;
import com.obnoren.support.v4.widget.MultipleRefreshLayout;
import com.obnoren.support.v4.widget.RefreshLayout;

import java.util.Locale;

public class WebGroup extends MultipleRefreshLayout implements RefreshLayout.OnRefreshListener {
	
	private InnerWebView webView;
	
	public InnerWebView getWebView() {
		return this.webView;
	}
	
	public WebGroup(Context context) {
		super(context);
		initViews(context);
	}
	
	public WebGroup(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}
	
	public WebGroup(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}
	
	public void destroyWebView() {
		if (this.webView != null) {
			// The view is taken out of the hierarchy before destroy is called on it;
			// removeAllViews then clears any other children as well.
			this.removeView(this.webView);
			this.webView.removeAllViews();
			this.webView.destroy();
			this.webView = null;
		}
		this.removeAllViews();
	}
	
	private void initViews(Context context) {
		setOnRefreshListener(this);
		webView = new InnerWebView(context);
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Consumes every long press, so it goes no further than this listener.
				return true;
			}
		});
		RefreshLayout.RefreshLayoutParams params = new RefreshLayout.RefreshLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.LEFT | Gravity.TOP;
		params.setMargins(0, 0, 0, 0);
		addView(webView, params);
	}
	
	@Override
	public void onRefresh() {
		if (webView != null) {
			// Goes through InnerWebView.reload, which may step back instead of reloading.
			webView.reload();
		}
	}
	
	public class InnerWebView extends CompatWebView {
		
		private Scroller scroller;
		
		public InnerWebView(final Context context) {
			super(context);
			initScroller(context);
		}
		
		@Override
		public void computeScroll() {
			super.computeScroll();
			// computeScrollOffset stays true while a scroll runs and on the call that ends it; the
			// finished branch snaps to the final position. Each invalidate leads to another
			// computeScroll, which drives the animation frame by frame.
			if (this.scroller.computeScrollOffset()) {
				if (this.scroller.isFinished()) {
					this.scrollTo(this.scroller.getFinalX(), this.scroller.getFinalY());
				} else {
					this.scrollTo(this.scroller.getCurrX(), this.scroller.getCurrY());
				}
				this.invalidate();
			}
		}

		@Override
		public void loadUrl(String url) {
			if (!isJavascript(url)) {
				String secret = AppUtils.getDefaultSessionId();
				// URLs already containing the session id, about:blank, empty URLs, asset files and
				// javascript: URLs pass through unchanged. When no session id is available,
				// nothing is appended.
				if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(secret) && !url.contains(secret) && !url.equals("about:blank")) {
					if (!url.startsWith("file:///android_asset/")) {
						url = UrlUtils.withCommonParams(url);
					}
				}
			}
			super.loadUrl(url);
		}

		private boolean isJavascript(String url) {
			// Lowercasing makes the scheme test case-insensitive.
			return (!TextUtils.isEmpty(url) && url.toLowerCase(Locale.getDefault()).startsWith("javascript:"));
		}
		
		@Override
		public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
			// Only the history URL gets the common parameters; the base URL is passed as given.
			super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, UrlUtils
					.withCommonParams(historyUrl));
		}

		@Override
		public void reload() {
			try {
				String currentUrl = this.getUrl();
				// Reloading the connection-error page or a blank page would only show it again, so
				// the view steps back instead. Any exception is logged and swallowed.
				if ("file:///android_asset/NetConnectError.htm".equals(currentUrl) 
						|| "about:blank".equals(currentUrl)) {
					goBack();
				} else {
					super.reload();
				}
			} catch (Exception e) {
				Logger.debug(e);
			}
		}

		@Override
		public void setVisibility(int visibility) {
			super.setVisibility(visibility);
			// The group's visibility follows the web view's, and getVisibility reports the group's
			// value, so both always read the same.
			getWebGroup().setVisibility(visibility);
		}
		
		@Override
		public int getVisibility() {
			return getWebGroup().getVisibility();
		}
		
		public void onPageStarted() {}
		
		/**
		 * Ends the refresh started by onRefresh; onPageError does the same.
		 */
		public void onPageFinished() {
			getWebGroup().stopRefreshing();
		}
		
		public void onPageError() {
			getWebGroup().stopRefreshing();
		}
		
		public final WebGroup getWebGroup() {
			return WebGroup.this;
		}
		
		private void initScroller(final Context context) {
			this.scroller = new Scroller(context);
			setFocusableInTouchMode(true);
		}

		public void smoothScroll(int x, int y, int duration) {
			int startX = this.getScrollX();
			int startY = this.getScrollY();
			int dx = x - startX;
			int dy = y - startY;
			// Example: at scroll (0, 100) with target (0, 400), dx is 0 and dy is 300, animated
			// over duration milliseconds. invalidate starts the computeScroll cycle.
			this.scroller.startScroll(startX, startY, dx, dy, duration);
			this.invalidate();
		}
	}
}
