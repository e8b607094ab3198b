/*
 * Carries the outcome of one download or pay call. The engine fills it through the setters, and
 * callers read it back through getters whose names often differ from the fields they return
 * (getNote gives returnMessage, getTip gives batchMessage). It is written to a Parcel and rebuilt
 * from one field for field, so writeToParcel and the Parcel constructor must list the fields in
 * the same order. The volatile code lets one thread read a result that another thread is still
 * setting.
 */
package com.cloud.reader.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Result of a download or pay call. code is the local outcome (0 done, 5 purchased/entitled, -9
 * failed, -11 no reply, -12 server error, -20 no request, -90 pending); resultCode is the server's
 * code text of a -12 result ("4" not logged in, "10" pay options follow). Parcelable so the pay
 * flow can keep it in a Bundle.
 */
public class ApiResult implements Parcelable {
    // Polled by DownloadRequest.waitForStatus while the engine thread sets it.
    private volatile int code;
    /**
     * Kept as text; getStatusCode gives it as a number.
     */
    private String resultCode;
    private String description;
    private String message;
    /**
     * Null until the first addError, so getErrors returns null when there are no errors, not an
     * empty list.
     */
    private ArrayList<String> errors;
    private int payType;
    private String returnMessage;
    private String downloadUrl;
    /**
     * Created with the object, so putDownloadUrl can add to a new instance without a null check.
     */
    private HashMap<String, String> downloadUrls = new HashMap<String, String>();
    private String hrefUrl;
    private int downloadCount;
    private String batchMessage;
    private String headTitle;
    private String topTip;
    private String bottomTip;
    private String adTip;
    private String giftBuy;
    private ArrayList<ResultItem> payItems;
    private boolean retryable;
    private boolean close;

    public ApiResult() {
    }

    public ApiResult(int code) {
        this.code = code;
    }

    /**
     * Builds a result for a server reply; every other field keeps its default (null, 0 or false).
     */
    public ApiResult(int code, String resultCode, String description) {
        this.code = code;
        this.resultCode = resultCode;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    /** The server's code text. */
    public String getResultCode() {
        return resultCode;
    }

    /** Sets the server's code text read by getResultCode. */
    public void setExtra(String resultCode) {
        this.resultCode = resultCode;
    }

    /** The server's code as a number, -1 when it is not one. */
    public int getStatusCode() {
        // parseInt throws for null or for text that is not a number. For example "10" gives 10,
        // while null or "abc" ends in the catch and gives -1.
        try {
            return Integer.parseInt(resultCode);
        } catch (Exception e) {
            return -1;
        }
    }

    public String getDescription() {
        return description;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Creates the list on first use, which keeps results without errors free of an empty list.
     */
    public void addError(String error) {
        if (errors == null) {
            errors = new ArrayList<String>();
        }
        errors.add(error);
    }

    public List<String> getErrors() {
        return errors;
    }

    public int getPayType() {
        return payType;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }

    /** The reply's returnmsg. */
    public String getNote() {
        return returnMessage;
    }

    public void setReturnMessage(String returnMessage) {
        this.returnMessage = returnMessage;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    /** Download URLs of a batch purchase by item id. */
    public HashMap<String, String> getExtraParams() {
        // Returns the live map, so a change the caller makes shows in this result.
        return downloadUrls;
    }

    public void putDownloadUrl(String id, String url) {
        downloadUrls.put(id, url);
    }

    /** The reply's hrefurl, sent as referer by the next pay step. */
    public String getReferer() {
        return hrefUrl;
    }

    public void setHrefUrl(String hrefUrl) {
        this.hrefUrl = hrefUrl;
    }

    public int getChapterCount() {
        return downloadCount;
    }

    public void setDownloadCount(int downloadCount) {
        this.downloadCount = downloadCount;
    }

    public String getTip() {
        return batchMessage;
    }

    public void setBatchMessage(String batchMessage) {
        this.batchMessage = batchMessage;
    }

    public String getDialogTitle() {
        return headTitle;
    }

    public void setHeadTitle(String headTitle) {
        this.headTitle = headTitle;
    }

    public String getTitle() {
        return topTip;
    }

    public void setTopTip(String topTip) {
        this.topTip = topTip;
    }

    public String getBottomTips() {
        return bottomTip;
    }

    public void setBottomTip(String bottomTip) {
        this.bottomTip = bottomTip;
    }

    public String getAdTips() {
        return adTip;
    }

    public void setAdTip(String adTip) {
        this.adTip = adTip;
    }

    public void setGiftBuy(String giftBuy) {
        this.giftBuy = giftBuy;
    }

    public ArrayList<ResultItem> getGuideItems() {
        return payItems;
    }

    public void setPayItems(ArrayList<ResultItem> payItems) {
        this.payItems = payItems;
    }

    public boolean isRetryable() {
        return retryable;
    }

    public boolean shouldClose() {
        return close;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each write must have a matching read at the same position in the Parcel constructor;
        // adding, removing or reordering a field here without the same change there shifts every
        // later value.
        dest.writeInt(code);
        dest.writeString(resultCode);
        dest.writeString(description);
        dest.writeString(message);
        dest.writeStringList(errors);
        dest.writeInt(payType);
        dest.writeString(returnMessage);
        dest.writeString(downloadUrl);
        // The map goes as a Serializable and comes back as a plain object, which the reader casts
        // back to a HashMap.
        dest.writeSerializable(downloadUrls);
        dest.writeString(hrefUrl);
        dest.writeInt(downloadCount);
        dest.writeString(batchMessage);
        dest.writeString(headTitle);
        dest.writeString(topTip);
        dest.writeString(bottomTip);
        dest.writeString(adTip);
        dest.writeString(giftBuy);
        // A null list is written as a marker that createTypedArrayList reads back as null, so
        // payItems keeps its null-ness across the Parcel.
        dest.writeTypedList(payItems);
        // Booleans are stored as the ints 1 and 0; the reader treats only 1 as true.
        dest.writeInt(retryable ? 1 : 0);
        dest.writeInt(close ? 1 : 0);
    }

    /**
     * The cast of the deserialized map cannot be checked at runtime, hence the suppressed warning.
     */
    @SuppressWarnings("unchecked")
    protected ApiResult(Parcel in) {
        code = in.readInt();
        resultCode = in.readString();
        description = in.readString();
        message = in.readString();
        errors = in.createStringArrayList();
        payType = in.readInt();
        returnMessage = in.readString();
        downloadUrl = in.readString();
        downloadUrls = (HashMap<String, String>) in.readSerializable();
        hrefUrl = in.readString();
        downloadCount = in.readInt();
        batchMessage = in.readString();
        headTitle = in.readString();
        topTip = in.readString();
        bottomTip = in.readString();
        adTip = in.readString();
        giftBuy = in.readString();
        payItems = in.createTypedArrayList(ResultItem.CREATOR);
        retryable = in.readInt() == 1;
        close = in.readInt() == 1;
    }

    /**
     * Android rebuilds a parcelled ApiResult through this field, for example when the pay flow
     * takes it back out of a Bundle.
     */
    public static final Creator<ApiResult> CREATOR = new Creator<ApiResult>() {
        @Override
        public ApiResult createFromParcel(Parcel in) {
            return new ApiResult(in);
        }

        @Override
        public ApiResult[] newArray(int size) {
            return new ApiResult[size];
        }
    };
}
