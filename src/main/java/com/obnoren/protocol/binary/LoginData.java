/*
 * Parses a login response buffer into public fields. The reader's header check decides the path:
 * either one login record is read into the fields, or the error state and message are taken from
 * the reader. Form info is read after either path. Each read takes the next value from the buffer,
 * so the order of reads is the wire layout, and moving or adding one shifts every later field.
 * toString appends the parsed fields after the superclass text.
 */
package com.obnoren.protocol.binary;

import com.obnoren.protocol.binary.netreader.NetReader;

/**
 * 登录信息
 */
public class LoginData extends SuperByteNdData {
    private static final long serialVersionUID = 1L;

    /**
     * Named values that errorCode, read as the last int of the record, can be compared with.
     */
    public static final int ERROR_CODE_SUCCESS = 0;
    public static final int ERROR_CODE_GET_NEW_ACCOUNT = 1;

    public String sessionId;
    public String nickName;
    public String loginToken;
    public String newuserName;
    public int errorCode;

    public String errorMessage;
    public String token;
    public boolean hassetpsw;
    public String mobilephone;

    public boolean showInfoWindow;
    public String giftCoinMessage;
    public int accountType;
    public String account91;

    public LoginData(byte[] buf) {
        super(buf);
    }

    @Override
    protected void parseData(byte[] buf) {
        // A null buffer leaves every field at its default and skips the form info read as well.
        if (buf == null) {
            return;
        }

        NetReader reader = new NetReader(buf);
        if (reader.headCheck()) {
            resultState = reader.getResult();
            // A zero record count means the header passed but no login record follows; only
            // resultState and form info are then set.
            if (reader.readInt() != 0) {
                reader.recordBegin();
                actionId = reader.readString();
                applicationId = reader.readString();
                nextUpdateTimeSpan = reader.readInt();
                sessionId = reader.readString();
                nickName = reader.readString();
                loginToken = reader.readString();
                newuserName = reader.readString();
                token = reader.readString();
                // The int flag is turned into its decimal text, e.g. 1 becomes "1", because
                // parseBoolean takes a string; showInfoWindow below is read the same way.
                hassetpsw = parseBoolean(reader.readInt() + "");
                mobilephone = reader.readString();

                showInfoWindow = parseBoolean(reader.readInt() + "");
                giftCoinMessage = reader.readString();
                accountType = reader.readInt();
                account91 = reader.readString();

                // errorCode and errorMessage sit at the end of the record, after account91, so
                // they must stay the last two reads.
                errorCode = reader.readInt();
                errorMessage = reader.readString();

                reader.recordEnd();
            }
        } else {
            resultState = reader.getResult();
            errMsg = reader.getErrorMsg();
        }

        // Read after the record is closed, on both the success and the error path.
        formInfo = reader.readFormInfo();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append("sessionId: ").append(sessionId).append(", ");
        sb.append("nickName: ").append(nickName).append(", ");
        sb.append("loginToken: ").append(loginToken).append(", ");
        sb.append("newuserName: ").append(newuserName);
        sb.append("token: ").append(token);
        sb.append("hassetpsw: ").append(hassetpsw);
        sb.append("mobilephone: ").append(mobilephone);

        sb.append("showInfoWindow: ").append(showInfoWindow);
        sb.append("giftCoinMessage: ").append(giftCoinMessage);
        sb.append("accountType: ").append(accountType);
        sb.append("account91: ").append(account91);
        return sb.toString();
    }

}
