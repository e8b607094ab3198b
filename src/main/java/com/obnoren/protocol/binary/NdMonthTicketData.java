/*
 * Decodes a paged list of monthly-ticket records from a byte array. parseData walks nested
 * sections, each opened by an int flag: the pack, then a variable section, then an optional
 * pagination block, then a counted list of entries. A zero flag skips its section. When the head
 * check fails, only the result state and error message are set, and a null source leaves every
 * field untouched.
 */
package com.obnoren.protocol.binary;

import com.obnoren.protocol.binary.netreader.NetReader;

import java.util.ArrayList;

public class NdMonthTicketData extends BaseNdData {

	private static final long serialVersionUID = 1L;
	
	public Pagination pageInfo;
	
	public ArrayList<Entry> entryList;

	public NdMonthTicketData(byte[] src) {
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
					// If this flag or the pack flag is zero, entryList stays null rather than
					// empty, so callers see both null and empty lists.
					if (reader.readInt() != 0) {// Start variable
						reader.recordBegin();
						// A zero flag here leaves pageInfo null, but the entries are still read.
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
						entryList = new ArrayList<NdMonthTicketData.Entry>();

						// A count of zero, or a negative count, reads no entries and leaves an
						// empty list.
						for (int i = 0; i < eSum; i++) {
							reader.recordBegin();
							Entry entry = new Entry();
							entry.resName = reader.readString();
							// The ticket count arrives as a string and is converted with the
							// inherited parseInt.
							entry.ticketCount = parseInt(reader.readString());
							entry.resImg = reader.readString();
							entry.addTime = reader.readString();
							entry.actionUrl = reader.readString();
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
		// Output is the pagination text, or an empty first line when it is null, then one line per
		// non-null entry.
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

		/** 专辑名 */
		public String resName;
		
		/** 月票数 */
		public int ticketCount;
		
		/** 专辑图片 */
		public String resImg;
		
		/** 加入时间 */
		public String addTime;
		
		/** 跳转地址 */
		public String actionUrl;

		/**
		 * Hash and equality use only addTime, resName and ticketCount, so two entries that differ
		 * only in resImg or actionUrl count as the same; both methods must keep the same set of
		 * fields.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((addTime == null) ? 0 : addTime.hashCode());
			result = prime * result + ((resName == null) ? 0 : resName.hashCode());
			result = prime * result + ticketCount;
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
			if (addTime == null) {
				if (other.addTime != null)
					return false;
			} else if (!addTime.equals(other.addTime))
				return false;
			if (resName == null) {
				if (other.resName != null)
					return false;
			} else if (!resName.equals(other.resName))
				return false;
			if (ticketCount != other.ticketCount)
				return false;
			return true;
		}

		@Override
		public String toString() {
			return new StringBuilder().append("resName: ").append(resName).append(", ticketCount: ").append(ticketCount)
					.append(", resImg: ").append(resImg).append(", addTime: ").append(addTime).append(", actionUrl: ")
					.append(actionUrl).toString();
		}

		private NdMonthTicketData getOuterType() {
			return NdMonthTicketData.this;
		}
	}

}
