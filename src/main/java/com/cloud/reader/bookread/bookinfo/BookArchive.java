/*
 * Builds and reads the reader's ".cro" book archives, which are zip files holding a BookInfo.xml
 * metadata record and an optional cover.jpg. A background thread fetches a book's metadata from
 * the content service, then prepareBook writes a normalized BookInfo.xml and downloads the cover.
 * It works inside a per-book directory under /temp, zips both files into a temporary archive,
 * renames it into place and registers it on the bookshelf. readBookInfo and extractCover unpack
 * those same two entry names to get the data back. findExistingBook uses readBookInfo to avoid
 * fetching a book that is already on disk.
 */
package com.cloud.reader.bookread.bookinfo;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Xml;

import com.cloud.logging.Logger;
import com.cloud.logging.XmlUtils2;
import com.cloud.base.util.file.PathUtil;
import com.cloud.reader.bookshelf.BookFileUtils;
import com.cloud.reader.bookshelf.BookShelf;
import com.cloud.reader.common.BitmapUtil;
import com.cloud.reader.common.UrlUtils;
import com.cloud.reader.download.DownloadFactory;
import com.cloud.reader.download.DownloadUtils;
import com.cloud.reader.loader.LoaderFacade;
import com.cloud.reader.util.NumberUtils;
import com.obnoren.protocol.image.ImageProtocol;
import com.obnoren.zip.ZipJNIInterface;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tools.zip.ZipEntry;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlSerializer;

public class BookArchive {
    /**
     * Monitor shared by every delayed save, so only one prepareBook runs at a time; each thread
     * sleeps its two seconds while holding it.
     */
    private static byte[] EMPTY_LOCK = new byte[0];
    private static HashMap<String, String> pathCache = new HashMap<String, String>();

    public static boolean isCroFile(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            if (filePath.toLowerCase(Locale.getDefault()).endsWith(".cro")) {
                return true;
            }
        }

        return false;
    }

    public static String getArchiveExtension() {
        return ".cro";
    }

    /**
     * Returns true at once when a non-empty output file is already there, so the cover is
     * extracted from the archive at most once; entry names are decoded as GBK.
     */
    public static boolean extractCover(String zipPath, String outputPath) {
        File file = new File(outputPath);
        if (file.exists() && file.length() > 0)
            return true;
        return ZipJNIInterface.UnZip(zipPath, "cover.jpg", outputPath, "GBK");
    }

    /**
     * Runs prepareBook on a new thread with chapter number -1 and category 0 and discards its
     * result; callers get no completion signal.
     */
    public static void saveBookInfoDelayed(final boolean force, final String bookName, final String resId, final int resType, final String readurl) {
        new Thread() {

            @Override
            public void run() {
                synchronized (EMPTY_LOCK) {
                    try {
                        sleep(2 * 1000);
                    } catch (InterruptedException e) {
                        Logger.debug(e);
                    }
                    prepareBook(force, bookName, resId, resType, readurl, -1, 0);
                }
            }

        }.start();
    }

    /**
     * Returns null on missing input, when a matching archive already exists (unless force), or on
     * download or parse failure; otherwise it returns the parsed summary, even on the path that
     * finds this exact book already archived.
     */
    private static BookSummary prepareBook(boolean force, String bookName, String resId, int resType, String readurl, int chapternum, int category) {
        if (bookName == null || bookName.equals("")) {
            return null;
        }

        if (resId == null || resId.equals("")) {
            return null;
        }

        // -1 is treated as "no resource type" and aborts.
        if (resType == -1) {
            return null;
        }

        String rootDir = PathUtil.getRootDir();
        String ext = BookArchive.getArchiveExtension();
        // Without force, a recursive scan of the root directory for an archive with the same id
        // and type skips the whole download.
        if (!force) {
            if (findExistingBook(rootDir, resId, "" + resType, ext)) {
                return null;
            }
        }

        // Offline read URLs get the relative service path, others the absolute host; both are
        // passed through the common-parameter decorator.
        StringBuffer url = new StringBuffer(UrlUtils.withCommonParams(LoaderFacade.isOffline(readurl) ? "Service/GetResourceDataExtend.aspx?qt=1003"
                : "http://content.books.example/Service/GetResourceDataExtend.aspx?qt=1003"));
        url.append("&resType=" + resType);
        url.append("&resId=" + resId);
        String outputPath = PathUtil.resolvePath("/temp/" + bookName + "/TempBookInfo.xml", 20 * 1024 * 1024);
        File tempFile = new File(outputPath);
        // A non-empty TempBookInfo.xml left by an earlier run is reused; otherwise the request is
        // tried twice, deleting the partial file after each failed attempt.
        if (!tempFile.exists() || tempFile.length() == 0) {
            if (DownloadUtils.selectRequest(DownloadFactory.RequestMethod.get).openRequestWithRetry(url.toString(), outputPath, true, -1).getCode() != 0) {
                tempFile.delete();
                if (DownloadUtils.selectRequest(DownloadFactory.RequestMethod.get).openRequestWithRetry(url.toString(), outputPath, true, -1).getCode() != 0) {
                    tempFile.delete();
                    return null;
                }
            }
        }

        BookSummary summary = null;
        String serverName = null;

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            Document xmldoc = factory.newDocumentBuilder().parse(tempFile);
            if (xmldoc == null) {
                Logger.error(XmlUtils2.toXmlString(xmldoc));
                return null;
            }
            Element xml = xmldoc.getDocumentElement();
            String resultCode = XmlUtils2.findText(xml, "resultState/code");
            // Only result code "0" counts as success; the cached response is deleted on any
            // rejection so the next call downloads again.
            if (!"0".equals(resultCode)) {
                tempFile.delete();
                return null;
            }

            Element data = XmlUtils2.findElement(xml, "data");
            if (data == null) {
                tempFile.delete();
                return null;
            }
            summary = new BookSummary();

            String bookname = XmlUtils2.findText(data, "bookname");
            // The server's book name is later used as a directory under /temp, so names containing
            // a ".." segment are rejected (for example "a/../b").
            if (!staysInParentDir(bookname)) {
                tempFile.delete();
                return null;
            }
            // Kept so the finally block can also remove the server-named temp directory when it
            // differs from the caller's name.
            serverName = bookname;
            String author = XmlUtils2.findText(data, "author");
            String imgUrl = XmlUtils2.findText(data, "imgurl");
            String introduction = XmlUtils2.findText(data, "introduction");
            String updatetime = XmlUtils2.findText(data, "updatetime");
            String chapternum2 = XmlUtils2.findText(data, "chapternum");

            summary.setAuthor(author);
            summary.setBookName(bookname);
            summary.setImgUrl(imgUrl);
            summary.setIntroduction(introduction);
            summary.setChapternum(chapternum);

            // 生产xml
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter stringWriter = new StringWriter();
            try {
                serializer.setOutput(stringWriter);
                serializer.startDocument("UTF-8", null);
                String namespace = "";

                serializer.startTag(namespace, "data");

                serializer.startTag(namespace, "bookname");
                serializer.text(bookname);
                serializer.endTag(namespace, "bookname");

                serializer.startTag(namespace, "author");
                serializer.text(author);
                serializer.endTag(namespace, "author");

                serializer.startTag(namespace, "bookId");
                serializer.text(resId);
                serializer.endTag(namespace, "bookId");

                serializer.startTag(namespace, "resType");
                serializer.text(String.valueOf(resType));
                serializer.endTag(namespace, "resType");

                serializer.startTag(namespace, "imgUrl");
                serializer.text(imgUrl);
                serializer.endTag(namespace, "imgUrl");

                serializer.startTag(namespace, "readUrl");
                // Text from the last comma up to, but not including, the final character is
                // removed everywhere it occurs; for "x,12)" the last comma is at index 1, so ",12"
                // is removed and "x)" is written. An empty readurl leaves the element empty.
                String temp = readurl;
                if (!TextUtils.isEmpty(readurl)) {
                    int i = temp.lastIndexOf(",");
                    if (i > -1) {
                        temp = temp.replace(temp.substring(i, temp.length() - 1), "");
                        serializer.text(temp);
                        Logger.error("readUrl: " + readurl);
                        Logger.error("newReadUrl: " + temp);
                    } else
                        serializer.text(readurl);
                }
                serializer.endTag(namespace, "readUrl");

                serializer.startTag(namespace, "introduction");
                serializer.text(introduction);
                serializer.endTag(namespace, "introduction");

                serializer.startTag(namespace, "updatetime");
                serializer.text(updatetime);
                serializer.endTag(namespace, "updatetime");

                serializer.startTag(namespace, "chapternum");
                serializer.text(chapternum2);
                serializer.endTag(namespace, "chapternum");

                serializer.endTag(namespace, "data");

                serializer.endDocument();
            } catch (Exception e) {
                Logger.debug(e);
            }

            // If serialization threw, this holds whatever was written before the failure.
            String result = stringWriter.toString();

            // The rewritten metadata lives under the server's name, not the caller's.
            outputPath = PathUtil.resolvePath("/temp/" + bookname + "/BookInfo.xml", 20 * 1024 * 1024);
            tempFile = new File(outputPath);
            FileOutputStream outputStream = null;
            try {
                if (!tempFile.exists()) {
					File tmpDir =  tempFile.getParentFile();
                    tmpDir.mkdirs();
                }
                outputStream = new FileOutputStream(tempFile);

                outputStream.write(result.getBytes());
                outputStream.flush();
            } catch (Exception e) {
                Logger.error(e);
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        Logger.error(e);
                    }
                }
            }
            // The archive name comes from the caller's bookName; the checks below decide whether
            // an existing file with that name may be replaced.
            if (tempFile.exists()) {
                // 防止以下文件名被别的书占用过
                String cropath = "/" + bookName + ext;
                String oldPath = PathUtil.getReadablePath(cropath);
                String coverImg = PathUtil.getReadablePath("/temp/" + bookname + "/cover.jpg");
                // A missing archive, or one found outside the root directory, switches to
                // overwrite mode.
                if (TextUtils.isEmpty(oldPath)
                        || (!TextUtils.isEmpty(oldPath) && !oldPath.toLowerCase(Locale.getDefault()).startsWith(PathUtil.getRootDir().toLowerCase(Locale.getDefault())))) {
                    force = true;
                }
                if (force) {
                    // Deletes every readable copy of the archive name until none is found or a
                    // delete fails.
                    for (; !TextUtils.isEmpty(oldPath); oldPath = PathUtil.getReadablePath(cropath))
                        if (!(new File(oldPath)).delete())
                            break;
                } else if (!TextUtils.isEmpty(oldPath)) {
                    // An archive with the same id and type is the same book, so nothing is
                    // rewritten; the finally block still removes the temp files.
                    BookSummary oldBookInfo = readBookInfo(oldPath);
                    if (oldBookInfo != null) {
                        if (resId.equalsIgnoreCase(oldBookInfo.getBookId()) && !TextUtils.isEmpty(oldBookInfo.getResType())
                                && resType == Integer.parseInt(oldBookInfo.getResType())) {
                            return summary;
                        }
                        // Finds the first numeric suffix with neither an archive nor a cover in
                        // use, e.g. "Tale" taken and "Tale1" taken gives "Tale2".
                        int n = 0;
                        while (!TextUtils.isEmpty(oldPath) || !TextUtils.isEmpty(coverImg)) {
                            n++;
                            bookname = bookName + n;
                            cropath = "/" + bookname + ext;
                            oldPath = PathUtil.getReadablePath(cropath);
                            coverImg = PathUtil.getReadablePath("/temp/" + bookname + "/cover.jpg");
                        }
                        // Updates bookName so the finally block cleans the suffixed temp
                        // directory.
                        bookName = bookname;
                    }
                }

                // The cover is only fetched when no non-empty copy exists and an image URL was
                // given.
                outputPath = PathUtil.resolvePath("/temp/" + bookname + "/cover.jpg", 20 * 1024 * 1024);
                File imgFile = new File(outputPath);
                if (!imgFile.exists() || imgFile.length() == 0) {
                    if (!TextUtils.isEmpty(imgUrl))
                        BitmapUtil.saveBitmap(ImageProtocol.getInstance().loadBitmap(imgUrl), outputPath, Bitmap.CompressFormat.JPEG);
                }

                outputPath = PathUtil.resolvePath(cropath, 20 * 1024 * 1024);
                // The archive is only built when a read URL was supplied.
                if (!TextUtils.isEmpty(readurl)) {
                    try {
                        // Writing to ".tmp" and renaming afterwards means the final name only
                        // appears once the zip stream is closed.
                        String tmp = outputPath + ".tmp";
                        File newFile = new File(tmp);
                        ZipOutputStream zipout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(newFile), BUFFER_SIZE));
                        try {
                            // An empty dir puts the entries at the archive root as "BookInfo.xml"
                            // and "cover.jpg", the names readBookInfo and extractCover unzip.
                            addToZip(tempFile, zipout, "");
                            if (imgFile.exists())
                                addToZip(imgFile, zipout, "");
                        } finally {
                            zipout.close();
                        }

                        newFile.renameTo(new File(outputPath));
                        String imgPath = BookFileUtils.getBookCoverPath(outputPath);
                        File thumbCover = new File(imgPath);
                        // The cover is moved to the thumbnail path and the book added to the shelf
                        // only when no thumbnail exists yet.
                        if (thumbCover != null && !thumbCover.exists()) {
                            imgFile.renameTo(thumbCover);
                            if (!BookShelf.containsItem(outputPath))
                                BookShelf.addFile(outputPath);
                        }

                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            }

            return summary;
        } catch (Exception e) {
            Logger.debug(e);
        } finally {
            // 清除临时文件
            deleteTempDir(bookName);
            if (!TextUtils.isEmpty(serverName) && !serverName.equals(bookName)) {
                deleteTempDir(serverName);
            }
        }

        return summary;
    }

    /**
     * Deletes only the directory's direct files and then the directory itself; File.delete leaves
     * a directory in place while it still has contents.
     */
    private static void deleteTempDir(String name) {
        String outPath = PathUtil.getReadablePath("/temp/" + name);
        Logger.debug(outPath);
        if (!TextUtils.isEmpty(outPath)) {
            File targetFile = new File(outPath);
            if (targetFile.isDirectory()) {
                String[] array = targetFile.list();
                for (int i = 0; array != null && i < array.length; i++) {
                    new File(targetFile.getAbsolutePath() + "/" + array[i]).delete();
                }
            }
            targetFile.delete();
        }
    }

    /**
     * Depth-first search of dirName for a ".cro" file whose stored id and type equal resId and
     * resType; any exception during the walk is logged and ends the search with false.
     */
    private static boolean findExistingBook(String dirName, String resId, String resType, String ext) {
        try {
            for (File file : (new File(dirName)).listFiles()) {
                if (file.isDirectory()) {
                    if (findExistingBook(file.getAbsolutePath(), resId, resType, ext))
                        return true;
                } else {
                    if (hasSuffix(file.getName(), ext)) {
                        // The shelf's recorded id is a cheap filter: files recorded with a
                        // different id are skipped without unzipping them.
                        String oldResId = BookShelf.getBookId(file.getAbsolutePath());
                        if (!TextUtils.isEmpty(oldResId) && !oldResId.equals(resId))
                            continue;

                        BookSummary oldBookInfo = BookArchive.readBookInfo(file.getAbsolutePath());
                        if (oldBookInfo != null && resId.equals(oldBookInfo.getBookId())
                                && resType.equals(oldBookInfo.getResType())) {
                            return true;
                        }
                    }
                }
            }

        } catch (Exception e) {
            Logger.error(e);
        }

        return false;
    }

    /**
     * A null name passes; otherwise the name is split on forward and back slashes, and any segment
     * equal to ".." after trimming fails the check.
     */
    private static boolean staysInParentDir(String name) {
        if (name == null) {
            return true;
        }
        for (String part : name.split("[/\\\\]")) {
            if ("..".equals(part.trim())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only the input is lowercased, so ext must already be lowercase, as ".cro" is.
     */
    private static boolean hasSuffix(String input, String ext) {
        if (!TextUtils.isEmpty(input)) {
            if (input.toLowerCase(Locale.getDefault()).endsWith(ext)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Writes file, or each file below a directory recursively, as entries named dir + separator +
     * name, so directory structure is kept in the entry paths.
     */
    public static void addToZip(File file, ZipOutputStream zos, String dir) throws FileNotFoundException, IOException {
        String root = dir + (dir.trim().length() == 0 ? "" : File.separator) + file.getName();
        // The entry name's ISO-8859-1 bytes are reinterpreted as GB2312 text.
        root = new String(root.getBytes("8859_1"), "GB2312");
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                addToZip(files[i], zos, root);
            }
        } else {
            byte buffer[] = new byte[BUFFER_SIZE];
            int length;
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file), BUFFER_SIZE);
            try {
                ZipEntry entry = new ZipEntry(root);
                zos.putNextEntry(entry);
                // Copies in BUFFER_SIZE chunks until read reports end of stream; the input is
                // closed even if a write throws.
                while ((length = bis.read(buffer)) != -1) {
                    zos.write(buffer, 0, length);
                }
            } finally {
                bis.close();
            }
            zos.flush();
            zos.closeEntry();
        }
    }

    /**
     * Returns null for an empty path or when the archive has no BookInfo.xml entry; a parse
     * failure after the summary was created returns that partly filled summary.
     */
    public static BookSummary readBookInfo(String path) {
        Logger.error("zip 1 " + path + " " + System.currentTimeMillis());
        if (!TextUtils.isEmpty(path)) {
            // Every call extracts to the same /temp/BookInfo.xml, overwriting the previous one, so
            // concurrent calls share this file.
            String outputPath = PathUtil.resolvePath("/temp/BookInfo.xml", 20 * 1024 * 1024);
            File bookinfo = new File(outputPath);
            if (!bookinfo.exists()) {
                File tmp = bookinfo.getParentFile();
                tmp.mkdirs();
            }
                BookSummary summary = null;
            try {

                if (ZipJNIInterface.UnZip(path, "BookInfo.xml", outputPath, "GBK")) {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    Document document = factory.newDocumentBuilder().parse(bookinfo);

                    if (document == null)
                        return null;
                    Element root = document.getDocumentElement();
                    if (root == null) {
                        return null;
                    }

                    summary = new BookSummary();

                    summary.setBookName(XmlUtils2.findText(root, "bookname"));
                    summary.setAuthor(XmlUtils2.findText(root, "author"));
                    summary.setBookId(XmlUtils2.findText(root, "bookId"));
                    summary.setResType(XmlUtils2.findText(root, "resType"));
                    summary.setImgUrl(XmlUtils2.findText(root, "imgUrl"));
                    summary.setReadUrl(XmlUtils2.findText(root, "readUrl"));
                    summary.setIntroduction(XmlUtils2.findText(root, "introduction"));
                    String dateText = XmlUtils2.findText(root, "updatetime");

                    if (!TextUtils.isEmpty(dateText)) {

                        // Slashes become dashes so dates written with either separator fit the
                        // pattern; the result is stored in seconds.
                        String timestamp = dateText.replace('/', '-');
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        Date date = formatter.parse(timestamp);
                        if (date != null)
                            summary.setUpdatetime(date.getTime() / 1000);
                    }
                    // The chapter count is parsed by NumberUtils rather than Integer.parseInt.
                    summary.setChapternum(NumberUtils.parseInt(XmlUtils2.findText(root, "chapternum")));
                    return summary;
                }
            } catch (Throwable e) {
                Logger.error(e);
                return summary;
            }
        }

        return null;
    }

    /**
     * Local midnight of the current day as Unix seconds, in the device's default time zone.
     */
    public static long getTodayStartSeconds() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() / 1000;
    }

    /**
     * Used both as the stream buffer size and as the copy chunk size in addToZip.
     */
    private static int BUFFER_SIZE = 8192;
}
