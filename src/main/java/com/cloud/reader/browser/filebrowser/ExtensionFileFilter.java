/*
 * Accepts existing directories and existing files whose names end with a given suffix, comparing
 * both in lower case under the default locale.
 */
package com.cloud.reader.browser.filebrowser;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

public class ExtensionFileFilter implements FileFilter{
    private String suffix;

    public ExtensionFileFilter(String suffix){
        this.suffix = suffix;
    }

    @Override
    public boolean accept(File file) {
        boolean accpet = false;
        if(file != null && file.exists()){
            String name = file.getName().toLowerCase(Locale.getDefault());
            // Directories pass whatever their name, so a filtered listing can still be browsed
            // into.
            accpet = file.isDirectory() || name.endsWith(suffix.toLowerCase(Locale.getDefault()));
        }
        return accpet;
    }
}
