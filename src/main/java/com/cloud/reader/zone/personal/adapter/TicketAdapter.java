/*
 * Shows monthly-ticket records as rows with a cover, a name, a formatted count line and a time.
 * getView reuses rows through a TicketViewHolder stored in the view tag, fills the count line from
 * the usergrade_ticket_record string resource, and then colors every digit in that line with
 * common_red. Cover requests carry the requestTag given at construction.
 */
package com.cloud.reader.zone.personal.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.toutiao.reader.R;
import com.obnoren.protocol.binary.NdMonthTicketData;
import com.obnoren.protocol.image.ImageProtocol;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TicketAdapter extends BaseAdapter {
	
	private ArrayList<NdMonthTicketData.Entry> entries;
	private Context context;
	
	private final Object requestTag;

	public TicketAdapter(Context context, @NonNull Object requestTag) {
		super();
		this.context = context;
		this.requestTag = requestTag;
	}


	/**
	 * Only swaps the reference; a redraw needs notifyDataSetChanged, and a null list makes
	 * getCount report 0.
	 */
	public void setEntries(ArrayList<NdMonthTicketData.Entry> entries) {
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
		TicketViewHolder viewHolder = null;
		if (view == null) {
			view = View.inflate(context, R.layout.meta_ticket_item, null);
			viewHolder = new TicketViewHolder();
			view.setTag(viewHolder);
			
			viewHolder.cover = (ImageView) view.findViewById(R.id.imgv);
			viewHolder.nameView = (TextView) view.findViewById(R.id.name);
			viewHolder.recordView = (TextView) view.findViewById(R.id.record);
			viewHolder.timeView = (TextView) view.findViewById(R.id.time);
		} else {
			Object tag = view.getTag();
			if (tag != null && tag instanceof TicketViewHolder) {
				viewHolder = (TicketViewHolder) tag;
			}
		}

		NdMonthTicketData.Entry entry = entries.get(position);
		if (entry != null) {
			viewHolder.entry = entry;
			
			String resImg = entry.resImg;
			ImageProtocol.getInstance().loadUrl(resImg).config(Bitmap.Config.RGB_565).placeholder(R.drawable.book_cover_placeholder_big).tag(requestTag).into(viewHolder.cover);
			
			viewHolder.nameView.setText(entry.resName);
			// The count is formatted into the resource template first, so the text read back below
			// is the final string to scan.
			viewHolder.recordView.setText(String.format(context.getResources().getString(R.string.usergrade_ticket_record), entry.ticketCount));
			
			//在textView中的数字加上颜色
			CharSequence text = viewHolder.recordView.getText();
			SpannableStringBuilder style = new SpannableStringBuilder(text);
			//正则表达式，用于匹配的模式
			String pattern = "[0-9]";
			//编译正则表达式，创建一个匹配的模式
			Pattern r = Pattern.compile(pattern);
			// 创建给定输入模式的匹配器
			Matcher matcher = r.matcher(text);
			// [0-9] matches one digit at a time, so a count of 15 gets two adjacent spans, and any
			// digits that come from the template itself are colored too.
			while (matcher.find()) {
				int start = matcher.start();
				int end = matcher.end();
				
				// A new span is made for each match because setting one span object again moves it
				// instead of adding a copy; EXCLUSIVE_EXCLUSIVE keeps each span from growing over
				// text inserted at its edges.
				style.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.common_red)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
			}
			
			// The builder was made from the same text the matcher scanned, so the match offsets
			// line up with the styled copy.
			viewHolder.recordView.setText(style);
			
			viewHolder.timeView.setText(entry.addTime);
			
		}

		return view;
	}
	

	public static class TicketViewHolder {
		
		public NdMonthTicketData.Entry entry;
		
		public ImageView cover;
		public TextView nameView;
		public TextView recordView;
		public TextView timeView;

	}

}
