/*
 * Reads ndaction URLs: it checks for the read-user-message prefix and pulls the user-do or comment
 * type code out of readuserdo and readcomment URLs. Both parsers first try a numeric second comma
 * field, then fall back to an acttype pair in the first field. Anything that does not match yields
 * NONE.
 */
package com.obnoren.protocol.form;

import android.text.TextUtils;

import com.obnoren.protocol.binary.NdDataConst;

public class ActionUrls {

    private static final String READ_USER_MESSAGE = "ndaction:readusermessage";
    private static final String READ_COMMENT = "ndaction:readcomment";
    private static final String READ_USER_DO = "ndaction:readuserdo";

    public static boolean isReadUserMessageUrl(String actionUrl) {
        // Null or empty URLs return false.
        return !TextUtils.isEmpty(actionUrl) && actionUrl.startsWith(READ_USER_MESSAGE);
    }

    public static NdDataConst.FrameUserDoType parseUserDoType(String actionUrl) {

        if(!TextUtils.isEmpty(actionUrl) && actionUrl.startsWith(READ_USER_DO)) {
            // Drops the prefix plus one following character and the final character, then splits
            // the body on commas; "ndaction:readuserdo(a,7)" gives "a,7" and code 7.
            String temp = actionUrl.substring(READ_USER_DO.length() + 1, actionUrl.length() - 1);
            String[] items = temp.split(",");
            if (items != null) {
                int len = items.length;
                // A digits-only second field wins; otherwise the first field is read as &-joined
                // pairs.
                if(len >= 2 && !TextUtils.isEmpty(items[1]) && TextUtils.isDigitsOnly(items[1])) {
                    return NdDataConst.FrameUserDoType.toFrameUserDoType(items[1]);
                } else if (len >= 1 && !TextUtils.isEmpty(items[0])) {
                    String[] items2 = TextUtils.split(items[0], "&");
                    if (items2 != null&& items2.length > 0) {
                        for (String item : items2) {
                            // The first pair starting with acttype ends the scan: "acttype=4&x=1"
                            // gives code 4, while a non-numeric acttype value stops the search and
                            // NONE is returned.
                            if(!TextUtils.isEmpty(item) && item.startsWith("acttype")){
                                String[] item2s = TextUtils.split(item, "=");
                                if (item2s != null && item2s.length >= 2 && !TextUtils.isEmpty(item2s[1]) && TextUtils.isDigitsOnly(item2s[1])) {
                                    return NdDataConst.FrameUserDoType.toFrameUserDoType(item2s[1]);
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
        return NdDataConst.FrameUserDoType.NONE;
    }

    public static NdDataConst.FrameCommentType parseCommentType(String actionUrl) {

        if(!TextUtils.isEmpty(actionUrl) && actionUrl.startsWith(READ_COMMENT)) {
            // Same layout as parseUserDoType: "ndaction:readcomment(a,2)" gives comment type code
            // 2, and without a numeric second field the first field's acttype pair is used.
            String temp = actionUrl.substring(READ_COMMENT.length() + 1, actionUrl.length() - 1);
            String[] items = temp.split(",");
            if (items != null) {
                int len = items.length;
                if(len >= 2 && !TextUtils.isEmpty(items[1]) && TextUtils.isDigitsOnly(items[1])) {
                    return NdDataConst.FrameCommentType.toFrameCommentType(items[1]);
                } else if (len >= 1 && !TextUtils.isEmpty(items[0])) {
                    String[] items2 = TextUtils.split(items[0], "&");
                    if (items2 != null&& items2.length > 0) {
                        for (String item : items2) {
                            if(!TextUtils.isEmpty(item) && item.startsWith("acttype")){
                                String[] item2s = TextUtils.split(item, "=");
                                if (item2s != null && item2s.length >= 2 && !TextUtils.isEmpty(item2s[1]) && TextUtils.isDigitsOnly(item2s[1])) {
                                    return NdDataConst.FrameCommentType.toFrameCommentType(item2s[1]);
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
        return NdDataConst.FrameCommentType.NONE;
    }

}
