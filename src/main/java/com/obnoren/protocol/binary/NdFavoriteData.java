/*
 * Parses a paged favorites list into optional pagination and a list of entries. Each entry has an
 * id, a name, an author, a cname, an image URL and an action URL. The reader passes through three
 * nested records, each behind a nonzero count: outer, list, and an optional page record. Entries
 * are read inside the list record after the page record. Entry equality and hashing use only
 * author, id and name, so entries matching on those three collapse to one in a HashSet.
 */
package com.obnoren.protocol.binary;

import com.obnoren.protocol.binary.netreader.NetReader;

import java.util.ArrayList;

public class NdFavoriteData extends BaseNdData {
    private static final long serialVersionUID = 1L;

    /**
     * Null when the response carries no page record.
     */
    public Pagination pageInfo;

    /**
     * Null if the outer or list record is absent.
     */
    public ArrayList<Entry> entryList;

    public NdFavoriteData(byte[] buf) {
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
            // The outer record wraps everything; a zero count leaves both fields null.
            if (reader.readInt() != 0) {
                reader.recordBegin();  // [1]begin
                // read
                if (reader.readInt() != 0) {
                    // The list record holds the optional page record, then the entry count and the
                    // entries.
                    reader.recordBegin();  // [2]begin
                    // page
                    if (reader.readInt() != 0) {
                        reader.recordBegin();    // [3]begin
                        // page
                        pageInfo = new Pagination();
                        // The page numbers are read as record count, page size, page index and
                        // page count, in that order.
                        pageInfo.recordNum = reader.readInt();
                        pageInfo.pageSize = reader.readInt();
                        pageInfo.pageIndex = reader.readInt();
                        pageInfo.pageNum = reader.readInt();
                        reader.recordEnd();      // [3] end
                    }

                    // entry List start
                    entryList = new ArrayList<Entry>();
                    // entryList already exists here, so a zero count leaves it empty rather than
                    // null.
                    int entryNum = reader.readInt();
                    for (int i = 0; i < entryNum; i++) {
                        reader.recordBegin();
                        Entry entry = new Entry();
                        // Six strings per entry, read in exactly this order.
                        entry.bookID = reader.readString();
                        entry.bookName = reader.readString();
                        entry.authorName = reader.readString();
                        entry.cname = reader.readString();
                        entry.imageUrl = reader.readString();
                        entry.actionUrl = reader.readString();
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
        // An empty start when pageInfo is null, then one line per non-null entry.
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
        public String bookID;
        public String bookName;
        public String authorName;
        public String cname;
        public String imageUrl;
        public String actionUrl;

        /**
         * Folds authorName, bookID and bookName with multiplier 31. With all three null the result
         * is ((31 * 1) * 31) * 31 = 29791.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((authorName == null) ? 0 : authorName.hashCode());
            result = prime * result + ((bookID == null) ? 0 : bookID.hashCode());
            result = prime * result + ((bookName == null) ? 0 : bookName.hashCode());
            return result;
        }

        /**
         * Compares the same three fields as hashCode and treats two nulls as equal. cname,
         * imageUrl and actionUrl are ignored, so two entries that differ only in imageUrl are
         * equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            Entry other = (Entry) obj;
            if (authorName == null) {
                if (other.authorName != null) return false;
            } else if (!authorName.equals(other.authorName)) return false;
            if (bookID == null) {
                if (other.bookID != null) return false;
            } else if (!bookID.equals(other.bookID)) return false;
            if (bookName == null) {
                if (other.bookName != null) return false;
            } else if (!bookName.equals(other.bookName)) return false;
            return true;
        }

        @Override
        public String toString() {
            StringBuilder builder2 = new StringBuilder();
            builder2.append("bookID: ").append(this.bookID);
            builder2.append(", bookName: ").append(this.bookName);
            builder2.append(", authorName: ").append(this.authorName);
            builder2.append(", cname: ").append(this.cname);
            builder2.append(", imageUrl: ").append(this.imageUrl);
            builder2.append(", actionUrl: ").append(this.actionUrl);
            return builder2.toString();
        }

        private NdFavoriteData getOuterType() {
            return NdFavoriteData.this;
        }
    }

}
