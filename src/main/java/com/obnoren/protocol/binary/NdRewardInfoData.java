/*
 * Decodes one reward record from a binary response: user name, coin, pay number and image URL, all
 * kept as strings. A failed head check stores the result state and error message instead.
 */
package com.obnoren.protocol.binary;

import com.obnoren.protocol.binary.netreader.NetReader;

public class NdRewardInfoData extends BaseNdData {
	private static final long serialVersionUID = 1L;
	public String userName;
	public String coin;
	public String payNum;
	public String imgUrl;
	
	
	public NdRewardInfoData(byte[] datas) {
		super(datas);
	}

	@Override
	void parseData(byte[] b) {
		if (null != b) {
			NetReader reader = new NetReader(b);
			if (reader.headCheck()) {
				resultState = reader.getResult();
				int nums = reader.readInt();
				if (nums != 0) {
					reader.recordBegin();
					int resultCount = reader.readInt();
					// The four strings are read directly without their own recordBegin, unlike the
					// nested records in the sibling parsers; a zero count leaves them null.
					if (resultCount != 0) {
						userName = reader.readString();
						coin = reader.readString();
						payNum = reader.readString();
						imgUrl = reader.readString();
					}
					reader.recordEnd();
				}
			} else {
				resultState = reader.getResult();
				errMsg = reader.getErrorMsg();
			}
		}
	}
}
