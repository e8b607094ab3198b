/*
 * Mutable record holding one cached entry's title, path, author and time.
 */
package com.cloud.reader.favorite;

/**
 * 缓存条目对象
 * 
 */
public class FavoriteItem {

	public String title;

	public String encodedPath;

	public long lastModified;

	public String author;

}
