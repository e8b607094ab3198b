/*
 * Holds a book chapter's reading or purchase details as a Parcelable: book and chapter ids and
 * names, price text, status, code and payment type numbers, several string values and two flags.
 * Values arrive through setters or from a Parcel. writeToParcel and readFromParcel must handle the
 * fields in exactly the same order, so that CREATOR can rebuild a record sent between components.
 * getNote and getTimestamp come from RecordBase and are derived from getBookId and getChapterName.
 */
package com.cloud.reader.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Final, with all state in private fields behind the accessors it overrides.
 */
public final class ReadRecord extends RecordBase {

	private String bookId;
	private String chapterId;
	private String title;
	private String chapterName;
	private String bookName;
	private String priceText;
	private int status;
	private String tag;
	private String message;
	private String url;
	private String token;
	private String currency;
	private int code;
	private String note;
	private String extra;
	private String orderNo;
	private int payType = 0;

	/**
	 * Starts at -1 until setPrice is called.
	 */
	private int price = -1;

	private boolean autoBuy;
	private boolean freeFlag = false;

	public ReadRecord() {

	}

	/**
	 * Used by CREATOR, and reads fields in the order writeToParcel wrote them.
	 */
	public ReadRecord(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public String getBookId() {
		return bookId;
	}

	@Override
	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	@Override
	public String getChapterId() {
		return chapterId;
	}

	@Override
	public void setChapterId(String chapterId) {
		this.chapterId = chapterId;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public void setPrice(int price) {
		this.price = price;
	}

	@Override
	public String getChapterName() {
		return chapterName;
	}

	@Override
	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}

	@Override
	public String getBookName() {
		return bookName;
	}

	@Override
	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	@Override
	public void setPriceText(String priceText) {
		this.priceText = priceText;
	}

	@Override
	public void setPayType(int payType) {
		this.payType = payType;
	}

	@Override
	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public void setTag(String tag) {
		this.tag = tag;
	}

	@Override
	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public void setToken(String token) {
		this.token = token;
	}

	@Override
	public void setCurrency(String currency) {
		this.currency = currency;
	}

	@Override
	public void setNote(String note) {
		this.note = note;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	@Override
	public String getPrice() {
		return title;
	}

	@Override
	public String getPriceText() {
		return priceText;
	}

	@Override
	public int getCount() {
		return payType;
	}

	@Override
	public String getTag() {
		return message;
	}

	@Override
	public String getToken() {
		return tag;
	}

	@Override
	public int getState() {
		return status;
	}

	@Override
	public int getCode() {
		return code;
	}

	@Override
	public String getSource() {
		return url;
	}

	@Override
	public String getExtra() {
		return token;
	}

	@Override
	public String getPayUrl() {
		return currency;
	}

	@Override
	public String isRechargeNeeded() {
		return note;
	}

	@Override
	public String getHint() {
		return extra;
	}

	@Override
	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	@Override
	public String getBookType() {
		return orderNo;
	}

	@Override
	public boolean isFree() {
		return autoBuy;
	}

	@Override
	public void setAutoBuy(boolean autoBuy) {
		this.autoBuy = autoBuy;
	}

	@Override
	public boolean isLocked() {
		return freeFlag;
	}

	@Override
	public void setFreeFlag(boolean freeFlag) {
		this.freeFlag = freeFlag;
	}

	@Override
	public int getRetryTimes() {
		return price;
	}

	/**
	 * Must mirror writeToParcel one for one: message before tag, then payType, status and code as
	 * ints, then the remaining strings, with the two booleans last. Reordering either side shifts
	 * every later value into the wrong field.
	 */
	public void readFromParcel(Parcel in) {
		bookId = in.readString();
		chapterId = in.readString();
		title = in.readString();
		chapterName = in.readString();
		bookName = in.readString();
		priceText = in.readString();
		message = in.readString();
		tag = in.readString();
		payType = in.readInt();
		status = in.readInt();
		code = in.readInt();
		url = in.readString();
		token = in.readString();
		currency = in.readString();
		note = in.readString();
		extra = in.readString();
		orderNo = in.readString();
		// Booleans travel as ints, so 1 reads as true and any other value as false.
		autoBuy = in.readInt() == 1;
		freeFlag = in.readInt() == 1;
	}

	@Override
	public int describeContents() {
		// Returning 0 declares that the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here is the contract readFromParcel depends on, so fields may only be
		// added or moved on both sides together.
		dest.writeString(bookId);
		dest.writeString(chapterId);
		dest.writeString(title);
		dest.writeString(chapterName);
		dest.writeString(bookName);
		dest.writeString(priceText);
		dest.writeString(message);
		dest.writeString(tag);
		dest.writeInt(payType);
		dest.writeInt(status);
		dest.writeInt(code);
		dest.writeString(url);
		dest.writeString(token);
		dest.writeString(currency);
		dest.writeString(note);
		dest.writeString(extra);
		dest.writeString(orderNo);
		// Written as 1 or 0 to match the comparison with 1 in readFromParcel.
		dest.writeInt(autoBuy ? 1 : 0);
		dest.writeInt(freeFlag ? 1 : 0);
	}

	/**
	 * Parcelable requires this static field so that Android can rebuild records from a Parcel.
	 * newArray only allocates the array, leaving each slot null.
	 */
	public static final Parcelable.Creator<ReadRecord> CREATOR
    = new Parcelable.Creator<ReadRecord>() {
        public ReadRecord createFromParcel(Parcel in) {
            return new ReadRecord(in);
        }

        public ReadRecord[] newArray(int size) {
            return new ReadRecord[size];
        }
    };


}
