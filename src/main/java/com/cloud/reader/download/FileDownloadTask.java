/*
 * Downloads one file from a URL into saveDir by way of a ".temp" file and, when asked, unpacks a
 * single-entry zip into a file that starts with a UTF-8 byte order mark. download blocks the
 * calling thread. cancel clears the running flag, which the copy loop checks before each read, so
 * download then returns false. deleteTempFiles removes the leftover ".temp" file from both storage
 * roots. getFilePath reflects any change download makes to fileName.
 */
package com.cloud.reader.download;

import android.util.Log;

import com.cloud.logging.Logger;
import com.cloud.base.util.file.FileCheckResult;
import com.cloud.base.util.file.PathUtil;
import com.cloud.reader.browser.compressfile.ZipCompressFile;

import org.apache.tools.zip.ZipEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Enumeration;

public class FileDownloadTask {

    private String url;
    private String fileName;
    private String saveDir;

    /**
     * Cleared by cancel and at the end of an unzip; the copy loop checks it before each read.
     */
    private boolean running = true;

    public FileDownloadTask(String url, String saveDir, String fileName) {
        this.url = url;
        this.saveDir = saveDir;
        this.fileName = fileName;
        running = true;
    }

    public void cancel() {

        if (running) {
            running = false;
        }
    }

    public void deleteTempFiles() {
        // Checks the temp name in both storage roots and deletes each copy it finds.
        FileCheckResult existResult = PathUtil.checkFile(saveDir + "/" + fileName + ".temp", 0);
        if (existResult.existsInPrimary() || existResult.existsInSecondary()) {
            if (existResult.existsInPrimary())
                new File(existResult.getPrimaryPath()).delete();
            if (existResult.existsInSecondary())
                new File(existResult.getSecondaryPath()).delete();
        }
    }

    public String getFilePath() {
        return saveDir + "/" + fileName;
    }

    /**
     * Returns true when the file or its unzipped content is in place. Returns false for a null
     * stream, a cancellation or an exception.
     */
    public boolean download(boolean unzipFile) {
        Enumeration<? extends ZipEntry> entries = null;
        ZipEntry zipEntry = null;
        ZipCompressFile zipFile = null;
        boolean result = false;
        InputStream input = null;
        FileOutputStream output = null;

        // When saveDir exists in neither root, it is created under both.
        FileCheckResult existResult = PathUtil.checkFile(saveDir, 0);
        if (!existResult.existsInPrimary() && !existResult.existsInSecondary()) {
            new File(PathUtil.getPrimaryRoot() + "/" + saveDir).mkdir();
            new File(PathUtil.getSecondaryRoot() + "/" + saveDir).mkdir();
        }

        // When a ".txt" file of the same name already exists, nothing is downloaded. For example,
        // "book.zip" becomes "book.txt", fileName switches to that name and the call returns true.
        String txtName = fileName.replace(".zip", ".txt");
        existResult = PathUtil.checkFile(saveDir + "/" + txtName, 0);

        if (existResult.existsInPrimary() || existResult.existsInSecondary()) {
            Logger.debug("exit");
            fileName = txtName;
            result = true;
            return result;
        }

        File file = null;
        File renameFile = null;

        try {
            input = openStream(url);
            if (input == null) {
                return false;
            }
            String tmpName = saveDir + "/" + fileName + ".temp";
            String saveName = saveDir + "/" + fileName;

            // Both the temp and final names go through resolvePath together with the stream's
            // available() count, and the File objects use the paths it returns.
            tmpName = PathUtil.resolvePath(tmpName, input.available());
            file = new File(tmpName);
            if (!file.exists()) {
                File dir = file.getParentFile();
                dir.mkdirs();
            }
            saveName = PathUtil.resolvePath(saveName, input.available());
            renameFile = new File(saveName);

            output = new FileOutputStream(file);
            byte tmp[] = new byte[1024];
            int i = 0;
            // Copies in 1 KB chunks while running is true. After a cancel, the partial ".temp"
            // file stays on disk and the call returns false.
            while (running && ((i = input.read(tmp)) != -1)) {
                output.write(tmp, 0, i);
            }

            output.flush();

            input.close();
            output.close();
            if (!running) {
                return false;
            }
        } catch (Exception e) {
            Logger.error(e);
            return result;
        }

        if (file == null || !file.exists()) {
            return result;
        } else {
            // Without unzipping, the temp file is renamed to the final name and the call succeeds.
            if (!unzipFile) {
                file.renameTo(renameFile);
                result = true;
                return result;
            }
        }

        try {
            zipFile = new ZipCompressFile(file.getAbsolutePath());
            entries = zipFile.enumerateEntries();

            int length = 0;

            // Entries are only counted here; zipEntry keeps the last one, which is the only entry
            // when length is 1.
            while (entries.hasMoreElements()) {
                zipEntry = entries.nextElement();
                length++;
            }

            if (length == 0 || length > 1) {
                file.renameTo(renameFile);
                // 此时，可能压缩包中有多个文件
                result = true;
                return result;
            }

            String zipEntryName = zipEntry.getName();
            // Keeps the base name and takes the entry's extension, e.g. "book.zip" with entry
            // "ch1.txt" gives "book.txt".
            fileName = fileName.substring(0, fileName.lastIndexOf('.') + 1) + zipEntryName.substring(zipEntryName.lastIndexOf('.') + 1);

            InputStream zipInputStream = zipFile.openEntryStream(zipEntry);
            String tmpName = saveDir + "/" + fileName;
            tmpName = PathUtil.resolvePath(tmpName, zipInputStream.available());
            File unzippedFile = new File(tmpName);
            if (!unzippedFile.exists()) {
                File dir = unzippedFile.getParentFile();
                dir.mkdirs();
            }
            output = new FileOutputStream(unzippedFile);
            // UTF-8 byte order mark
            output.write(239);
            output.write(187);
            output.write(191);

            byte bt[] = new byte[512];
            int i = 0;
            while ((i = zipInputStream.read(bt)) != -1) {
                output.write(bt, 0, i);
            }

            zipInputStream.close();
            output.close();
            zipInputStream.close();
            zipFile.closeArchive();
            // The downloaded archive is deleted only after its entry has been copied out.
            file.delete();
        } catch (Exception e) {
            running = false;
            return false;
        }

        running = false;
        result = true;
        return result;
    }

    private InputStream openStream(String url) {
        String encodedUrl = buildEncodedUrl(url);
        int subtype = -1;
        return DownloadUtils
                .selectRequest(DownloadFactory.RequestMethod.get)
                .fetchStream(encodedUrl, subtype);
    }

    /**
     * Percent-encodes only the last path segment and turns the '+' that URLEncoder writes for
     * spaces into "%20". For example, ".../dir/my book.txt" becomes ".../dir/my%20book.txt"; the
     * rest of the URL is kept as given.
     */
    private String buildEncodedUrl(String url) {
        Log.i("url", url);
        String sub = url.substring(0, url.lastIndexOf("/") + 1);
        String name = URLEncoder.encode(url.substring(url.lastIndexOf("/") + 1));
        StringBuffer buffer = new StringBuffer(name.length() * 2);
        for (int j = 0; j < name.length(); j++) {
            char ch = name.charAt(j);
            if (ch == '+') {
                buffer.append("%20");
            } else {
                buffer.append(ch);
            }
        }
        return sub + buffer.toString();
    }
}
