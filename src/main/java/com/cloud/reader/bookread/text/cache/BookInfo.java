/*
 * A serializable record of one book: its local path, or an online URL that takes precedence as the
 * source key, its identifiers and name, and a format guessed from the path's ending. It also
 * carries the ReadState with the reading position and cached page. BookCacheManager keys it by
 * getSourceUrl and writes it to disk as a whole, together with its ReadState.
 */
package com.cloud.reader.bookread.text.cache;

import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;

public class BookInfo implements Serializable {
	/**
	 * A fixed serialVersionUID lets previously saved cache files deserialize as long as the field
	 * layout stays compatible.
	 */
	public static final long serialVersionUID = 1L;
	private String bookPath;
	private BookType bookType;
	private String bookName;
	private String bookId;
	private String siteId;
	private ReadState bookReadState;
	private String onlineUrl;

	public BookInfo(String bookPath, String bookId, String siteId,
			String bookName, String onlineUrl) {
		this.bookPath = bookPath;
		this.bookId = bookId;
		this.bookName = bookName;
		this.setSiteId(siteId);
		this.onlineUrl = onlineUrl;
		// The type is taken from bookPath only, never from onlineUrl.
		bookType = parseBookType(bookPath);
	}

	public String getSourceUrl() {
		return TextUtils.isEmpty(onlineUrl) ? bookPath : onlineUrl;
	}

	public ReadState getBookReadState() {
		return bookReadState;
	}

	public void setBookReadState(ReadState bookReadState) {
		this.bookReadState = bookReadState;
	}

	/**
	 * 根据路径判断文件类型
	 */
	public BookType parseBookType(String fileName) {
		if (TextUtils.isEmpty(fileName))
			return BookType.unknow;
		fileName = fileName.toLowerCase();
		BookType result = BookType.unknow;
		// Endings are compared without a dot after lowercasing, so "Book.EPUB" gives epub and
		// "notatxt" gives txt. "cro" maps to ndl, only "bmp" maps to img, and anything unmatched
		// stays unknow.
		if (fileName.endsWith("txt")) {
			result = BookType.txt;
		} else if (fileName.endsWith("cro")) {
			result = BookType.ndl;
		} else if (fileName.endsWith("epub")) {
			result = BookType.epub;
		} else if (fileName.endsWith("rar")) {
			result = BookType.rar;
		} else if (fileName.endsWith("zip")) {
			result = BookType.zip;
		} else if (fileName.endsWith("umd")) {
			result = BookType.umd;
		} else if (fileName.endsWith("chm")) {
			result = BookType.chm;
		} else if (fileName.endsWith("htm") || fileName.endsWith("html")) {
			result = BookType.html;
		} else if (fileName.endsWith("bmp")) {
			result = BookType.img;
		}
		return result;
	}

	public boolean hasLocalFile() {
		// True only when a read state with a cached page exists and its text path names a file
		// that is present on disk.
		if (bookReadState != null
				&& bookReadState.getCachePageDrawHelper() != null
				&& !TextUtils.isEmpty(bookReadState.getBookTxtPath())) {
			File txt = new File(bookReadState.getBookTxtPath());
			return txt != null && txt.exists();
		}

		return false;
	}

	public String getBookName() {
		return bookName;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public enum BookType {
		txt, html, ndl, ndz, ndb, epub, umd, chm, pdf, zip, rar, cbz, cbr, img, unknow
	}
}
