/*
 * Drives a collapsible table-of-contents list over a flat, document-ordered chapter list, where an
 * entry's descendants are the following entries with a higher level. The caller adds chapters,
 * sets the starting visible row count, then selects one; expanding and collapsing keep count equal
 * to the rows shown. positionToIndex maps each visible row to a list index by skipping hidden
 * subtrees.
 */
package com.cloud.reader.bookread.epub;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cloud.logging.Logger;
import com.cloud.reader.common.content.ControlBackgroundDrawables;
import com.toutiao.reader.R;

import java.util.ArrayList;
import java.util.List;

public class ChapterListAdapter extends BaseAdapter {

	private List<EpubChapter> chapters = new ArrayList<EpubChapter>();
	/**
	 * Index into chapters, not a row; -1 means none.
	 */
	int selectedPosition = -1;
	/**
	 * Visible rows; kept in step by toggleExpanded, never recomputed from chapters.
	 */
	int count = 0;
	private Context context;

	public ChapterListAdapter(Context context) {
		this.context = context;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getCount() {
		return this.count;
	}

	/**
	 * Returns the chapter's row after expanding its ancestors, or -1 when the index is out of
	 * range.
	 */
	public int selectPosition(int position) {
		int visiblePosition = -1;
		this.selectedPosition = position;
		if (this.selectedPosition >= 0
				&& this.selectedPosition < chapters.size()) {
			expandParents(selectedPosition,
					chapters.get(selectedPosition).getLevel());
			visiblePosition = getVisiblePosition();
		} else {
			this.selectedPosition = -1;
		}
		return visiblePosition;
	}

	/**
	 * Expands the nearest earlier lower-level entry, its parent, after that parent's own
	 * ancestors; expanding inner levels first would add their rows to count twice.
	 */
	private void expandParents(int index, int level) {
		for (int i = index - 1; i >= 0; --i) {
			if (chapters.get(i).getLevel() >= level) {
				continue;
			}
			if (i > 0 && i < chapters.size()
					&& chapters.get(i).getLevel() > 1) {
				expandParents(i, chapters.get(i).getLevel());
			}
			if (!chapters.get(i).isExpanded()) {
				toggleExpanded(i);
			}
			break;
		}
	}

	public void addChapter(EpubChapter chapter) {
		chapters.add(chapter);
		notifyDataSetChanged();
	}

	public Object getItem(int position) {
		int index = positionToIndex(position);
		return this.chapters.get(index);
	}

	public long getItemId(int position) {
		// Returns the list index, not the row position.
		return positionToIndex(position);
	}

	public boolean toggleAtPosition(int position) {
		return toggleExpanded(positionToIndex(position));
	}

	/**
	 * Collapsing subtracts and expanding adds the subtree's visible rows; leaves and indexes past
	 * the end return false.
	 */
	public boolean toggleExpanded(int index) {
		if (index >= chapters.size()) {
			return false;
		}

		if (chapters.get(index).isExpanded()) {
			chapters.get(index).setExpanded(false);
			count -= countExpandedChildren(index, chapters.get(index)
					.getLevel());
			notifyDataSetChanged();
			return true;
		} else if (chapters.get(index).isHasChildren()) {
			chapters.get(index).setExpanded(true);
			count += countExpandedChildren(index, chapters.get(index)
					.getLevel());
			notifyDataSetChanged();
			Logger.error(count);
			return true;
		}
		return false;
	}

	/**
	 * position must be in [0, count). With levels [1,2,2,1] and entry 0 collapsed, row 1 skips
	 * entry 0's two children: index = 0 + 2 + 1 = 3.
	 */
	public int positionToIndex(int position) {
		int nextItemPosition = 0;
		int index = 0;

		while (nextItemPosition != position) {
			if (chapters.get(index).isHasChildren()
					&& !chapters.get(index).isExpanded()) {
				index += countChildren(index, chapters.get(index).getLevel());
			}
			index += 1;
			nextItemPosition += 1;
		}
		return index;
	}

	/**
	 * Returns -1 when nothing is selected or the selection sits inside a collapsed subtree.
	 */
	public int getVisiblePosition() {
		int visiblePosition = 0;
		int index = 0;

		if (index == selectedPosition) {
			return visiblePosition;
		}
		while (index < selectedPosition) {
			if (chapters.get(index).isHasChildren()
					&& !chapters.get(index).isExpanded()) {
				index += countChildren(index, chapters.get(index).getLevel());
			}
			index += 1;
			visiblePosition += 1;
			if (index == selectedPosition) {
				return visiblePosition;
			}
		}
		return -1;
	}

	/**
	 * Counts an entry's visible descendants, recursing only into expanded ones and skipping each
	 * subtree afterwards so no row is counted twice.
	 */
	private int countExpandedChildren(int index, int level) {
		int expandedCount = 0;
		for (int i = index + 1; i < chapters.size(); ++i) {
			if (chapters.get(i).getLevel() > level) {
				expandedCount += 1;
				if (chapters.get(i).isHasChildren()
						&& chapters.get(i).isExpanded()) {
					int c = countExpandedChildren(i, chapters.get(i).getLevel());
					expandedCount += c;
					i += countChildren(i, chapters.get(i).getLevel());
				} else if (chapters.get(i).isHasChildren()) {
					i += countChildren(i, chapters.get(i).getLevel());
				}
			} else {
				break;
			}
		}
		return expandedCount;
	}

	/**
	 * Counts all descendants. With levels [1,2,3,2,1], countChildren(0, 1) counts indexes 1, 2 and
	 * 3 and stops at 4, returning 3.
	 */
	private int countChildren(int index, int level) {
		int expandedCount = 0;
		for (int i = index + 1; i < chapters.size(); ++i) {
			if (chapters.get(i).getLevel() > level) {
				expandedCount += 1;
				if (chapters.get(i).isHasChildren()) {
					int c = countChildren(i, chapters.get(i).getLevel());
					expandedCount += c;
					i += c;
				}
			} else {
				break;
			}
		}
		return expandedCount;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int index = positionToIndex(position);
		EpubChapter chapter = chapters.get(index);
		// 25 px of indent per level below 1.
		int padding = (chapter.getLevel() - 1) * 25;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_chapter, null);
		}
		TextView textView = (TextView) convertView.findViewById(R.id.name);
		textView.setText(chapter.getTitle());
		textView.setSingleLine(chapter.getLevel() > 1);
		ImageView imageView = (ImageView) convertView.findViewById(R.id.expand);
		imageView.setVisibility(chapter.isHasChildren()
				? View.VISIBLE
				: View.GONE);
		imageView.setImageResource(chapter.isExpanded()
				? R.drawable.tree_expanded
				: R.drawable.tree_unexpanded);
		convertView
				.setMinimumHeight(context
						.getResources()
						.getDimensionPixelOffset(
								chapter.getLevel() > 1
										? R.dimen.content_item_child_min_height
										: R.dimen.content_item_min_height));
		convertView.setPadding(padding, 0, 0, 0);
		ControlBackgroundDrawables cbds = new ControlBackgroundDrawables(
				parent.getContext());
		// Comparing list indexes keeps the highlight on the chapter when rows shift.
		if (index == selectedPosition) {
			convertView.setBackgroundDrawable(cbds.getCurrentDrawable());
			textView.setTextColor(context.getResources().getColor(
					R.color.content_list_text_pressed));
		} else {
			convertView.setBackgroundDrawable(cbds.getNormalDrawable());
			textView.setTextColor(context.getResources().getColorStateList(
					R.color.content_list_text_selector));
		}
		return convertView;
	}

}
