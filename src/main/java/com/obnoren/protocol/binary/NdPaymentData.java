/*
 * Decodes a paged purchase history from a byte array. parseData walks nested sections opened by
 * int flags (pack, variable, optional pagination), then reads a counted list. Each entry carries
 * seven strings in fixed order: bookID, bookName, subName, orderPrice, payTime, actionUrl and
 * yesterPrice. A zero flag skips its section, a failed head check keeps only the result state and
 * error message, and a null source sets nothing.
 */
package com.obnoren.protocol.binary;

import com.obnoren.protocol.binary.netreader.NetReader;

import java.util.ArrayList;

public class NdPaymentData extends BaseNdData {

	private static final long serialVersionUID = 1L;
	
	public Pagination pageInfo;
	
	public ArrayList<Entry> entryList;

	public NdPaymentData(byte[] src) {
		super(src);
	}

	@Override
	void parseData(byte[] src) {
		if (src != null) {
			NetReader reader = new NetReader(src);
			if (reader.headCheck()) {
				resultState = reader.getResult();
				if (reader.readInt() != 0) {// Start pack
					reader.recordBegin();
					// A zero flag here or on the pack leaves entryList null instead of empty.
					if (reader.readInt() != 0) {// Start variable
						reader.recordBegin();
						// pageInfo is read only when its own flag is nonzero; otherwise it stays
						// null and the entry count follows directly.
						if (reader.readInt() != 0) {// Start pageInfo
							reader.recordBegin();
							
							pageInfo = new Pagination();
							pageInfo.recordNum = reader.readInt();
							pageInfo.pageSize = reader.readInt();
							pageInfo.pageIndex = reader.readInt();
							pageInfo.pageNum = reader.readInt();
							
							reader.recordEnd();
						}
						
						int eSum = reader.readInt();
						entryList = new ArrayList<NdPaymentData.Entry>();

						// For example, a count of 3 reads three entries, each wrapped in
						// recordBegin and recordEnd; a count of zero or a negative count gives an
						// empty list.
						for (int i = 0; i < eSum; i++) {
							reader.recordBegin();
							Entry entry = new Entry();
							entry.bookID = reader.readString();
							entry.bookName = reader.readString();
							entry.subName = reader.readString();
							entry.orderPrice = reader.readString();
							entry.payTime = reader.readString();
							entry.actionUrl = reader.readString();
							entry.yesterPrice = reader.readString();
							entryList.add(entry);
							reader.recordEnd();
						}
						reader.recordEnd();
					}
					reader.recordEnd();
				}
			} else {// Head check error
				resultState = reader.getResult();
				this.errMsg = reader.getErrorMsg();
			}
		}
	}

	@Override
	public String toString() {
		// Prints the pagination first, or an empty line if it is absent, then each non-null entry
		// on its own line.
		StringBuilder sb = new StringBuilder(pageInfo == null ? "" : pageInfo.toString()).append("\n");
		if (entryList != null && !entryList.isEmpty()) {
			for (Entry t : entryList) {
				if (t != null) {
					sb.append(t.toString()).append("\n");
				}
			}
		}
		return sb.toString();
	}
	
	public class Entry {
		
		/** 书ID（BID）*/
		public String bookID;
		
		/** 专辑名 */
		public String bookName;
		
		/** 声音名称 */
		public String subName;
		
		/** 购买价格 */
		public String orderPrice;
		
		/** 交易时间 */
		public String payTime;
		
		/** 跳转地址 */
		public String actionUrl;
		
		/** 标价 */
		public String yesterPrice;

		/**
		 * Identity rests on bookID alone: two purchases of the same book with different times or
		 * prices compare equal and hash alike, so a set keeps only one of them.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((bookID == null) ? 0 : bookID.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Entry other = (Entry) obj;
			if (bookID == null) {
				if (other.bookID != null)
					return false;
			} else if (!bookID.equals(other.bookID))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return new StringBuilder().append("bookID: ").append(bookID).append(", bookName: ").append(bookName)
					.append(", subName: ").append(subName).append(", orderPrice: ").append(orderPrice)
					.append(", payTime: ").append(payTime).append(", actionUrl: ").append(actionUrl)
					.append(", yesterPrice").append(yesterPrice).toString();
		}

		private NdPaymentData getOuterType() {
			return NdPaymentData.this;
		}
	}

}
