/*
 * Wraps an Apache Ant ZipFile that the constructor opens once, decoding entry names as GBK, and
 * offers listing, filtering and several ways to copy entries to disk. Every method reads through
 * the shared zipFile field via getEntries. The archive must therefore have opened (see isOpen),
 * and it is not usable after closeArchive. Entries are chosen by exact name, by name ignoring
 * case, or by zero-based position in enumeration order. They are then streamed either to a path
 * the caller gives or to a location that PathUtil resolves under /temp. unzipSingleEntry ties
 * these together: it opens an archive, names the output after the first entry, extracts that entry
 * with extractFirstEntry and reports the outcome as an ApiResult code.
 */
package com.cloud.reader.browser.compressfile;

import android.text.TextUtils;

import com.cloud.base.util.file.FileCheckResult;
import com.cloud.base.util.file.PathUtil;
import com.cloud.logging.Logger;
import com.cloud.textreader.logging.codec.FileDecoder;
import com.cloud.reader.common.ApiResult;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.util.ItemMatcher;
import com.toutiao.reader.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class ZipCompressFile extends CompressFile {

    /**
     * Null when the constructor failed to open the archive. Every method shares it, and it is
     * released by closeArchive.
     */
    private ZipFile zipFile = null;
    

    public ZipCompressFile(String path) {
        super(path);

        try {
            Logger.debug("ZIPCompressFile Create zip file ");
            // A failure to open is logged, not thrown, and leaves zipFile null, so callers check
            // isOpen before using the archive.
            zipFile = new ZipFile(filePath, "gbk");
        } catch (Exception e) {
            Logger.error(e);
            Logger.debug("Zip Compress file is : " + filePath);
        }
    }

    public static String getZipCacheDir(String zipFilePath) {
        if (TextUtils.isEmpty(zipFilePath)) {
            Logger.debug("input path is empty!");
            return "";
        } else {
            // As in the RAR version, hashing the full archive path gives each archive its own
            // cache directory under the prefix.
            String path = "/temp/zip_cache" + PathUtil.hashName(zipFilePath);
            return PathUtil.resolvePath(path);
        }
    }

    public static String getZipCacheFile(String zipFilePath, String entryPath) {
        return PathUtil.resolvePath(getZipCacheDir(zipFilePath) + "/"
                + entryPath);
    }

    public boolean isOpen() {
        return (zipFile != null);
    }
    
    @Override
    public synchronized String extractEntry(String entryName, boolean overwrite) {
        String out = null;
        InputStream in = null;
        FileOutputStream fout = null;
        try {
            Enumeration<? extends ZipEntry> entryEnum = getEntries();
            ZipEntry zipEntry = null;
            while (entryEnum.hasMoreElements()) {
                ZipEntry candidate = entryEnum.nextElement();
                String filename = candidate.getName();

                if (filename != null && filename.equals(entryName)) {
                    zipEntry = candidate;
                    break;
                }
            }
            if (zipEntry == null) {
                return null;
            }
            // Canonical paths resolve ".." segments, so an entry named "../x" lands outside
            // tempBase and is rejected before any stream is opened.
            String tempBase = new File("/temp").getCanonicalPath();
            if (!isInsideDir(tempBase, new File(tempBase, entryName))) {
                return null;
            }

            in = zipFile.getInputStream(zipEntry);

            // The stream's available byte count goes to resolvePath along with the name. The
            // returned path is both the write target and the method's result.
            out = PathUtil.resolvePath("/temp/" + entryName, in.available());
            File file = new File(out);
            if (!file.exists()) {
                file.getParentFile().mkdirs();
            } else if (!overwrite) {
                return out;
            }

            fout = new FileOutputStream(out);
            // copy the entry contents into the output file
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                fout.write(buf, 0, len);
            }
        } catch (Exception e) {
            Logger.error(e);
            // Any failure, including one partway through the copy, returns null. Bytes already
            // written stay on disk.
            out = null;
        } finally {
            // Output is closed before input, and each close is wrapped separately, so one failing
            // close does not stop the other.
            closeQuietly(fout);
            closeQuietly(in);
        }
        
        return out;
    }

    private Enumeration<? extends ZipEntry> getEntries() {
        return zipFile.getEntries();
    }

	@Override
    public ArrayList<String> getFileNames() {
        // Unlike the RAR version, this returns an empty list when no entry matches and null only
        // when reading throws. Besides image, text and HTML suffixes, it accepts names matching
        // the TTF and SO suffix arrays.
        ArrayList<String> nameList = new ArrayList<String>();

        try {
            Enumeration<? extends ZipEntry> entryEnum = getEntries();
            while (entryEnum.hasMoreElements()) {
                ZipEntry zipEntry = entryEnum.nextElement();
                String entryName = zipEntry.getName();

                if (AppUtils.endsWithAnySuffix(entryName,
                        R.array.fileEndingImage)
                        || AppUtils.endsWithAnySuffix(entryName,
                        R.array.fileEndingText)
                        || AppUtils.endsWithAnySuffix(entryName,
                		R.array.fileEndingHTML)
                        || AppUtils.endsWithAnySuffix(entryName,
                        R.array.fileEndingTTF)
                        || AppUtils.endsWithAnySuffix(entryName,
                        R.array.fileEndingSO)) {
                    nameList.add(entryName);
                }
            }//end while (entryEnum.hasMoreElements())

        } catch (Exception e) {
            Logger.error(e);
            nameList = null;
        }

        return nameList;
    }

    @Override
    public ArrayList<String> getEntryNames() {
        // Names come back in enumeration order. The index-based extract methods count positions in
        // this same order.
        ArrayList<String> nameList = new ArrayList<String>();

        try {
            Enumeration<? extends ZipEntry> entryEnum = getEntries();
            while (entryEnum.hasMoreElements()) {
                ZipEntry zipEntry = entryEnum.nextElement();
                String entryName = zipEntry.getName();
                nameList.add(entryName);
            }// end while (entryEnum.hasMoreElements())

        } catch (Exception e) {
            Logger.error(e);
            nameList = null;
        }

        return nameList;
    }

    /**
     * Copies the first entry in enumeration order to out and returns out, or null on failure. An
     * empty archive makes nextElement throw NoSuchElementException, which is caught and returns
     * null.
     */
    public String extractFirstEntry(String out, boolean isUploadAnalysis) {
        InputStream in = null;
        FileOutputStream fout = null;
        try {
            Enumeration<? extends ZipEntry> entryEnum = getEntries();
            ZipEntry zipEntry = entryEnum.nextElement();

            in = zipFile.getInputStream(zipEntry);

            File file = new File(out);
            if (!file.exists()) {
                file.getParentFile().mkdirs();
            }

            if(isUploadAnalysis){
            // prepareDecode receives the target path before the output stream opens. decodeChunk
            // then sees every chunk together with the entry's total size and the chunk's byte
            // offset.
            FileDecoder.prepareDecode(out);
            }
            fout = new FileOutputStream(out);
            // copy the entry contents into the output file
            byte[] buf = new byte[1024];
            long length = zipEntry.getSize();
            int pos = 0;
            int len = 0;
            while((len=in.read(buf))!=-1){
            	if(isUploadAnalysis){
                // For a 2500-byte entry whose reads fill the 1024-byte buffer, the calls get pos
                // 0, 1024 and 2048 with len 1024, 1024 and 452.
                FileDecoder.decodeChunk(length, buf, 0, len, pos);
            	}
                pos += len;
                fout.write(buf, 0, len);
            }
        } catch (Exception e) {
            Logger.error(e);
            out = null;
        } finally {
            closeQuietly(fout);
            closeQuietly(in);
            // the archive itself is removed once its entry is extracted; a failed extraction keeps it
            File file = new File(filePath);
            if (out != null && file.exists()) {
                file.delete();
            }
        }
        
        return out;
    }

    /**
     * Walks to the zero-based indexInList. Index 2 reads three entries and stops on the third. An
     * index past the end is logged and returns null.
     */
    public String extractIndexToCache(String entryPath, int indexInList) {
        String out = null;
        InputStream in = null;
        FileOutputStream fout = null;
        try {
            Enumeration<? extends ZipEntry> entryEnum = getEntries();
            ZipEntry zipEntry = null;
            int i = 0;
            while (i <= indexInList) {
                if (entryEnum.hasMoreElements()) {
                    zipEntry = entryEnum.nextElement();
                } else {
                    Logger.debug("Entry index out of range: " + indexInList);
                    return null;
                }
                if (i == indexInList) {
                    break;
                }
                ++i;
            }

            in = zipFile.getInputStream(zipEntry);

            String outPath = "/temp/" + entryPath;
            // checkFile decides the real cache location from the requested path and the stream's
            // available byte count.
            FileCheckResult result = PathUtil.checkFile(outPath,
                    in.available());
            if (result.isAvailable()) {
                out = result.getPath();
            }
            File file = new File(out);
            file.getParentFile().mkdirs();

            fout = new FileOutputStream(out);
            // copy the entry contents into the output file
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                fout.write(buf, 0, len);
            }
        } catch (Exception e) {
            Logger.error(e);
            out = null;
        } finally {
            closeQuietly(fout);
            closeQuietly(in);
        }
        
        return out;
    }

    /**
     * Returns every entry the matcher accepts, in enumeration order. The matcher is asked once per
     * entry.
     */
    public ArrayList<ZipEntry> filterEntries(ItemMatcher matcher)
            throws IOException {
        Enumeration<? extends ZipEntry> entryEnum = getEntries();
        ArrayList<ZipEntry> list = new ArrayList<ZipEntry>();
        ZipEntry entry = null;
        while (entryEnum.hasMoreElements()) {
            entry = entryEnum.nextElement();
            if (matcher.matches(entry)) {
                list.add(entry);
            }
        }
        return list;
    }

    /**
     * Writes the first entry whose name equals entryName, ignoring case under the default locale,
     * to outPath. Returns false when nothing matches.
     */
    public boolean extractNamedEntry(String entryName, String outPath)
            throws IOException {
        Enumeration<? extends ZipEntry> entryEnum = getEntries();
        ZipEntry filterName = null;
        InputStream in = null;
        while (entryEnum.hasMoreElements()) {
            filterName = entryEnum.nextElement();
            if (filterName.getName().toLowerCase(Locale.getDefault())
                    .equals(entryName.toLowerCase(Locale.getDefault()))) {
                in = zipFile.getInputStream(filterName);
                break;
            }
        }
        if (in == null) {
            return false;
        }
        // The parent directory is the text before the last '/', so outPath must contain one. For
        // example, "/x/a/b.txt" creates "/x/a".
        int slashIndex = outPath.lastIndexOf('/');
        String path = outPath.substring(0, slashIndex);
        File dir = new File(path);
        dir.mkdirs();
        FileOutputStream fout = new FileOutputStream(outPath);
        // copyStream closes both streams once the copy completes.
        copyStream(in, fout);
        return true;
    }

    /**
     * Uses the same case-insensitive lookup as extractNamedEntry, but PathUtil.checkFile chooses
     * the destination under /temp. No match returns silently. An unavailable location closes the
     * entry stream and throws IOException.
     */
    public void extractNamedEntryToCache(String entryName, String entryPath)
            throws IOException {
        Enumeration<? extends ZipEntry> entryEnum = getEntries();
        ZipEntry filterName = null;
        InputStream in = null;
        while (entryEnum.hasMoreElements()) {
            filterName = entryEnum.nextElement();
            if (filterName.getName().toLowerCase(Locale.getDefault())
                    .equals(entryName.toLowerCase(Locale.getDefault()))) {
                in = zipFile.getInputStream(filterName);
                break;
            }
        }
        
        if (in == null) {
            return;
        }

        FileCheckResult result = PathUtil.checkFile("/temp/" + entryPath,
                in.available());
        String out = null;
        if (result.isAvailable()) {
            out = result.getPath();
        }
        if (out == null) {
            in.close();
            throw new IOException("Cache path is not available: " + entryPath);
        }

        int slashIndex = out.lastIndexOf('/');
        String path = out.substring(0, slashIndex);
        File dir = new File(path);
        dir.mkdirs();
        FileOutputStream fout = new FileOutputStream(out);
        copyStream(in, fout);
    }

    /**
     * Copies the entry at zero-based position indexInList to outPath. Only the position selects
     * the entry; entryName is not read.
     */
    public void extractIndexedEntry(String entryName, String outPath,
            int indexInList) throws IOException {
        Enumeration<? extends ZipEntry> entryEnum = getEntries();
        ZipEntry filterName = null;
        InputStream in = null;
        int i = 0;
        while (i <= indexInList) {
            if (entryEnum.hasMoreElements()) {
                filterName = entryEnum.nextElement();
            }
            if (i == indexInList) {
                in = zipFile.getInputStream(filterName);
                break;
            }
            ++i;
        }
        if (in == null) {
            return;
        }
        int slashIndex = outPath.lastIndexOf('/');
        String path = outPath.substring(0, slashIndex);
        File dir = new File(path);
        dir.mkdirs();
        FileOutputStream fout = new FileOutputStream(outPath);
        copyStream(in, fout);
    }

    /**
     * Index-based counterpart of extractNamedEntryToCache. It picks the entry by zero-based
     * position, resolves the /temp location through checkFile, and throws IOException when no
     * location is available.
     */
    public void extractIndexedEntryToCache(String entryName, String entryPath,
            int indexInList) throws IOException {
        Enumeration<? extends ZipEntry> entryEnum = getEntries();
        ZipEntry filterName = null;
        InputStream in = null;
        int i = 0;
        while (i <= indexInList) {
            if (entryEnum.hasMoreElements()) {
                filterName = entryEnum.nextElement();
            }
            if (i == indexInList) {
                in = zipFile.getInputStream(filterName);
                break;
            }
            ++i;
        }
        if (in == null) {
            return;
        }

        FileCheckResult result = PathUtil.checkFile("/temp/" + entryPath,
                in.available());
        String out = null;
        if (result.isAvailable()) {
            out = result.getPath();
        }
        if (out == null) {
            in.close();
            throw new IOException("Cache path is not available: " + entryPath);
        }

        int slashIndex = out.lastIndexOf('/');
        String path = out.substring(0, slashIndex);
        File dir = new File(path);
        dir.mkdirs();
        FileOutputStream fout = new FileOutputStream(out);
        copyStream(in, fout);
    }

    /**
     * Extracts every entry beneath targetPath and does nothing for an empty path. The first entry
     * that resolves outside the canonical target stops the run with IOException, and entries
     * written before it stay on disk.
     */
    public void extractAll(String targetPath) throws IOException {
        if (TextUtils.isEmpty(targetPath)) {
            return;
        }

        String basePath = new File(targetPath).getCanonicalPath();
        Enumeration<? extends ZipEntry> entryEnum = getEntries();
        ZipEntry entry = null;
        while (entryEnum.hasMoreElements()) {
            entry = entryEnum.nextElement();
            String name = entry.getName();
            File output = new File(targetPath, name);
            if (!isInsideDir(basePath, output)) {
                throw new IOException("Entry is outside of the target dir: "
                        + name);
            }
            // Directory entries only create folders. File entries create their own parent folders,
            // because the archive may list a file before its directory entry or without one.
            if (entry.isDirectory()) {
                output.mkdirs();
            } else {
                if (!output.getParentFile().exists()) {
                    output.getParentFile().mkdirs();
                }
                InputStream in = zipFile.getInputStream(entry);
                FileOutputStream fout = new FileOutputStream(output);
                copyStream(in, fout);
            }
        }
    }

    /**
     * True when the file's canonical path equals basePath or lies under it. The separator is
     * appended before the prefix test, so base "/d/out" does not accept "/d/output/x".
     */
    private static boolean isInsideDir(String basePath, File file)
            throws IOException {
        String outPath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath
                : basePath + File.separator;
        return outPath.equals(basePath) || outPath.startsWith(prefix);
    }

    private static void closeQuietly(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Logger.error(e);
            }
        }
    }

    private void copyStream(InputStream instream, FileOutputStream outstream)
            throws IOException {
        // Copies in 512-byte chunks, then closes the output stream and then the input stream.
        byte[] buf = new byte[512];
        int len;
        while ((len = instream.read(buf)) != -1) {
            outstream.write(buf, 0, len);
        }
        outstream.close();
        instream.close();
    }

    /**
     * Extracts only the first entry of a .zip file. Returns ApiResult 0 on success, -9 on any
     * failure, and -90 when the name does not end in ".zip".
     */
    public static ApiResult unzipSingleEntry(String zipFile, String outputPath,
            String outputName) {
        ApiResult result;
        // 现在只支持.zip文件和第一个条目的保存
        if (zipFile.endsWith(".zip")) {
            ZipCompressFile zipCompress = null;
            try {
                zipCompress = new ZipCompressFile(zipFile);
                // Without outputPath the file goes beside the archive, so "/d/book.zip" gives
                // "/d/". Otherwise it goes into the resolved outputPath, with exactly one trailing
                // separator.
                String dirTail = TextUtils.isEmpty(outputPath) ? zipFile
                        .substring(0, zipFile.lastIndexOf(File.separator))
                        + File.separator
                        : (PathUtil.resolvePath(outputPath) + (outputPath
                                .endsWith(File.separator) ? "" : File.separator));
                String fileName = "";
                // A given outputName keeps the first entry's extension: entry "ch1.txt" with name
                // "book" gives "book.txt".
                if (TextUtils.isEmpty(outputName)) {
                    fileName = zipCompress.getEntryNames().get(0);
                } else {
                    fileName = zipCompress.getEntryNames().get(0);
                    fileName = outputName
                            + fileName.substring(fileName.lastIndexOf("."));
                }
                String out = dirTail + fileName;
                if (!isInsideDir(new File(dirTail).getCanonicalPath(), new File(out))) {
                    throw new IOException("Entry is outside of the target dir: "
                            + fileName);
                }
                // GIF output is moved to the archive's own path with ".zip" replaced by ".gif", so
                // "/d/a.zip" becomes "/d/a.gif".
                if (out.endsWith(".gif")) {
                    out = zipFile.replace(".zip", ".gif");
                }
                String extractedPath = null;
                // Decoding is turned on only for .txt output inside the root's download folder
                // whose path contains neither magazineOnline nor magazineAd.
                if (out.endsWith(".txt")
                        && out.indexOf(PathUtil.getRootDir()
                                + "/download/") != -1
                        && out.indexOf("magazineOnline") == -1
                        && out.indexOf("magazineAd") == -1) {
                    extractedPath = zipCompress.extractFirstEntry(out, true);
                } else {
                    extractedPath = zipCompress.extractFirstEntry(out, false);
                }

                // 解压缩成功，返回0;反之，返回相应的错误信息
                result = TextUtils.isEmpty(extractedPath) ? new ApiResult(-9)
                        : new ApiResult(0);
            } catch (Exception e) {
                Logger.error(e);
                result = new ApiResult(-9);
            } finally {
                // Closes the archive whenever it opened, whether extraction succeeded or failed.
                // The archive file itself may already be deleted, since extractFirstEntry removes
                // it after a successful copy.
                if (zipCompress != null && zipCompress.isOpen()) {
                    try {
                        zipCompress.closeArchive();
                    } catch (IOException e) {
                        Logger.error(e);
                    }
                }
            }
        } else {
            result = new ApiResult(-90);
        }
        return result;
    }

    /**
     * The caller owns the returned stream and must close it. It reads from the shared zipFile, so
     * it is only usable until closeArchive.
     */
    public InputStream openEntryStream(ZipEntry entry) throws IOException {
        return zipFile.getInputStream(entry);
    }

    public Enumeration<? extends ZipEntry> enumerateEntries() {
        return getEntries();
    }

    public void closeArchive() throws IOException {
        zipFile.close();
    }

}
