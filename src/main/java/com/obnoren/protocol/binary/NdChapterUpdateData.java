/*
 * Parses a chapter update response into a list of ChapterInfo, one record per book. Each record
 * holds ids, names, a link, a full flag, an update time and a chapter number. After the header
 * check it reads the action header and the counted list inside one record; otherwise it takes the
 * error state. Form info is read after either path.
 */
package com.obnoren.protocol.binary;

import com.obnoren.protocol.binary.netreader.NetReader;

import java.util.ArrayList;

public class NdChapterUpdateData extends SuperByteNdData {
    private static final long serialVersionUID = 1L;

    public ArrayList<ChapterInfo> chapterInfoList;

    public NdChapterUpdateData(byte[] buffer) {
        super(buffer);
    }

    @Override
    void parseData(byte[] buf) {
        NetReader reader = new NetReader(buf);
        if (reader.headCheck()) {
            resultState = reader.getResult();
            // A zero record count leaves chapterInfoList null.
            if (reader.readInt() != 0) {
                reader.recordBegin();
                actionId = reader.readString();
                applicationId = reader.readString();
                nextUpdateTimeSpan = reader.readInt();
                // Created only inside the record, so the list is empty, not null, when the chapter
                // count is zero.
                chapterInfoList = new ArrayList<ChapterInfo>();
                int count = reader.readInt();
                for (int i = 0; i < count; i++) {
                    reader.recordBegin();
                    ChapterInfo chapterInfo = new ChapterInfo();
                    chapterInfo.bookID = reader.readString();
                    chapterInfo.lastChapterID = reader.readString();
                    chapterInfo.lastChapterName = reader.readString();
                    chapterInfo.bookName = reader.readString();
                    chapterInfo.href = reader.readString();
                    // The full flag arrives as a string rather than an int and goes to
                    // parseBoolean as is.
                    chapterInfo.isFull = parseBoolean(reader.readString());
                    chapterInfo.lastUpdateTime = reader.readString();
                    // Kept as the raw string; no numeric parsing is applied.
                    chapterInfo.chapterNum = reader.readString();
                    chapterInfoList.add(chapterInfo);
                    reader.recordEnd();
                }
                reader.recordEnd();
            }
        } else {
            resultState = reader.getResult();
            errMsg = reader.getErrorMsg();
        }

        // Read after the record on both the success and the error path.
        formInfo = reader.readFormInfo();
    }

    public class ChapterInfo extends Args {
        private static final long serialVersionUID = 1L;
        public String bookID;
        public String lastChapterID;
        public String lastChapterName;
        public String bookName;
        public String href;
        public boolean isFull;
        public String lastUpdateTime;
        public String chapterNum;

        /**
         * Lists every field in declaration order.
         */
        @Override
        public String toString() {
            return "ChapterInfo [bookID=" + bookID + ", lastChapterID=" + lastChapterID + ", lastChapterName=" + lastChapterName + ", bookName=" + bookName + ", href=" + href + ", isFull=" + isFull + ", lastUpdateTime=" + lastUpdateTime + ", chapterNum=" + chapterNum + "]";
        }
    }
}
