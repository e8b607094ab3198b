/*
 * Decodes a sale listing. After the header come action and application ids, an update interval, a
 * counted list of SaleInfo records (name, value, discount, link) and a status; the status values
 * correspond to the three STATUS constants. formInfo is read last on both the success and the
 * failure path.
 */
package com.obnoren.protocol.binary;

import com.obnoren.protocol.binary.netreader.NetReader;

import java.util.ArrayList;

public class NdSaleData extends SuperByteNdData {
	private static final long serialVersionUID = 1L;

	public static final int STATUS_UNCKECK = 0;
	public static final int STATUS_CHECKED = 1;
	public static final int STATUS_GONE = 2;

	public ArrayList<SaleInfo> dataList;

	public int status;

	public NdSaleData(byte[] data) {
		super(data);
	}

	@Override
	void parseData(byte[] b) {
		// There is no null guard here: b goes straight to NetReader, unlike the sibling parsers.
		NetReader reader = new NetReader(b);
		if (reader.headCheck()) {
			resultState = reader.getResult();
			int count = reader.readInt();
			if (count != 0) {
				reader.recordBegin();
				actionId = reader.readString();
				applicationId = reader.readString();
				nextUpdateTimeSpan = reader.readInt();

				// dataList is created only when the outer count is non-zero; otherwise it stays
				// null, so callers must check it.
				dataList = new ArrayList<SaleInfo>();
				int n = reader.readInt();
				for (int i = 0; i < n; i++) {
					reader.recordBegin();
					SaleInfo saleData = new SaleInfo();
					saleData.name = reader.readString();
					saleData.value = reader.readString();
					saleData.discount = reader.readString();
					saleData.href = reader.readString();
					dataList.add(saleData);
					reader.recordEnd();
				}
				// status follows the list on the wire, so every list record must be fully consumed
				// before this read.
				status = reader.readInt();
				reader.recordEnd();
			}
		} else {
			resultState = reader.getResult();
			errMsg = reader.getErrorMsg();
		}
		// Read whatever the head check returned.
		formInfo = reader.readFormInfo();
	}

	public static class SaleInfo extends Args {
		private static final long serialVersionUID = 1L;
		public String name;
		public String value;
		public String discount;
		public String href;

		public SaleInfo() {
		}

		/**
		 * Builds an entry directly, outside parsing.
		 */
		public SaleInfo(String name, String value, String discount, String href) {
			this.name = name;
			this.value = value;
			this.discount = discount;
			this.href = href;
		}

		@Override
		public String toString() {
			return "SaleInfo [name=" + name + ", value=" + value + ", discount=" + discount + ", href=" + href + "]";
		}

	}
}
