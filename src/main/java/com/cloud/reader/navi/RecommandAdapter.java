/*
 * Feeds a list of recommendation entries to a list view: view type 0 rows show an icon, HTML title
 * and content, plus a hint while the entry is unread, and view type 1 rows are plain divider lines
 * that cannot be selected. Callers hand over the list with setEntries. After that, getView and
 * hasUnreadEntries check read state for each entry through a RecommandReadStore that is opened and
 * closed for every single check.
 */
package com.cloud.reader.navi;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cloud.logging.Logger;
import com.toutiao.reader.R;
import com.obnoren.protocol.binary.SlideRecommandData.RecommandEntry;
import com.obnoren.protocol.image.ImageProtocol;

import java.util.ArrayList;

public class RecommandAdapter extends BaseAdapter {
	private ArrayList<RecommandEntry> entries;
	private Context context;

	@Override
	public Object getItem(int position) {
		return getEntry(position);
	}

	public RecommandAdapter(Context context) {
		super();
		this.context = context;
	}

	public void setEntries(ArrayList<RecommandEntry> entries) {
		this.entries = entries;
	}

	@Override
	public int getCount() {
		return entries == null ? 0 : entries.size();
	}

	@Override
	public int getViewTypeCount() {
		// getItemViewType returns each entry's own viewType, so every stored viewType must be 0 or
		// 1 to stay inside this range; getView only draws those two.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		RecommandEntry entry = getEntry(position);
		return entry != null ? entry.viewType : super.getItemViewType(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		RecommandEntry entry = getEntry(position);
		// Only view type 0 rows can be selected, so divider rows ignore taps; this is why
		// areAllItemsEnabled returns false.
		return entry != null ? entry.viewType == 0
				: super.isEnabled(position);
	}

	public RecommandEntry getEntry(int position) {
		// Returns null only when no list has been set; a position outside a set list throws from
		// ArrayList.get.
		return entries == null ? null : entries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		switch (getItemViewType(position)) {
		case 0:
			// A non-null convertView is a recycled row of the same view type, so only its contents
			// are rebound.
			if (convertView == null) {
				convertView = View.inflate(context,
						R.layout.navi_menu_item_recommand, null);
			}
			RecommandEntry recommandEntry = getEntry(position);
			if (recommandEntry != null) {
				ImageView imageView = (ImageView) convertView
						.findViewById(R.id.icon);
				ImageProtocol.getInstance().loadUrl(recommandEntry.imgSrc)
						.into(imageView);
				((TextView) convertView.findViewById(R.id.title))
						.setText(Html.fromHtml(recommandEntry.title));
				((TextView) convertView.findViewById(R.id.content))
						.setText(Html.fromHtml(recommandEntry.content));
				// Each bind opens the read database once; the hint stays visible until a read
				// record exists for this id and type pair.
				if (!isEntryRead(recommandEntry.id, recommandEntry.type)) {
					convertView.findViewById(R.id.hint).setVisibility(
							View.VISIBLE);
				} else {
					convertView.findViewById(R.id.hint).setVisibility(View.GONE);
				}
				// The entry is stored as the row's tag so it can be read back from the view
				// itself.
				convertView.setTag(recommandEntry);
			}
			break;
		case 1:

			if (convertView == null) {
				LinearLayout line = new LinearLayout(context);
				line.setBackgroundResource(R.drawable.list_divider);
				convertView = line;
			}
			break;
		default:
			break;
		}
		return convertView;
	}

	/**
	 * The store is always closed in finally; if opening or querying throws, result stays false, so
	 * the entry counts as unread and its hint shows.
	 */
	private boolean isEntryRead(long recommandId, int recommandType) {
		boolean result = false;
		RecommandReadStore recommandReadStore = null;
		try {
			recommandReadStore = new RecommandReadStore(this.context);
			recommandReadStore.openDatabase();
			result = recommandReadStore.isRead(recommandId, recommandType);
		} catch (Exception e) {
			Logger.error(e);
		} finally {
			if (recommandReadStore != null) {
				recommandReadStore.close();
			}
		}
		return result;
	}

	/**
	 * Skips divider and null entries and stops at the first unread type 0 entry; a null or empty
	 * list gives false.
	 */
	public boolean hasUnreadEntries() {
		boolean result = false;
		if (this.entries != null && !this.entries.isEmpty()) {
			for (int index = 0; index < entries.size(); ++index) {
				RecommandEntry recommandEntry = entries.get(index);
				if (recommandEntry != null && recommandEntry.viewType == 0) {
					if (!isEntryRead(recommandEntry.id, recommandEntry.type)) {
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}
}
