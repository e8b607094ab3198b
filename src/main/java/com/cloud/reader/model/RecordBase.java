/*
 * Derives a note from the book id, falling back to the chapter name, and reads that note as a long
 * timestamp for OrderInfo records.
 */
package com.cloud.reader.model;

import android.text.TextUtils;

import com.cloud.reader.util.AppUtils;

public abstract class RecordBase implements OrderInfo {
	@Override
	public String getNote() {
		String extra;
		if (TextUtils.isEmpty(getBookId())) {
			if (TextUtils.isEmpty(getChapterName())) {
				extra = null;
			} else {
				// falls back to the part after the first "_" of the chapter name
				String split[] = getChapterName().split("_");
				// For example, "ch_12_x" splits into ch, 12 and x and gives "12". A name without
				// "_" gives null.
				if (split == null || split.length <= 1) {
					extra = null;
				} else {
					extra = split[1];
				}
			}
		} else {
			extra = getBookId();
		}
		return extra;
	}

	@Override
	public long getTimestamp() {
		long timestamp;
		timestamp = AppUtils.getLongValue(getNote(), -1L);
		return timestamp;
	}
}
