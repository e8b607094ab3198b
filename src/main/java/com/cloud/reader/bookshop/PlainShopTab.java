/*
 * Shop tab holding the title, image resource, URL and id given at construction, with no setters.
 * Unlike BookShopTab, its hint never shows. The container fragment builds one per frame tab.
 */
package com.cloud.reader.bookshop;

import com.obnoren.shop.ShopTab;

public class PlainShopTab implements ShopTab{
	private String title;
	private int imageRes;
	private String url;
	private int id;
	
	public PlainShopTab(String tabTitle, int imageRes, String tabUrl, int id) {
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
		return false;
	}
	@Override
	public String getUrl() {
		return url;
	}
	@Override
	public int getId() {
		return id;
	}
}
