/*
 * Serializable holder for one chapter record read from the chapter list XML. Every field keeps the
 * raw element text, so numbers such as price or byte count stay unparsed strings, and only setters
 * are provided.
 */
package com.cloud.reader.zone.novelzone;

import java.io.Serializable;

public class ChapterInfo2 implements Serializable {
	/**
	 * A fixed serialVersionUID keeps stored instances readable while the field set is unchanged.
	 */
	private static final long serialVersionUID = 1;
	private String chapterId;
	private String chapterName;
	private String byteCount;
	private String price;
	private String publishTime;
	private String isVip;
	private String juniorPrice;
	private String seniorPrice;

	public void setChapterId(String chapterId) {
		this.chapterId = chapterId;
	}

	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}

	public void setByteCount(String byteCount) {
		this.byteCount = byteCount;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setPublishTime(String publishTime) {
		this.publishTime = publishTime;
	}

	public void setIsVip(String isVip) {
		this.isVip = isVip;
	}

	public void setJuniorPrice(String juniorPrice) {
		this.juniorPrice = juniorPrice;
	}

	public void setSeniorPrice(String seniorPrice) {
		this.seniorPrice = seniorPrice;
	}
}
