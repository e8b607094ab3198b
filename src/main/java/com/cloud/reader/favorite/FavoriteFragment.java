/*
 * Shows the bookmarks of one book, either all of them or only those matching a chapter, and an
 * empty-state panel when there are none. onCreate keeps its bundle, reads "type" into pageType,
 * inflates and wires the views, then calls onBackPressed to do the first load. onBackPressed
 * reloads from the bundle keys, fills or refreshes the adapter and picks a layout through
 * showState. A tap opens the bookmark's chapter and a long press opens an action dialog; both
 * delete paths remove rows through BookmarkDb and then reload through onBackPressed.
 */
package com.cloud.reader.favorite;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cloud.logging.Logger;
import com.cloud.reader.favorite.noteadapter.BookmarkAdapter;
import com.cloud.reader.favorite.note.Bookmark;
import com.toutiao.reader.R;

import java.util.ArrayList;

/**
 * 
 * 收藏
 */
public class FavoriteFragment extends FavoriteOperator {

	/**
	 * 0 loads every bookmark of the book; 1 also filters by url and chapter and shows the detail
	 * text; any other value loads nothing.
	 */
	private int pageType;

	private View rootView;
	private View noneLayout;
	private View hasLayout;
	private ListView listView;
	private TextView emptyText;
	private TextView detailText;
	private ImageView emptyImage;
	private BookmarkAdapter adapter;
	private Bundle arguments;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every reload reads bookName, bookID and the chapter keys from this bundle; when it is
		// null, onBackPressed always shows the empty state.
		arguments = savedInstanceState;
		pageType = (arguments != null ? arguments.getInt("type", 0)
				: 0);
		rootView = View.inflate(activity, R.layout.label_nddata, null);
		// initViews must run before onBackPressed, because the adapter is attached to listView
		// only when it is first created.
		initEmptyState();
		initViews();
		onBackPressed();
	}

	private void initEmptyState() {
	}

	/**
	 * 初始化ＵＩ
	 */
	private void initViews() {
		noneLayout = rootView.findViewById(R.id.layout_none);
		noneLayout.setVisibility(View.VISIBLE);
		emptyImage = (ImageView) rootView.findViewById(R.id.image);
		emptyImage.setImageResource(R.drawable.empty_ic_mark);
		emptyText = (TextView) rootView.findViewById(R.id.text);
		emptyText.setText(R.string.bookmark_none);
		detailText = (TextView) rootView.findViewById(R.id.detail);
		detailText.setText(R.string.bookmark_detail);
		// INVISIBLE rather than GONE keeps the detail line's space in the layout.
		detailText.setVisibility(pageType == 1 ? View.VISIBLE
				: View.INVISIBLE);

		hasLayout = rootView.findViewById(R.id.layout_has);
		hasLayout.setVisibility(View.GONE);
		listView = (ListView) rootView.findViewById(R.id.listView);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnItemLongClickListener(itemLongClickListener);
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The bookmark comes from the row view's tag, not from position, so a row without a
			// Bookmark tag is ignored.
			Object object = view.getTag();
			if (object != null && object instanceof Bookmark) {
				Bookmark entity = (Bookmark) object;
				open(entity);
			}
		}
	};

	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			Object object = view.getTag();
			if (object != null && object instanceof Bookmark) {
				Bookmark entity = (Bookmark) object;
				showActionDialog(2, entity);
			}
			// Returning true consumes the long press, so the item click listener does not also
			// fire.
			return true;
		}
	};

	@Override
	public void open(Bookmark entity) {
		super.open(entity);
		openChapter(entity);
	}

	@Override
	public void deleteItem(Bookmark entity) {
		super.deleteItem(entity);
		// A new BookmarkDb is opened for each delete and closed in finally only if it is still
		// open; the reload in finally runs even when the removal throws.
		BookmarkDb db = null;
		try {
			db = new BookmarkDb();
			db.openDatabase();
			if (entity != null) {
				// Every position field is passed, so only the bookmark matching all of them is
				// targeted.
				db.removeBookmark(entity.getBookName(), entity.getSummary(),
						entity.getChapterIndex(), entity.getChapterName(),
						entity.getMarkExcursion(), entity.getSectOffset(),
						entity.getOffset());
			}
		} catch (Exception e) {
			Logger.error(e);
		} finally {
			if (null != db && db.isOpen()) {
				db.closeDatabase();
			}
			onBackPressed();
		}
	}

	@Override
	public void deleteAll(Bookmark entity) {
		super.deleteAll(entity);
		BookmarkDb db = null;
		try {
			db = new BookmarkDb();
			db.openDatabase();
			if (entity != null) {
				// Removes the bookmarks of the whole book named by this entity's book name and ID.
				db.removeBookmarksForBook(entity.getBookName(),
						entity.getBookID());
			}
		} catch (Exception e) {
			Logger.error(e);
		} finally {
			if (null != db && db.isOpen()) {
				db.closeDatabase();
			}
			onBackPressed();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (arguments != null) {
			ArrayList<Bookmark> list = null;
			switch (pageType) {
			case 0:
				list = loadBookmarks(arguments.getString("bookName"),
						arguments.getString("bookID"));
				sortBookmarks(list);
				break;
			case 1:
				list = queryBookmarks(arguments.getString("bookName"),
						arguments.getString("bookID"), arguments.getString("url"),
						arguments.getInt("chapterIndex",-1), arguments.getString("chapterName"));
				sortBookmarks(list);
				break;
			default:
				break;
			}
			if (adapter == null) {
				adapter = new BookmarkAdapter(activity);
				adapter.setItems(list);
				if (listView != null) {
					listView.setAdapter(adapter);
				}
			} else {
				// Later reloads reuse the same adapter and only notify it.
				adapter.setItems(list);
				adapter.notifyDataSetChanged();
			}
			// With three loaded bookmarks getCount is 3, so mode 2 shows the list; an empty list
			// gives mode 1.
			showState((adapter != null && adapter.getCount() > 0) ? 2
					: 1);
		} else {
			showState(1);
		}
	}

	/**
	 * 切换模式
	 * 
	 * @param mode
	 *            1：无数据 2：有数据
	 */
	private void showState(int mode) {
		// Modes other than 1 and 2 leave both layouts as they are.
		switch (mode) {
		case 1:
			if (noneLayout != null) {
				noneLayout.setVisibility(View.VISIBLE);
			}
			if (hasLayout != null) {
				hasLayout.setVisibility(View.GONE);
			}
			break;
		case 2:
			if (noneLayout != null) {
				noneLayout.setVisibility(View.GONE);
			}
			if (hasLayout != null) {
				hasLayout.setVisibility(View.VISIBLE);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public View getContentView() {
		// Null until onCreate has inflated the layout.
		return rootView;
	}
}
