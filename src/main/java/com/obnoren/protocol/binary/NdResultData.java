/*
 * Decodes a yes/no response. The first string of the record is parsed to a boolean, and when it is
 * false the raw string is kept as the message. On a failed head check, the result state and error
 * message are stored instead.
 */
package com.obnoren.protocol.binary;

import com.obnoren.protocol.binary.netreader.NetReader;

public class NdResultData extends BaseNdData {
	private static final long serialVersionUID = 1L;

	public boolean result;
	public String resultMessage;

	public NdResultData(byte[] datas) {
		super(datas);
	}

	@Override
	void parseData(byte[] b) {
		if (null != b) {
			NetReader reader = new NetReader(b);
			if (reader.headCheck()) {
				resultState = reader.getResult();
				int nums = reader.readInt();
				// A zero count leaves result false and resultMessage null, the same as a missing
				// record.
				if (nums != 0) {
					reader.recordBegin();
					String resultStr = reader.readString();
					result = parseBoolean(resultStr);
					if(!result){
						resultMessage = resultStr;
					}
					reader.recordEnd();

				}
			} else {
				resultState = reader.getResult();
				errMsg = reader.getErrorMsg();
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("result: ").append(result);
		return sb.toString();
	}
}
