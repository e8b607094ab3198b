/*
 * Decodes a binary reply into a list of recommendation entries by reading a length-prefixed run of
 * nested records after the shared record fields. When the list is non-empty, one divider entry is
 * appended at the end. RecommandEntry holds each entry's values plus a viewType that tells a
 * normal row from that divider.
 */
package com.obnoren.protocol.binary;

import com.obnoren.protocol.binary.netreader.NetReader;

import java.util.ArrayList;

/**
 * 推荐条目数据集合
 */
public class SlideRecommandData extends SuperByteNdData {

    private static final long serialVersionUID = 1L;
    public ArrayList<RecommandEntry> recommandEntryList;

    public SlideRecommandData(byte[] data) {
        super(data);
    }

    @Override
    void parseData(byte[] data) {
        if (data != null) {
            NetReader nr = new NetReader(data);
            if (nr.headCheck()) {
                resultState = nr.getResult();
                int flag = nr.readInt();
                // A zero flag skips the record, so recommandEntryList stays null and toString
                // prints ** instead.
                if (flag != 0) {
                    nr.recordBegin();
                    actionId = nr.readString();
                    applicationId = nr.readString();
                    nextUpdateTimeSpan = nr.readInt();
                    recommandEntryList = new ArrayList<RecommandEntry>();
                    // Count of nested entry records; zero or a negative value runs no iterations
                    // and leaves the list empty with no divider.
                    int len = nr.readInt();
                    for (int i = 0; i < len; i++) {
                        // Each entry is its own nested record, so a begin and end pair wraps every
                        // iteration, and the fields are read in wire order.
                        nr.recordBegin();
                        RecommandEntry entry = new RecommandEntry();
                        entry.id = nr.readInt64();
                        entry.imgSrc = nr.readString();
                        entry.title = nr.readString();
                        entry.content = nr.readString();
                        entry.href = nr.readString();
                        entry.type = nr.readInt();
                        recommandEntryList.add(entry);
                        nr.recordEnd();
                    }
                    // The divider goes last, so three parsed entries give a list of four items;
                    // the divider's data fields stay at their defaults.
                    if (!recommandEntryList.isEmpty()){
                        // 添加分割线
                        RecommandEntry dividerEntry = new RecommandEntry();
                        dividerEntry.viewType = RecommandEntry.VIEW_TYPE_DIVIDER;
                        recommandEntryList.add(dividerEntry);
                    }
                    nr.recordEnd();
                }
            } else {
                resultState = nr.getResult();
                errMsg = nr.getErrorMsg();
            }
            // Form info is read after either branch, including when the header check failed.
            formInfo = nr.readFormInfo();
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("entryList: ").append(recommandEntryList == null ? "**" : recommandEntryList);
        return sb.toString();
    }

    /**
     * Inner non-static class, so each entry keeps a reference to its enclosing data object.
     */
    public class RecommandEntry {

        public static final int VIEW_TYPE_NORMAL = 0;
        public static final int VIEW_TYPE_DIVIDER = 1;
        public static final int VIEW_TYPE_COUNT = 2;

        public long id;
        public String imgSrc;
        public String title;
        public String content;
        public String href;
        public int type;

        public int viewType = VIEW_TYPE_NORMAL;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("id: ").append(id)
              .append(", imgSrc: ").append(imgSrc)
              .append(", title: ").append(title)
              .append(", content: ").append(content)
              .append(", href: ").append(href)
              .append(", type: ").append(type);
            return sb.toString();
        }
    }
}
