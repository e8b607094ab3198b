/*
 * Shop tab whose title, image, URL and id are fixed at construction. Its hint shows only when its
 * URL contains the configured personal letter index URL and the personal data holder reports a new
 * message.
 */
package com.cloud.reader.bookshop;

import android.text.TextUtils;

import com.cloud.reader.app.AppSession;
import com.cloud.reader.navi.PersonalDataHolder;
import com.obnoren.shop.ShopTab;

public class BookShopTab implements ShopTab{
	private String title;
	private int imageRes;
	private String url;
	private int id;
	
	public BookShopTab(String tabTitle, int imageRes, String tabUrl, int id) {
		this.title = tabTitle;
		this.imageRes = imageRes;
		this.url = tabUrl;
		this.id = id;
	}
	//interface Tab
	@Override
	public String getTitle() {
		return title;
	}
	@Override
	public int getImageRes() {
		return imageRes;
	}
	@Override
	public boolean isHintVisible() {
		if (isPersonalLetter()) {
			PersonalDataHolder dataHolder = PersonalDataHolder.getInstance();
			if (dataHolder.hasNewMessage()) {
				return true;
			}
		}
		return false;
	}
	@Override
	public String getUrl() {
		return url;
	}
	public boolean isPersonalLetter() {
		String indexUrl = AppSession.getInstance().getConfig("personalletterindexurl");
		// A null or empty tab URL is never the personal letter tab. Otherwise it is a substring
		// match: for example, a tab URL ending in "/pl/index?page=2" matches a configured
		// "/pl/index".
		if (!TextUtils.isEmpty(url)) {
			return url.contains(indexUrl);
		}
		return false;
	}
	
	@Override
	public int getId() {
		return id;
	}
}
