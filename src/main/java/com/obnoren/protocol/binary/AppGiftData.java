/*
 * Parses the binary response for a list of app entries into appInfoList, alongside the shared
 * header fields of the base class. After the head check, a flag decides between reading the body
 * and reading the result and error message. Reads follow the wire order exactly, with each entry
 * wrapped in its own record. formInfo is read last on every non-null input.
 */
package com.obnoren.protocol.binary;

import com.obnoren.protocol.binary.netreader.NetReader;

import java.util.ArrayList;

/**
 * @className com.obnoren.protocol.binary.AppGiftData
 * @classUse  获取应用天天送接口
 */
@SuperTable(version = 2)
public class AppGiftData extends SuperByteNdData {

    private static final long serialVersionUID = 1L;

    public ArrayList<AppInfo> appInfoList;

    public AppGiftData(byte[] szData) {
        super(szData);
    }
    @Override
    void parseData(byte[] szData) {
        if (szData != null) {
            NetReader reader = new NetReader(szData);
            // A failed head check skips the body; only the result and error message are taken.
            if (reader.headCheck()) {
                resultState = reader.getResult();
                // A non-zero flag means a body follows. On zero, the result and error message are
                // read instead, as they are when the head check fails.
                if (reader.readInt() != 0) {
                    reader.recordBegin();
                    actionId = reader.readString();
                    applicationId = reader.readString();
                    // Action id, application id and next update time span are read before the
                    // entry count, in this order.
                    nextUpdateTimeSpan = reader.readInt();

                    int size = reader.readInt();
                    // The list is created even for a count of zero, so a parsed body always leaves
                    // a non-null list.
                    appInfoList = new ArrayList<AppInfo>();
                    for (int i = 0; i < size; ++i) {
                        reader.recordBegin();
                        AppInfo appInfo = new AppInfo();
                        appInfo.id = reader.readInt();
                        appInfo.imgSrc = reader.readString();
                        appInfo.href = reader.readString();
                        appInfo.title = reader.readString();
                        appInfo.name = reader.readString();
                        // The entry fields are read as id, imgSrc, href, title, name, actionHref,
                        // coin, tipStr, isYQYL; this must match the stream order.
                        appInfo.actionHref=reader.readString();
                        appInfo.coin = reader.readInt();
                        appInfo.tipStr = reader.readString();
                        appInfo.isYQYL = reader.readInt();
                        appInfoList.add(appInfo);
                        reader.recordEnd();
                    }
                    reader.recordEnd();
                } else {
                    resultState = reader.getResult();
                    errMsg = reader.getErrorMsg();
                }
            } else {
                resultState = reader.getResult();
                errMsg = reader.getErrorMsg();
            }
            // Read after either branch, so formInfo is filled even when the result is an error.
            formInfo = reader.readFormInfo();
        }
    }
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Prints "**" when the list is null, which happens when the body was never read.
        sb.append(", entryList: ").append(appInfoList == null ? "**" : appInfoList);
        return sb.toString();
    }

    /**
     * Inner class rather than a nested static one, so each AppInfo keeps a reference to its
     * enclosing AppGiftData.
     */
    public class AppInfo implements java.io.Serializable {
        public int id;
        public String imgSrc;
        public String href;
        public String title;
        public String name;
        public int coin;
        public String tipStr;
        public int isYQYL;
        public String actionHref;
        @Override
        public String toString() {
            // tipStr and isYQYL are left out of this text.
            return "id: " + id
                    + ", imgSrc: " + imgSrc
                    + ", href: " + href
                    + ", title: " + title
                    + ", name: " + name
                    + ", actionHref: " + actionHref
                    + ", coin: " + coin;
        }
    }
}
