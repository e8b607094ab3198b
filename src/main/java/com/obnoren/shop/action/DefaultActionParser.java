/*
 * Parses action URLs into ActionRequests. For the three ndaction prefixes it drops the prefix, the
 * character after it and the last character, keeps the text before the first comma as the value,
 * and records the prefix as the type. Any other non-empty URL becomes a request carrying the whole
 * URL and no type; null or empty input yields null.
 */
package com.obnoren.shop.action;

import android.text.TextUtils;

class DefaultActionParser implements ActionParser {

    @Override
    public ActionRequest parse(String url) {
        ActionRequest request = null;
        if (!TextUtils.isEmpty(url)) {
            if (url.startsWith("ndaction:readcomment")) {
                // At least two characters must follow the prefix, otherwise the substring's begin
                // index would pass its end index.
                if (url.length() < "ndaction:readcomment".length() + 2) {
                    return null;
                }
                String value = url.substring("ndaction:readcomment".length() + 1, url.length() - 1);
                String[] split = value.split(",");
                // E.g. "ndaction:readcomment(42,7)" gives "42", but "ndaction:readcomment(,)"
                // leaves ",", which splits to an empty array, so null is returned.
                if (split.length > 0) {
                    request = new ActionRequest(split[0]);
                    request.setType("ndaction:readcomment");
                }
            } else if (url.startsWith("ndaction:readbyte")) {
                if (url.length() < "ndaction:readbyte".length() + 2) {
                    return null;
                }
                String value = url.substring("ndaction:readbyte".length() + 1, url.length() - 1);
                String[] split = value.split(",");
                if (split.length > 0) {
                    request = new ActionRequest(split[0]);
                    request.setType("ndaction:readbyte");
                }
            } else if (url.startsWith("ndaction:readuserdo")) {
                if (url.length() < "ndaction:readuserdo".length() + 2) {
                    return null;
                }
                String value = url.substring("ndaction:readuserdo".length() + 1, url.length() - 1);
                String[] split = value.split(",");
                if (split.length > 0) {
                    request = new ActionRequest(split[0]);
                    request.setType("ndaction:readuserdo");
                }
            } else {
                request = new ActionRequest(url);
            }
        }
        return request;
    }
}
