/*
 * Describes a chapter purchase order as a Parcelable with getters and setters. PayHandler reads
 * its state, count, price and book type to choose each step, and writes status, pay type and note
 * back.
 */
package com.cloud.reader.model;

import android.os.Parcelable;

public interface OrderInfo extends Parcelable{
    boolean isLocked();
    String isRechargeNeeded();

    // Setters
    void setBookId(String bookId);
    void setChapterId(String chapterId);
    void setStatus(int status);
    void setAutoBuy(boolean autoBuy);
    void setBookName(String bookName);
    void setTitle(String title);
    void setFreeFlag(boolean free);
    void setPayType(int payType);
    void setOrderNo(String orderNo);
    void setCurrency(String currency);
    void setMessage(String message);
    void setNote(String note);
    void setPriceText(String priceText);
    void setUrl(String url);
    void setPrice(int price);
    void setChapterName(String chapterName);
    void setTag(String tag);
    void setToken(String token);

    // Getters
    String getSource();
    String getBookId();
    String getExtra();
    String getChapterId();
    /**
     * PayHandler compares this state with 1, 4 and 8, and marks a paid order by setStatus(4).
     */
    int getState();
    int getRetryTimes();
    String getPayUrl();
    String getHint();
    String getChapterName();
    boolean isFree();
    String getBookName();
    int getCode();
    /**
     * In PayHandler a count of 6 selects the custom confirm dialog, and count 0 lets the server's
     * pay type replace the order's.
     */
    int getCount();
    String getToken();
    long getTimestamp();
    String getPriceText();
    String getNote();
    String getPrice();
    String getTag();
    String getBookType();
}
