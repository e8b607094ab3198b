/*
 * Base for container fragments whose back navigation pops their own child back stack whenever it
 * holds entries.
 */
package com.cloud.reader.bookshop;

import com.obnoren.app.EventBusFragment;

abstract class ContainerFragment extends EventBusFragment {

	@Override
	public boolean canGoBack() {
		return getChildFragmentManager().getBackStackEntryCount() > 0;
	}

	@Override
	public void goBack() {
		getChildFragmentManager().popBackStack();
	}
}
