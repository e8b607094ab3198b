/*
 * Hosts a BookSearchFragment in the container and acts as its callback, closing the screen when
 * the fragment asks to go home.
 */
package com.cloud.reader.bookshop;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.cloud.reader.BaseActivity;
import com.toutiao.reader.R;
import com.obnoren.search.SearchCallback;
import com.obnoren.search.SearchFragment;

public class BookSearchActivity extends BaseActivity implements SearchCallback {

	private SearchFragment	mSearchFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_fragment);

		FragmentManager fragmentManager = getSupportFragmentManager();
		// After recreation the fragment is already in the container; the callback is set again on
		// that instance and no new fragment is added.
		mSearchFragment = (SearchFragment) fragmentManager.findFragmentById(R.id.container);
		if (mSearchFragment != null) {
			mSearchFragment.setSearchCallback(this);
			return;
		}

		mSearchFragment = new BookSearchFragment();
		mSearchFragment.setSearchCallback(this);

		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.add(R.id.container, mSearchFragment);
		fragmentTransaction.commitAllowingStateLoss();
		// Forces the add to complete, so the fragment is attached before onCreate returns.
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

}
