/*
 * Parses a list of book push entries, each a book id and a status, into dataList after the shared
 * header fields. Each entry sits in its own record, and the whole body is one enclosing record.
 * Null input returns at once, so formInfo is then not read.
 */
package com.obnoren.protocol.binary;

import com.obnoren.protocol.binary.netreader.NetReader;

import java.util.ArrayList;

// 推荐列表更新提醒
public class BookPushListData extends SuperByteNdData {
    private static final long serialVersionUID = 1L;

    public ArrayList<BookPushInfo> dataList;

    public BookPushListData(byte[] data) {
        super(data);
    }

    @Override
    protected void parseData(byte[] data) {
        if (data == null) {
            return;
        }

        NetReader oReader = new NetReader(data);
        if (oReader.headCheck()) {
            resultState = oReader.getResult();
            if (oReader.readInt() != 0) {
                oReader.recordBegin();
                actionId = oReader.readString();
                applicationId = oReader.readString();
                nextUpdateTimeSpan = oReader.readInt();

                // The list is created before the count is read, so a body with no entries leaves
                // an empty list; it stays null when the flag is zero or the head check fails.
                dataList = new ArrayList<BookPushInfo>();
                int iPushListCount = oReader.readInt();
                for (int i = 0; i < iPushListCount; ++i) {
                    oReader.recordBegin();

                    BookPushInfo bookPushInfo = new BookPushInfo();
                    bookPushInfo.bookId = oReader.readString();
                    // A status of 1 maps to true and any other value maps to false.
                    bookPushInfo.status = parseBoolean(oReader.readInt() + "");
                    dataList.add(bookPushInfo);

                    oReader.recordEnd();
                }
                oReader.recordEnd();
            }
        } else {
            resultState = oReader.getResult();
            errMsg = oReader.getErrorMsg();
        }
        formInfo = oReader.readFormInfo();
    }

    public static class BookPushInfo extends Args {
        private static final long serialVersionUID = 1L;
        public String bookId;
        public boolean status;

        @Override
        public String toString(){
            return "BookPushInfo [bookId=" + bookId + ",status=" + status + "]";
        }
    }
}
