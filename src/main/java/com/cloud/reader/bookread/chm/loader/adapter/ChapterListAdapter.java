/*
 * Serves chapter entries straight from a list in memory, by position.
 */
package com.cloud.reader.bookread.chm.loader.adapter;

import com.cloud.chm.TocEntry;

import java.util.List;

public class ChapterListAdapter extends ChapterAdapter {
	private List<TocEntry> items;
	
	public ChapterListAdapter(List<TocEntry> items) {
		this.items = items;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}
	
	public TocEntry getItemAt(int position) {
		return items.get(position);
	}
}
