/*
 * Queues a shelf-book download: the request URL and a cleaned save name go into a DownloadTask of
 * type 17, which is passed to ActionDispatcher.download. The result is 0 even for a null request.
 */
package com.cloud.reader.zone.ndaction;

import android.webkit.WebView;

import com.cloud.reader.download.DownloadTask;

public class AddShelfBookNdAction extends BaseNdAction {

    @Override
    protected int runWithView(WebView webView, ActionRequest request) {
        return runWithoutView(request, false);
    }

    @Override
    protected int runWithoutView(ActionRequest request, boolean fromWeb) {
        super.runWithoutView(request, fromWeb);
        if (request != null) {
            String title = toFileName(request.getExtendParameter("save_as_file_name"));
            String url = request.getUrl();
            DownloadTask task = new DownloadTask();
            task.setName(title);
            task.setLink(url);
            task.setType(17);
            ActionDispatcher.download(getActivity(), task);
        }
        return 0;
    }

    private static String toFileName(String name) {
        // Slashes and backslashes become underscores, e.g. "a/b\c" turns into "a_b_c"; null stays
        // null.
        return name == null ? null : name.replace('/', '_').replace('\\', '_');
    }
}
