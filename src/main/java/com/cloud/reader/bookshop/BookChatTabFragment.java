/*
 * Shop tab fragment that reloads its content whenever the user session changes.
 */
package com.cloud.reader.bookshop;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.obnoren.broadcast.EventListener;
import com.obnoren.broadcast.LifecycleEvent;
import com.obnoren.shop.ShopTabFragment;

public class BookChatTabFragment extends ShopTabFragment {

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The receiver listens on the user event key for the create/destroy lifecycle; only
		// ACTION_SESSION_CHANGED triggers executeRefresh.
		registerEventReceiver(true, "event.key.user", LifecycleEvent.CREATE_DESTROY, mEventReceiver,
				"ACTION_SESSION_CHANGED");
	}

	private EventListener	mEventReceiver	= new EventListener() {
												@Override
												public void onEvent(String key, String action, Bundle data) {
													if (TextUtils.equals(action, "ACTION_SESSION_CHANGED")) {
														executeRefresh();
													}
												}
											};

}
