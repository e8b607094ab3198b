/*
 * Decodes a binary response into a user's profile. parseData walks a NetReader through a header
 * check, an outer record and one inner record, reading fields strictly in wire order.
 * parseMetadataEntry then splits the raw metadata string into Entry objects in extendEntryList.
 * Several values arrive as strings and are converted with parseInt, parseFloat and parseBoolean.
 * Some wire fields are read and thrown away only to keep the reader aligned. parseImages reads the
 * score image list from the same reader at the point in the sequence where it is called.
 */
package com.obnoren.protocol.binary;

import android.text.TextUtils;

import com.obnoren.protocol.binary.netreader.NetReader;

import java.io.Serializable;
import java.util.ArrayList;

@SuperTable(version = 3)
public class NdPersonalData extends BaseNdData implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Raw metadata text is kept as input for parseMetadataEntry and for toString; it is not split
	 * until parsing finishes.
	 */
	private String metadata;

	public String account;
	public String nickName;
	public String userHeadImgUrl;
	public int userLevel;
	public String userLevelUrl;
	public int userVipLevel;
	public String userVipLevelUrl;
	public int noReadCount;
	public float userTotalCoin;
	public float userPandaCoin;
	public float userPandaGiftCoin;

	public boolean signIn;

	/**
	 * NdUserMetadata
	 * <p/>
	 * metadata 按半角逗号（“,”）分隔为多个实体属性子串；<br/>
	 * <p/>
	 * 每个子串解析成一个 entry；<br/>
	 * 成员数量不足 5 个的子串被抛弃；<br/>
	 * 成员顺序为：templateID,code,title,iconResURL,data<br/>
	 */
	public ArrayList<Entry> extendEntryList;
	public String orderBy;
	public String vipHint;
	public String vipHintUrl;
	public String userId;
	public int noReadCommentCount;
	public String giftHintUrl;

	public NdDataConst.USexy usexy;// Sex
	public String coinUrl;

	public int score;
	public ArrayList<Image> scoreImgList;
	public String scoreDetailUrl;
	public int notDoTask;
	public String taskUrl;
	public String taskLevel;
	public int noReadQACount;
	public boolean isAuthor;

	public NdPersonalData(byte[] data) {
		super(data);
	}

	@Override
	protected void parseData(byte[] data) {
		if (null != data) {
			NetReader reader = new NetReader(data);
			if (reader.headCheck()) {
				resultState = reader.getResult();
				int dataNums = reader.readInt();
				// A zero outer count means there is no record to read, so all profile fields keep
				// their defaults, but parseMetadataEntry still runs afterwards.
				if (dataNums != 0) {
					reader.recordBegin();

					// The inner count gates the single profile record. The reads below must match
					// wire order exactly, since each read consumes the next value and adding or
					// dropping one shifts every later field.
					int dataCount = reader.readInt();
					if (dataCount != 0) {
						reader.recordBegin();
						account = reader.readString();
						nickName = reader.readString();
						userHeadImgUrl = reader.readString();

						userLevel = parseInt(reader.readString());// 阅读级别
						userVipLevel = parseInt(reader.readString());// 用户VIP级别
						noReadCount = parseInt(reader.readString());// 未读消息

						userTotalCoin = parseFloat(reader.readString());
						userPandaCoin = parseFloat(reader.readString());
						userPandaGiftCoin = parseFloat(reader.readString());

						signIn = parseBoolean(reader.readString());
						metadata = reader.readString();
						// Format: templateID,code,title,iconResURL,data
						orderBy = reader.readString();
						// 未使用的字段
						reader.readString();
						vipHint = reader.readString();
						vipHintUrl = reader.readString();
						userId = reader.readString();// 自增型 用户id
						userLevelUrl = reader.readString();// 阅读级别标志
						userVipLevelUrl = reader.readString();// 用户vip级别标志
						noReadCommentCount = parseInt(reader.readString());// 未读评论数

						giftHintUrl = reader.readString();
						usexy = NdDataConst.USexy.toUSexy(reader.readInt());
						// This value is read and discarded to keep the reader aligned; it is not
						// stored.
						reader.readInt();

						// 跳过未使用的记录
						int count = reader.readInt();
						for (int i = 0; i < count; i++) {
							reader.recordBegin();
							reader.readInt64();
							reader.readString();
							reader.readString();
							reader.readString();
							reader.readString();
							reader.readInt();
							reader.recordEnd();
						}
						coinUrl = reader.readString();// 积分兑换链接
						score = reader.readInt(); // 积分
						scoreImgList = parseImages(reader);// 当前等级下，积分显示图片
						scoreDetailUrl = reader.readString();// 积分明细url
						notDoTask = reader.readInt();// 未完成任务数量
						taskUrl = reader.readString();// 任务url
						taskLevel = reader.readString();
						noReadQACount = reader.readInt();// 未读问答数
						// The int is turned into decimal text so that the same string-based
						// parseBoolean used for the other flags decides it.
						isAuthor = parseBoolean(reader.readInt() + "");// 是否为作者
						reader.recordEnd();
					}
					reader.recordEnd();
				}
			} else {
				resultState = reader.getResult();
				errMsg = reader.getErrorMsg();
			}
		}
		// This runs on every path, including null data and a failed head check; metadata is then
		// null, so nothing is added and extendEntryList stays null.
		parseMetadataEntry();
	}

	/**
	 * Holds one metadata entry; parent and noCount are not set by parseMetadataEntry.
	 */
	public static class Entry implements Serializable {
		private static final long serialVersionUID = 1L;
		public String alias;
		public String code;
		public String title;

		public Templet templet;
		public String iconResURL;
		public String data;
		public int iconResId;
		public int noCount;
		public NdPersonalData parent;

		public enum Templet {
			auto("auto", ""), temp1("1", ""), temp2("2", "Templ2");
			public String code;
			public String tag;

			Templet(String tag, String code) {
				this.tag = tag;
				this.code = code;
			}
		}

		/**
		 * Maps the first entry member to a template: "1" gives temp1, "2" gives temp2, and
		 * anything else, null included, falls back to auto, because equals is called on the
		 * constant tag.
		 */
		public static Templet getTemplet(String tag) {
			if (Templet.temp1.tag.equals(tag)) {
				return Templet.temp1;
			} else if (Templet.temp2.tag.equals(tag)) {
				return Templet.temp2;
			}

			return Templet.auto;
		}
	}

	/**
	 * Splits at top-level commas, then splits each non-empty part again with the one-argument
	 * split. Only parts with at least five members become entries, and members past the fifth are
	 * ignored. Example: members "2","abc","Title","u","d" give templet temp2, code "Templ2" (the
	 * template's own code wins over the second member), alias "abc" and iconResId -1; with "1"
	 * first, code would be "abc". The list is created once with capacity equal to the part count,
	 * and later calls append to it.
	 */
	private void parseMetadataEntry() {
		if (!TextUtils.isEmpty(metadata)) {
			String[] arr = split(metadata, ",");
			if (null != arr && arr.length > 0) {
				if (null == extendEntryList) {
					extendEntryList = new ArrayList<NdPersonalData.Entry>(
							arr.length);
				}
				for (String v : arr) {
					if (!TextUtils.isEmpty(v)) {
						String[] items = split(v);
						if (null != items && items.length >= 5) {
							Entry e = new Entry();
							e.templet = Entry.getTemplet(items[0]);
							e.code = TextUtils.isEmpty(e.templet.code) ? items[1]
									: e.templet.code;
							e.alias = items[1];
							e.title = items[2];
							e.iconResId = -1;
							e.iconResURL = items[3];
							e.data = items[4];
							extendEntryList.add(e);
						}
					}
				}
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("userId: ").append(userId).append('\n');
		sb.append("account: ").append(account).append('\n');
		sb.append("nickName: ").append(nickName).append('\n');
		sb.append("userHeadImgUrl: ").append(userHeadImgUrl).append('\n');
		sb.append("userLevel: ").append(userLevel).append('\n');
		sb.append("userLevelUrl: ").append(userLevelUrl).append('\n');
		sb.append("userVipLevel: ").append(userVipLevel).append('\n');
		sb.append("userVipLevelUrl: ").append(userVipLevelUrl).append('\n');
		sb.append("noReadCount: ").append(noReadCount).append('\n');
		sb.append("userTotalCoin: ").append(userTotalCoin).append('\n');
		sb.append("userPandaCoin: ").append(userPandaCoin).append('\n');
		sb.append("userPandaGiftCoin: ").append(userPandaGiftCoin).append('\n');
		sb.append("signIn: ").append(signIn).append('\n');
		sb.append("metadata: ").append(metadata).append('\n');
		sb.append("orderBy: ").append(orderBy).append('\n');
		sb.append("vipHint: ").append(vipHint).append('\n');
		sb.append("vipHintUrl: ").append(vipHintUrl).append('\n');
		sb.append("noReadCommentCount: ").append(noReadCommentCount)
				.append('\n');
		sb.append("giftHintUrl: ").append(giftHintUrl).append('\n');
		return sb.toString();
	}

	/**
	 * Reads a count, then that many records of id, image source and image count. A zero count
	 * gives an empty list, while a negative count makes the ArrayList constructor throw
	 * IllegalArgumentException.
	 */
	protected ArrayList<Image> parseImages(NetReader reader) {
		int nums = reader.readInt();
		ArrayList<Image> images = new ArrayList<Image>(nums);

		for (int i = 0; i < nums; i++) {
			reader.recordBegin();

			Image image = new Image();
			image.id = reader.readInt();
			image.imgSrc = reader.readString();
			image.imgNums = reader.readInt();
			images.add(image);

			reader.recordEnd();
		}

		return images;
	}

}
