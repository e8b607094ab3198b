/*
 * Process-wide holder for the last NdSaleData and for per-book auto-pay states, reached through
 * getNdSaleDataCache, which creates the single instance on its first call. Auto-pay entries are
 * keyed by the current user id as well as book and type, so setUserInfo decides which entries
 * later reads and writes see.
 */
package com.obnoren.protocol.binary;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * 购买信息缓存类
 * 
 */
public class NdSaleDataCache {

	private static NdSaleDataCache ndSaleDataCache = null;

	private HashMap<String, Integer> bookAutoPayState = new HashMap<String, Integer>();
	private NdSaleData ndData = null;
	private String mUserID;

	private NdSaleDataCache() {

	}

	/**
	 * mUserID is left unchanged.
	 */
	public void clear() {
		bookAutoPayState.clear();
		ndData = null;
	}

	public static NdSaleDataCache getNdSaleDataCache() {
		if (ndSaleDataCache == null) {
			ndSaleDataCache = new NdSaleDataCache();
		}
		return ndSaleDataCache;
	}

	public void setUserInfo(String userID) {
		mUserID = userID;
	}

	public boolean hasData() {
		return ndData != null;
	}

	public NdSaleData getNdSaleData() {
		return ndData;
	}

	public void setNdSaleData(NdSaleData data) {
		ndData = data;
	}

	/**
	 * Example: user "42", book "100" and resType 3 give "UserId=42BookId=100ResType=3"; an empty
	 * or null user id gives "UserId=BookId=100ResType=3". Switching users hides, but keeps,
	 * entries stored under the previous id.
	 */
	private String buildKey(String bookId, int resType) {
		return new StringBuffer().append("UserId=")
				.append(!TextUtils.isEmpty(mUserID) ? mUserID : "")
				.append("BookId=").append(bookId).append("ResType=")
				.append(resType).toString();
	}

	/**
	 * 查询当前书籍自动支付设置是否存在
	 */
	public boolean hasBookAutoPayInfo(String bookId, int resType) {
		return bookAutoPayState.get(buildKey(bookId, resType)) != null;
	}

	/**
	 * 获取当前书籍的自动支付设置,不存在的话NPE
	 */
	public int getBookAutoPayState(String bookId, int resType) {
		return bookAutoPayState.get(buildKey(bookId, resType));
	}

	/**
	 * 设置自动支付
	 */
	public void setBookAutoPayState(String bookId, int resType, int state) {
		bookAutoPayState.put(buildKey(bookId, resType), state);
	}
}
