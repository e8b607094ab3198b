/*
 * Binds favorite book entries to list rows showing a cover, a title, an author and a category
 * text. setEntries swaps in the data list, getCount and getItem read it, and getView reuses rows
 * through a FavoriteViewHolder kept in each view's tag, so child lookups happen only when a row is
 * first inflated. Cover requests share the requestTag passed to the constructor.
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
import com.obnoren.protocol.binary.NdFavoriteData;
import com.obnoren.protocol.image.ImageProtocol;

import java.util.ArrayList;

public class FavoriteAdapter extends BaseAdapter {
	
	private ArrayList<NdFavoriteData.Entry> entries;
	private Context context;
	
	private final Object requestTag;

	public FavoriteAdapter(Context context, @NonNull Object requestTag) {
		super();
		this.context = context;
		this.requestTag = requestTag;
	}


	/**
	 * Replaces the list reference only; callers follow it with notifyDataSetChanged to redraw, and
	 * a null list makes getCount report 0.
	 */
	public void setEntries(ArrayList<NdFavoriteData.Entry> entries) {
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

	/**
	 * Position doubles as the id, so an id follows the row index rather than the entry and shifts
	 * when the list changes.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		FavoriteViewHolder viewHolder = null;
		if (view == null) {
			view = View.inflate(context, R.layout.meta_favorite_item, null);
			viewHolder = new FavoriteViewHolder();
			view.setTag(viewHolder);
			
			viewHolder.cover = (ImageView) view.findViewById(R.id.imgv);
			viewHolder.nameView = (TextView) view.findViewById(R.id.name);
			viewHolder.authorView = (TextView) view.findViewById(R.id.author);
			viewHolder.typeView = (TextView) view.findViewById(R.id.type);
		} else {
			Object tag = view.getTag();
			if (tag != null && tag instanceof FavoriteViewHolder) {
				viewHolder = (FavoriteViewHolder) tag;
			}
		}

		NdFavoriteData.Entry entry = entries.get(position);
		if (entry != null) {
			viewHolder.entry = entry;
			
			String imageUrl = entry.imageUrl;
			// The cover is decoded as RGB_565, shows the large placeholder until it arrives, and
			// is tagged with requestTag.
			ImageProtocol.getInstance().loadUrl(imageUrl).config(Bitmap.Config.RGB_565).placeholder(R.drawable.book_cover_placeholder_big).tag(requestTag).into(viewHolder.cover);
			
			viewHolder.nameView.setText(entry.bookName);
			viewHolder.authorView.setText(entry.authorName);
			viewHolder.typeView.setText(entry.cname);
		}

		return view;
	}
	

	public static class FavoriteViewHolder {
		
		public NdFavoriteData.Entry entry;
		
		public ImageView cover;
		public TextView nameView;
		public TextView authorView;
		public TextView typeView;

	}

}
