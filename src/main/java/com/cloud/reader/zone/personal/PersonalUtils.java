/*
 * Static helpers for the personal area: opening an entry, building account-service URLs with extra
 * query parameters, loading the entry list from a raw XML resource, and sending numbered qt
 * requests through an NdDataHandler that the caller supplies. Each request helper formats a URL
 * from a PayUrlBuilder base plus its parameters and passes the qt number, URL and callback to
 * requestQt. Several of them first check required fields, and if one is empty they report
 * onProgress with the qt number and -104 instead of sending. The result helpers classify code
 * strings by exact match.
 */
package com.cloud.reader.zone.personal;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.cloud.logging.Logger;
import com.cloud.logging.UrlEncoder;
import com.cloud.logging.XmlUtils2;
import com.cloud.reader.ApplicationInit;
import com.cloud.reader.common.PayUrlBuilder;
import com.cloud.reader.common.UrlUtils;
import com.cloud.reader.common.net.NdDataHandler;
import com.cloud.reader.common.net.ResultCallback;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.util.DeviceIdUtils;
import com.toutiao.reader.R;
import com.obnoren.protocol.binary.NdPersonalData;
import com.obnoren.protocol.binary.NdResultData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PersonalUtils {

    /**
     * Entries with the temp1 template open their data in the book shop. All others, including a
     * null entry, start MetaDetailActivity with the caller's extras plus the entry under
     * meta_data. Entries from loadEntries are set to auto, so they take the detail-activity path.
     * A null activity does nothing.
     */
    public static void openEntry(Activity activity, NdPersonalData.Entry entry, Bundle args) {
        if (activity != null) {
            if (entry != null && entry.templet == NdPersonalData.Entry.Templet.temp1) {
                AppUtils.openInBookShop(activity, entry.data);
            } else {
                Intent intent = new Intent(activity, MetaDetailActivity.class);
                if (args != null) {
                    intent.putExtras(args);
                }
                intent.putExtra("meta_data", entry);
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Appends each parameter that has a non-empty key as &key=value after the common-parameter
     * URL; a null value gives an empty value, and nothing is URL-encoded here. Example: qt 7 with
     * page=2 ends in &page=2. Parameters follow the ContentValues iteration order, which is not
     * guaranteed to be insertion order.
     */
    public static String buildAccountUrl(int qt, ContentValues params) {
        StringBuilder urlBuilder = new StringBuilder();
        // 初始化url
        urlBuilder.append(UrlUtils.withCommonParams("Service/AccountInfoService.aspx?qt=" + qt));
        // 处理参数
        if (params != null && params.size() > 0) {
            Set<Map.Entry<String, Object>> valueSet = params.valueSet();
            for (Map.Entry<String, Object> entry : valueSet) {
                if (entry != null) {
                    String paramKey = entry.getKey();
                    if (!TextUtils.isEmpty(paramKey)) {
                        Object paramValue = entry.getValue();
                        urlBuilder.append("&").append(paramKey).append("=").append(paramValue == null ? "" : paramValue.toString());
                    }
                }
            }
        }
        return urlBuilder.toString();
    }

    /**
     * Same parameter handling as buildAccountUrl, but it starts from an absolute host address
     * instead of a relative service path.
     */
    public static String buildContentUrl(int qt, ContentValues params) {
        StringBuilder urlBuilder = new StringBuilder();
        // 初始化url
        urlBuilder.append(UrlUtils.withCommonParams("http://content.example/Service/AccountInfoService.aspx?qt=" + qt));
        // 处理参数
        if (params != null && params.size() > 0) {
            Set<Map.Entry<String, Object>> valueSet = params.valueSet();
            for (Map.Entry<String, Object> entry : valueSet) {
                if (entry != null) {
                    String paramKey = entry.getKey();
                    if (!TextUtils.isEmpty(paramKey)) {
                        Object paramValue = entry.getValue();
                        urlBuilder.append("&").append(paramKey).append("=").append(paramValue == null ? "" : paramValue.toString());
                    }
                }
            }
        }
        return urlBuilder.toString();
    }

    /**
     * 加载个人中心的列表项.
     */
    public static ArrayList<NdPersonalData.Entry> loadEntries() {
        // Starts as an empty list, so a failed parse or a resource with no item elements returns
        // an empty list rather than null.
        ArrayList<NdPersonalData.Entry> entries = new ArrayList<NdPersonalData.Entry>(0);
        Document document = XmlUtils2.parseStream(ApplicationInit.appContext.getResources().openRawResource(R.raw.metadata_personal));
        if (document != null) {
            List<Element> itemNodes = XmlUtils2.findElements(document.getDocumentElement(), "item");
            if (itemNodes != null && !itemNodes.isEmpty()) {
                entries = new ArrayList<NdPersonalData.Entry>(itemNodes.size());
                for (Element itemNode : itemNodes) {
                    if (itemNode != null) {
                        NdPersonalData.Entry entry = new NdPersonalData.Entry();
                        // Every loaded entry gets the auto template; the XML does not set it.
                        entry.templet = NdPersonalData.Entry.Templet.auto;
                        entry.code = XmlUtils2.findText(itemNode, "code");
                        entry.alias = XmlUtils2.findText(itemNode, "alias");
                        entry.title = XmlUtils2.findText(itemNode, "title");
                        String iconName = XmlUtils2.findText(itemNode, "icon");
                        // The icon text names a drawable resource; getIdentifier returns 0 when no
                        // drawable of that name exists, and the default icon is used instead.
                        int iconResId = ApplicationInit.appContext.getResources().getIdentifier(iconName, "drawable", ApplicationInit.appContext.getPackageName());
                        if (iconResId == 0) {
                            iconResId = R.drawable.flavor_icon;
                        }
                        entry.iconResId = iconResId;
                        entry.data = XmlUtils2.findText(itemNode, "data");
                        entries.add(entry);
                    }
                }
            }
        }
        return entries;
    }

    /**
     * qt=2003
     * 信息互动_发送信息.
     */
    public static void sendMessage(
            NdDataHandler netClient, String sendId, String nickName, String content,
            ResultCallback<NdResultData> callback) {
        if (netClient != null) {
            // All three fields are required; if any is empty, the callback gets onProgress(2003,
            // -104, null) and no request is made.
            if (TextUtils.isEmpty(sendId) || TextUtils.isEmpty(nickName)
                    || TextUtils.isEmpty(content)) {
                if (callback != null) {
                    callback.onProgress(2003, -104, null);
                }
                return;
            }
            // Nickname and content are URL-encoded as UTF-8; if encoding throws, the error is
            // logged and the raw text is sent. sendId is appended unencoded.
            try {
                nickName = UrlEncoder.encode(nickName, "utf-8");
                content = UrlEncoder.encode(content, "utf-8");
            } catch (Exception e) {
                Logger.error(e);
            }
            if (!TextUtils.isEmpty(sendId)) {
                StringBuilder urlBuilder = new StringBuilder(PayUrlBuilder.getAccountUrl2003());
                urlBuilder.append("&sendid=").append(sendId)
                        .append("&nickname=").append(nickName)
                        .append("&content=").append(content);
                netClient.requestQt(2003,
                        urlBuilder.toString(), null, callback);
            }
        }
    }

    /**
     * qt=2004
     * 信息互动_确认收到信息.
     */
    public static void confirmRecord(NdDataHandler netClient, String sendId, String recId,
                                     ResultCallback<NdResultData> callback) {
        if (netClient != null) {
            // Only sendId is required; a null recId is formatted into the URL as the text null.
            if (TextUtils.isEmpty(sendId)) {
                if (callback != null) {
                    callback.onProgress(2004, -104, null);
                }
                return;
            }
            if (!TextUtils.isEmpty(sendId)) {
                String url = String.format("%1$s&sendid=%2$s&recid=%3$s", PayUrlBuilder.getAccountUrl2004(), sendId, recId);
                netClient.requestQt(2004, url, null, callback);
            }
        }
    }

    /**
     * qt=3001
     * 删除通知信息_更新.
     */
    public static void updateAutoItem(NdDataHandler netClient, String autoId,
                                      String sendId, String recId, ResultCallback<NdResultData> callback) {
        if (netClient != null) {
            // Only autoId is checked; sendId and recId go into the URL as given.
            if (TextUtils.isEmpty(autoId)) {
                if (callback != null) {
                    callback.onProgress(3001, -104, null);
                }
                return;
            }
            if (!TextUtils.isEmpty(autoId)) {
                String url = String.format("%1$s&autoid=%2$s&sendid=%3$s&recid=%4$s",
                        PayUrlBuilder.getAccountUrl3001(), autoId, sendId, recId);
                netClient.requestQt(3001, url, null, callback);
            }
        }
    }

    /**
     * qt=3002
     * 删除通知信息_删除.
     */
    public static void deleteAutoItem(NdDataHandler netClient, String autoId,
                                      String sendId, String recId, ResultCallback<NdResultData> callback) {
        if (netClient != null) {
            // Here sendId and recId are required while autoId is not checked, the reverse of
            // updateAutoItem.
            if (TextUtils.isEmpty(sendId) || TextUtils.isEmpty(recId)) {
                if (callback != null) {
                    callback.onProgress(3002, -104, null);
                }
                return;
            }
            String url = String.format("%1$s&autoid=%2$s&sendid=%3$s&recid=%4$s",
                    PayUrlBuilder.getAccountUrl3002(), autoId, sendId, recId);
            netClient.requestQt(3002, url, null, callback);
        }
    }

    /**
     * qt=3003
     */
    public static void clearHistory(NdDataHandler netClient,
                                    ResultCallback<NdResultData> callback) {
        if (netClient != null) {
            // Sends the base URL with no added parameters; nothing is sent when netClient is null.
            netClient.requestQt(3003, PayUrlBuilder.getAccountUrl3003(), null, callback);
        }
    }

    /**
     * Returns false when c is 1000000 or 1000001 or s is 99999, and true for every other input,
     * including null codes.
     */
    public static boolean isValidResult(String c, String s) {
        return !("1000000".equals(c)
                || "99999".equals(s) || "1000001".equals(c));
    }


    /**
     * Same as isValidResult but also rejects a c of 1000002, the code isPendingCode matches, so a
     * pending result counts as not valid here.
     */
    public static boolean isValidResultWithRetry(String c, String s) {
        return !("1000000".equals(c)
                || "99999".equals(s) || "1000001".equals(c) || "1000002".equals(c));
    }

    /**
     * Looks only at c; s is ignored.
     */
    public static boolean isPendingCode(String c, String s) {
        //检测中
        return "1000002".equals(c);
    }


    /**
     * qt=3004
     * 获取资源列表.
     *
     * @param resType 1 正版，2 盗版
     */
    public static void fetchBookResource(NdDataHandler netClient, String bookId, int resType,
                                         NdDataHandler.RequestParams localParams,
                                         ResultCallback<NdResultData> callback) {
        // resType is formatted with %d and the device id is added as imei; bookId goes in
        // unencoded. localParams is passed to requestQt unchanged.
        if (netClient != null) {
            String url = String.format("%1$s&bookid=%2$s&resType=%3$d&imei=%4$s", PayUrlBuilder.getAccountUrl3004(),
                    bookId, resType, DeviceIdUtils.getDeviceId());
            netClient.requestQt(3004, url, localParams, callback);
        }
    }

    /**
     * qt=3005
     * 小说替换取地址.
     *
     * @param resType 1 正版，2 盗版
     */
    public static void fetchResource(NdDataHandler netClient, int resType,
                                     NdDataHandler.RequestParams localParams, ResultCallback<NdResultData> callback) {
        // Same URL and request pattern as fetchBookResource, without a book id.
        if (netClient != null) {
            String url = String.format("%1$s&resType=%2$d&imei=%3$s", PayUrlBuilder.getAccountUrl3005(),
                    resType, DeviceIdUtils.getDeviceId());
            netClient.requestQt(3005, url, localParams, callback);
        }
    }
}
