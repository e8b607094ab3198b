/*
 * Loads book images from network URLs, from the book's folder, or from epub, chm, zip or rar
 * containers (extracting on demand), and falls back to a bundled placeholder. It then lays each
 * image out on a text page. drawBitmap loads through loadBitmap; drawBitmapOnPage then uses
 * calcScale to fit the image into the space below offY and the content width, rounds its height up
 * to whole text lines, and registers a scaled copy with the page renderer. The returned height is
 * what the caller advances by, and setPageHeight must be called before drawing because that stored
 * height bounds every image.
 */
package com.cloud.reader.common;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.cloud.base.util.file.PathUtil;
import com.cloud.logging.Logger;
import com.cloud.chm.ChmParser;
import com.cloud.reader.ApplicationInit;
import com.cloud.reader.bookread.epub.EpubBook2;
import com.cloud.reader.bookread.text.layout.PageView;
import com.cloud.reader.bookread.text.layout.ReadInfoBar;
import com.cloud.reader.bookread.text.layout2.PageLayout;
import com.cloud.reader.bookread.text.layout2.TextPage.ImageDrawInfo;
import com.cloud.reader.browser.compressfile.CompressFile;
import com.cloud.reader.browser.compressfile.CompressFileFactory;
import com.cloud.reader.download.DownloadFactory;
import com.cloud.reader.download.DownloadUtils;
import com.cloud.reader.setting.ReadSettings;
import com.toutiao.reader.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * settings values are read once when the class loads, so systemDensity does not follow later
 * changes; paragraphSpace is read again when images are laid out. fileCompressed is created for an
 * archive path and reused while later calls use the same path.
 */
public class BitmapUtil {
    /**
     * Set through setPageHeight. drawBitmapOnPage uses it as the space limit and as the full-page
     * height returned when an image is pushed to the next page.
     */
    private static int pageHeight;

    private static CompressFile fileCompressed = null; // 打开压缩文件后的引用(用于 zip|rar文件)
    /**
     * Archive path that fileCompressed was opened for. A different assistantPath causes a new
     * CompressFile to be created.
     */
    private static String compressedPath = null;
    private static ReadSettings settings = ReadSettings.getInstance();
    private static int paragraphSpace = settings.getCurrentVSpace();
    private static int systemDensity = settings.getDensityDpi();// 系统屏幕密度

    public static void setPageHeight(int pageHeight) {
        BitmapUtil.pageHeight = pageHeight;
    }

    /**
     * Returns the vertical space the image takes. force draws the image even when it does not fit
     * below offY.
     */
    public static int drawBitmap(PageLayout pl, ImageDrawInfo ii, Paint paint, float offY, boolean force) {
        Bitmap bitmap = loadBitmap(ii.getDestShortPath(), ii.getFilePath(), ii.getAssistantPath());

        return drawBitmapOnPage(pl, ii, paint, bitmap, offY, force);
    }

    /**
     * @return 只考虑了图片的增量高度
     */
    private static int drawBitmapOnPage(PageLayout pl, ImageDrawInfo ii, Paint paint, Bitmap bitmap, float offY,
                                        boolean force) {
        int imageHeight = 0;
        // Re-read here so a line-spacing change made after class load affects the line rounding
        // below.
        paragraphSpace = settings.getCurrentVSpace();

        if (null == bitmap) {
            Logger.error("drawBitmap() bitmap is Null ...");

        } else {
            // The width is the content width minus the base offset. In page-turning mode 1 it is
            // further reduced by the content rect's left and right insets.
            int offsetY = PageLayout.getBaseOffset();
            // 扣除offsetY(修正量)以及TOP_MARGIN(顶部余白)
            int pageHeight = pl.getPageHeight() - PageView.topMargin - offsetY, pageWidth = pl.getContentWidth() - offsetY;
            // 允许滑动翻页,扣除滑动翻页负责显示图片的长页面的左右余白
            if (ReadSettings.getInstance().getPageTurningMode() == 1) {
                Rect rect = LayoutRects.getContentRect();
                pageWidth -= rect.left + rect.right;
            }

            int contentWidth = pageWidth;

            imageHeight = BitmapUtil.pageHeight;

            // If the raw height exceeds the space left, offY is past the top area (hasRoomForImage
            // is false) and force is off, the full page height is returned without drawing. The
            // caller then moves the image to the next page.
            int outHeight = bitmap.getHeight();
            int outWidth = bitmap.getWidth();

            // 图片放不下且不在页首时，返回整页高度
            if (outHeight > (imageHeight - offY - 0.5) && !hasRoomForImage(offY, paint) && !force)
                return imageHeight;

            int minLineHeight = (int) paint.getTextSize(); // (int)1.08 =1; (int)1.0=1; 取整，不影响计算

            // Example: imageHeight 1000, offY 100, paragraphSpace 10 and an image 2000 tall give a
            // height ratio of (900 - 5 - 20) / 2000 = 0.4375. The width ratio is computed likewise
            // and the smaller one wins.
            float ratio = calcScale((int) (imageHeight - offY), pageWidth, outHeight,
                    outWidth, (int) paint.getTextSize());

            int scaledHeight = (int) (outHeight * ratio);
            int scaledWidth = (int) (outWidth * ratio);

            // Ceiling division of the scaled height by one line pitch. With scaledHeight 95, text
            // size 30 and paragraphSpace 10: (95 + 30 + 10 - 1) / 40 = 134 / 40, giving 3 lines.
            int lines = (int) ((scaledHeight + minLineHeight + paragraphSpace - 1.0F) / (paragraphSpace + minLineHeight));

            // 页面放得下时按整行高度对齐
            float linesHeight = (paragraphSpace + minLineHeight) * lines;
            // When offY is within one line of the top, offY counts toward the total; otherwise
            // only the line block is compared. If it fits, the reserved height becomes 3 × 40 =
            // 120 in the example, while the bitmap itself keeps its scaled size.
            if ((offY < minLineHeight + 0.1 ? linesHeight + offY : linesHeight) < BitmapUtil.pageHeight) {
                scaledHeight = (paragraphSpace + minLineHeight) * lines;
            }

            // The image is registered only when the rounded height fits under imageHeight or force
            // is set. Either way the rounded height is returned, so an unforced image that does
            // not fit still reports its height without being drawn.
            if (scaledHeight + offY <= imageHeight || force) {
                // Centres the image horizontally within the content width.
                float drawX = (contentWidth - scaledWidth) / 2.0f;
                float drawY = offY;
                RectF rect = new RectF(drawX, drawY, outWidth * ratio + drawX, outHeight * ratio + drawY);
                ii.setPosition(rect.left, rect.top);
                // Scales to the exact ratio, not to the line-rounded height.
                Bitmap destBitmap = Bitmap.createScaledBitmap(bitmap, (int) rect.width(), (int) rect.height(), true);
                ii.setBitmap(destBitmap);
                pl.getRenderer().addImageDrawInfo(ii);
            }
            imageHeight = scaledHeight;
        }
        return imageHeight;
    }

    /**
     * True while offY is still within the top area: one text line plus the title bar height and
     * the top padding.
     */
    private static boolean hasRoomForImage(float offY, Paint paint) {
        return (offY < paint.getTextSize() + ReadInfoBar.getInstance().getTitleHeight() + PageView.paddingTopPx + 0.01F);
    }

    /**
     * Because loadBitmap falls back to a placeholder, an image that cannot be loaded normally
     * reports the placeholder's height rather than 0.
     */
    public static int getImageHeight(String shortPath, String filePath, String assistantPath) {
        Bitmap bitmap = loadBitmap(shortPath, filePath, assistantPath);
        return bitmap == null ? 0 : bitmap.getHeight();
    }

    /**
     * Network URLs are streamed directly. Other sources are resolved against getImageDir unless
     * they already start with it. For containers other than epub and chm, resolveImagePath first
     * prefixes the chapter's subfolder, and that relative form (srcComp) is the entry name later
     * extracted from the archive.
     */
    public static Bitmap loadBitmap(String src, String filePath, String assistantPath) {
        InputStream is = null;
        try {
            String imgDir = null;
            String srcComp = null;

            if (!TextUtils.isEmpty(src)) {
                if (URLUtil.isNetworkUrl(src)) {
                    is = DownloadUtils.selectRequest(DownloadFactory.RequestMethod.get).fetchStream(src, -1);
                } else {
                    imgDir = getImageDir(filePath, assistantPath);
                    if (!src.startsWith(imgDir)) {
                        if (!TextUtils.isEmpty(assistantPath) && !assistantPath.endsWith(".epub")
                                && !assistantPath.endsWith(".chm")) {
                            src = resolveImagePath(src, filePath, assistantPath);
                            srcComp = src;
                        }

                        // 加上本地路径
                        if (imgDir.endsWith(File.separator)) {
                            src = imgDir + src;
                        } else {
                            src = imgDir + File.separator + src;
                        }
                    }
                    Logger.debug(src);
                    File file = new File(src);

                    // When the file is missing, it is produced from the container named by
                    // assistantPath. For epub, the code waits for an extraction already in
                    // progress or extracts the entry now; for chm, it extracts every image; for
                    // other types, it extracts the single entry.
                    if (!file.exists() && !TextUtils.isEmpty(assistantPath)) {
                        if (assistantPath.endsWith(".epub")) {
                            if (EpubBook2.forPath(assistantPath).isExtracting(src)) {
                                try {
                                    int count = 0;
                                    // Polls every 100 ms for up to 300 rounds, so the wait lasts
                                    // about 30 seconds at most.
                                    while (!file.exists() && count < 300) {
                                        Thread.sleep(100);
                                        count++;
                                    }
                                } catch (Throwable e) {
                                    Logger.error(e);
                                }
                            } else {
                                boolean result = EpubBook2.forPath(assistantPath).tryExtract(src);
                                if (result)
                                    file = new File(src);
                            }
                        } else if (assistantPath.endsWith(".chm")) {
                            try {
                                // Extracts all images with the configured image endings, not only
                                // src; the existence check below then shows whether src appeared.
                                ChmParser.open(assistantPath).extractImages(
                                        ApplicationInit.appContext.getResources().getStringArray(
                                                R.array.fileEndingImage));
                            } catch (Exception e) {
                                Logger.error(e);
                            }
                        } else {
                            if (fileCompressed == null || !assistantPath.equals(compressedPath)) {
                                fileCompressed = CompressFileFactory.createCompressFile(assistantPath);
                                compressedPath = assistantPath;
                            }
                            fileCompressed.extractEntry(srcComp, false);
                        }
                    }
                    // Only an existing file is opened. Otherwise is stays null and the placeholder
                    // is used.
                    if (file.exists()) {
                        is = new FileInputStream(file);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }

        BitmapDrawable drawable = null;
        try {
            if (is != null) {
                drawable = new BitmapDrawable(is);
            }
        } catch (Exception e) {
            Logger.error(e);
        } finally {
            // The stream is closed whether or not decoding succeeded.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    Logger.verbose(e);
                }
            }
        }

        // The placeholder is used when nothing was loaded or decoding produced no bitmap.
        if (drawable == null || drawable.getBitmap() == null) {
            try {
                Bitmap b = BitmapFactory.decodeResource(ApplicationInit.appContext.getResources(),
                        R.drawable.none_picture);
                drawable = new BitmapDrawable(b);
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        // Uses the density read at class load.
        drawable.setTargetDensity(systemDensity);
        return drawable.getBitmap();
    }

    // 计算整个图片显示缩放比
    public static float calcScale(int over, int width, int imgHeight, int imgWidth, int textSize) {
        // Starting at 1 means images are never enlarged. The height budget subtracts 5 px and two
        // paragraph spaces from over; the width budget subtracts 5 px and the page's left and
        // right margins.
        float ratio = 1.0f;
        paragraphSpace = settings.getCurrentVSpace();
        ratio = Math.min(ratio, (over - 5.0f - paragraphSpace * 2) / imgHeight);
        ratio = Math.min(ratio, (float) (width - 5 - PageView.leftMargin - PageView.rightMargin) / imgWidth);
        return ratio;
    }

    /**
     * Prefixes src with the part of filePath's folder that lies below imgDir. Example: imgDir
     * "temp/" (subLen 5) and filePath "temp/a/b.htm" (endPos 6) give 7 > 5, so relativePath is
     * "a/" and "x.png" becomes "a/x.png". If the folder is not below imgDir, src is returned
     * unchanged.
     */
    public static String resolveImagePath(String src, String filePath, String assistantPath) {
        String imgDir = getImageDir(filePath, assistantPath);
        int subLen = imgDir.length();
        int endPos = filePath.lastIndexOf(File.separator);
        if (!imgDir.endsWith(File.separator))
            subLen++;
        if (endPos + 1 > subLen) {
            String relativePath = filePath.substring(subLen, endPos + 1);
            src = relativePath + src;
        }
        return src;
    }

    /**
     * zip and rar map to PathUtil's temp/ folder, and other non-epub, non-chm containers return
     * filePath itself. For epub, chm or an empty assistantPath, the result is filePath's folder
     * without a trailing separator, so "/books/a/c1.htm" gives "/books/a". An empty filePath is
     * returned as is.
     */
    public static String getImageDir(String filePath, String assistantPath) {
        String imgDir = filePath;
        if (!TextUtils.isEmpty(imgDir)) {
            if (!TextUtils.isEmpty(assistantPath) && !assistantPath.endsWith(".epub") && !assistantPath.endsWith(".chm")) {
                if (assistantPath.endsWith(".zip")) {
                    imgDir = PathUtil.resolvePath("temp/");
                } else if (assistantPath.endsWith(".rar")) {
                    imgDir = PathUtil.resolvePath("temp/");
                }
            } else {
                int endPos = imgDir.lastIndexOf(File.separator);
                if (endPos >= 0)
                    imgDir = imgDir.substring(0, endPos);
            }
        }
        return imgDir;
    }

    /**
     * Returns 0×0 for id 0; otherwise the drawable's intrinsic size, which is -1 for drawables
     * that have none.
     */
    public static ScreenSize getDrawableSize(int drawableId) {
        ScreenSize size = new ScreenSize(0, 0);
        if (drawableId != 0) {
            Drawable drawable = ApplicationInit.appContext.getResources().getDrawable(drawableId);

            size = new ScreenSize(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        return size;
    }

    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Null counts as recycled, so callers can treat both as unusable.
     */
    public static boolean isBitmapRecycled(Bitmap bitmap) {
        return (bitmap == null) || bitmap.isRecycled();
    }

    public static boolean saveBitmap(Bitmap bm, String path, CompressFormat format) {
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            return saveBitmapToFile(bm, file, format);
        } else
            return false;
    }

    /**
     * Creates parent folders and the file when missing, writes at quality 100 and defaults to PNG
     * when format is null. Returns compress's result, or false for a null or recycled bitmap, a
     * null file or any exception.
     */
    public static boolean saveBitmapToFile(Bitmap bm, File file, CompressFormat format) {
        boolean res = false;
        if (null != file && null != bm && !bm.isRecycled()) {
            BufferedOutputStream output = null;
            try {
                if (!file.exists()) {
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                }
                output = new BufferedOutputStream(new FileOutputStream(file));
                res = bm.compress(null == format ? CompressFormat.PNG : format, 100, output);
                output.flush();
            } catch (Exception e) {
                Logger.error(e);
            } finally {
                if (null != output) {
                    try {
                        output.close();
                    } catch (Exception ce) {
                        Logger.verbose(ce);
                    }
                }
            }
        }
        return res;
    }
}
