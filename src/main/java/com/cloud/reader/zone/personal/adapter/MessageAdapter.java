/*
 * Shows a conversation list where each row has the other party's avatar and name, a send time,
 * message text and an unread badge. The adapter registers its own DataSetObserver in the
 * constructor, and on each notifyDataSetChanged that observer picks the first entry under
 * NdMessageData.ChatMSGComparator; if that entry has unread messages, getView expands its text to
 * ten lines. Taps on a row's text are forwarded to the listener set with setOnItemClickListener,
 * and links in HTML content open through AppUtils.openInBookShop.
 */
package com.cloud.reader.zone.personal.adapter;

import android.app.Activity;
import android.database.DataSetObserver;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cloud.reader.bookshelf.format.FormatUtils;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.zone.personal.PersonalUtils;
import com.toutiao.reader.R;
import com.obnoren.html.HtmlUtils;
import com.obnoren.html.LinkSpan;
import com.obnoren.protocol.binary.NdMessageData;
import com.obnoren.protocol.image.ImageProtocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessageAdapter extends BaseAdapter {
	
	private ArrayList<NdMessageData.Entry> entries;
	
	private AdapterView.OnItemClickListener onItemClickListener;
	
	/**
	 * Entry whose text is expanded; dataObserver recomputes it on each change, and it is null when
	 * the list is empty or the chosen entry has no unread messages.
	 */
	private NdMessageData.Entry unreadEntry;
	private String currentUserId;
	private Activity activity;
	
	private final Object requestTag;
	
	private DataSetObserver dataObserver = new DataSetObserver() {
		
		@Override
		public void onInvalidated() {
			super.onInvalidated();
		}

		@Override
		public void onChanged() {
			super.onChanged();
			
			unreadEntry = null;
			if (entries != null && !entries.isEmpty()) {
				// Sorts a copy, so the order of entries, which decides row positions, stays as
				// given.
				List<NdMessageData.Entry> list = new ArrayList<NdMessageData.Entry>(entries.size());
				list.addAll(entries);
				Collections.sort(list, new NdMessageData.ChatMSGComparator());
				// Only the first element after sorting is a candidate; if its noReadCount is 0, no
				// row is expanded even when later entries are unread.
				NdMessageData.Entry maxEntry = list.get(0);
				if (maxEntry != null && maxEntry.noReadCount > 0) {
					unreadEntry = maxEntry;
				}
			}
		}
	};
	
	private LinkSpan.LinkClickListener linkListener = new LinkSpan.LinkClickListener() {
		
		@Override
		public void onLinkClick(View view, String link) {
			AppUtils.openInBookShop(activity, link);
		}
		
	};

	public MessageAdapter(Activity activity, @NonNull Object requestTag, String currentUserId) {
		super();
		this.activity = activity;
		this.requestTag = requestTag;
		this.currentUserId = currentUserId;
		
		// Because of this registration, setEntries followed by notifyDataSetChanged both refreshes
		// the rows and updates unreadEntry; setEntries alone leaves unreadEntry pointing at an
		// entry from the previous data.
		registerDataSetObserver(dataObserver);
	}

	
	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}


	public void setEntries(ArrayList<NdMessageData.Entry> entries) {
		this.entries = entries;
	}


	@Override
	public int getCount() {
		return entries != null ? entries.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return getEntry(position);
	}
	
	
	public NdMessageData.Entry getEntry(int position) {
		return entries != null ? entries.get(position) : null;
	}


	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		MessageViewHolder viewHolder = null;
		if (view == null) {
			view = View.inflate(activity, R.layout.meta_message_item, null);
			viewHolder = new MessageViewHolder();
			view.setTag(viewHolder);
			
			viewHolder.cover = (ImageView) view.findViewById(R.id.avatar);
			viewHolder.nameView = (TextView) view.findViewById(R.id.name);
			viewHolder.timeView = (TextView) view.findViewById(R.id.time);
			viewHolder.contentView = (TextView) view.findViewById(R.id.content);
			viewHolder.unreadView = (TextView) view.findViewById(R.id.num);
		} else {
			Object tag = view.getTag();
			if (tag != null && tag instanceof MessageViewHolder) {
				viewHolder = (MessageViewHolder) tag;
			}
		}

		NdMessageData.Entry entry = entries.get(position);
		if (entry != null) {
			viewHolder.entry = entry;
			
			String shown_displayName = entry.sendNickName;
			String shown_headImg = entry.sendHeadImg;
			// When the current user sent the message, the recipient's name and avatar are shown
			// instead, so the row names the other side; an empty user id keeps the sender.
			if (!TextUtils.isEmpty(currentUserId) && currentUserId.equals(entry.sendId)) {
				shown_displayName = entry.recNickName;
				shown_headImg = entry.recHeadImg;
			}
			
			// The placeholder is loaded first so that a recycled row does not keep the previous
			// avatar while the URL request runs.
			ImageProtocol.getInstance().loadResource(R.drawable.avatar_placeholder_small).transform(ImageProtocol.IDENTITY_TRANSFORM).into(viewHolder.cover);
			ImageProtocol.getInstance().loadUrl(shown_headImg).transform(ImageProtocol.IDENTITY_TRANSFORM).tag(requestTag).into(viewHolder.cover);

			viewHolder.nameView.setText(shown_displayName);
			viewHolder.timeView.setText(FormatUtils.formatTimestamp(entry.sendTime));
			
			// Both branches set single-line mode and max lines explicitly, because a recycled view
			// may still carry the other branch's settings.
			if (unreadEntry != null && unreadEntry.equals(entry)) {
				viewHolder.contentView.setSingleLine(false);
				viewHolder.contentView.setMaxLines(10);
				
				// When this check on sendId passes, the content is shown as plain text; otherwise
				// it is parsed as HTML, with link taps routed to linkListener.
				if (PersonalUtils.isValidResultWithRetry(entry.sendId, entry.sendId)) {
					viewHolder.contentView.setText(entry.content);
				} else {
					CharSequence htmlSpan = HtmlUtils.fromHtml(entry.content, requestTag, linkListener);
					viewHolder.contentView.setText(htmlSpan);
					viewHolder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
					// setMovementMethod makes the text view focusable; focus is turned off again
					// so the text does not take focus away from the list row.
					viewHolder.contentView.setFocusable(false);
				}
			} else {
				viewHolder.contentView.setSingleLine(true);
				viewHolder.contentView.setMaxLines(1);
				
				if (PersonalUtils.isValidResultWithRetry(entry.sendId, entry.sendId)) {
					viewHolder.contentView.setText(entry.content);
				} else {
					CharSequence htmlSpan = HtmlUtils.fromHtml(entry.content, requestTag, linkListener);
					viewHolder.contentView.setText(htmlSpan);
					viewHolder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
					viewHolder.contentView.setFocusable(false);
				}
			}
			
			// The badge is hidden only at exactly 0; any other count, for example 3, is shown as
			// the text "3".
			if (entry.noReadCount == 0) {
				viewHolder.unreadView.setVisibility(View.GONE);
			} else {
				viewHolder.unreadView.setVisibility(View.VISIBLE);
				viewHolder.unreadView.setText(String.valueOf(entry.noReadCount));
			}
			
			// Setting a click listener makes the text view clickable, so it takes taps that would
			// reach the row; this listener passes them on as an item click with the position bound
			// on this pass.
			viewHolder.contentView.setOnClickListener(new ItemClickListener(position, view, parent, getItemId(position)));
			
		}

		return view;
	}
	

	public static class MessageViewHolder {
		
		public NdMessageData.Entry entry;
		
		public ImageView cover;
		public TextView nameView;
		public TextView timeView;
		public TextView contentView;
		public TextView unreadView;

	}
	
	/**
	 * Rebuilds an AdapterView item click for a tap on a child view; parent is cast to AdapterView,
	 * so getView must be called by an AdapterView, and onItemClickListener is read at click time,
	 * so a listener set later still takes effect.
	 */
	private class ItemClickListener implements View.OnClickListener {
		
		private int position;
		private View itemView;
		private ViewGroup parent;
		private long itemId;

		public ItemClickListener(int position, View itemView, ViewGroup parent, long itemId) {
			this.position = position;
			this.itemView = itemView;
			this.parent = parent;
			this.itemId = itemId;
		}

		@Override
		public void onClick(View v) {
			if (onItemClickListener != null) {
				onItemClickListener.onItemClick((AdapterView<?>) parent, itemView, position, itemId);
			}
		}

	}

}
