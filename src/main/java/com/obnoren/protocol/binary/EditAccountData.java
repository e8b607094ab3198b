/*
 * Parses the reply to a password change: after the head check and a non-zero body flag, it reads
 * the shared header fields, then the modify state (1 is true) and a message. A zero flag leaves
 * both fields unset, and formInfo is read for any non-null input.
 */
package com.obnoren.protocol.binary;

import com.obnoren.protocol.binary.netreader.NetReader;

// 修改密码接口
public class EditAccountData extends SuperByteNdData {
    private static final long serialVersionUID = 1L;
    public boolean modifyState;
    public String message;
    public EditAccountData(byte[] szData) {
        super(szData);
    }

    @Override
    void parseData(byte[] szData) {
        if (szData != null) {
            NetReader reader = new NetReader(szData);
            if (reader.headCheck()) {
                resultState = reader.getResult();
                if (reader.readInt() != 0) {
                    reader.recordBegin();
                    actionId = reader.readString();
                    applicationId = reader.readString();
                    nextUpdateTimeSpan = reader.readInt();
                    modifyState = parseBoolean(reader.readInt()+"");
                    message = reader.readString();
                    reader.recordEnd();
                }
            } else {
                resultState = reader.getResult();
                errMsg = reader.getErrorMsg();
            }
            formInfo = reader.readFormInfo();
        }
    }
}
