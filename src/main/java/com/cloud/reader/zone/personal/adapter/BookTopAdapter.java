/*
 * Feeds a list of ranked book entries into rows that show a cover, a level icon, a name and two
 * numbers. The caller hands over the data list with setEntries, and getView inflates a row once,
 * caches its child views in a BookTopViewHolder stored as the view tag, then rebinds that holder
 * each time the row is recycled. Both image requests carry the requestTag given at construction.
 */
package com.cloud.reader.zone.personal.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.toutiao.reader.R;
import com.obnoren.protocol.binary.NdBookTopData;
import com.obnoren.protocol.image.ImageProtocol;

import java.util.ArrayList;

public class BookTopAdapter extends BaseAdapter {
	
	private ArrayList<NdBookTopData.Entry> entries;
	private Context context;
	
	/**
	 * Attached to every image request this adapter starts, so the image loader sees all of them
	 * under one tag.
	 */
	private final Object requestTag;

	public BookTopAdapter(Context context, @NonNull Object requestTag) {
		super();
		this.context = context;
		this.requestTag = requestTag;
	}


	/**
	 * Stores the list reference without notifying any observer, so callers follow it with
	 * notifyDataSetChanged; a null list makes getCount report 0.
	 */
	public void setEntries(ArrayList<NdBookTopData.Entry> entries) {
		this.entries = entries;
	}


	@Override
	public int getCount() {
		return entries != null ? entries.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return entries != null ? entries.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		BookTopViewHolder viewHolder = null;
		// No recycled row, so the layout is inflated and its children looked up once, then kept in
		// the holder so later binds skip findViewById.
		if (view == null) {
			view = View.inflate(context, R.layout.meta_book_top_item, null);
			viewHolder = new BookTopViewHolder();
			view.setTag(viewHolder);
			
			viewHolder.cover = (ImageView) view.findViewById(R.id.imgv);
			viewHolder.levelIcon = (ImageView) view.findViewById(R.id.point_level);
			viewHolder.nameView = (TextView) view.findViewById(R.id.name);
			viewHolder.pointView = (TextView) view.findViewById(R.id.point);
			viewHolder.rankView = (TextView) view.findViewById(R.id.rank);
		} else {
			Object tag = view.getTag();
			if (tag != null && tag instanceof BookTopViewHolder) {
				viewHolder = (BookTopViewHolder) tag;
			}
		}

		NdBookTopData.Entry entry = entries.get(position);
		if (entry != null) {
			viewHolder.entry = entry;
			
			String resImgUrl = entry.resImgUrl;
			// RGB_565 has no alpha and uses two bytes per pixel, half of ARGB_8888; the
			// placeholder fills the cover until the URL has loaded.
			ImageProtocol.getInstance().loadUrl(resImgUrl).config(Bitmap.Config.RGB_565).placeholder(R.drawable.book_cover_placeholder_big).tag(requestTag).into(viewHolder.cover);
			
			String readerHeroUrl = entry.readerHeroUrl;
			ImageProtocol.getInstance().loadUrl(readerHeroUrl).tag(requestTag).into(viewHolder.levelIcon);
			
			viewHolder.nameView.setText(entry.resName);
			viewHolder.pointView.setText(String.valueOf(entry.readerHeroCount));
			viewHolder.rankView.setText(String.valueOf(entry.scoreLeave));
		}

		return view;
	}
	

	public static class BookTopViewHolder {
		
		public NdBookTopData.Entry entry;
		
		public ImageView cover;
		public ImageView levelIcon;
		public TextView nameView;
		public TextView pointView;
		public TextView rankView;

	}

}
