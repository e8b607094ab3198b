/*
 * Base list adapter for chapter entries. Subclasses supply getCount and getItemAt, and this class
 * turns each TocEntry into an item_chapter row with one row highlighted. selectedIndex is compared
 * with the position given to getView, so it must use the same index space as the subclass's
 * positions.
 */
package com.cloud.reader.bookread.chm.loader.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cloud.reader.common.content.ControlBackgroundDrawables;
import com.cloud.chm.TocEntry;
import com.toutiao.reader.R;

public abstract class ChapterAdapter extends BaseAdapter {
	
	/**
	 * Starts at 0, so the first row is highlighted until setSelectedIndex is called; -1 highlights
	 * nothing.
	 */
	protected int selectedIndex;
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}
	
	public void setSelectedIndex(int idx) {
		selectedIndex = idx;
		// Invalidation redraws every row so the old highlight is cleared.
		notifyDataSetInvalidated();
	}
	
	public abstract TocEntry getItemAt(int position);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		TocEntry item = getItemAt(position);
		
		// An entry that fails to load gives a blank row.
		String name = item != null ? item.getName() : "";
		String local = item != null ? item.getLocal() : null;
		
		Context context = parent.getContext();
		
		if (convertView == null) {
			// Rows are recycled, so the text, tag, background and color are all reset on every
			// call below.
			convertView = View.inflate(context, R.layout.item_chapter, null);
		}
		
		TextView labelView = (TextView)convertView.findViewById(R.id.name);
		labelView.setText(name);
		// The tag carries the entry's local path, null for a missing entry.
		labelView.setTag(local);
		
		ControlBackgroundDrawables selector = new ControlBackgroundDrawables(parent.getContext());
		if (selectedIndex == position) {
			convertView.setBackgroundDrawable(selector.getCurrentDrawable());
			labelView.setTextColor(context.getResources().getColor(R.color.content_list_text_pressed));
		} else {
			convertView.setBackgroundDrawable(selector.getNormalDrawable());
			labelView.setTextColor(context.getResources().getColorStateList(R.color.content_list_text_selector));
		}
		return convertView;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}
}
