/*
 * Rewrites request URLs around a fixed set of common query parameters. buildUrl strips any
 * sessionid, ver and mt parameters and appends a session id plus fixed ver, mt and flavor values;
 * removeCommonParams strips them again, and replaceSessionId swaps only the session id. Other
 * helpers add parameters without repeating names, resolve relative image paths against a page URL,
 * and strip one pair of matching quotes. Queries are handled by plain splitting on "?" and "&",
 * with no encoding or decoding.
 */
package com.cloud.reader.common;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.cloud.reader.util.AppUtils;

import java.util.Locale;

public class UrlUtils {

    /**
     * Tried in this order by unquoteWith when no quote is given.
     */
    private static final String[] QUOTES = new String[]{"'", "\""};

    public static String withCommonParams(String url) {
        // Context is null, so the default session id from AppUtils is used.
        return buildUrl(null, url, true);
    }

    public static String withParams(String url, boolean includeSid) {
        return buildUrl(null, url, includeSid);
    }

    private static String buildUrl(Context context, String url, boolean includeSid) {
        // Only the text between the first and second "?" is kept as the query; e.g. "a?b=1?c=2"
        // keeps "b=1" and drops "c=2".
        String[] result = url.split("\\?");

        StringBuffer sb;

        if (result.length < 2) {
            sb = new StringBuffer(url);
        } else {
            sb = new StringBuffer(result[0]);
            // parameters
            result = result[1].split("&");
            for (int i = 0; i < result.length; i++) {
                // Matching is by lower-cased substring, so SessionID=, ver= and mt= are dropped,
                // and so is any parameter containing them, e.g. "amt=5" or "server=x".
                if (result[i].toLowerCase(Locale.getDefault()).contains("sessionid=")
                        || result[i].toLowerCase(Locale.getDefault()).contains("ver=")
                        || result[i].toLowerCase(Locale.getDefault()).contains("mt=")) {
                    continue;
                } else {
                    // Adds "?" only before the first kept parameter.
                    if (sb.lastIndexOf("?") < 0) {
                        sb.append("?");
                    }

                    if (sb.charAt(sb.length() - 1) == '?') {
                        sb.append(result[i]);
                    } else {
                        sb.append("&" + result[i]);
                    }
                }
            }
        }

        // Covers URLs with no query and queries whose parameters were all dropped.
        if (sb.lastIndexOf("?") < 0) {
            sb.append("?");
        }

        if (includeSid) {
            String sessionId;
            if (context == null) {
                sessionId = AppUtils.getDefaultSessionId();
            } else {
                sessionId = AppUtils.getSessionId(context);
            }

            if (!TextUtils.isEmpty(sessionId)) {
                if (sb.charAt(sb.length() - 1) == '?') {
                    sb.append("sessionid=");
                    sb.append(sessionId);
                } else {
                    sb.append("&sessionid=");
                    sb.append(sessionId);
                }
            }
        }

        sb.append("&ver=48")
                .append("&mt=4")
                .append("&flavor=xiaoshuotoutiao");

        return sb.toString();
    }

    public static String appendSessionId(String url) {
        StringBuilder sb = new StringBuilder(url);
        // No existing sessionid is looked for, so calling twice adds it twice; an empty session id
        // leaves a trailing "?" when the URL had no query.
        if (sb.lastIndexOf("?") < 0) {
            sb.append("?");
        }

        String sessionId = AppUtils.getDefaultSessionId();

        if (!TextUtils.isEmpty(sessionId)) {
            if (sb.charAt(sb.length() - 1) == '?') {
                sb.append("sessionid=");
                sb.append(sessionId);
            } else {
                sb.append("&sessionid=");
                sb.append(sessionId);
            }
        }

        return sb.toString();
    }

    public static String appendSessionIdFromContext(Context context, String url) {
        StringBuilder sb = new StringBuilder(url);
        if (sb.lastIndexOf("?") < 0) {
            sb.append("?");
        }

        // Same as appendSessionId, except the session id comes from the given context.
        String sessionId = AppUtils.getSessionId(context);

        if (!TextUtils.isEmpty(sessionId)) {
            if (sb.charAt(sb.length() - 1) == '?') {
                sb.append("sessionid=");
                sb.append(sessionId);
            } else {
                sb.append("&sessionid=");
                sb.append(sessionId);
            }
        }

        return sb.toString();
    }

    public static String replaceSessionId(String url) {
        String result = null;
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        String[] urlandparams = url.split("\\?");
        if (urlandparams.length < 2) {
            return appendSessionId(url);
        }

        // replace SessionId
        StringBuffer buffer = new StringBuffer();
        buffer.append(urlandparams[0]);
        buffer.append("?");
        // parameters
        String[] params = urlandparams[1].split("&");
        for (String param : params) {
            if (param.toLowerCase(Locale.getDefault()).contains("sessionid=")) {
                continue;
            } else {
                if (buffer.charAt(buffer.length() - 1) == '?') {
                    buffer.append(param);
                } else {
                    buffer.append("&" + param);
                }
            }
        }

        result = appendSessionId(buffer.toString());

        return result;
    }

    public static String removeCommonParams(String url) {
        String result = null;
        if (url != null && !url.equals("")) {
            // Every single quote anywhere in the URL is removed first, even when there is no
            // query; null or empty input returns null.
            result = url.replaceAll("'", "");
            String[] urlandparams = result.split("\\?");
            if (urlandparams.length >= 2) {
                StringBuffer sb = null;
                sb = new StringBuffer(urlandparams[0]);
                sb.append("?");
                String[] rps = urlandparams[1].split("&");
                for (String rp : rps) {
                    if (rp.toLowerCase(Locale.getDefault()).contains("sessionid=")
                            || rp.toLowerCase(Locale.getDefault()).contains("ver=")
                            || rp.toLowerCase(Locale.getDefault()).contains("mt=")) {
                        continue;
                    } else {
                        if (sb.charAt(sb.length() - 1) == '?') {
                            sb.append(rp);
                        } else {
                            sb.append("&" + rp);
                        }
                    }
                }
                // If every parameter was dropped, the result ends with a bare "?".
                result = sb.toString();
            }
        }
        return result;
    }

    public static String resolveUrl(String baseUrl, String imgUrl) {
        if (!URLUtil.isNetworkUrl(imgUrl) && URLUtil.isNetworkUrl(baseUrl)) {
            int paramIndex = baseUrl.indexOf("?");
            if (paramIndex > 0) {
                baseUrl = baseUrl.substring(0, paramIndex);
            }

            imgUrl = baseUrl.substring(0, baseUrl.lastIndexOf("/") + 1) + imgUrl;
        }
        return imgUrl;
    }

    public static String appendParams(String url, String paramName, String... paramValues) {
        StringBuffer sb = new StringBuffer(url);
        appendParam(sb, paramName, paramValues);
        return sb.toString();
    }

    public static void appendParam(StringBuffer sb, String paramName, String... paramValues) {
        // Skips all values if the name already appears after "?" or "&"; otherwise each value is
        // appended under the same name, e.g. appendParams("u", "id", "1", "2") gives
        // "u?id=1&id=2".
        if (sb.indexOf("?" + paramName + "=") == -1 && sb.indexOf("&" + paramName + "=") == -1) {
            for (String paramValue : paramValues) {
                if (sb.indexOf("?") == -1) {
                    sb.append("?");
                } else {
                    sb.append("&");
                }

                sb.append(paramName);
                sb.append("=");
                sb.append(paramValue);
            }
        }
    }

    public static void appendParamNames(StringBuffer sb, String... paramNames) {
        if (paramNames != null && paramNames.length > 0) {
            for (String paramName : paramNames) {
                // Presence is checked by prefix, so an existing "?idx=1" also counts as having
                // "id"; names are added bare, with no "=".
                if (!TextUtils.isEmpty(paramName) && sb.indexOf("?" + paramName) == -1 && sb.indexOf("&" + paramName) == -1) {
                    sb.append(sb.indexOf("?") == -1 ? "?" : "&").append(paramName);
                }
            }
        }
    }

    /**
     * 去除转移字符
     *
     * @param source - 成对转移字符串
     * @return 去除转移字符后的字符串
     */
    public static String unquote(String source) {
        return unquoteWith(source, null);
    }

    /**
     * 去除转移字符
     *
     * @param source - 成对转移字符串
     * @param quote  - 转移字符
     * @return 去除转移字符后的字符串
     */
    public static String unquoteWith(String source, String quote) {
        // With no quote given, one pair of single quotes is stripped first and then one pair of
        // double quotes; e.g. 'a' wrapped in double quotes becomes 'a', since the first pass does
        // not match and the second strips the outer pair.
        if (TextUtils.isEmpty(quote)) {
            String result = source;
            for (String q : QUOTES) {
                result = stripQuote(result, q);
            }
            source = result;
        } else {
            source = stripQuote(source, quote);
        }

        // Trimming happens after unquoting, so spaces inside the quotes go, but a value with
        // spaces outside its quotes is not unquoted at all.
        return !TextUtils.isEmpty(source) ? source.trim() : source;
    }

    private static String stripQuote(String source, String quote) {
        if (!TextUtils.isEmpty(source) && source.length() > 1 && source.startsWith(quote) && source.endsWith(quote)) {
            String unquote = source.substring(1, source.length() - 1);
            // An indexOf of 0 or -1 passes, so the pair is stripped unless the quote also appears
            // inside after its first character; e.g. 'a'b' stays as it is, while 'abc' becomes
            // abc.
            if (unquote.indexOf(quote) <= 0) {
                source = unquote;
            }
        }

        return source;
    }

}
