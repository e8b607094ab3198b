package com.cloud.reader.zone;

import com.cloud.reader.BaseActivity;
import com.cloud.reader.common.view.SuperWebViewClient;

/**
 * SuperWebViewClient as it is, for pages that need no handling of their own.
 */
public class SimpleWebClient extends SuperWebViewClient {

	public SimpleWebClient(BaseActivity baseActivity) {
		super(baseActivity);
	}

}
