/*
 * Opens the shop page named in the launching intent inside a ShopFragment, and answers the
 * fragment's callbacks by finishing on home and opening BookSearchActivity on search.
 */
package com.cloud.reader.bookshop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.cloud.reader.BaseActivity;
import com.toutiao.reader.R;
import com.obnoren.shop.ShopCallback;
import com.obnoren.shop.ShopFragment;

public class BookShopActivity extends BaseActivity implements ShopCallback {

	private ShopFragment	mShopFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment);

		// Intent extras are renamed into fragment arguments: code_visit_url becomes shop_url,
		// code_show_comment becomes show_comment and code_search_style becomes show_search_style;
		// missing booleans default to false.
		String shopUrl = getIntent().getStringExtra("code_visit_url");
		boolean isSearchStyle = getIntent().getBooleanExtra("code_search_style", false);
		boolean showComment = getIntent().getBooleanExtra("code_show_comment", false);

		// On restore with a ShopFragment already in the container, that fragment is reused and
		// only its callback is reattached, so the extras just read are not applied again.
		if (savedInstanceState != null
				&& getSupportFragmentManager().findFragmentById(R.id.container) instanceof ShopFragment) {
			mShopFragment = (ShopFragment) getSupportFragmentManager().findFragmentById(R.id.container);
			mShopFragment.setShopCallback(this);
			return;
		}

		mShopFragment = new BookShopFragment();
		mShopFragment.setShopCallback(this);

		Bundle args = new Bundle();
		args.putString("shop_url", shopUrl);
		args.putBoolean("show_comment", showComment);
		// cache_first is always false for this screen.
		args.putBoolean("cache_first", false);
		args.putBoolean("show_search_style", isSearchStyle);

		mShopFragment.setArguments(args);

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.add(R.id.container, mShopFragment);
		fragmentTransaction.commitAllowingStateLoss();
		fragmentManager.executePendingTransactions();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			showBackWizard();
		}
	}

	@Override
	public void homeUp() {
		finish();
	}

	@Override
	public void showSearchUI() {
		startActivity(new Intent(BookShopActivity.this, BookSearchActivity.class));
	}

	@Override
	public void finish() {
		super.finish();
	}

}
