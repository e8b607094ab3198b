/*
 * Parses a paged list of resource entries, each with a name, image, level, count, score and two
 * links. Three records are nested, each behind a nonzero count: the outer record, a list record
 * inside it, and an optional page record. The entry list is read inside the list record after the
 * page record. toString prints the page info and then one line per entry.
 */
package com.obnoren.protocol.binary;

import com.obnoren.protocol.binary.netreader.NetReader;

import java.util.ArrayList;

public class NdBookTopData extends BaseNdData {
    private static final long serialVersionUID = 1L;

    /**
     * Null when the response has no page record.
     */
    public Pagination pageInfo;

    /**
     * Null if the outer or list record is absent; an empty list when the list record holds zero
     * entries.
     */
    public ArrayList<Entry> entryList;

    public NdBookTopData(byte[] buf) {
        super(buf);
    }

    @Override
    void parseData(byte[] buf) {
        if (buf == null) {
            return;
        }

        NetReader reader = new NetReader(buf);
        if (reader.headCheck()) {
            resultState = reader.getResult();
            // The outer record wraps everything; a zero count leaves both pageInfo and entryList
            // null.
            if (reader.readInt() != 0) {
                reader.recordBegin();  // [1]begin
                // read
                if (reader.readInt() != 0) {
                    // The list record holds the optional page record followed by the entry count
                    // and the entries.
                    reader.recordBegin();  // [2]begin
                    // page
                    if (reader.readInt() != 0) {
                        reader.recordBegin();    // [3]begin
                        // page
                        pageInfo = new Pagination();
                        // The four page numbers are read in this order: record count, page size,
                        // page index and page count.
                        pageInfo.recordNum = reader.readInt();
                        pageInfo.pageSize = reader.readInt();
                        pageInfo.pageIndex = reader.readInt();
                        pageInfo.pageNum = reader.readInt();
                        reader.recordEnd();      // [3] end
                    }

                    // entry List start
                    int entryNum = reader.readInt();
                    entryList = new ArrayList<Entry>();
                    for (int i = 0; i < entryNum; i++) {
                        reader.recordBegin();
                        Entry entry = new Entry();

                        entry.resName = reader.readString();
                        entry.resImgUrl = reader.readString();
                        // These three numbers arrive as strings and go through Integer.parseInt,
                        // e.g. "12" gives 12. A non-numeric string such as "abc" throws
                        // NumberFormatException out of parseData.
                        entry.readerHeroLevel = Integer.parseInt(reader.readString());
                        entry.readerHeroCount = Integer.parseInt(reader.readString());
                        entry.scoreLeave = Integer.parseInt(reader.readString());
                        entry.actionUrl = reader.readString();
                        entry.readerHeroUrl = reader.readString();

                        entryList.add(entry);
                        reader.recordEnd();
                    }
                    // entry List end

                    reader.recordEnd(); // [2]end
                }
                // Closes the outer record even when the list record was absent.
                reader.recordEnd(); // [1]end
            }
        } else {
            resultState = reader.getResult();
            errMsg = reader.getErrorMsg();
        }
    }

    @Override
    public String toString() {
        // Starts from an empty string when there is no page info, then appends one line per
        // non-null entry.
        StringBuilder sb = new StringBuilder(pageInfo == null ? "" : pageInfo.toString());
        sb.append("\n");

        if (entryList != null && !entryList.isEmpty()) {
            for (Entry entry : entryList) {
                if (entry != null) {
                    sb.append(entry.toString());
                    sb.append("\n");
                }
            }
        }
        return sb.toString();
    }

    public class Entry {
        public String resName;
        public String resImgUrl;
        public int readerHeroLevel;
        public String readerHeroUrl;
        public int readerHeroCount;
        public int scoreLeave;
        public String actionUrl;

        /**
         * Uses only resName, consistent with equals; a null name contributes 0, giving 31 * 1 + 0
         * = 31.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((resName == null) ? 0 : resName.hashCode());
            return result;
        }

        /**
         * Two entries are equal exactly when their resName values are equal or both null. Every
         * other field is ignored, and the getClass check rejects objects of any other class.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            Entry other = (Entry) obj;
            if (resName == null) {
                if (other.resName != null) return false;
            } else if (!resName.equals(other.resName)) return false;
            return true;
        }

        @Override
        public String toString() {
            StringBuilder builder2 = new StringBuilder();
            builder2.append("resName: ").append(this.resName);
            builder2.append(", resImgUrl: ").append(this.resImgUrl);
            builder2.append(", readerHeroLevel: ").append(this.readerHeroLevel);
            builder2.append(", readerHeroUrl: ").append(this.readerHeroUrl);
            builder2.append(", readerHeroCount: ").append(this.readerHeroCount);
            builder2.append(", scoreLeave: ").append(this.scoreLeave);
            builder2.append(", actionUrl: ").append(this.actionUrl);
            return builder2.toString();
        }

        private NdBookTopData getOuterType() {
            return NdBookTopData.this;
        }
    }

}
