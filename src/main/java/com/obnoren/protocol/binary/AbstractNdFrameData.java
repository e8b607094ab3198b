/*
 * Holds frame entries read from a binary response, each with a name and a list of tabs (title, tab
 * id and href). Subclasses pass a NetReader to parseFrameListData, which fills frameList in stream
 * order. Each frame and each tab is read inside its own recordBegin/recordEnd pair, so the order
 * of the reads has to match the wire layout exactly. toString appends every frame after the base
 * text.
 */
package com.obnoren.protocol.binary;

import com.obnoren.protocol.binary.netreader.NetReader;

import java.util.ArrayList;

// 移动条关联界面信息
public abstract class AbstractNdFrameData extends SuperByteNdData {
    private static final long serialVersionUID = 1L;

    public ArrayList<FrameEntity> frameList;

    public AbstractNdFrameData(byte[] data) {
        super(data);
    }

    /**
     * With a null reader or a frame count of zero or less, frameList stays null rather than empty,
     * so callers must check for null.
     */
    protected void parseFrameListData(NetReader oReader) {
        if (oReader != null) {
            int iFrameCount = oReader.readInt();
            if (iFrameCount > 0) {
                frameList = new ArrayList<FrameEntity>();
                for (int i = 0; i < iFrameCount; ++i) {
                    // Each frame is enclosed in its own record, opened before its name is read and
                    // closed after all of its tabs.
                    oReader.recordBegin();

                    FrameEntity oFrameEntity = new FrameEntity();
                    frameList.add(oFrameEntity);

                    oFrameEntity.frameName = oReader.readString();
                    int iFrameTabCount = oReader.readInt();
                    // frameTabList stays null when the tab count is zero or negative.
                    if (iFrameTabCount > 0) {
                        oFrameEntity.frameTabList = new ArrayList<FrameTabEntity>();
                        for (int j = 0; j < iFrameTabCount; ++j) {
                            oReader.recordBegin();

                            FrameTabEntity oFrameTabEntity = new FrameTabEntity();
                            // The fields are read as title, tabId, href; changing this order would
                            // desync every record that follows.
                            oFrameTabEntity.title = oReader.readString();
                            oFrameTabEntity.tabId = oReader.readInt();
                            oFrameTabEntity.href = oReader.readString();
                            oFrameEntity.frameTabList.add(oFrameTabEntity);

                            oReader.recordEnd();
                        }
                    }

                    oReader.recordEnd();
                }
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());

        if (frameList != null) {
            int iSize = frameList.size();
            for (int i = 0; i < iSize; ++i) {
                FrameEntity frame = frameList.get(i);
                if (frame != null) {
                    sb.append(frame.toString());
                }
                // Puts the dashed separator only between frames, never after the last one.
                if (i < iSize - 1) {
                    sb.append("--------\n");
                }
            }
        }
        return sb.toString();
    }

    /**
     * One frame: its name plus its tabs, which stay null when none were sent.
     */
    public static class FrameEntity extends Args {
        private static final long serialVersionUID = 1L;
        public String frameName;
        public ArrayList<FrameTabEntity> frameTabList;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("frameName: ").append(frameName).append(":\n");
            if (frameTabList != null) {
                for (FrameTabEntity entity : frameTabList) {
                    sb.append("  ").append(entity.toString());
                }
            }
            return sb.toString();
        }
    }

    /**
     * One tab of a frame, with its title, numeric id and link.
     */
    public static class FrameTabEntity extends Args {
        private static final long serialVersionUID = 1L;
        public String title;
        public int tabId;
        public String href;

        @Override
        public String toString() {
            return "title: " + title
                    + ", tabId: " + tabId
                    + ", href: " + href
                    + "\n";
        }
    }
}
