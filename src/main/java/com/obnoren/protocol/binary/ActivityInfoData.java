/*
 * Plain holder for an activity's id, image URL, book id and begin/end times.
 */
package com.obnoren.protocol.binary;

/**
 * @className com.obnoren.protocol.binary.ActivityInfoData
 * @classUse  活动图片接口
 */
public class ActivityInfoData {
    public int ID;
    public String activityUrl;
    public String bookId;
    public String beginTime;
    public String endTime;
}
