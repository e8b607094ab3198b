/*
 * Supplies the collaborators the shop fragment asks for: a login checker, a null href parser, a
 * URL creator, a cache key creator and a form click listener. The cache key creator is picked in
 * onViewCreated from the "show_search_style" argument before the superclass call. That way
 * createCacheKeyCreator already sees it if the superclass asks for it during its own setup. The
 * login checker and the form listener are each built on first request and reused afterwards.
 */
package com.cloud.reader.bookshop;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.cloud.reader.app.AppAccount;
import com.cloud.reader.app.AppLoginChecker;
import com.cloud.reader.app.UrlRequestFactory;
import com.obnoren.protocol.form.FormActionListener;
import com.obnoren.shop.ShopFragment;
import com.obnoren.shop.action.ActionHandler;
import com.obnoren.shop.action.ActionParser;
import com.obnoren.shop.action.Transformer;

import com.obnoren.protocol.image.CacheKeyCreator;

public class BookShopFragment extends ShopFragment{

	// 非公共的
	private ActionHandler mUserLoginChecker;
	private CacheKeyCreator mCacheKeyCreator;
	private FormActionListener mFormClickListener;

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		// Arguments must have been set on the fragment; a missing flag counts as false, which
		// selects the current account.
		boolean showSearchStyle = getArguments().getBoolean("show_search_style", false);
		mCacheKeyCreator = showSearchStyle ? new AppAccount(true) : AppAccount.getCurrent();
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public ActionHandler createUserLoginChecker() {
		if (mUserLoginChecker == null) {
			// Bound to the activity present on the first call; later calls return this same
			// instance.
			mUserLoginChecker = AppLoginChecker.from(getActivity());
		}
		return mUserLoginChecker;
	}

	@Override
	public ActionParser createHrefParser() {
		// 使用空实现
		return null;
	}

	@Override
	public Transformer createUrlCreator() {
		return UrlRequestFactory.getInstance();
	}

	@Override
	public CacheKeyCreator createCacheKeyCreator() {
		// Falls back to the current account when asked before onViewCreated has chosen a creator.
		return mCacheKeyCreator != null ? mCacheKeyCreator : AppAccount.getCurrent();
	}

	@Override
	public FormActionListener createFormClickListener() {
		if (mFormClickListener == null) {
			mFormClickListener = new ShopFormClickListener(getActivity());
		}
		return mFormClickListener;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	
}
