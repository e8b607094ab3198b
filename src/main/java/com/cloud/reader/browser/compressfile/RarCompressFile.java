/*
 * Lists and extracts the entries of a RAR archive. No archive is held in a field: each method gets
 * a RARFile from RARFile.getInstance(filePath). getFileNames narrows the archive's entry names to
 * image, text and HTML files, and getEntryNames returns them unfiltered. The two extractEntry
 * overloads write one entry either to a path the caller gives or to a location under /temp checked
 * by PathUtil. The static helpers build a per-archive cache directory from a hash of the archive
 * path, and a per-entry path beneath it.
 */
package com.cloud.reader.browser.compressfile;

import android.text.TextUtils;

import com.cloud.base.util.file.FileCheckResult;
import com.cloud.base.util.file.PathUtil;
import com.cloud.logging.Logger;
import com.cloud.reader.util.AppUtils;
import com.toutiao.reader.R;
import com.obnoren.rar.RARFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class RarCompressFile extends CompressFile {
    public RarCompressFile(String path) {
        super(path);
    }

    @Override
    public ArrayList<String> getFileNames() {
        // Stays null when the archive cannot be found. An archive with no entries also returns
        // null rather than an empty list.
        ArrayList<String> nameList = null;
        try {
            RARFile rar = RARFile.getInstance(filePath);
            ArrayList<String> entryNames = rar.getArchivedFiles();
            if (entryNames == null || entryNames.size() <= 0) {
                return null;
            }

            nameList = new ArrayList<String>();
            for (int i = 0; i < entryNames.size(); i++) {
                // An entry is kept when its name ends with any suffix from the image, text or HTML
                // resource arrays. Unlike the ZIP version, the TTF and SO suffix arrays are not
                // checked here.
                if (AppUtils.endsWithAnySuffix(entryNames.get(i),
                        R.array.fileEndingImage)
                        || AppUtils.endsWithAnySuffix(entryNames.get(i),
                        R.array.fileEndingText)
                        || AppUtils.endsWithAnySuffix(entryNames.get(i),
                        R.array.fileEndingHTML)) {
                    nameList.add(entryNames.get(i));
                }
            }
        } catch (FileNotFoundException e) {
            Logger.error(e);
        }

        return nameList;

    }

    @Override
    public ArrayList<String> getEntryNames() {
        ArrayList<String> entryNames = null;
        try {
            RARFile zFile = RARFile.getInstance(filePath);
            entryNames = zFile.getArchivedFiles();
        } catch (FileNotFoundException e) {
            Logger.error(e);
        }
        return entryNames;
    }

    /**
     * Extracts one entry to an explicit path. Returns false on an empty argument or any exception.
     * Returns true without reading the archive when the target already exists and overwrite is
     * false.
     */
    public synchronized boolean extractEntry(final String entryName,
                                             final String out, final boolean overwrite) {
        boolean bSuccess = false;
        try {
            if (TextUtils.isEmpty(entryName) || TextUtils.isEmpty(out)) {
                bSuccess = false;
            } else {
                File file = new File(out);
                if (file.exists()) {
                    if (!overwrite) {
                        return true;
                    }
                    // With overwrite set, the existing target is deleted before extraction.
                    file.delete();
                } else {
                    // Only a target that does not exist yet needs its parent directories created.
                    file.getParentFile().mkdirs();
                }

                RARFile rar = RARFile.getInstance(filePath);
                rar.extractFile(entryName, out);
                bSuccess = true;
            }
            
        } catch (Exception e) {
            Logger.error(e);
        }
        return bSuccess;
    }

    @Override
    public synchronized String extractEntry(String entryName, boolean overwrite) {
        String out = null;
        try {
            RARFile rar = RARFile.getInstance(filePath);

            // Backslashes become the platform separator before the check below, so "a\..\b" is
            // caught the same way as "a/../b".
            String outPath = "/temp/"
                    + entryName.replace("\\", File.separator);
            // Rejects a name with a ".." segment in the middle or at the end, so the target cannot
            // resolve above /temp.
            if (outPath.contains(File.separator + ".." + File.separator)
                    || outPath.endsWith(File.separator + "..")) {
                return null;
            }
            // checkFile picks the actual target. When it reports the location unavailable, target
            // stays null and nothing is extracted.
            FileCheckResult result = PathUtil.checkFile(outPath, 10L);
            String target = null;
            if (result.isAvailable()) {
                target = result.getPath();
            }

            if (target != null) {
                File file = new File(target);
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                rar.extractFile(entryName, target);
                out = target;
            }

        } catch (Exception e) {
            Logger.error(e);
        }

        return out;
    }


    public static String getRarCacheDir(String rarFilePath) {
        if (TextUtils.isEmpty(rarFilePath)) {
            Logger.debug("input path is empty!");
            return "";
        } else {
            // The hash of the full archive path keeps the caches of different archives apart. It
            // is appended straight after the prefix, with no separator.
            String path = "/temp/rar_cache" + PathUtil.hashName(rarFilePath);
            return PathUtil.resolvePath(path);
        }
    }

    /**
     * Joins the archive's cache directory and the entry name with '/' and resolves the result
     * through PathUtil.
     */
    public static String getRarCacheFile(String rarFilePath, String entryName) {
        return PathUtil.resolvePath(getRarCacheDir(rarFilePath) + "/"
                + entryName);
    }
}
