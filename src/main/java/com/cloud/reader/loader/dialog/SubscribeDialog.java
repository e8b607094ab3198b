/*
 * Web dialog for subscribing that inflates its own layout and hands its toolbar, title, close
 * button and ProgressWebView to BaseWebDialog through the overridden hooks. While the dialog is
 * shown it sets LoaderFacade's subscribing flag, which EyestrainManager.canRemind reads to hold
 * back eye-strain reminders; dismiss clears the flag.
 */
package com.cloud.reader.loader.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.cloud.reader.loader.LoaderFacade;
import com.third.cmread.dialog.BaseWebDialog;
import com.third.cmread.widget.ProgressWebView;
import com.toutiao.reader.R;

public class SubscribeDialog extends BaseWebDialog {
	private Toolbar toolbar;
	private TextView titleView;
	private View closeView;
	private ProgressWebView webView;
	
	public SubscribeDialog(Context context, String title, String url,
			String styleStr) {
		super(context, "", title, url, styleStr);
	}
	
	/**
	 * Initialize the view layout
	 */
	@Override
	protected void initContentView(Bundle savedInstanceState) {
		setContentView(R.layout.cmread_subscribe);
		bindViews();
		bindWebView();
	}
	
	/**
	 * Bind UI view to member variables
	 */
	private void bindViews() {
		toolbar = (Toolbar)findViewById(R.id.toolbar);
		titleView = (TextView)findViewById(R.id.title);
		closeView = findViewById(R.id.close);
	}
	
	/**
	 * Bind UI view to member variables
	 */
	private void bindWebView() {
		webView = (ProgressWebView)findViewById(R.id.webview);
	}
	
	@Override
	protected void setTitleText(String title) {
		// Does nothing if the title view has not been bound yet.
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	@Override
	protected void setBackClickListener(View.OnClickListener listener) {
		if (toolbar != null) {
			toolbar.setNavigationOnClickListener(listener);
		}
	}
	
	@Override
	protected void setCloseClickListener(View.OnClickListener listener) {
		if (closeView != null) {
			closeView.setOnClickListener(listener);
		}
	}

	@Override
	protected ProgressWebView getWebView() {
		// Null until initContentView has run bindWebView.
		return webView;
	}
	
	/**
	 * Show the subscribe dialog
	 */
	@Override
	public void show() {
		super.show();
		// Set after super.show so the flag is raised only once the base dialog has been shown.
		LoaderFacade.setSubscribing(true);
	}
	
	/**
	 * Dismiss the subscribe dialog
	 */
	@Override
	public void dismiss() {
		super.dismiss();
		// Cleared on every dismiss, so reminders can resume after any close path.
		LoaderFacade.setSubscribing(false);
	}
	
}
