/*
 * Accepts only regular files whose name, lowercased first, passes matchName, so subclasses compare
 * against lowercase text only.
 */
package com.cloud.chm;

import java.io.File;
import java.io.FileFilter;

public abstract class NameFilter implements FileFilter {
    public abstract boolean matchName(String lcFileName);

	public boolean acceptName(String fileName) {
    	return matchName(fileName.toLowerCase());
    }

	@Override
	public boolean accept(File pathname) {
		return pathname != null && pathname.isFile()
			&& acceptName(pathname.getName());
	}
}
