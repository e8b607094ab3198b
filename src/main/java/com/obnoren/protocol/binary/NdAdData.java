/*
 * Parses an advertisement response into a list of timed ads and a list of root entries, and
 * reports which ads are active now. parseData reads both lists inside one outer record, ads first.
 * queryActiveAdv and queryActiveAdvs scan advInfos from last to first and test each ad with
 * isActive. isActive compares the current time with the ad's begin and end strings. Both lists
 * stay null when the outer record count is not positive.
 */
package com.obnoren.protocol.binary;

import android.text.TextUtils;

import com.obnoren.protocol.binary.netreader.NetReader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class NdAdData extends SuperByteNdData {
    private static final long serialVersionUID = 1L;

    /**
     * Null until parseData reads an outer record; both query methods treat null and empty alike.
     */
    private ArrayList<AdvInfo> advInfos;
    private ArrayList<RootInfo> rootInfos;

    public NdAdData(byte[] buf) {
        super(buf);
    }

    @Override
    void parseData(byte[] buf) {
        // An empty buffer is rejected along with null, so nothing is parsed and form info is not
        // read.
        if (buf == null || buf.length == 0) {
            return;
        }

        NetReader reader = new NetReader(buf);
        if (reader.headCheck()) {
            resultState = reader.getResult();

            // Adv
            int advRecordCount = reader.readInt();
            if (advRecordCount > 0) {
                reader.recordBegin();
                actionId = reader.readString();
                applicationId = reader.readString();
                nextUpdateTimeSpan = reader.readInt();

                advInfos = new ArrayList<>();
                // Each ad is its own record of image, begin, end, duration and href, read in that
                // order.
                int advCount = reader.readInt();
                for (int i = 0; i < advCount; i++) {
                    reader.recordBegin();
                    AdvInfo advInfo = new AdvInfo();
                    advInfo.imgSrc = reader.readString();
                    advInfo.beginTime = reader.readString();
                    advInfo.endTime = reader.readString();
                    advInfo.duration = reader.readInt();
                    advInfo.href = reader.readString();
                    advInfos.add(advInfo);
                    reader.recordEnd();
                }

                // Root
                rootInfos = new ArrayList<>();
                // Root entries follow the ads in the same outer record, so the ad loop must
                // consume exactly advCount records first.
                int rootCount = reader.readInt();
                for (int i = 0; i < rootCount; i++) {
                    reader.recordBegin();
                    RootInfo rootInfo = new RootInfo();
                    rootInfo.id = reader.readInt();
                    rootInfo.imgSrc = reader.readString();
                    rootInfo.href = reader.readString();
                    rootInfo.title = reader.readString();
                    rootInfo.name = reader.readString();
                    rootInfo.actionHref = reader.readString();
                    rootInfo.version = reader.readString();
                    rootInfo.state = reader.readInt();
                    rootInfo.styleFont = reader.readString();
                    rootInfos.add(rootInfo);
                    reader.recordEnd();
                }

                reader.recordEnd();
            }
        } else {
            resultState = reader.getResult();
            errMsg = reader.getErrorMsg();
        }

        formInfo = reader.readFormInfo();
    }

    public AdvInfo queryActiveAdv() {
        if (advInfos == null || advInfos.isEmpty()) {
            return null;
        }
        // 本地从后往前, 优先显示靠后添加的广告.
        for (int i = advInfos.size() - 1; i >= 0; i--) {
            // Walking from the end means the last active ad in the response wins when several are
            // active.
            AdvInfo info = advInfos.get(i);
            if (info.isActive()) {
                return info;
            }
        }
        return null;
    }

    /**
     * Never returns null; the list is empty when nothing is active. Its order is the reverse of
     * the response, e.g. active ads at indexes 0 and 2 come back as [2, 0].
     */
    public ArrayList<AdvInfo> queryActiveAdvs() {
        ArrayList<AdvInfo> advInfoList = new ArrayList<>();
        if (advInfos == null || advInfos.isEmpty()) {
            return advInfoList;
        }

        for (int i = advInfos.size() - 1; i >= 0; i--) {
            AdvInfo info = advInfos.get(i);
            if (info.isActive()) {
                advInfoList.add(info);
            }
        }
        return advInfoList;
    }

    public static class AdvInfo extends Args {
        public String imgSrc;
        public String beginTime;
        public String endTime;
        public int duration;
        public String href;

        /**
         * With both times set, an ad is active when begin <= now <= end, inclusive at both ends.
         * With only a begin time, now must be strictly after it. An empty begin time gives false
         * even if an end time is set.
         */
        public boolean isActive() {
            boolean active = false;
            try {
                if (!TextUtils.isEmpty(beginTime)) {
                    if (!TextUtils.isEmpty(endTime)) {
                        Date beginDate = DATE_FORMAT.parse(beginTime);
                        Date endDate = DATE_FORMAT.parse(endTime);
                        long now = System.currentTimeMillis();
                        if (now >= beginDate.getTime() && now <= endDate.getTime()) {
                            active = true;
                        }
                    } else {
                        Date beginDate = DATE_FORMAT.parse(beginTime);
                        long now = System.currentTimeMillis();
                        active = now > beginDate.getTime();
                    }
                }
            } catch (ParseException e) {
                // A time string that does not match the pattern lands here, and the ad counts as
                // inactive.
                e.printStackTrace();
            }
            return active;
        }

        /**
         * Parses with the pattern year-month-day hour:minute:second in the default time zone; one
         * instance is shared by every ad.
         */
        private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Holder filled field by field in parseData's root loop.
     */
    public static class RootInfo extends Args {
        public int id;
        // 图片地址
        public String imgSrc;

        public String href;

        public String title;

        public String name;

        public String actionHref;

        public String version;

        // 状态
        public int state;

        public String styleFont;

    }
}
