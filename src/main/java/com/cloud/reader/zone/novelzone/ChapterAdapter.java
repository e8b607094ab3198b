/*
 * Feeds chapter rows to a list view, showing each chapter's name and a status label. The label is
 * chosen in priority order: download finished, live download percentage, free, purchased, a
 * cmread-format price, a coin price with optional struck original and icon, or hidden. Rows draw
 * from three pieces of adapter state: the chapters array, the highlighted position from
 * setSelectedIndex, and the id set from setSelectedIds. The setters do not notify the list, so a
 * refresh is needed before changes show.
 */
package com.cloud.reader.zone.novelzone;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cloud.reader.common.content.ControlBackgroundDrawables;
import com.cloud.reader.loader.LoaderFacade;
import com.cloud.reader.zone.session.SessionManager;
import com.cloud.reader.zone.chapter.DownloadHelper;
import com.toutiao.reader.R;
import com.obnoren.html.HtmlUtils;

import java.util.Set;

public class ChapterAdapter extends BaseAdapter {

	private Context context;
	private ChapterItem[] chapters;
	/**
	 * Passed unchanged to HtmlUtils.fromHtml when the coin price label is built; it is typed
	 * Object so the adapter does not depend on its type.
	 */
	private final Object listener;
	/**
	 * Position drawn with the highlighted background and pressed text color.
	 */
	private int selectedIndex;
	/**
	 * Ids counted as selected, matched against either the chapter id or the item id; null means no
	 * row is selected.
	 */
	private Set<String> selectedIds;

	public ChapterAdapter(Context context, Object listener,
			ChapterItem[] chapters, int selectedIndex) {
		this.context = context;
		this.listener = listener;
		this.chapters = chapters;
		this.selectedIndex = selectedIndex;
	}

	public void setSelectedIds(Set<String> selectedIds) {
		this.selectedIds = selectedIds;
	}

	@Override
	public int getCount() {
		// A null array gives an empty list rather than an exception.
		return chapters == null ? 0 : chapters.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the ChapterItem, so callers must index their own
		// chapter array.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private View getChapterView(int position, View pConvertView) {
		View convertView = pConvertView;

		// Reuses the recycled row when the list offers one and inflates a new row only otherwise.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_chapter, null);
		}

		ChapterItem chapterItem = chapters[position];
		// Selected (id in the set) and highlighted (position equals selectedIndex) are independent
		// flags passed separately to bindView.
		boolean selected = isSelected(chapterItem);

		bindView(position, chapterItem, convertView, selected, selectedIndex == position);

		return convertView;
	}

	@Override
	public View getView(int position, View pConvertView, ViewGroup parent) {
		return getChapterView(position, pConvertView);
	}

	private boolean isSelected(ChapterItem chapterItem) {
		// True only when the set and the item are both non-null and either id is in the set; with
		// a set of {"c12"}, a chapter whose chapterId is "c12" matches even if its itemId differs.
		return selectedIds != null
				&& chapterItem != null
				&& (selectedIds.contains(chapterItem.getChapterId()) || selectedIds
						.contains(chapterItem.getItemId())) ? true : false;
	}

	public void bindView(int position, ChapterItem chapterItem, View itemView,
			boolean selected, boolean selectedItem) {
		if (chapterItem == null || itemView == null)
			return;

		String chapterName = chapterItem.getChapterName();
		Context context = itemView.getContext();
		TextView nameView = (TextView) itemView.findViewById(R.id.name);

		// Unless the site keeps the prefix, the first four characters are dropped, so "ABCDname"
		// shows as "name".
		if (!LoaderFacade.keepsChapterNamePrefix(chapterItem.getSiteId())) {
			chapterName = chapterName.substring(4);
		}

		nameView.setText(chapterName);
		TextView stateView = (TextView) itemView.findViewById(R.id.state);
		stateView.setVisibility(View.VISIBLE);
		int price = chapterItem.getChapterPrice();
		boolean freeRead = chapterItem.isCharge();

		ControlBackgroundDrawables controlDrawables = new ControlBackgroundDrawables(
				itemView.getContext());

		// The highlighted row gets a fixed pressed color; other rows use a color state list so
		// their text still reacts to touch.
		if (selectedItem) {
			itemView.setBackgroundDrawable(controlDrawables
					.getCurrentDrawable());
			nameView.setTextColor(context.getResources().getColor(
					R.color.content_list_text_pressed));
		} else {
			itemView.setBackgroundDrawable(controlDrawables.getNormalDrawable());
			nameView.setTextColor(context.getResources().getColorStateList(
					R.color.content_list_text_selector));
		}

		// Finished means a local file path exists and DownloadHelper holds no progress entry under
		// the itemId plus chapter-name key.
		if (!TextUtils.isEmpty(ChapterPageLoader.getLocalPath(chapterItem))
				&& !DownloadHelper.hasProgress(DownloadHelper
						.joinKey(chapterItem.getItemId(),
								chapterItem.getChapterName()))) {
			stateView.setText(R.string.download_finish);
		} else if (DownloadHelper.isTaskAlive()
				&& (!chapterItem.isCharge() || ((SessionManager
						.getCurrentUser() != null) && selected))
				&& DownloadHelper.canDownloadChapter(chapterItem)) {
			// Reached only while a download task is alive, the chapter is uncharged or the
			// logged-in user has it selected, and DownloadHelper allows it; a negative progress
			// shows as "0%".
			int progress = DownloadHelper.getProgress(DownloadHelper.joinKey(
					chapterItem.getItemId(), chapterItem.getChapterName()));
			stateView.setText(String.valueOf(progress < 0 ? 0 : progress) + "%");
		} else {
			// freeRead holds isCharge(), so an uncharged chapter is labelled free.
			if (!freeRead) {
				stateView.setText(R.string.free);

			} else if (SessionManager.getCurrentUser() != null
					&& selected) {
				stateView.setText(R.string.chapter_purchased);

			} else if (LoaderFacade.isCmreadSite(chapterItem.getSiteId())) {
				// The price is scaled by 0.01 for the format string, so 150 is passed as 1.5.
				stateView.setText(context.getString(R.string.cmread_price_format, price * 0.01));

			} else if (price > 0) {
				// Builds HTML from the price, two spaces, a red struck-out original price when it
				// differs, then an icon tag; price 30 with original "50" gives "30  " plus the
				// struck "50", two spaces and the icon.
				StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append(price);
				stringBuilder.append("  ");

				if (!TextUtils.equals(chapterItem.getCoinOriginal(),
						String.valueOf(price))) {
					stringBuilder.append("<strike><font color=\"red\">"
							+ chapterItem.getCoinOriginal()
							+ "</font></strike>");
					stringBuilder.append("  ");
				}

				// coinImg 1 selects the gift icon; any other value selects the coin icon.
				stringBuilder.append(HtmlUtils.getImageTag(context,
						chapterItem.getCoinImg() == 1 ? R.drawable.ic_recharge_gift
								: R.drawable.ic_recharge_coin));
				CharSequence chapterPrice = HtmlUtils.fromHtml(
						stringBuilder.toString(), listener, stateView);
				stateView.setText(chapterPrice);
			} else {
				// A charged, unselected, non-cmread chapter with a price of 0 or less shows no
				// label.
				stateView.setVisibility(View.GONE);
			}
		}

	}

	public void setSelectedIndex(int currentGroup) {
		this.selectedIndex = currentGroup;
	}
}
