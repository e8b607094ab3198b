package com.obnoren.html;

import android.text.TextUtils;

public class ImageSizeInfo {
    /**
     * URL地址
     */
    private String url;
    /**
     * 图片宽度
     */
    private int width;
    /**
     * 图片高度
     */
    private int height;

    /**
     * 构建图片尺寸信息
     *
     * @param url    图片地址
     * @param width  图片宽度
     * @param height 图片高度
     */
    public ImageSizeInfo(String url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }

    /**
     * 获取URL图片地址
     *
     * @return 图片地址
     */
    public String getUrl() {
        return url;
    }

    /**
     * 获取图片宽度
     *
     * @return 图片宽度
     */
    public int getWidth() {
        return width;
    }

    /**
     * 获取图片高度
     *
     * @return 图片高度
     */
    public int getHeight() {
        return height;
    }

    /**
     * 解析图片尺寸
     *
     * @param source 带尺寸信息的图片地址
     * @return 图片尺寸信息
     */
    public static ImageSizeInfo parse(String source) {
        // Expects "url&&&width=W,height=H". For example, "a.png&&&width=48,height=32" gives url
        // "a.png", width 48 and height 32.
        String url = null;
        int width = 0, height = 0;
        if (!TextUtils.isEmpty(source)) {
            // lastIndexOf lets the url itself contain "&&&".
            int pos = source.lastIndexOf("&&&");
            if (pos != -1) {
                url = source.substring(0, pos);//截取图片地址
                String size = source.substring(pos + "&&&".length(), source.length());//图片尺寸
                String[] sizes = size.split(",");
                for (String s : sizes) {
                    if (s.contains("width=")) {
                        // Everything but digits and dots is stripped; a fractional value is
                        // truncated to a whole number.
                        width = (int) Double.parseDouble(s.replaceAll("[^\\d.]", ""));
                    } else if (s.contains("height=")) {
                        height = (int) Double.parseDouble(s.replaceAll("[^\\d.]", ""));
                    }
                }
            } else {
                // Without the marker the whole source is the url and both sizes stay 0. An empty
                // source gives a null url.
                url = source;
            }
        }
        return new ImageSizeInfo(url, width, height);
    }

    /**
     * 格式化url地址
     *
     * @param url    图片URL地址
     * @param width  图片宽度
     * @param height 图片高度
     * @return 图片URL地址
     */
    public static String format(String url, int width, int height) {
        // Writes the suffix parse reads. format("a.png", 48, 32) gives
        // "a.png&&&width=48,height=32".
        StringBuilder sb = new StringBuilder(url);
        sb.append("&&&");
        sb.append("width=" + width);
        sb.append(",");
        sb.append("height=" + height);
        return sb.toString();
    }
}
