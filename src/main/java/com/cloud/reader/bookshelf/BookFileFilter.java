/*
 * Accepts existing directories, and existing files whose lower-cased name ends with one of the
 * suffixes read from a string-array resource at construction; null or missing paths are rejected.
 */
package com.cloud.reader.bookshelf;

import android.content.Context;

import com.toutiao.reader.R;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

public class BookFileFilter implements FileFilter {
	
	private String[] suffixes;
	
	public BookFileFilter(Context context) {
		suffixes = context.getResources().getStringArray(R.array.list_file);
		
	}

	@Override
	public boolean accept(File pathname) {
		if (pathname != null && pathname.exists()) {
			if (pathname.isDirectory()) {
				return true;
			}else {
				// Only the name is lower-cased, so suffixes must be lower case in the resource to
				// match.
				String path =pathname.getName().toLowerCase(Locale.getDefault());
				for(String suffix : suffixes)
				{
					if(path.endsWith(suffix))
						return true;
				}
			}
		}
		return false;
	}

}
