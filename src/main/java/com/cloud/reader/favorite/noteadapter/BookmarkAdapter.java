/*
 * Feeds a ListView with bookmark rows from a list passed to setItems, numbering them in reverse.
 * Each row shows a title, the summary, a formatted last read time and a percentage capped at 100.
 * The Bookmark itself is stored as the row view's tag, so code holding the view can get the record
 * back. setItems does not call notifyDataSetChanged, so callers must refresh the list after
 * swapping data.
 */
package com.cloud.reader.favorite.noteadapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cloud.reader.bookshelf.BookFileUtils;
import com.cloud.reader.bookshelf.format.FormatUtils;
import com.cloud.reader.favorite.note.Bookmark;
import com.cloud.reader.util.AppUtils;
import com.toutiao.reader.R;

import java.util.ArrayList;

/**
 * 书签列表
 */
public class BookmarkAdapter extends BaseAdapter {

	private ArrayList<Bookmark> items = null;
	private Context context = null;

	public BookmarkAdapter(Context context) {
		this.context = context;
	}

	public void setItems(ArrayList<Bookmark> arrayList) {
		this.items = arrayList;
	}
	@Override
	public int getCount() {
		int count = 0;
		if (items != null) {
			count = items.size();
		}
		return count;
	}
	@Override
	public Object getItem(int position) {
		// Returns the position boxed as an Integer, not the Bookmark; the record is reached
		// through the row view's tag.
		return position;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String name;
		// Recycled views are reused as they are. Every widget and the tag are overwritten below,
		// so no values from the previous row remain.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_bookmark_detail, null);
		}
		// Rows are labelled size minus position, with a leading zero below 10. With 12 bookmarks,
		// position 0 is "12. " and position 3 is "09. ".
		Bookmark record = items.get(position);
		
		// Text and gif books with a chapter name show that name, trimmed for type 0. Otherwise the
		// title is the part after the last slash, or the whole name when there is no slash, since
		// lastIndexOf gives -1 and the substring then starts at 0.
		if ((record.getChapterName() != null) && (record.getBookName().endsWith(".txt") || record.getBookName().endsWith(".gif"))) {
				if (record.getType() == 0)
					name = AppUtils.trimLeadingBlank4(record.getChapterName());
				else
					name = record.getChapterName();
		} else {
			String path = record.getBookName();
			name = path.substring(path.lastIndexOf("/") + 1);
		}
		
		// 序号倒序显示，不足两位补0
		name = BookFileUtils.toDisplayText(items.size() - position < 10 ? "0" + (items.size() - position) + ". " + name : (items.size() - position) + ". " + name);
		((ImageView) convertView.findViewById(R.id.icon)).setImageResource(R.drawable.bookmark_detail);
		((TextView) convertView.findViewById(R.id.name)).setText(name);
		((TextView) convertView.findViewById(R.id.content)).setText(record.getSummary());
		((TextView) convertView.findViewById(R.id.time)).setText(FormatUtils.formatDateString(record.getLastReadTime()));
		
		// Values above 100 show as 100, so 130 prints "[100%]". Smaller values, including negative
		// ones, pass through unchanged.
		int percent = record.getPercentum() <= 100 ? record.getPercentum() : 100;
		((TextView) convertView.findViewById(R.id.percent)).setText("[" + percent + "%]");
		
		convertView.setTag(record);
		return convertView;
	}
}
