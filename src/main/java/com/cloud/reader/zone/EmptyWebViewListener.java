/*
 * Does nothing for every web client event and returns false from shouldOverrideUrl, so a subclass
 * can override only the events it needs.
 */
package com.cloud.reader.zone;

import com.cloud.reader.common.view.SuperWebViewClient;

/**
 * 监听事件空实现
 */
public class EmptyWebViewListener implements SuperWebViewClient.WebClientListener {

	@Override
	public void onPageStarted2() {
		
	}

	@Override
	public void onPageError() {
		
	}

	@Override
	public boolean shouldOverrideUrl(String url) {
		return false;
	}

	@Override
	public void onPageLoaded() {
		
	}

	@Override
	public void onUrlLoading() {
		
	}

}
