/*
 * Decodes a hot-search response from a byte array into a title, a "more" link, a list of hot keys
 * and a column count. parseData reads every field in turn from one NetReader, so the order of the
 * reads must match the byte layout. When the head check fails, only the result state and error
 * message are kept. Form info is read last in either case.
 */
package com.obnoren.protocol.binary;

import com.obnoren.protocol.binary.netreader.NetReader;

import java.util.ArrayList;

/**
 * 
 * @brief 热搜数据
 *
 */
public class NdHotSearchData extends SuperByteNdData {
	
	private static final long serialVersionUID = 1L;
	
	/** 热搜标题 */
	public String title;
	
	/** 查看更多连接 */
	public String moreUrl;

	/** 热搜列表 */
	public ArrayList<HotKey> searchHotList;

	/** 展示的列数 */
	public int rowCol;
	
	public NdHotSearchData(byte[] src) {
		super(src);
	}

	@Override
	void parseData(byte[] src) {
		NetReader reader = new NetReader(src);
		if (reader.headCheck()) {
			resultState = reader.getResult();
			// A zero flag skips the whole body, leaving title, moreUrl and searchHotList null and
			// rowCol at 0.
			if (reader.readInt() != 0) {// Start pack
				reader.recordBegin();
				actionId = reader.readString();
				applicationId = reader.readString();
				nextUpdateTimeSpan = reader.readInt();
				title = reader.readString();
				moreUrl = reader.readString();
				
				int eSum;
				searchHotList = new ArrayList<NdHotSearchData.HotKey>();
				eSum = reader.readInt();
				for (int k = 0; k < eSum; k++) {
					reader.recordBegin();
					HotKey hk = new HotKey();
					hk.name = reader.readString();
					hk.href = reader.readString();
					// Only the value 1 marks a key as hot; 0, 2 or any other value gives false.
					hk.isShowHot = (reader.readInt() == 1);
					hk.type = NdDataConst.HotKeyType.toHotKeyType(reader.readInt());
					searchHotList.add(hk);
					reader.recordEnd();
				}
				// rowCol comes after the list in the stream, so it can only be read once all eSum
				// entries have been consumed.
				rowCol = reader.readInt();
				reader.recordEnd();
			}
		} else {// Head check fail
			resultState = reader.getResult();
			this.errMsg = reader.getErrorMsg();
		}
		formInfo = reader.readFormInfo();
	}
	
	public static class HotKey extends Args {
		
		private static final long serialVersionUID = 1L;
		
		public String name;
		public String href;
		public boolean isShowHot;
		public NdDataConst.HotKeyType type;
	}
}
