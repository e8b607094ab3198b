/*
 * Supplies the app's collaborators to the generic search fragment: login checks, URL and query
 * builders, cache keys and form clicks.
 */
package com.cloud.reader.bookshop;

import com.cloud.reader.app.AppAccount;
import com.cloud.reader.app.SearchUrlFactory;
import com.cloud.reader.app.UrlRequestFactory;
import com.cloud.reader.app.AppLoginChecker;
import com.obnoren.protocol.form.FormActionListener;
import com.obnoren.search.SearchFragment;
import com.obnoren.search.data.QueryBuilder;
import com.obnoren.shop.action.ActionHandler;
import com.obnoren.shop.action.ActionParser;
import com.obnoren.shop.action.Transformer;

public class BookSearchFragment extends SearchFragment {

	private ActionHandler	mUserLoginChecker;
	private FormActionListener	mFormClickListener;

	@Override
	public ActionHandler createUserLoginChecker() {
		// Built once per fragment and cached; later calls return the same object, as does
		// createFormClickListener.
		if (mUserLoginChecker == null) {
			mUserLoginChecker = AppLoginChecker.from(getActivity());
		}
		return mUserLoginChecker;
	}

	@Override
	public ActionParser createHrefParser() {
		// Returns null, so this fragment supplies no href parser.
		return null;
	}

	@Override
	public Transformer createUrlCreator() {
		return UrlRequestFactory.getInstance();
	}

	@Override
	public com.obnoren.protocol.image.CacheKeyCreator createCacheKeyCreator() {
		// A new AppAccount is created on every call, unlike the cached login checker and form
		// listener.
		return new AppAccount(true);
	}

	@Override
	public FormActionListener createFormClickListener() {
		if (mFormClickListener == null) {
			mFormClickListener = new ShopFormClickListener(getActivity());
		}
		return mFormClickListener;
	}

	@Override
	public QueryBuilder createSearchUrlCreator() {
		return SearchUrlFactory.create();
	}

}
