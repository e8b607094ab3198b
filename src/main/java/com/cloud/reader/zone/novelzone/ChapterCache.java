/*
 * Downloads a book's chapter catalog into a binary cache file and parses it into ChapterItem
 * objects. It keeps the catalog's summary values (ids, URLs, page counts, free and VIP flags,
 * caption, validity window) on the instance. loadChapters calls prepareCatalogFile, which uses
 * network state and file age to decide whether to download again, then parseCatalog reads the file
 * with NetReader and fills the fields that the getters and buildRequest read later. isCacheExpired
 * walks the same record layout only to learn whether the shorter two-hour lifetime applies. The
 * static helpers rename chapter files in the temp directory to and from a .bck backup.
 */
package com.cloud.reader.zone.novelzone;

import android.text.TextUtils;

import com.cloud.base.util.file.PathUtil;
import com.cloud.logging.Logger;
import com.cloud.logging.StringUtils;
import com.cloud.reader.bookread.bookinfo.BookRecord;
import com.cloud.reader.common.ApiResult;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.common.UrlUtils;
import com.cloud.reader.download.DownloadFactory;
import com.cloud.reader.download.DownloadUtils;
import com.cloud.reader.model.OrderInfo;
import com.cloud.reader.model.ReadRecord;
import com.cloud.reader.util.FileUtils;
import com.cloud.reader.zone.ChapterUpdateChecker;
import com.cloud.reader.zone.ResTypeParser;
import com.cloud.reader.zone.bookcache.BookCacheUtil;
import com.toutiao.reader.R;
import com.obnoren.protocol.binary.netreader.NetReader;

import java.io.File;
import java.io.FileFilter;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ChapterCache {

        /**
         * Filled from the catalog header by parseCatalog; null until a catalog has been parsed.
         */
        private String bookId;

        private String chapterId;

        /**
         * The "sourceid" segment of refUrl, including the key itself, or empty when refUrl has
         * none; set by parseSourceId.
         */
        private String sourceId;

        private int totalChapters;

        /**
         * Starts at 1, so callers see one page before any catalog is parsed; overwritten from the
         * catalog summary and possibly recomputed by refreshChapterCount.
         */
        private int pageCount = 1;

        /**
         * Chapters per page from the catalog summary; refreshChapterCount divides by it.
         */
        private int pageSize;

        /**
         * Copied from the catalog summary onto every parsed ChapterItem.
         */
        private int chapterCount = 1;

        /**
         * Parsed from a header string in parseCatalog; a non-numeric value there makes
         * Integer.parseInt throw out of parseCatalog.
         */
        private int resultCode = 0;

        /**
         * Last value reported by downloadListener during a catalog download.
         */
        private int downloadProgress;

        private String baseUrl = null;

        private String refUrl = null;

        /**
         * Set by parseValidTime from the catalog's validity window; stays true when that window is
         * missing or cannot be parsed.
         */
        private boolean available = true;

        /**
         * True when the catalog summary's free flag is "0".
         */
        private boolean free = true;

        private boolean vipOnly;

        private String caption;

        /**
         * Passed to each catalog download, so getDownloadProgress can report progress while
         * prepareCatalogFile runs.
         */
        private DownloadFactory.ProgressListener downloadListener = new DownloadFactory.ProgressListener() {
            @Override
            public void onProgress(int progress) {
                downloadProgress = progress;
            }
        };

        /**
         * Renames the cached file for cacheFile plus name to the same path with ".bck" appended.
         * The path is the temp directory, then the MD5 of cacheFile, then name, then ".xml", with
         * illegal characters stripped. Returns false when the file doesn't exist or the rename
         * fails.
         */
        public static boolean backupCache(String cacheFile, String name) {
            StringBuffer buffer = new StringBuffer(cacheFile);

            String filePath="";
            // 20 * 1048576 = 20,971,520, passed as resolvePath's second argument.
            filePath = new StringBuffer(PathUtil.resolvePath(
                    "/temp/", 20 * 1048576)).append(
                    StringUtils.md5(buffer.toString())).append(name).append(".xml").toString();

            // Stripping runs on the whole path, so removeBackup's suffix filter has to match the
            // stripped form of the name.
            filePath = StringUtils.stripIllegalChars(filePath);

            File file = new File(filePath);

            boolean result = false;
            if (file.exists()) {
                File desFile = new File(filePath + ".bck");
                result = file.renameTo(desFile);
            }

            return result;
        }

        /**
         * Looks in the temp directory for a file ending in chapterId + ".xml.bck". When online it
         * deletes that file; when offline it renames the file back to its path without ".bck".
         * Only the first file returned by listFiles is handled, and because the match is on the
         * suffix only, a chapterId that ends another chapter's id also matches.
         */
        public static boolean removeBackup(String chapterId) {
            boolean result = false;
            String dirPath = new String(PathUtil.resolvePath("/temp/",
                    20 * 1048576));
            File dirFile = new File(dirPath);

            if (dirFile != null && dirFile.exists() && dirFile.isDirectory()) {
                File[] files = dirFile.listFiles(new FileFilter() {

                    @Override
                    public boolean accept(File pathname) {
                        return pathname.getAbsolutePath().endsWith(
                                chapterId + ".xml.bck");
                    }
                });

                if (0 < files.length) {
                    File bck = files[0];
                    if (DownloadUtils.isNetworkConnected()) {
                        result = bck.delete();
                    } else {
                        // Cuts at the last ".bck"; for example "x.xml.bck" becomes "x.xml".
                        String name = bck.getAbsolutePath().substring(
                                0,
                                bck.getAbsolutePath().lastIndexOf(".bck"));
                        result = bck.renameTo(new File(name));
                    }
                }
            }
            return result;
        }

        public ChapterCache() {
        }

        /**
         * True when the chapter is already stored on disk (unpacked, for a zip chapter).
         */
        public static boolean exists(ChapterItem item) {
            return item != null && ChapterPageLoader.getLocalPath(item) != null;
        }

        /**
         * Returns null when prepareCatalogFile gives no path; parseCatalog can also return null
         * for a missing, empty or invalid file, and its number parsing can throw. The resType
         * passed to the parse comes from oldUrl through ResTypeParser, and updateDb forces a fresh
         * download when online.
         */
        public ChapterItem[] loadChapters(String oldUrl, String siteId, String bookId, String bookName, boolean updateDb) throws Exception {
            String cachePath = prepareCatalogFile(oldUrl, bookId, bookName, updateDb);

            if (TextUtils.isEmpty(cachePath))
                return null;

            File file = new File(cachePath);

            return parseCatalog(file, siteId, bookId, bookName, ResTypeParser
                    .parseResType(oldUrl));
        }

        /**
         * Returns the catalog file's modification time, or 0 when there is no path. Because this
         * calls prepareCatalogFile with update false, a missing or expired cache is downloaded
         * first when online, and the time returned is then that of the new file.
         */
        public long getCacheTime(String oldUrl, String bookId, String bookName) {
            String cachePath = prepareCatalogFile(oldUrl, bookId, bookName,
                    false);

            if (TextUtils.isEmpty(cachePath)) {
                return 0L;
            }

            File cacheFile = new File(cachePath);

            return cacheFile.lastModified();
        }

        /**
         * Returns the local catalog path, or null. Online, an existing non-empty file is replaced
         * when update is true or it has expired: it is copied to ".bck", deleted, and downloaded
         * again with one retry; if both attempts fail, the backup is copied back. Online, the path
         * is returned even after failed downloads, so callers must check the file (parseCatalog
         * does). Synchronized, so calls on one instance don't overlap.
         */
        synchronized public String prepareCatalogFile(String oldUrl,
                                                      String bookId, String bookName, boolean update) {
            Logger.debug("parseChapter:" + oldUrl);

            // The hashed key is the URL without common params plus "&ver=26". URLs that differ
            // only in common params therefore share one cache file, and a new version number maps
            // to new file names.
            StringBuffer buffer = new StringBuffer(UrlUtils
                    .removeCommonParams(oldUrl));
            buffer.append("&ver=").append(26);

            String filePath = new StringBuffer(PathUtil.resolvePath(
                    "/temp/CatalogCache1/", 20 * 1048576))
                    .append(StringUtils.md5(buffer.toString())).append(bookName).append(
                            ".xml").toString();

            filePath = StringUtils.stripIllegalChars(filePath);
            try {
                File cacheFile = new File(filePath);

                if (DownloadUtils.isNetworkConnected()) {

                    // Computed before the deletion below, because the expiry check reads the
                    // file's age and contents.
                    boolean isCacheExpired = isCacheExpired(update, cacheFile);
                    File bck = null;
                    // A zero-length file is not backed up; the check below downloads it again.
                    if ((update || isCacheExpired) && cacheFile.exists() && cacheFile.length() > 0) {
                        bck = new File(filePath + ".bck");
                        FileUtils.copyFile(cacheFile.getAbsolutePath(), bck.getAbsolutePath());
                        cacheFile.delete();
                    }

                    // After the backup step, an updated or expired file is already gone, so this
                    // branch also downloads in those cases.
                    if (!cacheFile.exists() || cacheFile.length() == 0|| isCacheExpired) {
                        String url = UrlUtils.withCommonParams(oldUrl);

                        ApiResult result = requestDownload(url,
                                filePath, true, -1, downloadListener);

                        // After a failed first attempt, any partial file is deleted and the
                        // download is tried once more.
                        if (result.getCode() != 0) {
                            cacheFile.delete();
                            result = requestDownload(url,
                                    filePath, true, -1, downloadListener);

                            if (result.getCode() != 0) {
                                cacheFile.delete();
                                // bck is non-null only when an old non-empty file was backed up,
                                // so a restore happens only in that case.
                                if ((update || isCacheExpired) && bck != null && bck.exists()) {
                                    FileUtils.copyFile(bck.getAbsolutePath(),
                                            cacheFile.getAbsolutePath());
                                    bck.delete();
                                }

                            }

                        }
                        // Also reached on success, where the backup is discarded; after a restore
                        // it has already been deleted.
                        if (bck != null && bck.exists()) {
                            bck.delete();
                        }
                    }

                } else {
                    // Offline with update requested, the method returns null even when a cached
                    // file is present.
                    if (update) {
                        ToastUtil.showResShort(R.string.network_error);
                    } else if (cacheFile.exists() && cacheFile.isFile()) {
                        return filePath;
                    }
                    filePath = null;
                }
            } catch (Exception e) {
                Logger.error(e);
                filePath = null;
            }

            return filePath;
        }

        /**
         * 解析有效期
         */
        private void parseValidTime(NetReader reader) {
            if (null != reader) {
                // The string is read even when it is empty, which keeps the reader in position for
                // the caller's recordEnd.
                String data = reader.readString();

                if (!TextUtils.isEmpty(data)) {
                    // Splits at the first '|' into begin and end timestamps in yyyy-MM-dd
                    // HH:mm:ss, parsed with the device's default locale and time zone.
                    int index = data.indexOf('|');

                    if (-1 != index) {
                        String beginTm = data.substring(0, index);

                        String endTm = data.substring(index + 1);

                        SimpleDateFormat formatter = new SimpleDateFormat(
                                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                        Date beginTime;

                        Date endTime;

                        try {
                            beginTime = formatter.parse(beginTm);

                            endTime = formatter.parse(endTm);

                            long curTm = System.currentTimeMillis();

                            // available becomes false while the current time lies within
                            // begin..end inclusive, and true outside it; a missing '|', an empty
                            // string or a parse failure leaves it unchanged.
                            if (curTm < beginTime.getTime()
                                    || curTm > endTime.getTime()) {
                                available = true;
                            } else {
                                available = false;
                            }

                        } catch (ParseException e) {
                            Logger.error(e);
                        }
                    }
                }

            }

        }

        /**
         * Delegates to the shared HTTP request's retrying download into file; callers treat
         * getCode() == 0 as success.
         */
        synchronized private ApiResult requestDownload(String oldUrl,
                                                       String file, boolean update, int receiveTimeOut,
                                                       DownloadFactory.ProgressListener listener) {
            return DownloadUtils.getHttpRequest().openRequestWithRetry(oldUrl,
                    file, update, receiveTimeOut, listener);
        }

        /**
         * Builds a ReadRecord order for chapter. A price of 0 on an uncharged chapter gives status
         * 1 with baseUrl. A price of 0 on a charged chapter, or vipOnly true, gives status 4 with
         * refUrl. Any other case gives status 8 with refUrl; for example, price 30 with vipOnly
         * false gives 8. The vipOnly parameter is used, not the field, and both URLs come from the
         * last parseCatalog call.
         */
        public OrderInfo buildRequest(ChapterItem chapter, String payType,
                                      int balance, boolean vipOnly) {
            OrderInfo readRecord = new ReadRecord();
            readRecord.setBookId(chapter.getBookId());
            readRecord.setTitle(chapter.getChapterId());
            readRecord.setChapterName(chapter.getItemId());
            readRecord.setBookName(chapter.getChapterName());
            readRecord.setChapterId(chapter.getBookId());
            readRecord.setOrderNo(chapter.getSiteId());
            readRecord.setAutoBuy(chapter.isFull());

            int price = chapter.getChapterPrice();
            if (price == 0 && !chapter.isCharge()) {
                readRecord.setMessage(getBaseUrl());
                readRecord.setStatus(1);
            } else if (price == 0 && chapter.isCharge()) {
                readRecord.setMessage(getRefUrl());
                readRecord.setStatus(4);
            } else if (vipOnly) {
                readRecord.setMessage(getRefUrl());
                readRecord.setStatus(4);
            } else {
                readRecord.setMessage(getRefUrl());
                readRecord.setStatus(8);
            }

            // priceText carries the chapter price, while setPrice receives the balance argument.
            readRecord.setPriceText(Integer.toString(price));
            readRecord.setTag(payType);
            readRecord.setPayType(6);
            readRecord.setUrl(bookId);
            readRecord.setToken(chapter.getBuyMessageValue());
            readRecord.setPrice(balance);
            readRecord.setCurrency("true");
            return readRecord;
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public String getRefUrl() {
            return refUrl;
        }

        /**
         * Can exceed the catalog's own count after refreshChapterCount raises it from the stored
         * book record.
         */
        public int getTotalChapters() {
            return totalChapters;
        }

        public int getPageCount() {
            return pageCount;
        }

        public int getDownloadProgress() {
            return downloadProgress;
        }

        public String getBookId() {
            return bookId;
        }

        public String getChapterId() {
            return chapterId;
        }

        public boolean isFree() {
            return free;
        }

        /**
         * Title of the book's current activity, from the catalog summary.
         */
        public String getCaption() {
            return caption;
        }

        public boolean isVipOnly() {
            return vipOnly;
        }

        public boolean isAvailable() {
            return available;
        }

        /**
         * True only when update is false and a non-empty cache file is older than its lifetime.
         * The lifetime is 24 hours (86,400,000 ms), or 2 hours (7,200,000 ms) when the summary
         * record's third int is at or above its fourth. The method skips through the same records
         * parseCatalog reads (header strings, then eight strings per chapter) only to reach those
         * two ints.
         */
        private boolean isCacheExpired(boolean update, File cacheFile) {
            boolean result = false;
            if (!update) {
                if (cacheFile != null && cacheFile.exists()
                        && cacheFile.length() > 0) {
                    int availableForLimited = 0;
                    NetReader reader = new NetReader(FileUtils.readBytes(cacheFile));
                    // If the header check fails, the file is still judged against the 24-hour
                    // limit.
                    if (reader != null && reader.headCheck()) {

                        int count = reader.readInt();
                        // The result = false assignments in this block are overwritten by the age
                        // test below; a failed parse only keeps the 24-hour limit.
                        if (count == 0) {
                            //目录解析失败。
                            result = false;
                        } else {
                            reader.recordBegin();
                            count = reader.readInt();
                            if (count == 0) {
                                //目录解析失败。
                                result = false;
                            } else {
                                reader.recordBegin();
                                reader.readString();
                                reader.readString();
                                reader.readString();
                                reader.readString();
                                reader.readString();
                                count = reader.readInt();

                                for (int index = 0; index < count; index++) {
                                    reader.recordBegin();

                                    reader.readString();
                                    reader.readString();
                                    reader.readString();
                                    reader.readString();
                                    reader.readString();
                                    reader.readString();
                                    reader.readString();
                                    reader.readString();

                                    reader.recordEnd();
                                }

                                count = reader.readInt();
                                if (count > 0) {
                                    reader.recordBegin();
                                    reader.readInt();
                                    reader.readInt();
                                    int st = reader.readInt();
                                    int et = reader.readInt();
                                    reader.recordEnd();
                                    // Example: st 5 and et 5 select the two-hour limit.
                                    if (st >= et) {
                                        availableForLimited = 1;
                                    }
                                }
                                reader.recordEnd();
                            }

                            reader.recordEnd();
                        }

                    }

                    long time = 24 * 60 * 60 * 1000;
                    if(availableForLimited == 1){
                        time = 2 * 60 * 60 * 1000;
                    }
                    // Example: a file modified 3 hours ago is fresh under the 24-hour limit but
                    // expired under the 2-hour one.
                    if ((System.currentTimeMillis() - cacheFile.lastModified()) <= time) {
                        result = false;
                    } else {
                        result = true;
                    }
                }
            }
            return result;
        }

        /**
         * Reads the binary catalog: a top count, then a record with a count, then a record holding
         * bookId, chapterId, URL-encoded baseUrl and refUrl, a numeric result code, the chapter
         * list and an optional summary record. A zero top count or a failed header check deletes
         * the file. Returns null when the file is missing, empty, invalid or lists no chapters,
         * and number parsing can throw out of the method.
         */
        private ChapterItem[] parseCatalog(File cacheFile, String siteId,
                                           String bookId, String bookName, int resType) {
            ChapterItem[] chapters = null;
            if (cacheFile != null && cacheFile.exists() && cacheFile.length() > 0) {
                NetReader reader = new NetReader(FileUtils.readBytes(cacheFile));

                if (reader != null && reader.headCheck()) {

                    int count = reader.readInt();
                    if (count == 0) {
                        cacheFile.delete();
                    } else {
                        reader.recordBegin();
                        count = reader.readInt();

                        if (count != 0) {
                            reader.recordBegin();
                            this.bookId = reader.readString();
                            this.chapterId = reader.readString();
                            // URLDecoder.decode without a charset uses the platform's default
                            // encoding.
                            baseUrl = URLDecoder.decode(reader.readString());
                            refUrl = URLDecoder.decode(reader.readString());
                            parseSourceId(refUrl);
                            resultCode = Integer.parseInt(reader.readString());
                            count = reader.readInt();

                            if (count > 0) {
                                chapters = new ChapterItem[count];
                                for (int index = 0; index < count; index++) {
                                    ChapterItem item = null;
                                    item = new ChapterItem();
                                    // The item's index is its position in the file, while the
                                    // serial number is the value stored in the record.
                                    item.setChapterIndex(index);
                                    item.setSiteId(siteId);
                                    item.setBookId(bookId);
                                    item.setBookName(bookName);

                                    chapters[index] = item;
                                    reader.recordBegin();
                                    chapters[index]
                                            .setChapterName(reader.readString());

                                    chapters[index].setChapterId(reader.readString());
                                    chapters[index].setSerialNumber(Integer.parseInt(reader
                                            .readString()));
                                    chapters[index].setDownloadUrl(reader.readString());
                                    String price = reader.readString();
                                    // Prices with a decimal point are truncated toward zero, so
                                    // "2.9" becomes 2; any other price must be a plain integer or
                                    // parseInt throws.
                                    if (price.indexOf('.') > -1) {
                                        float chapterPrice = Float.parseFloat(price);
                                        chapters[index].setChapterPrice((int) chapterPrice);
                                    } else {
                                        chapters[index].setChapterPrice(Integer.parseInt(price));
                                    }

                                    chapters[index].setItemId(reader.readString());
                                    // Only the string "1" marks the chapter as charged.
                                    chapters[index].setCharge("1".equals(reader.readString()) ? 1 : 0);
                                    chapters[index].setCoinOriginal(reader.readString());

                                    reader.recordEnd();
                                }
                            }

                            count = reader.readInt();
                            if (count > 0) {
                                boolean isLimited = false;
                                reader.recordBegin();
                                // These are read into locals and copied to the instance only after
                                // parseValidTime and recordEnd have run.
                                int totalChapterCount = reader.readInt();
                                int pageSize = reader.readInt();
                                int chapterCount = reader.readInt();
                                int pageCount = reader.readInt();
                                String free = reader.readString();
                                String vipOnly = reader.readString();
                                int coinAct = reader.readInt();
                                if (coinAct == 1) {
                                }
                                caption = reader.readString();
                                int coinImg = reader.readInt();
                                String chargeMessage = reader.readString();
                                reader.readInt();

                                parseValidTime(reader);

                                reader.recordEnd();

                                this.totalChapters = totalChapterCount;
                                this.pageSize = pageSize;
                                this.chapterCount = chapterCount;
                                this.pageCount = pageCount;

                                // free is true only for "0", while vipOnly is true only for "1".
                                this.free = "0".equals(free);

                                this.vipOnly = "1".equals(vipOnly);

                                if (chapters != null && chapters.length > 0) {
                                    for (ChapterItem chapter : chapters) {
                                        if (chapter != null) {
                                            // Every chapter gets the same chapterCount and coinImg
                                            // from the summary.
                                            chapter.setChapterCount(this.chapterCount);
                                            chapter.setCoinImg(coinImg);
                                            if (chapter.isLimitedFree()) {
                                                isLimited = true;
                                            }
                                        }
                                    }
                                }
                                // When no chapter is limited-free, the total may be raised from
                                // the locally stored book record.
                                if (!isLimited) {
                                    refreshChapterCount(bookId);
                                }

                            }

                            reader.recordEnd();
                        }

                        reader.recordEnd();

                        // For resType 5, the parsed total is recorded through reportDownload.
                        if (resType == 5) {
                            reportDownload(bookName, bookId,
                                    this.totalChapters);
                        }
                    }
                } else {
                    cacheFile.delete();
                }
            }
            return chapters;
        }


        /**
         * Raises totalChapters to the stored book's chapterNum when that is larger, then sets
         * pageCount to total / pageSize + 1. For example, 95 chapters at 20 per page gives 4 + 1 =
         * 5. A pageSize of 0 throws ArithmeticException.
         */
        private void refreshChapterCount(String bookId) {
            BookRecord bookRecord = BookCacheUtil.findBook(bookId);
            if (bookRecord != null && totalChapters < bookRecord.chapterNum) {
                totalChapters = bookRecord.chapterNum;
                pageCount = totalChapters / pageSize + 1;
            }
        }

        /**
         * Saves the book's total chapter count through ChapterUpdateChecker.saveChapter, stamped
         * with the current time in seconds.
         */
        private void reportDownload(String bookName, String bookId, int totalChapters) {
            new ChapterUpdateChecker().saveChapter(bookName, bookId, "", true,
                    totalChapters, 0, System.currentTimeMillis() / 1000, "", false);
        }

        /**
         * Sets sourceId to the text from the first "sourceid" up to the next '&', or up to the end
         * of the URL. For example, "a=1&sourceid=9&b=2" gives "sourceid=9". Empty input, or input
         * without the key, gives an empty string.
         */
        private void parseSourceId(String url) {
            if (!TextUtils.isEmpty(url)
                    && url.indexOf("sourceid") != -1) {
                int startIndex = url.indexOf("sourceid");
                int endIndex = url.indexOf('&', startIndex);

                if (endIndex == -1) {
                    sourceId = url.substring(startIndex);
                } else {
                    sourceId = url.substring(startIndex, endIndex);
                }
            } else {
                sourceId = "";
            }
        }

}
