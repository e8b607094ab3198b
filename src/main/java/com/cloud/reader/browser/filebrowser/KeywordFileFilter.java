package com.cloud.reader.browser.filebrowser;

import android.text.TextUtils;

import com.cloud.reader.ApplicationInit;
import com.cloud.reader.bookshelf.BookFileUtils;
import com.toutiao.reader.R;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/**
 * 
 * @category 关键字过滤
 * 
 */
public class KeywordFileFilter implements FileFilter {

	private String keyword;
	private String[] suffixes;

	public KeywordFileFilter(String keyword) {

		super();
		this.keyword = keyword;
		suffixes = ApplicationInit.appContext.getResources().getStringArray(
				R.array.list_file);
	}

	/**
	 * Directories always pass so recursive listing descends into them; a file passes when its
	 * suffix is in list_file and the book key of its lower-cased name contains the lower-cased
	 * keyword.
	 */
	@Override
	public boolean accept(File file) {

		if(file == null || !file.exists())
			return false;
		String path = file.getName().toLowerCase(Locale.getDefault());
		if(file.isDirectory()){
			return true;
		}
		for(String suffix : suffixes) {
			if(path.endsWith(suffix)) {
				String field = BookFileUtils.getBookKey(path);
				if(!TextUtils.isEmpty(field) && field.indexOf(keyword.toLowerCase(Locale.getDefault())) >= 0) {
					return true;
				}
			}
		}
		return false;
	}
}
