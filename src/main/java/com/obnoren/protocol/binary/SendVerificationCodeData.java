/*
 * Decodes a binary verification-code reply with NetReader: when the header check passes it reads
 * the shared record fields, then the next send time, send state and message; otherwise it keeps
 * only the result code and error text.
 */
package com.obnoren.protocol.binary;

import com.obnoren.protocol.binary.netreader.NetReader;

/**
 * 短信验证码信息
 * 
 */
public class SendVerificationCodeData extends SuperByteNdData {

	private static final long serialVersionUID = 1L;

	/**
	 * 下次发送验证码的时间
	 */
	public int nextSendTime;

	/**
	 * 发送状态
	 */
	public int sendState;

	/**
	 * 短信发送提示信息
	 */
	public String message;

	public SendVerificationCodeData(byte[] data) {
		super(data);
	}

	@Override
	void parseData(byte[] data) {
		if (data != null) {
			NetReader nr = new NetReader(data);
			if (nr.headCheck()) {
				resultState = nr.getResult();
				int flag = nr.readInt();
				// A zero flag means no record follows, so every field keeps its default value.
				if (flag != 0) {
					nr.recordBegin();
					actionId = nr.readString();
					applicationId = nr.readString();
					nextUpdateTimeSpan = nr.readInt();
					nextSendTime = nr.readInt();
					sendState = nr.readInt();
					message = nr.readString();
					nr.recordEnd();
				}
			} else {
				resultState = nr.getResult();
				errMsg = nr.getErrorMsg();
			}
			formInfo = nr.readFormInfo();
		}

	}
}
