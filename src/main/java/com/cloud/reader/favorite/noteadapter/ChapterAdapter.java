/*
 * Lists bookmarks as chapter rows that show each summary and its raw percentage, and highlights at
 * most one selected row. selectedPosition holds that row's index, or -1 for none. setItems and
 * clearItems both reset it, so a selection does not carry over to new data. setSelectedPosition
 * only stores the index, so callers must refresh the list for the highlight to move.
 */
package com.cloud.reader.favorite.noteadapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cloud.reader.common.content.ControlBackgroundDrawables;
import com.cloud.reader.favorite.note.Bookmark;
import com.toutiao.reader.R;

import java.util.ArrayList;

public class ChapterAdapter extends BaseAdapter {
	/**
	 * Starts as an empty list rather than null, so getCount and clearItems work before setItems is
	 * called.
	 */
	private ArrayList<Bookmark> items = new ArrayList<Bookmark>();
	private Context context = null;
	private int selectedPosition = -1;

	public ChapterAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	public void setSelectedPosition(int position) {
		this.selectedPosition = position;
	}

	public void clearItems() {
		this.items.clear();
		notifyDataSetChanged();
		this.selectedPosition = -1;
	}

	/**
	 * Positions outside the list return null instead of throwing.
	 */
	@Override
	public Object getItem(int position) {
		if ((position >= 0) && (position < items.size())) {
			return items.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setItems(ArrayList<Bookmark> arrayList) {
		this.selectedPosition = -1;
		this.items = arrayList;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_chapter, null);
		}

		Bookmark record = items.get(position);
		
		TextView textName = (TextView) convertView.findViewById(R.id.name);
		textName.setText(record.getSummary());
		
		TextView textReadState = (TextView)convertView.findViewById(R.id.state);
		// Shown uncapped, unlike BookmarkAdapter, so 130 displays as "130%".
		textReadState.setText(String.valueOf(record.getPercentum()) + "%");

		// A new drawable set is built for each row on every call. Both branches set the background
		// and the text color, because row views are recycled.
		ControlBackgroundDrawables mDrawables = new ControlBackgroundDrawables(parent.getContext());
		// The selected row gets the current drawable and a fixed pressed color. The other rows get
		// the normal drawable and a color state list that follows touch state.
		if (selectedPosition == position) {
			convertView.setBackgroundDrawable(mDrawables.getCurrentDrawable());
			textName.setTextColor(context.getResources().getColor(R.color.content_list_text_pressed));
		} else {
			convertView.setBackgroundDrawable(mDrawables.getNormalDrawable());
			textName.setTextColor(context.getResources().getColorStateList(R.color.content_list_text_selector));
		}

		return convertView;
	}
}
