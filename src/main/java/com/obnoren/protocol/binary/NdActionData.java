/*
 * Parses an action result response. After the header check it reads one record holding the action
 * header, a message, the new-status counters, a form entity and an error message. If the check
 * fails, it takes the error state instead. Form info is read after either path, and toString
 * reports the message and counter fields.
 */
package com.obnoren.protocol.binary;

import com.obnoren.protocol.binary.netreader.NetReader;

/**
 * 请求返回的信息
 */
@SuperTable(version = 7)
public class NdActionData extends SuperStyleFormData {
    public static final String KEY_ACTION_DATA = "action_data";
    private static final long serialVersionUID = 1L;

    public String message;

    public boolean isActionNewStatus;
    public long actionNewCount;
    public String actionNewCountString;
    public int actionNewStatus;
    public String errorMessage;


    public NdActionData(byte[] buf) {
        super(buf);
    }


    @Override
    void parseData(byte[] buf) {
        // A null buffer leaves defaults and skips the form info read.
        if (buf == null) {
            return;
        }
        NetReader reader = new NetReader(buf);
        if (reader.headCheck()) {
            resultState = reader.getResult();
            if (reader.readInt() != 0) {
                reader.recordBegin();
                actionId = reader.readString();
                applicationId = reader.readString();
                nextUpdateTimeSpan = reader.readInt();
                message = reader.readString();

                actionNewStatus = reader.readInt();
                // Any nonzero status counts as true, e.g. 2 gives true; the raw int stays in
                // actionNewStatus.
                isActionNewStatus = actionNewStatus != 0;
                // A 64-bit read, unlike the 32-bit ints around it.
                actionNewCount = reader.readInt64();
                actionNewCountString = reader.readString();
                // parseFormEntity consumes its part from the same reader between the count string
                // and errorMessage, so those two reads must stay on either side of it.
                parseFormEntity(reader);
                errorMessage = reader.readString();
                reader.recordEnd();
            }
        } else {
            resultState = reader.getResult();
            errMsg = reader.getErrorMsg();
        }

        formInfo = reader.readFormInfo();

    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());

        sb.append("message: ").append(message).append(", ");

        sb.append("isActionNewStatus: ").append(isActionNewStatus).append(", ");
        sb.append("actionNewCount: ").append(actionNewCount).append(", ");
        sb.append("actionNewCountString: ").append(actionNewCountString);
        return sb.toString();
    }

}
