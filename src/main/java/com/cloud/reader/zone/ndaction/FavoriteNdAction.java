/*
 * Opens the favorites list by taking the personal-page entry for the favorite section and passing
 * it to PersonalUtils.openEntry with a null third argument; both entry points return 0.
 */
package com.cloud.reader.zone.ndaction;

import android.webkit.WebView;

import com.cloud.reader.zone.personal.PersonalPage;
import com.cloud.reader.zone.personal.PersonalUtils;
import com.obnoren.protocol.binary.NdPersonalData;

/**
 * 收藏夹列表.
 */
public class FavoriteNdAction extends BaseNdAction {

    @Override
    protected int runWithView(WebView webView, ActionRequest request) {
        // No web view is needed, so this delegates with fromWeb false.
        return runWithoutView(request, false);
    }

    @Override
    protected int runWithoutView(ActionRequest request, boolean fromWeb) {
        super.runWithoutView(request, fromWeb);
        final NdPersonalData.Entry entry = PersonalPage.getEntry(PersonalPage.Section.favorite);
        PersonalUtils.openEntry(getActivity(), entry, null);
        return 0;
    }
}
