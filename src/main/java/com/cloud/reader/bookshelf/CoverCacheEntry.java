package com.cloud.reader.bookshelf;

/**
 * One row of the cover cache kept by BookShelfDatabase: the cover type (1 default cover, 2
 * placeholder cover) and the stored cover value (cover_path column; for type 2 the placeholder
 * index as text).
 */
public class CoverCacheEntry {
	public int type;
	public String coverPath;
}
