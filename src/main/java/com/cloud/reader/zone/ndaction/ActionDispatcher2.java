/*
 * Turns an action name plus a comma-separated parameter string into fields and extension
 * parameters on an ActionRequest. dispatch looks the action up in a lazily built, shared
 * name-to-handler map and falls back to a handler that reads a URL and an optional chapter index.
 * Each handler splits the parameter by position, passes fields through UrlUtils.unquote and
 * sometimes URL decoding, and writes them to the request. Several handlers also call parseQuery,
 * which copies the query pairs of a URL into the request's extension parameters. The map is built
 * once and is only read after that, so handlers keep no state of their own.
 */
package com.cloud.reader.zone.ndaction;

import android.text.TextUtils;
import android.webkit.URLUtil;

import com.cloud.logging.Logger;
import com.cloud.reader.common.UrlUtils;
import com.cloud.reader.util.FileUtils;
import com.cloud.reader.zone.ndaction.BaseNdAction.ActionRequest;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ActionDispatcher2 {

    /**
     * Callback for one action name; it writes what it parses from param into request and returns
     * nothing.
     */
    public interface BaseNdAction {
        void handle(final ActionRequest request, final String param);
    }

    /**
     * Any action not in the map, including null (a HashMap lookup of null simply misses), goes to
     * defaultHandler. Matching is exact and case-sensitive, so "ReadBook" falls back instead of
     * reaching bookHandler.
     */
    public static void dispatch(final ActionRequest request, final String action, final String param) {
        BaseNdAction handler = getHandlers().get(action);
        (handler == null ? defaultHandler : handler).handle(request, param);
    }

    /**
     * Volatile so that a thread reading a non-null reference also sees the fully filled map that
     * was published at the end of getHandlers.
     */
    private static volatile Map<String, BaseNdAction> handlers;

    /**
     * Double-checked lazy initialisation: the fast path skips the lock once the map exists, and
     * the second null check inside the lock stops two racing threads from both building it.
     */
    private static Map<String, BaseNdAction> getHandlers() {
        if (handlers == null) {
            synchronized (ActionDispatcher2.class) {
                if (handlers == null) {
                    // This local shadows the field, so the map is filled while still private and
                    // other threads never see it half-built.
                    Map<String, BaseNdAction> handlers = new HashMap<String, BaseNdAction>();
                    handlers.put("share", shareHandler);
                    handlers.put("download", downloadHandler);
                    handlers.put("gethistory", historyHandler);
                    handlers.put("installsoft", installSoftHandler);
                    handlers.put("paypandacoin", payPandaCoinHandler);
                    handlers.put("rechargepandacoin", rechargeHandler);
                    handlers.put("requestsmscode", smsCodeHandler);
                    handlers.put("paysmssend", paySmsHandler);
                    handlers.put("shareweixin", shareWeixinHandler);

                    handlers.put("readbyte", readByteHandler);
                    handlers.put("readcomment", commentHandler);
                    handlers.put("readusermessage", userMessageHandler);

                    handlers.put("readajax", readAjaxHandler);

                    // Six action names share bookHandler, so they all parse their parameter the
                    // same way.
                    handlers.put("readonline", bookHandler);
                    handlers.put("readbook", bookHandler);
                    handlers.put("listenonline", bookHandler);
                    handlers.put("listenbook", bookHandler);
                    handlers.put("readcomic", bookHandler);
                    handlers.put("readmag", bookHandler);

                    handlers.put("readuserdo", userDoHandler);

                    handlers.put("searchbook", searchHandler);
                    handlers.put("readfeedback", feedbackHandler);
                    handlers.put("callsmssend", callSmsHandler);
                    handlers.put("callalixpay", alixPayHandler);
                    handlers.put("pandaactivityshare", activityShareHandler);
                    handlers.put("addshelfbook", shelfHandler);

                    handlers.put("gotask", taskHandler);
                    handlers.put("showtoast", toastHandler);

                    handlers.put("thirdapp", thirdAppHandler);

                    //拉取
                    handlers.put("refreshdata", refreshHandler);
                    // Assigned only after every entry is added; this one volatile write is what
                    // publishes the finished map.
                    ActionDispatcher2.handlers = handlers;
                }
            }
        }
        return handlers;
    }

    private static final BaseNdAction defaultHandler = new BaseNdAction() {
        @Override
        public void handle(ActionRequest request, String param) {
            int index;
            // A comma at index 0 does not count as a separator (index must be > 0), so ",5"
            // becomes the whole URL.
            if ((index= param.indexOf(','))>0){
                request.setUrl(param.substring(0,index));
                request.setChapterIndex(UrlUtils.unquote(param.substring(index + 1)));
            } else {
                request.setUrl(param);
            }
        }
    };

    private static final BaseNdAction shareHandler = new BaseNdAction() {
        @Override
        public void handle(ActionRequest request, String param) {
            // TextUtils.split returns an empty array for an empty string, so an empty param fails
            // the length check and nothing is set.
            String[] params = TextUtils.split(param, ",");
            // Exactly one field is needed; "qq,x" sets no share type at all.
            if (params != null && params.length == 1) {
                request.setShareType(params[0]);
            }
        }
    };

    private static final BaseNdAction shelfHandler = new BaseNdAction() {
        @Override
        public void handle(ActionRequest request, String param) {
            if (!TextUtils.isEmpty(param)) {
                String[] params = TextUtils.split(param, ",");
                // The first field is the file name and the second is the URL. Fields after the
                // second are ignored, and a single field sets nothing.
                if (params != null && params.length >= 2) {
                    // The one-argument URLDecoder.decode uses the platform default charset, turns
                    // '+' into a space, and throws IllegalArgumentException on a malformed escape
                    // such as "%zz".
                    request.putExtendParameter("save_as_file_name", URLDecoder.decode(params[0]));
                    request.setUrl(params[1]);
                }
            }
        }
    };
    private static final BaseNdAction taskHandler = new BaseNdAction() {
        @Override
        public void handle(ActionRequest request, String param) {
            if (!TextUtils.isEmpty(param)) {
                String[] params = TextUtils.split(param, ",");
                // A non-empty string always gives at least one field, so this check always passes
                // after the isEmpty guard.
                if (params != null && params.length >= 1) {
                    request.putExtendParameter("task_id", UrlUtils.unquote(params[0]));
                }
            }
        }
    };

    private static final BaseNdAction downloadHandler = new BaseNdAction() {
        @Override
        public void handle(ActionRequest request, String param) {
            // Each branch needs a different field count: 4 or more gives url, extension, name and
            // book id; exactly 3 drops the book id; exactly 2 matches no branch and sets nothing;
            // 1 gives only the URL.
            String[] params = TextUtils.split(param, ",");
            if (params != null && params.length >= 4) {
                request.setUrl(params[0]);
                // The field is URL-decoded first and then unquoted.
                request.putExtendParameter("file_extension", UrlUtils
                        .unquote(URLDecoder.decode(params[1])));
                request.putExtendParameter(
                        "save_as_file_name",
                        FileUtils.sanitizeFileName(UrlUtils.unquote(URLDecoder
                                .decode(params[2]))));
                request.putExtendParameter("book_id", params[3]);
            } else if (params != null && params.length >= 3) {
                request.setUrl(params[0]);
                request.putExtendParameter("file_extension", UrlUtils
                        .unquote(URLDecoder.decode(params[1])));
                request.putExtendParameter(
                        "save_as_file_name",
                        FileUtils.sanitizeFileName(UrlUtils.unquote(URLDecoder
                                .decode(params[2]))));
            } else if (params != null && params.length == 1) {
                request.setUrl(params[0]);
                // With only a URL there is no file type or name, so the extension is "0" and the
                // name is the current time in milliseconds. Two calls in the same millisecond get
                // the same name.
                request.putExtendParameter("file_extension", "0");
                request.putExtendParameter("save_as_file_name", Long.toString(System.currentTimeMillis()));
            }
        }
    };
    private static final BaseNdAction historyHandler = new BaseNdAction() {
        @Override
        public void handle(ActionRequest request, String param) {
            // The whole param is used without splitting, so any commas stay in the stored amount.
            request.putExtendParameter("history_amount",
                    UrlUtils.unquote(param));
        }
    };
    private static final BaseNdAction installSoftHandler = new BaseNdAction() {
        @Override
        public void handle(ActionRequest request, String param) {
            final String[] params = TextUtils.split(param, ",");
            // Exactly two fields are needed, name and URL; any other count sets nothing.
            if (params != null && params.length == 2) {
                request.putExtendParameter(
                        "software_name",
                        FileUtils.sanitizeFileName(UrlUtils.unquote(URLDecoder
                                .decode(params[0]))));
                request.putExtendParameter("software_url",
                        UrlUtils.unquote(URLDecoder.decode(params[1])));
            }
        }
    };
    private static final BaseNdAction payPandaCoinHandler = new BaseNdAction() {
        @Override
        public void handle(ActionRequest request, String param) {
            String[] params = TextUtils.split(param, ",");
            // The branches go from most fields to fewest: 6 or more adds the recharge message (and
            // site_id when there are 7), 5 adds book_id, and 4 sets only item id, name, price and
            // pay URL. With fewer than 4 nothing is set.
            if (params != null && params.length >= 6) {
                request.putExtendParameter("book_itemid", UrlUtils.unquote(params[0]));
                String decode = "";
                // Only the book name is decoded here. If decoding throws, the raw field is kept
                // and the error logged, so a bad escape does not cancel the whole payment setup.
                try {
                    decode = URLDecoder.decode(params[1]);
                } catch (Exception e) {
                    decode = params[1];
                    Logger.error(e);
                }
                request.putExtendParameter("book_name", FileUtils
                        .sanitizeFileName(UrlUtils.unquote(decode)));
                request.putExtendParameter("book_price", UrlUtils.unquote(params[2]));
                request.putExtendParameter("book_pay_url", UrlUtils.unquote(params[3]));
                request.putExtendParameter("book_id", params[4]);
                // params[5] and params[6] are stored without unquoting, unlike the fields before
                // them.
                request.putExtendParameter("message_recharge_panda_coin", params[5]);
                if (params.length >= 7) {
                    request.putExtendParameter("site_id", params[6]);
                }

            } else if (params != null && params.length >= 5) {
                request.putExtendParameter("book_itemid", UrlUtils.unquote(params[0]));
                String decode = "";
                try {
                    decode = URLDecoder.decode(params[1]);
                } catch (Exception e) {
                    decode = params[1];
                    Logger.error(e);
                }
                request.putExtendParameter("book_name", FileUtils
                        .sanitizeFileName(UrlUtils.unquote(decode)));
                request.putExtendParameter("book_price", UrlUtils.unquote(params[2]));
                request.putExtendParameter("book_pay_url", UrlUtils.unquote(params[3]));
                request.putExtendParameter("book_id", params[4]);

            } else if (params != null && params.length >= 4) {
                request.putExtendParameter("book_itemid", UrlUtils.unquote(params[0]));
                String decode = "";
                try {
                    decode = URLDecoder.decode(params[1]);
                } catch (Exception e) {
                    decode = params[1];
                    Logger.error(e);
                }
                request.putExtendParameter("book_name", FileUtils
                        .sanitizeFileName(UrlUtils.unquote(decode)));
                request.putExtendParameter("book_price", UrlUtils.unquote(params[2]));
                request.putExtendParameter("book_pay_url", UrlUtils.unquote(params[3]));
            }
        }
    };

    private static final BaseNdAction activityShareHandler = new BaseNdAction() {
        @Override
        public void handle(ActionRequest request, String param) {
            String[] params = TextUtils.split(param, ",");
            // At least five fields are needed: share type, title, intro, image URL and activity
            // URL; a sixth is a callback and a seventh is alert text.
            if (params != null && params.length >= 5) {
                request.putExtendParameter("share_type",
                        UrlUtils.unquote(params[0]));
                // The order here is the reverse of downloadHandler: the field is unquoted first,
                // then URLUtil.decode turns its percent escapes into bytes. Those bytes are made
                // into a String with the default charset, so multi-byte text survives only when
                // the escapes match that charset.
                request.putExtendParameter(
                        "act_title",
                        new String(URLUtil.decode(UrlUtils.unquote(params[1])
                                .getBytes())));
                request.putExtendParameter(
                        "act_intro",
                        new String(URLUtil.decode(UrlUtils.unquote(params[2])
                                .getBytes())));
                request.putExtendParameter("img_url", UrlUtils.unquote(params[3]));
                request.putExtendParameter("act_url", UrlUtils.unquote(params[4]));
                if (params.length >= 6) {
                    request.putExtendParameter("callback", UrlUtils.unquote(params[5]));
                }
                if (params.length >= 7) {
                    request.putExtendParameter(
                            "alert",
                            new String(URLUtil.decode(UrlUtils.unquote(params[6])
                                    .getBytes())));
                }
            }
        }
    };
    private static final BaseNdAction rechargeHandler = new BaseNdAction() {
        @Override
        public void handle(ActionRequest request, String param) {
            // The whole param, commas included, is decoded as the message. A decode failure is
            // only logged, so parsing goes on to the product id below.
            try {
                request.putExtendParameter(
                        "message_recharge_panda_coin",
                        UrlUtils.unquote(URLDecoder.decode(param)));
            } catch (Exception e) {
                Logger.error(e);
            }
            if (!TextUtils.isEmpty(param)) {
                String[] params = TextUtils.split(param, ",");
                // The product id is read from the raw first field only when there are two or more
                // fields. A single-field param sets the message but no pid.
                if (params != null && params.length >= 2) {
                    request.putExtendParameter(
                            "rechargepandacoin_pid",
                            UrlUtils.unquote(params[0])
                    );
                }
            }
        }
    };
    private static final BaseNdAction smsCodeHandler = new BaseNdAction() {
        @Override
        public void handle(ActionRequest request, String param) {
            if (!TextUtils.isEmpty(param)) {
                String[] params = TextUtils.split(param, ",");
                if (params != null && params.length >= 1) {
                    // This is the same key that rechargeHandler fills, so code downstream reads
                    // the product id from one place for both actions.
                    request.putExtendParameter(
                            "rechargepandacoin_pid",
                            UrlUtils.unquote(params[0])
                    );
                }
            }
        }
    };
    private static final BaseNdAction paySmsHandler = new BaseNdAction() {
        @Override
        public void handle(ActionRequest request, String param) {
            String[] params = TextUtils.split(param, ",");
            // Two or three fields only: phone, text and an optional URL. Four or more fields are
            // rejected outright, not cut down to three.
            if (params != null && params.length >= 2 && params.length <= 3) {
                request.putExtendParameter("phone",
                        UrlUtils.unquote(params[0]));
                request.putExtendParameter("conent",
                        UrlUtils.unquote(params[1]));
                if (params.length == 3) {
                    request.setUrl(params[2]);
                }
            }
        }
    };
    private static final BaseNdAction shareWeixinHandler = new BaseNdAction() {
        @Override
        public void handle(ActionRequest request, String param) {
            String[] params = TextUtils.split(param, ",");
            // Exactly three fields are needed: resource type, book id and URL; any other count
            // sets nothing.
            if (params != null && params.length == 3) {
                request.putExtendParameter("res_type",
                        UrlUtils.unquote(params[0]));
                request.putExtendParameter("book_id",
                        UrlUtils.unquote(params[1]));
                request.putExtendParameter("url", UrlUtils.unquote(params[2]));
            }
        }
    };
    private static final BaseNdAction toastHandler = new BaseNdAction() {
        @Override
        public void handle(ActionRequest request, String param) {
            if (!TextUtils.isEmpty(param)) {
                String[] params = TextUtils.split(param, ",");
                // A type and text are both needed; a single field shows no toast data. Fields
                // after the second are ignored.
                if (params != null && params.length >= 2) {
                    request.putExtendParameter("type", UrlUtils.unquote(params[0]));
                    request.putExtendParameter("conent", UrlUtils.unquote(params[1]));
                }
            }
        }
    };

    private static final BaseNdAction userDoHandler = new BaseNdAction() {
        @Override
        public void handle(ActionRequest request, String param) {
            String[] params = TextUtils.split(param, ",");
            if (params != null && params.length >= 1) {
                request.putExtendParameter("readuserdo_url", UrlUtils.unquote(params[0]));
                // parseQuery gets the raw field, while the stored URL has been unquoted, so the
                // query pairs come from the text before unquoting.
                parseQuery(request, params[0]);
                if (params.length >= 2) {
                    request.putExtendParameter("readuserdo_type", UrlUtils.unquote(params[1]));
                } else {
                    String mReadUserDoUrl = request.getExtendParameter("readuserdo_url");
                    if (!TextUtils.isEmpty(mReadUserDoUrl)) {
                        String[] split = TextUtils
                                .split(mReadUserDoUrl, "&");
                        if (split != null && split.length > 0) {
                            for (String temp : split) {
                                if (!TextUtils.isEmpty(temp) && temp.startsWith("acttype")) {
                                    String[] mSplit = TextUtils.split(temp, "=");
                                    if (mSplit != null && mSplit.length >= 2) {
                                        request.putExtendParameter("readuserdo_type", mSplit[1]);
                                    }
                                    // The loop stops at the first segment that starts with
                                    // "acttype", even when it has no '=' value, so later segments
                                    // are never checked.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    private static final BaseNdAction searchHandler = new BaseNdAction() {
        @Override
        public void handle(ActionRequest request, String param) {
            String[] params = TextUtils.split(param, ",");
            if (params != null && params.length >= 1) {
                // Only the first field becomes the keyword. It is decoded first, so "a+b" turns
                // into "a b", and then unquoted; a keyword that has a literal comma is cut at the
                // comma.
                request.putExtendParameter("keyword", UrlUtils.unquote(URLDecoder.decode(params[0])));
            }
        }
    };

    private static final BaseNdAction thirdAppHandler = new BaseNdAction() {
        @Override
        public void handle(ActionRequest request, String param) {
            if (!TextUtils.isEmpty(param)) {
                String[] params = TextUtils.split(param, ",");
                // All six fields are needed: action type, software name, app URL, package name,
                // callback and tip text. The name and the tip are unquoted first and then
                // URL-decoded.
                if (params != null && params.length >= 6) {
                    request.putExtendParameter("action_type", UrlUtils.unquote(params[0]));
                    request.putExtendParameter("software_name", URLDecoder.decode(UrlUtils.unquote(params[1])));
                    request.putExtendParameter("app_url", UrlUtils.unquote(params[2]));
                    request.putExtendParameter("packagename", UrlUtils.unquote(params[3]));
                    request.putExtendParameter("callback", UrlUtils.unquote(params[4]));
                    request.putExtendParameter("tipstr", URLDecoder.decode(UrlUtils.unquote(params[5])));
                }
            }
        }
    };

    /**
     * Refresh Data
     */
    private static final BaseNdAction refreshHandler = new BaseNdAction() {
        @Override
        public void handle(ActionRequest request, String param) {
            if (!TextUtils.isEmpty(param)) {
                // The whole param, commas included, becomes the pull tag; an empty or null param
                // leaves it unset.
                request.putExtendParameter("pull_tag", UrlUtils.unquote(param));
            }
        }
    };


    private static final BaseNdAction bookHandler = new BaseNdAction() {

        @Override
        public void handle(ActionRequest request, String param) {
            String[] params = TextUtils.split(param, ",");
            // With three or more fields the third can only be a GUID; without the "guid:" prefix
            // it is dropped, since the chapter already came from field two.
            if (params != null && params.length >= 3) {
                request.setUrl(UrlUtils.unquote(params[0]));
                request.setChapterIndex(UrlUtils.unquote(params[1]));
                final String guidBytes = UrlUtils.unquote(params[2]);
                // The prefix check ignores case, but substring keeps the original text, so
                // "GUID:AbC" stores "AbC".
                if (!TextUtils.isEmpty(guidBytes)
                        && guidBytes.toLowerCase(Locale.ROOT)
                        .startsWith("guid:")) {
                    request.putExtendParameter(
                            "guid_bytes",
                            guidBytes.substring("guid:".length()));
                }
            } else if (params != null && params.length >= 2) {
                request.setUrl(UrlUtils.unquote(params[0]));
                String guidBytes = UrlUtils.unquote(params[1]);
                if (!TextUtils.isEmpty(guidBytes) && guidBytes.toLowerCase(Locale.ROOT).startsWith("guid:")) {
                    request.putExtendParameter("guid_bytes", guidBytes.substring("guid:".length()));
                } else {
                    request.setChapterIndex(guidBytes);
                }
            } else if (params != null && params.length >= 1) {
                request.setUrl(UrlUtils.unquote(params[0]));
            }
        }
    };

    private static final BaseNdAction readByteHandler = new BaseNdAction() {
        @Override
        public void handle(ActionRequest request, String param) {
            if (!TextUtils.isEmpty(param)) {
                // The whole param is one URL, with no comma splitting, and its query pairs are
                // also copied into the extension parameters.
                request.setUrl(UrlUtils.unquote(param));
                parseQuery(request, param);
            }
        }
    };


    private static final BaseNdAction readAjaxHandler = new BaseNdAction() {
        @Override
        public void handle(ActionRequest request, String param) {
            if (!TextUtils.isEmpty(param)) {
                request.setUrl(UrlUtils.unquote(param));
                parseQuery(request, param);
            }
        }
    };

    private static final BaseNdAction commentHandler = new BaseNdAction() {
        @Override
        public void handle(ActionRequest request, String param) {
            if (!TextUtils.isEmpty(param)) {
                String[] params = TextUtils.split(param, ",");
                // Exactly two fields, URL and comment type, are needed; the comment type is stored
                // without unquoting.
                if (params != null && params.length == 2) {
                    request.setUrl(UrlUtils.unquote(params[0]));
                    parseQuery(request, params[0]);
                    request.putExtendParameter("comment_type", params[1]);
                }

            }
        }
    };

    private static final BaseNdAction feedbackHandler = new BaseNdAction() {
        @Override
        public void handle(ActionRequest request, String param) {
            if (!TextUtils.isEmpty(param)) {
                // The whole param becomes the URL; commas are not treated as separators.
                request.setUrl(UrlUtils.unquote(param));
            }
        }
    };

    private static final BaseNdAction userMessageHandler = new BaseNdAction() {
        @Override
        public void handle(ActionRequest request, String param) {
            if (!TextUtils.isEmpty(param)) {
                // Nothing but the query pairs is taken; the request URL is left unchanged.
                parseQuery(request, param);
            }
        }
    };


    private static final BaseNdAction callSmsHandler = new BaseNdAction() {
        @Override
        public void handle(ActionRequest request, String param) {
            if (!TextUtils.isEmpty(param)) {
                // String.split drops trailing empty fields, unlike TextUtils.split, so "p,c,s,f,"
                // counts as four fields.
                String[] params = param.split(",");
                if (params.length >= 4) {
                    request.putExtendParameter(
                            "phoneA",
                            UrlUtils.unquote(params[0])
                    );
                    request.putExtendParameter(
                            "conentA",
                            UrlUtils.unquote(params[1])
                    );
                    request.putExtendParameter(
                            "return_suc_url",
                            UrlUtils.unquote(params[2])
                    );
                    request.putExtendParameter(
                            "return_fail_url",
                            UrlUtils.unquote(params[3])
                    );
                }
                // Six or more fields add a second phone and text on top of the first set. Exactly
                // five fields give only the first set.
                if (params.length >= 6) {
                    request.putExtendParameter(
                            "phoneB",
                            UrlUtils.unquote(params[4])
                    );
                    request.putExtendParameter(
                            "contentB",
                            UrlUtils.unquote(params[5])
                    );
                }
                // The whole unquoted param is always stored as the URL, whatever the field count,
                // even when no phone fields were set.
                request.setUrl(UrlUtils.unquote(param));
            }
        }
    };

    private static final BaseNdAction alixPayHandler = new BaseNdAction() {
        @Override
        public void handle(ActionRequest request, String param) {
            if (!TextUtils.isEmpty(param)) {
                String[] params = param.split(",");
                // String.split never returns null, but it returns an empty array when param holds
                // only commas (",,,"). That case takes the else branch and stores the whole param
                // as the content.
                if (params != null && params.length > 0) {
                    request.putExtendParameter("conent", UrlUtils.unquote(params[0]));
                    // Both return URLs are needed together; with two fields only the content is
                    // set.
                    if (params.length >= 3) {
                        request.putExtendParameter("return_suc_url", UrlUtils.unquote(params[1]));
                        request.putExtendParameter("return_fail_url", UrlUtils.unquote(params[2]));
                    }
                } else {
                    request.putExtendParameter("conent", UrlUtils.unquote(param));
                }
            }
        }
    };


    // 解析查询串
    public static HashMap<String, String> parseQuery(final ActionRequest
                                                             request, final String query) {
        // A '?' at index 0 or as the last character is not treated as a query, so nothing is
        // parsed. For "a?x=1" the length becomes 4 after the decrement and position is 1, which
        // passes; for "a?" position is 1 and length is 1, which fails.
        HashMap<String, String> queryMap = new HashMap<String, String>();
        if (!TextUtils.isEmpty(query)) {
            // A null request ends parsing early, since there is nowhere to write the pairs.
            if (request == null) {
                return queryMap;
            }
            int position = query.indexOf("?");
            int length = query.length();
            length--;
            if (position > 0 && position < length) {
                String queryEntry = query.substring(position + 1);
                String[] entries = queryEntry.split("&");
                if (entries != null && entries.length > 0) {
                    for (String entry : entries) {
                        if (TextUtils.isEmpty(entry)) {
                            continue;
                        }
                        // Only the first '=' value is used, so "k=a=b" stores "a"; "k=" splits to
                        // one element and is skipped, so empty values are never recorded.
                        String[] strings = entry.split("=");
                        if ((strings != null) && (strings.length >= 2)
                                && !TextUtils.isEmpty(strings[0])) {
                            // The keys "act" and "formtype" match in any case and are stored raw.
                            // "act" goes to pull_tag, the same key refreshHandler uses, and
                            // "formtype" is always stored under lowercase "formtype".
                            if ("act".equalsIgnoreCase(strings[0])) {
                                request.putExtendParameter("pull_tag", strings[1]);
                            } else if ("formtype".equalsIgnoreCase(strings[0])) {
                                request.putExtendParameter("formtype", strings[1]);
                            } else {
                                // Other values are URL-decoded before being stored under the key
                                // exactly as written. A malformed escape throws
                                // IllegalArgumentException out of parseQuery, and so out of the
                                // handler that called it.
                                strings[1] = URLDecoder.decode(strings[1]);
                                request.putExtendParameter(strings[0], strings[1]);
                            }
                        }
                    }
                }
            }
        }
        return queryMap;
    }
}
