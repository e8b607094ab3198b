/*
 * Backs a list of conversation messages. Each entry is drawn in either the "mine" panel or the
 * "other" panel, depending on whether its sendId equals selfUserId. Recycled rows keep their child
 * views in a ViewHolder stored as the row's tag. Each bind re-applies visibility, avatar, content,
 * tags and listeners, so a reused row shows none of its previous message. Own entries without an
 * autoId show a send button that reports the holder and entry to OnSendClickListener; long clicks
 * on message content go to the listener set by setOnLongClickListener.
 */
package com.cloud.reader.bookshelf.usergrade;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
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

public class MessageAdapter extends BaseAdapter {
	private Activity activity;
	/**
	 * Passed as the tag of every avatar load and to HtmlUtils.fromHtml.
	 */
	private final Object imageContext;
	
	/**
	 * When non-empty, the self/other head image and nickname fields replace the entry's own
	 * sendHeadImg and sendNickName for that side.
	 */
	private String selfHeadImg;
	private String otherHeadImg;
	private String otherNickName;
	private String selfNickName;
	
	/**
	 * Compared with each entry's sendId to pick the side. While it is null, equals is false, so
	 * every row renders on the "other" side.
	 */
	private String selfUserId;
	/**
	 * Stored as given, not copied; callers refresh the list after changing it.
	 */
	private ArrayList<NdMessageData.Entry> entries;
	private View.OnLongClickListener longClickListener;
	private OnSendClickListener sendClickListener;
	
	
	public MessageAdapter(Activity context, @NonNull Object imageContext){
		super();
		
		this.activity = context;
		this.imageContext = imageContext;
	}

	public void setSelfUserId(String userId){
		this.selfUserId = userId;
	}
	
	public void setSelfNickName(String nickName) {
		this.selfNickName = nickName;
	}

	public void setSelfHeadImg(String headImg) {
		this.selfHeadImg = headImg;
	}

	public void setOtherNickName(String nickName) {
		this.otherNickName = nickName;
	}

	public void setOtherHeadImg(String headImg) {
		this.otherHeadImg = headImg;
	}

	public void setEntries(ArrayList<NdMessageData.Entry> entries){
		this.entries = entries;
	}
	
	public void setOnLongClickListener(View.OnLongClickListener listener){
		this.longClickListener = listener;
	}
	
	public void setOnSendClickListener(OnSendClickListener listener){
		this.sendClickListener = listener;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Rows are never clickable as list items; interaction goes only through the long-click and
		// send-button listeners set on child views.
		return false;
	}
	
	@Override
	public int getCount() {
		// A null list reports zero rows, so getView is not asked to read entries before
		// setEntries.
		return  entries != null ? entries.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return entries != null ? entries.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it does not stay with a message if the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		// First use of this row view: inflate it and cache every child lookup in a new holder,
		// kept as the view's tag.
		if(convertView == null){
			convertView = View.inflate(activity, R.layout.usergrade_smsdetail_item, null);
			holder = new ViewHolder();
			convertView.setTag(holder);
			
			holder.panelOther = convertView.findViewById(R.id.panel_other);
			holder.otherAvatar = (ImageView)convertView.findViewById(R.id.other_avatar);
			holder.otherContent = (TextView)convertView.findViewById(R.id.other_content);
			holder.panelOtherContent = convertView.findViewById(R.id.panel_other_content);
			
			holder.panelMine = convertView.findViewById(R.id.panel_mine);
			holder.mineAvatar = (ImageView)convertView.findViewById(R.id.mine_avatar);
			holder.mineContent = (TextView)convertView.findViewById(R.id.mine_content);
			holder.panelMineContent = convertView.findViewById(R.id.panel_mine_content);
			
			holder.invTime = (TextView) convertView.findViewById(R.id.inv_time);
			holder.sendButton = convertView.findViewById(R.id.btn_send);
		}else{
			Object temp = convertView.getTag();
			if(temp != null && temp instanceof ViewHolder)
				holder = (ViewHolder)temp;
		}
		
		// The position is recorded so that OnSendClickListener, which receives the holder, knows
		// which row was clicked.
		holder.position = position;

		final NdMessageData.Entry entry = entries.get(position);
		if(entry != null){
			holder.entry = entry;

			// The time header appears only on flagged entries; setting it to GONE otherwise stops
			// a recycled row from keeping an old timestamp.
			if (holder.entry.isShowSendTime) {
				holder.invTime.setText(FormatUtils.formatTimestamp(entry.sendTime));
				holder.invTime.setVisibility(View.VISIBLE);
			} else {
				holder.invTime.setVisibility(View.GONE);
			}

			if(entry.sendId.equals(this.selfUserId)){
				String nickName = !TextUtils.isEmpty(selfNickName) ? selfNickName : entry
						.sendNickName;
				final String headImg = !TextUtils.isEmpty(selfHeadImg) ? selfHeadImg : entry
						.sendHeadImg;
				holder.panelOther.setVisibility(View.GONE);
				holder.panelMine.setVisibility(View.VISIBLE);
				
				// The placeholder is loaded first, then the URL into the same view, so a reused
				// row does not show the previous message's avatar while the new one loads.
				ImageProtocol.getInstance().
						loadResource(R.drawable.avatar_placeholder_small).
						transform(ImageProtocol.IDENTITY_TRANSFORM).
						into(holder.mineAvatar);
				ImageProtocol.getInstance().
						loadUrl(headImg).
						transform(ImageProtocol.IDENTITY_TRANSFORM).
						tag(imageContext).
						into(holder.mineAvatar);

				// When PersonalUtils.isValidResultWithRetry is true, the content is set as plain
				// text. Otherwise it is parsed as HTML, and its links are routed to
				// linkClickListener; LinkMovementMethod makes those link spans respond to taps.
				if(PersonalUtils.isValidResultWithRetry(entry.sendId, entry.sendId)){
					holder.mineContent.setText(entry.content);
				}else{
					holder.mineContent.setText(HtmlUtils.fromHtml(entry.content,
							imageContext, linkClickListener));
					holder.mineContent.setMovementMethod(LinkMovementMethod.getInstance());
				}
				
				// The entry is put on both the text view and its panel, so the shared long-click
				// listener can read the message from whichever view was pressed.
				holder.mineContent.setTag(entry);
				holder.mineContent.setOnLongClickListener(longClickListener);
				holder.panelMineContent.setTag(entry);
				holder.panelMineContent.setOnLongClickListener(longClickListener);

				// messages without an id have not been sent yet and can be resent
				if(TextUtils.isEmpty(entry.autoId)){
					holder.sendButton.setVisibility(View.VISIBLE);
					// A final copy of the holder is kept for the anonymous listener. A new
					// listener is installed on every bind, so clicks always report this row's
					// current entry.
					final ViewHolder clickHolder = holder;
					holder.sendButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(sendClickListener != null){
								sendClickListener.onSendClick(clickHolder, entry);
							}
						}
					});
				}else{
					holder.sendButton.setVisibility(View.GONE);
					// Clears the handler left by a previous bind of this recycled row.
					holder.sendButton.setOnClickListener(null);
				}
			}else{
				String nickName = !TextUtils.isEmpty(otherNickName) ? otherNickName : entry
						.sendNickName;
				final String headImg = !TextUtils.isEmpty(otherHeadImg) ? otherHeadImg : entry
						.sendHeadImg;
				// On this side the send button's visibility and listener are not touched.
				holder.panelOther.setVisibility(View.VISIBLE);
				holder.panelMine.setVisibility(View.GONE);
				
				ImageProtocol.getInstance().
						loadResource(R.drawable.avatar_placeholder_small).
						transform(ImageProtocol.IDENTITY_TRANSFORM).
						into(holder.otherAvatar);
				ImageProtocol.getInstance().
						loadUrl(headImg).
						transform(ImageProtocol.IDENTITY_TRANSFORM).
						tag(imageContext).
						into(holder.otherAvatar);

				if(PersonalUtils.isValidResultWithRetry(entry.sendId, entry.sendId)){
					holder.otherContent.setText(entry.content);
				}else{
					holder.otherContent.setText(HtmlUtils.fromHtml(entry.content,
							imageContext, linkClickListener));
					holder.otherContent.setMovementMethod(LinkMovementMethod.getInstance());
				}
				
				holder.otherContent.setTag(entry);
				holder.otherContent.setOnLongClickListener(longClickListener);
				holder.panelOtherContent.setTag(entry);
				holder.panelOtherContent.setOnLongClickListener(longClickListener);
			}
		}
		return convertView;
	}
	
	/**
	 * Per-row cache of child views, plus the position and entry last bound to the row; it is
	 * passed out through OnSendClickListener.
	 */
	public static class ViewHolder {
		public int position;
		public NdMessageData.Entry entry;
		
		public View panelOther;
		public ImageView otherAvatar;
		public TextView otherContent;
		public View panelOtherContent;
		
		public View panelMine;
		public ImageView mineAvatar;
		public TextView mineContent;
		public View panelMineContent;
		public View sendButton;
		
		public TextView invTime;
	}
	
	/**
	 * Called when the send button of an own message that has no autoId is tapped.
	 */
	public interface OnSendClickListener {
		void onSendClick(ViewHolder holder, NdMessageData.Entry entry);
	}

	/**
	 * Taps on links inside HTML message content open the URL through AppUtils.openInBookShop,
	 * using this adapter's activity.
	 */
	private LinkSpan.LinkClickListener linkClickListener =
			new LinkSpan.LinkClickListener() {
				@Override
				public void onLinkClick(View v, String url) {
					AppUtils.openInBookShop(activity, url);
				}
			};
}
