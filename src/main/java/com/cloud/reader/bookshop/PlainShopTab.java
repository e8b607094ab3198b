package com.cloud.reader.bookshop;

import com.obnoren.shop.ShopTab;

/**
 * Tab with fixed values used by the shop container; its hint is never shown.
 */
public class PlainShopTab implements ShopTab{
	private String title;
	private int type;
	private String url;
	private int flag;
	
	public PlainShopTab(String tabTitle, int imageRes, String tabUrl, int id) {
		this.title = tabTitle;
		this.type = imageRes;
		this.url = tabUrl;
		this.flag = id;
	}
	//interface Tab
	@Override
	public String getTitle() {
		return title;
	}
	@Override
	public int getImageRes() {
		return type;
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
		return flag;
	}
}
