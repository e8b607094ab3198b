/*
 * Serializable model of one chapter entry: names and ids, download location and file ending, price
 * and charge flag, coin display values and catalog position. Identity rests on itemId alone, since
 * equals and hashCode ignore every other field. Two items with the same non-empty itemId are
 * therefore interchangeable in sets and maps. ChapterAdapter reads the name, site, price, charge
 * flag and coin fields to pick each row's label.
 */
package com.cloud.reader.zone.novelzone;

import android.text.TextUtils;

import java.io.Serializable;

public class ChapterItem implements Serializable
{
  private static final long serialVersionUID = 1L;
  private String chapterName = null;
  private String downloadURL = null;
  private String chapterId = null;
  private int chapterPrice = 0;
  private boolean charge = false;
  /**
   * New items assume a ".zip" file ending until setFileEnding replaces it.
   */
  private String fileEnding = ".zip";
  /**
   * Starts as an empty string rather than null, so site lookups receive a non-null id by default.
   */
  private String siteId = "";
  private boolean isFull = false;
  private String bookId;
  private String bookName;
  private String itemId;
  private int chapterIndex;
  private int pageIndex;
  /**
   * Original coin price as text; ChapterAdapter strikes it through when it differs from
   * String.valueOf(chapterPrice).
   */
  private String coin_original;
  private String buymessagevalue;
  /**
   * ChapterAdapter shows the gift icon when this is 1 and the coin icon otherwise.
   */
  private int coinimg;
  private int serialNumber;
  private int chapterCount;

  public String getItemId()
  {
    return this.itemId;
  }

  public void setItemId(String itemId)
  {
    this.itemId = itemId;
  }

  public final String getBookId()
  {
    return this.bookId;
  }

  public final void setBookId(String bookId)
  {
    this.bookId = bookId;
  }

  public final int getChapterIndex()
  {
    return this.chapterIndex;
  }

  public final void setChapterIndex(int chapterIndex)
  {
    this.chapterIndex = chapterIndex;
  }

  public String getChapterName() {
    return this.chapterName;
  }

  public void setChapterName(String pChapterName) {
    this.chapterName = pChapterName;
  }

  public String getDownloadUrl() {
    return this.downloadURL;
  }

  public void setDownloadUrl(String pDownloadURL) {
    this.downloadURL = pDownloadURL;
  }

  public String getFileEnding() {
    return this.fileEnding;
  }

  public void setFileEnding(String pFileEnding) {
    this.fileEnding = pFileEnding;
  }

  public void setSiteId(String pSiteId) {
    this.siteId = pSiteId;
  }

  public String getSiteId() {
    return this.siteId;
  }

  public boolean isFull()
  {
    return this.isFull;
  }

  public void setFull(boolean pIsFull) {
    this.isFull = pIsFull;
  }

  public String getChapterId() {
    return this.chapterId;
  }

  public void setChapterId(String pChapterId) {
    this.chapterId = pChapterId;
  }

  public int getChapterPrice() {
    return this.chapterPrice;
  }

  public void setChapterPrice(int pChapterPrice) {
    this.chapterPrice = pChapterPrice;
  }

  public final String getBookName() {
    return this.bookName;
  }

  public final void setBookName(String bookName) {
    this.bookName = bookName;
  }

  public boolean isCharge() {
    return this.charge;
  }

  /**
   * Only 1 maps to charged; 0, 2 or -1 all give false.
   */
  public void setCharge(int charge) {
    if (charge == 1)
      this.charge = true;
    else
      this.charge = false;
  }

  public int getPageIndex() {
    return this.pageIndex;
  }

  public void setPageIndex(int pageIndex) {
    this.pageIndex = pageIndex;
  }

  public String getCoinOriginal() {
    return this.coin_original;
  }

  public void setCoinOriginal(String coin_original) {
    this.coin_original = coin_original;
  }

  public String getBuyMessageValue() {
    return this.buymessagevalue;
  }

  public void setBuyMessageValue(String buymessage) {
    this.buymessagevalue = buymessage;
  }

  public int getCoinImg() {
    return this.coinimg;
  }

  public void setCoinImg(int coinimg) {
    this.coinimg = coinimg;
  }

  /**
   * The chapter's number in the whole book, as the catalog gives it.
   */
  public void setSerialNumber(int serialNumber) {
    this.serialNumber = serialNumber;
  }

  /**
   * Number of chapters the catalog page reports for the book.
   */
  public void setChapterCount(int chapterCount) {
    this.chapterCount = chapterCount;
  }

  /**
   * A charged chapter offered at price 0 for now.
   */
  public boolean isLimitedFree() {
    // An uncharged chapter at price 0 returns false, because both conditions must hold.
    return this.charge && this.chapterPrice == 0;
  }

  public boolean isSpecialItem()
  {
    // Calls contains on itemId directly, so itemId must be set before this is used.
    return getItemId().contains("_9999999088_");
  }

  @Override
  public boolean equals(Object o)
  {
    if ((o == null) || (!(o instanceof ChapterItem))) {
      return false;
    }
    ChapterItem other = (ChapterItem)o;

    // An item with a null or empty itemId equals nothing, not even itself, while two items with
    // the same non-empty itemId are equal whatever their other fields.
    return (!TextUtils.isEmpty(itemId)) && (itemId.equals(other.itemId));
  }

  @Override
  public int hashCode()
  {
    // A null itemId hashes to 0; equal items share an itemId and so share a hash, matching equals.
    return itemId == null ? 0 : itemId.hashCode();
  }
}
