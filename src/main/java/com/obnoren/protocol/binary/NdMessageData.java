package com.obnoren.protocol.binary;

import android.text.TextUtils;
import android.util.Log;

import com.obnoren.protocol.binary.netreader.NetReader;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class NdMessageData extends BaseNdData {

	private static final long serialVersionUID = 1L;

	private static final String TAG = "NdMessageData";
	
	public static final int STATE_READED = 0;
	public static final int STATE_UNREAD = 1;
	
	public Pagination pageInfo;
	
	public ArrayList<Entry> entryList;
	
	private SimpleDateFormat dataFormat;

	public NdMessageData(byte[] src) {
		super(src);
	}

	@Override
	void parseData(byte[] src) {
		// Incoming times are parsed with this pattern; slash-separated dates are turned into this
		// dash form first.
		dataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		// A null src leaves resultState, pageInfo and entryList untouched, so entryList can still
		// be null.
		if (src != null) {
			NetReader reader = new NetReader(src);
			if (reader.headCheck()) {
				resultState = reader.getResult();
				if (reader.readInt() != 0) {// Start pack
					reader.recordBegin();
					if (reader.readInt() != 0) {// Start variable
						reader.recordBegin();
						// pageInfo is optional. When its flag is 0 it stays null and the entry
						// count is read next.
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
						// Created even for a zero count, so entryList is never null once the
						// variable block is present.
						entryList = new ArrayList<NdMessageData.Entry>();

						if (eSum != 0) {
							for (int i = 0; i < eSum; i++) {
								reader.recordBegin();
								Entry entry = new Entry();
								entry.autoId = reader.readString();
								entry.sendId = reader.readString();
								entry.sendNickName = reader.readString();
								entry.sendHeadImg = reader.readString();
								entry.recId = reader.readString();
								entry.recNickName = reader.readString();
								entry.recHeadImg = reader.readString();
								entry.content = reader.readString();
								entry.status = parseInt(reader.readString());
								
								String time = reader.readString();
								// An empty time, or one that fails to parse, leaves sendTime at
								// -1. Parse failures are logged, not thrown.
								if (!TextUtils.isEmpty(time)) {
									try {
										// Swapping slashes for dashes lets yyyy/MM/dd HH:mm:ss
										// values parse with the same format.
										time = time.replace('/', '-');
										Date date = dataFormat.parse(time);
										if (date != null) {
											entry.sendTime = date.getTime();
										}
									} catch (Exception e) {
										Log.e(TAG, "[setEntryData]: "+e.getMessage()+", "+time, e);
									}
								}
								
								entry.noReadCount = parseInt(reader.readString());
								entry.shortSendTime = reader.readString();
								// The int is passed to parseBoolean in its decimal string form.
								entry.isSysMessage = parseBoolean(reader.readInt() + "");
								
								entryList.add(entry);
								reader.recordEnd();
							}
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

	/**
	 * 
	 * @brief: 聊天信息记录
	 */
	public static class Entry implements Serializable {
		
		private static final long serialVersionUID = 1L;
		
		public static final String TAG_AUTOID_SENDED = "__msg_sended";

		public static final String TAG_AUTOID_WAITTING_SEND = "__msg_waitting_send";
		
		/** 消息自动ID */
		public String autoId;

		/** 发送者ID */
		public String sendId;

		/**发送者昵称*/
		public String sendNickName;

		/** 发送者头像 */
		public String sendHeadImg;

		/** 接收者ID */
		public String recId;

		/**接收者昵称*/
		public String recNickName;

		/** 接收者头像 */
		public String recHeadImg;
		
		/** 消息内容 */
		public String content;

		/** 消息状态 （0=已读，1=未读）*/
		public int status;

		/** 发送时间，由 yyyy-MM-dd HH:mm:ss 格式的字符串解析而来*/
		public long sendTime = -1;
		
		/**未读消息条数*/
		public int noReadCount;

		/** 日期时间格式：小格式，如12：00*/
		public String shortSendTime;

		/** 是否在消息显示信息时间，默认不显示 */
		public boolean isShowSendTime;
		
		/** 是否为系统消息*/
		public boolean isSysMessage;
		
		/** 消息标记 */
		public int flag;
		
		/** 是否允许重新发送 */
		public boolean reSendEnable = true;

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((autoId == null) ? 0 : autoId.hashCode());
			result = prime * result + ((recId == null) ? 0 : recId.hashCode());
			result = prime * result + ((sendId == null) ? 0 : sendId.hashCode());
			result = prime * result + (int) (sendTime ^ (sendTime >>> 32));
			result = prime * result + ((shortSendTime == null) ? 0 : shortSendTime.hashCode());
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
			if (autoId == null) {
				if (other.autoId != null)
					return false;
			} else if (!autoId.equals(other.autoId))
				return false;
			if (recId == null) {
				if (other.recId != null)
					return false;
			} else if (!recId.equals(other.recId))
				return false;
			if (sendId == null) {
				if (other.sendId != null)
					return false;
			} else if (!sendId.equals(other.sendId))
				return false;
			return true;
		}
		
		/**
		 * @brief: <b>发送的信息是否一样。</b>
		 */
		public boolean equalSendMessage(Entry other) {
			if (this == other)
				return true;
			if (this == null || other == null)
				return false;
			if (sendId == null) {
				if (other.sendId != null)
					return false;
			} else if (!sendId.equals(other.sendId))
				return false;
			if (recId == null) {
				if (other.recId != null)
					return false;
			} else if (!recId.equals(other.recId))
				return false;
			if (content == null) {
				if (other.content != null)
					return false;
			} else if (!content.equals(other.content))
				return false;
			return true;
		}
		
		@Override
		public Entry clone() {
			Entry c = new Entry();
			c.autoId = autoId;
			c.sendId = sendId;
			c.sendNickName = sendNickName;
			c.sendHeadImg = sendHeadImg;
			c.recId = recId;
			c.recNickName = recNickName;
			c.recHeadImg = recHeadImg;
			c.content = content;
			c.status = status;
			c.sendTime = sendTime;
			c.noReadCount = noReadCount;
			c.shortSendTime = shortSendTime;
			c.isShowSendTime = isShowSendTime;
			c.isSysMessage = isSysMessage;
			c.flag = flag;
			return c;
		}
		
		@Override
		public String toString() {
			return new StringBuilder()
					.append("autoID: ").append(autoId)
					.append(", sendID: ").append(sendId)
					.append(", sendNickName: ").append(sendNickName)
					.append(", sendHeadImg: ").append(sendHeadImg)
					.append(", recID: ").append(recId)
					.append(", recNickName: ").append(recNickName)
					.append(", recHeadImg: ").append(recHeadImg)
					.append(", content: ").append(content)
					.append(", status: ").append(status)
					.append(", SendTime: ").append(sendTime)
					.append(", noReadCount: ").append(noReadCount)
					.append(", shortSendTime: ").append(shortSendTime)
					.append(", isSysMessage: ").append(isSysMessage)
					.toString();
		}
	}
	
	/**
	 * Entries with unread messages sort first, and among them the newer sendTime comes first. For
	 * example, unread entries with times 200 and 100 sort as 200, then 100. An unread entry whose
	 * time never parsed has -1 and goes last among the unread. Entries with no unread messages
	 * compare equal to each other, so a stable sort keeps their order.
	 */
	public static class ChatMSGComparator implements Comparator<Entry> {
		@Override
		public int compare(Entry lhs, Entry rhs) {
			if (lhs.noReadCount > 0 && rhs.noReadCount > 0) {
				if (lhs.sendTime > rhs.sendTime)
					return -1;
				else if (lhs.sendTime < rhs.sendTime)
					return 1;
				else
					return 0;
			} else {
				if (lhs.noReadCount > 0)
					return -1;
				else if (rhs.noReadCount > 0)
					return 1;
				else
					return 0;
			}
		}
	}
}
