/*
 * Accepts every entry that is not a regular file, such as directories, and files whose lower-cased
 * absolute path ends with one of the given suffixes, compared as supplied.
 */
package com.cloud.reader.browser.filebrowser;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

public class SuffixArrayFilter implements FileFilter {

	private String[] suffixes;

	public SuffixArrayFilter(String[] suffixes) {

		this.suffixes = suffixes;
	}

	@Override
	public boolean accept(File f) {

		if (f.isFile()) {
			for (String sf : suffixes) {
				if (f.getAbsolutePath().toLowerCase(Locale.getDefault())
						.endsWith(sf))
					return true;

			}
			return false;
		} else {
			return true;
		}
	}
}
