/*
 * Rejects directories whose absolute path ends with one of several fixed folder names or with the
 * label_typeface string. Files and other directories are accepted.
 */
package com.cloud.reader.ftp;

import com.cloud.reader.ApplicationInit;
import com.toutiao.reader.R;

import java.io.File;
import java.io.FileFilter;

public class ExcludeDirFilter implements FileFilter {

    @Override
    public boolean accept(File f) {
        // Because each fixed suffix starts with "/", "/sdcard/x/covers" is rejected while
        // "/sdcard/x/mycovers" is accepted.
        return !(f.isDirectory() && (f.getAbsolutePath().endsWith("/backup")
                || f.getAbsolutePath().endsWith("/adv")
                || f.getAbsolutePath().endsWith("/activity")
                || f.getAbsolutePath().endsWith("/covers")
                || f.getAbsolutePath().endsWith("/download")
                || f.getAbsolutePath().endsWith("/Images")
                || f.getAbsolutePath().endsWith("/temp")
                || f.getAbsolutePath().endsWith(ApplicationInit.appContext.getString(R.string.label_typeface))));
    }
}
