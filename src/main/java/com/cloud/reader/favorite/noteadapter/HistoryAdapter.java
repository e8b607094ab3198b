/*
 * Feeds a ListView with reading-history rows, each showing a cover, a book title, a chapter line,
 * the formatted last read time and the percentage. For each row, getView picks the title and
 * chapter from the record. It then finds a cover key from the book path, or from a shelf entry
 * found by book id, and asks BookCoverCache for the bitmap. getItem and getItemId return null and
 * 0, so a row's ReadHistory is reached through the view's tag. As in the other adapters, setItems
 * does not notify the list.
 */
package com.cloud.reader.favorite.noteadapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cloud.base.util.file.PathUtil;
import com.cloud.reader.bookshelf.BookCoverCache;
import com.cloud.reader.bookshelf.BookFileUtils;
import com.cloud.reader.bookshelf.BookShelf;
import com.cloud.reader.bookshelf.format.FormatUtils;
import com.cloud.reader.favorite.HistoryDatabase;
import com.cloud.reader.favorite.note.ReadHistory;
import com.cloud.reader.util.AppUtils;
import com.toutiao.reader.R;

import java.util.ArrayList;

/**
 * 阅读历史列表
 */
public class HistoryAdapter extends BaseAdapter {

	private ArrayList<ReadHistory> items = null;
	private Context context = null;

	public HistoryAdapter(Context context) {
		this.context = context;
	}

	public void setItems(ArrayList<ReadHistory> arrayList) {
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
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String name;
		String content;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_history, null);
		}

		ReadHistory record = items.get(position);
		String chapname = record.getChapterName();
		String path = record.getBookName();
		String chapterUrl = record.getChapterURL();
		// Entries with a chapter name that have a non-empty chapter URL or a txt/gif path take
		// this branch. The title is the file name after the last slash, replaced by
		// AppUtils.getBookName(chapterUrl) when that returns non-null. When it returns null, the
		// chapter line is cleared instead.
		if ((chapname != null) && ((chapterUrl != null && !chapterUrl.equals("")) || (path.endsWith(".txt") || path.endsWith("gif")))) {
			name = path.substring(path.lastIndexOf("/") + 1);
			HistoryDatabase db = new HistoryDatabase();
			db.openDatabase();
			String realName = AppUtils.getBookName(chapterUrl);
			if (realName == null) {
				chapname = "";
			} else {
				name = realName;
			}
			chapname = AppUtils.trimLeadingBlank5(chapname);
			db.close();
		} else {
			name = path.substring(path.lastIndexOf("/") + 1);
		}

		name = BookFileUtils.toDisplayText(name);
		content = BookFileUtils.toDisplayText(chapname);
		
		String bookpath = path;
		// A book id that is neither empty nor "0" is looked up on the shelf. When entries are
		// found, the first one's resolved path replaces the stored book name, but only for the
		// cover lookup; the title stays as chosen above.
		if(!TextUtils.isEmpty(record.getBookID()) && !record.getBookID().equals("0")) {
			ArrayList<BookShelf.BookItem> items = new BookShelf.DbHelper().queryItemsByParent(record.getBookID());
			if(items != null && !items.isEmpty()) {
				bookpath = PathUtil.resolvePath(items.get(0).path);
			}
		}
		
		ImageView cover = (ImageView) convertView.findViewById(R.id.cover);
		String key = PathUtil.getReadablePath(bookpath);
		// 无封面键且非网络书籍时，直接以书籍路径取封面
		if(TextUtils.isEmpty(key) && TextUtils.isEmpty(chapterUrl)) {
			key = bookpath;
		}
		cover.setImageBitmap(BookCoverCache.getInstance().loadBookCover(key, name));
		
		((TextView) convertView.findViewById(R.id.name)).setText(name);
		((TextView) convertView.findViewById(R.id.content)).setText(content);
		((TextView) convertView.findViewById(R.id.time)).setText(FormatUtils.formatDateString(record.getLastReadTime()));
		
		// Shown uncapped, unlike BookmarkAdapter and NoteAdapter.
		int percent = record.getPercentum();
		((TextView) convertView.findViewById(R.id.percent)).setText("[" + percent + "%]");
		
		convertView.setTag(record);

		return convertView;
	}
}
