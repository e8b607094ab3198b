/*
 * Binds one comment record (StyleForm9) into the views of a comment list row: the stats bar at the
 * bottom, the follow button, a grid of shared images and a nested list of replies. Subclasses call
 * the protected bind methods with their own row views. Each bind method resets visibility and
 * content on the views it touches, so a reused row does not keep old values. Taps become small
 * inner listener objects that hold the form or reply and pass actions to the inherited
 * scheduleClick, scheduleUserDo, invokeChanged or invokeDeleted. Reply item views are pooled in a
 * ViewRecycler that the caller supplies, while share image cells are inflated fresh on each bind.
 */
package com.obnoren.shop.adapter.impl;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvevik.android.support.widget.ViewRecycler;
import com.obnoren.dialog.CommonDialog;
import com.obnoren.html.HtmlUtils;
import com.obnoren.html.LinkSpan;
import com.obnoren.protocol.binary.FormEntity.StyleForm9;
import com.obnoren.protocol.binary.FormEntity.StyleForm9.ChildMini;
import com.obnoren.protocol.binary.FormEntity.StyleForm9.FollowMenu;
import com.obnoren.protocol.binary.NdDataConst.FollowType;
import com.obnoren.protocol.binary.NdDataConst.FrameCommentType;
import com.obnoren.protocol.binary.NdDataConst.FrameUserDoType;
import com.obnoren.protocol.binary.NdDataConst.InvokeDeleted;
import com.obnoren.protocol.form.ActionUrls;
import com.obnoren.protocol.form.FormEvents;
import com.obnoren.protocol.image.ImageProtocol;
import com.obnoren.shop.R;
import com.obnoren.shop.adapter.ShopHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CommentHolder extends ShopHolder {

    public static final int CONTENT_MAX_LINES = 5;

    /**
     * View-type key used both to return reply item views to the caller's ViewRecycler and to take
     * them back out in bindReplyInfo, so a view put back under this key is reused for a later
     * reply.
     */
    private static final int SUB_TYPE_CHILD_MINI = 1;

    /**
     * Shared by the reply text and the "more" text: a tap on a link span passes its URL to
     * scheduleClick with no extra arguments.
     */
    protected LinkSpan.LinkClickListener mOnURLSpanClickListener = new LinkSpan.LinkClickListener() {
        @Override
        public void onLinkClick(View view, String url) {
            scheduleClick(url, null);
        }
    };

    public CommentHolder(View row) {
        super(row);
    }

    /**
     * True when there is a positive count or a non-empty action, so a stat can show even at zero
     * if it can be acted on. For example, count 0 with an empty action gives false and hides the
     * view, while count 0 with a non-empty action gives true and the view shows "0".
     */
    protected final boolean checkValid(long value, String action) {
        return value > 0 || !TextUtils.isEmpty(action);
    }

    /**
     * The first follow menu decides how the button looks. A chat-follow action gets an icon and a
     * label chosen from followType, and any other action shows the menu's own title with no icon.
     * With more than one menu, a tap opens a list of all of them; otherwise the tap runs the
     * single menu directly.
     */
    protected final void bindBtnMenuFollow(TextView followButton, StyleForm9 form9) {
        if (form9.followMenus != null && !form9.followMenus.isEmpty()) {
            followButton.setVisibility(View.VISIBLE);
            FollowType followType = form9.followType;
            FollowMenu primaryFollow = form9.followMenus.get(0);
            if (ActionUrls.parseUserDoType(primaryFollow.href) == FrameUserDoType.CHAT_FOLLOW) {
                // Padding between icon and label is used only in the chat-follow style; the other
                // branch sets it to zero.
                int paddingDrawable = getContext().getResources().getDimensionPixelOffset(R.dimen.item_shop_comment_chat_follow_menu_drawable_pad);
                // These defaults apply when followType is null or is an enum value the switch does
                // not list.
                int imageId = R.drawable.chat_menu_follow_add;
                int stringId = R.string.chat_menu_follow_add;
                if (followType != null) {
                    switch (followType) {
                        case FOLLOW_ADD:
                            imageId = R.drawable.chat_menu_follow_add;
                            stringId = R.string.chat_menu_follow_add;
                            break;
                        case FOLLOW_EARLY:
                            imageId = R.drawable.chat_menu_follow_early;
                            stringId = R.string.chat_menu_follow_early;
                            break;
                        case FOLLOW_EACH:
                            imageId = R.drawable.chat_menu_follow_each;
                            stringId = R.string.chat_menu_follow_each;
                            break;
                    }
                }
                followButton.setCompoundDrawablesWithIntrinsicBounds(imageId, 0, 0, 0);
                followButton.setCompoundDrawablePadding(paddingDrawable);
                followButton.setText(stringId);
            } else {
                // Clears any icon and padding left from an earlier chat-follow binding of this
                // reused view.
                followButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                followButton.setCompoundDrawablePadding(0);
                followButton.setText(primaryFollow.title);
            }
            if (form9.followMenus.size() > 1) {
                followButton.setOnClickListener(new FollowMenuClickListener(form9));
            } else {
                followButton.setOnClickListener(new FollowClickListener(primaryFollow));
            }
        } else {
            followButton.setVisibility(View.GONE);
        }
    }

    /**
     * The whole row stays visible if the time text, reply, praise or reward stat has something to
     * show. Inside the row, a non-empty rightInfo replaces the stat block entirely. Otherwise the
     * comment type picks the stats: reward and ticket comments show only the coin count under a
     * header. Other comments show reply, praise and reward counts with their click actions, unless
     * the form is a comment detail, in which case the stat block is hidden.
     */
    protected final void bindBottomMsg(View row, FrameCommentType type, StyleForm9 form9) {
        TextView mTimeView = row.findViewById(R.id.time);
        TextView mRightInfoView = row.findViewById(R.id.right_info);
        View mCommentInfoView = row.findViewById(R.id.comment_info);
        TextView mHeadTipView = row.findViewById(R.id.head_tip);
        TextView mReward = row.findViewById(R.id.reward);
        TextView mPraise = row.findViewById(R.id.praise);
        TextView mReply = row.findViewById(R.id.reply);
        TextView mTicket = row.findViewById(R.id.ticket);
        // Reward and ticket comments both read rewardCoin, so the third check covers both types.
        if (!TextUtils.isEmpty(form9.statInfo) || checkValid(form9.msgCount, form9.revertAction) || checkValid(form9.upCount, form9.approveAction)
                || checkValid(form9.rewardCoin, form9.rewardAction)) {
            row.setVisibility(View.VISIBLE);
        } else {
            row.setVisibility(View.GONE);
        }
        // timeView
        mTimeView.setText(HtmlUtils.fromHtml(form9.statInfo, getTag()));
        // An empty statInfo hides only the time view; the row can still be shown by the other
        // checks.
        mTimeView.setVisibility(!TextUtils.isEmpty(form9.statInfo) ? View.VISIBLE : View.GONE);
        // commentInfoView
        if (!TextUtils.isEmpty(form9.rightInfo)) {
            mRightInfoView.setText(HtmlUtils.fromHtml(form9.rightInfo, getTag()));
            mRightInfoView.setVisibility(View.VISIBLE);
            mCommentInfoView.setVisibility(View.GONE);
        } else {
            mRightInfoView.setVisibility(View.GONE);
            mCommentInfoView.setVisibility(View.VISIBLE);
            // Reward and ticket comments use the same stat block with different header text and a
            // different count view. Their block collapses when checkValid fails for the coin
            // count.
            if (type == FrameCommentType.REWARD_COMMENT) {
                mHeadTipView.setText(R.string.shop_reward_head);
                mHeadTipView.setVisibility(View.VISIBLE);
                mReply.setVisibility(View.GONE);
                mPraise.setVisibility(View.GONE);
                mReward.setText(String.valueOf(form9.rewardCoin));
                mReward.setVisibility(View.VISIBLE);
                mTicket.setVisibility(View.GONE);
                mCommentInfoView.setVisibility(checkValid(form9.rewardCoin, form9.rewardAction) ? View.VISIBLE : View.GONE);
            } else if (type == FrameCommentType.TICKET_COMMENT) {
                mHeadTipView.setText(R.string.shop_hastem_format);
                mHeadTipView.setVisibility(View.VISIBLE);
                mReply.setVisibility(View.GONE);
                mPraise.setVisibility(View.GONE);
                mReward.setVisibility(View.GONE);
                // Ticket comments also show rewardCoin, but in the ticket view instead of the
                // reward view.
                mTicket.setText(String.valueOf(form9.rewardCoin));
                mTicket.setVisibility(View.VISIBLE);
                mCommentInfoView.setVisibility(checkValid(form9.rewardCoin, form9.rewardAction) ? View.VISIBLE : View.GONE);
            } else {
                // For a comment detail form, the else branch below hides the stat block.
                if (!form9.isCommentDetail) {
                    mHeadTipView.setVisibility(View.GONE);
                    mReply.setText(String.valueOf(form9.msgCount));
                    mReply.setVisibility(checkValid(form9.msgCount, form9.revertAction) ? View.VISIBLE : View.GONE);
                    // The reply count runs the reply action through CommentEventClickListener,
                    // which registers for the comment's event first.
                    mReply.setOnClickListener(new CommentEventClickListener(form9, form9.revertAction));
                    mPraise.setText(String.valueOf(form9.upCount));
                    mPraise.setVisibility(checkValid(form9.upCount, form9.approveAction) ? View.VISIBLE : View.GONE);
                    // keep the drawable padding across the drawable change
                    int compoundPadding = mPraise.getCompoundDrawablePadding();
                    // The icon switches to the cancel variant when the user has already up-voted.
                    mPraise.setCompoundDrawablesWithIntrinsicBounds(form9.hasUpVote ? R.drawable.shop_ic_praise_count_cancel_selector : R.drawable.shop_ic_praise_count_selector, 0,
                            0, 0);
                    mPraise.setCompoundDrawablePadding(compoundPadding);
                    // The praise tap goes through invokeChanged with the numeric value of the
                    // user-do type parsed from approveAction; the URL itself is not used.
                    FrameUserDoType userDoType = ActionUrls.parseUserDoType(form9.approveAction);
                    mPraise.setOnClickListener(new ChangedClickListener(userDoType.value));
                    mReward.setText(String.valueOf(form9.rewardCoin));
                    mReward.setVisibility(checkValid(form9.rewardCoin, form9.rewardAction) ? View.VISIBLE : View.GONE);
                    mReward.setOnClickListener(new CommentEventClickListener(form9, form9.rewardAction));
                    mTicket.setVisibility(View.GONE);
                } else {
                    mCommentInfoView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Passes a fixed user-do type value to invokeChanged on every click.
     */
    public class ChangedClickListener implements View.OnClickListener {

        private int type;

        public ChangedClickListener(int type) {
            this.type = type;
        }

        @Override
        public void onClick(View v) {
            invokeChanged(type);
        }
    }

    /**
     * Hands its URL to scheduleClick with no extra arguments.
     */
    public class UrlClickListener implements View.OnClickListener {

        private String url;

        public UrlClickListener(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View v) {
            scheduleClick(url, null);
        }
    }

    /**
     * Asks for confirmation before deleting the whole comment. Confirming calls invokeDeleted with
     * 0, unlike the sub-flag used for single replies, and cancelling does nothing.
     */
    public class DeleteLongClickListener implements View.OnLongClickListener {

        private StyleForm9 form;

        public DeleteLongClickListener(StyleForm9 form) {
            this.form = form;
        }

        @Override
        public boolean onLongClick(View v) {
            CommonDialog.AlertDialogBuilder mMsgDialog = new CommonDialog.AlertDialogBuilder(getContext());
            mMsgDialog.setTitle(R.string.hite_humoral);
            mMsgDialog.setMessage(R.string.chat_deleted_msg);
            mMsgDialog.setPositiveButton(R.string.common_btn_confirm, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    invokeDeleted(0);
                }
            });
            mMsgDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing
                }
            });
            mMsgDialog.show();
            // Returning true consumes the long press, so no click fires once the dialog opens.
            return true;
        }
    }

    /**
     * Opens the form's own href through scheduleClick.
     */
    public class HrefClickListener implements View.OnClickListener {

        private StyleForm9 form;

        public HrefClickListener(StyleForm9 form) {
            this.form = form;
        }

        @Override
        public void onClick(View v) {
            scheduleClick(form.href, null);
        }
    }

    /**
     * Used for the reply and reward stats of a comment; action is the stat's own action string.
     */
    public class CommentEventClickListener implements View.OnClickListener {

        private StyleForm9 form;

        private String action;

        public CommentEventClickListener(StyleForm9 form, String action) {
            this.form = form;
            this.action = action;
        }

        @Override
        public void onClick(final View v) {
            // Scrolls the tapped view into sight, then registers the receiver keyed by commentId
            // before dispatching, so the receiver is in place before the action runs. The same
            // event action string is also sent in the arguments under event_action_comment.
            scrollToVis(v);
            registerEventReceiver(form.getEventKey(form.commentId), form.getEventAction(form.commentId));
            Map<String, String> args = new HashMap<>();
            args.put("event_action_comment", form.getEventAction(form.commentId));
            scheduleClick(action, args);
        }
    }

    /**
     * The dialog's item index maps straight into menus because FollowMenuClickListener builds the
     * titles from the same list in the same order. Chat-follow entries go through invokeChanged,
     * and any other entry's href goes to scheduleUserDo.
     */
    private class FollowMenuDialogListener implements DialogInterface.OnClickListener {

        private List<FollowMenu> menus;

        public FollowMenuDialogListener(List<FollowMenu> menus) {
            this.menus = menus;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            FollowMenu menu = menus.get(which);
            if (ActionUrls.parseUserDoType(menu.href) == FrameUserDoType.CHAT_FOLLOW) {
                invokeChanged(FrameUserDoType.CHAT_FOLLOW.value);
            } else {
                scheduleUserDo(menu.href, null);
            }
        }
    }

    private class FollowMenuClickListener implements View.OnClickListener {

        private StyleForm9 form;

        public FollowMenuClickListener(StyleForm9 form) {
            this.form = form;
        }

        @Override
        public void onClick(View v) {
            // One title per menu, in list order. Chat-follow entries get a fixed add or cancel
            // label depending on whether followType reports an existing follow, and a null
            // followType counts as not followed.
            List<CharSequence> menuTitles = new ArrayList<>(form.followMenus.size());
            for (FollowMenu menu : form.followMenus) {
                if (ActionUrls.parseUserDoType(menu.href) == FrameUserDoType.CHAT_FOLLOW) {
                    int stringId = R.string.chat_pop_menu_follow_add;
                    if (form.followType != null && form.followType.hasFollowed()) {
                        stringId = R.string.chat_pop_menu_follow_cancle;
                    }
                    menuTitles.add(getContext().getResources().getText(stringId));
                } else {
                    menuTitles.add(menu.title);
                }
            }
            CharSequence[] items = new CharSequence[menuTitles.size()];
            menuTitles.toArray(items);
            CommonDialog.AlertDialogBuilder dialog = new CommonDialog.AlertDialogBuilder(getContext());
            dialog.setItems(items, new FollowMenuDialogListener(form.followMenus));
            dialog.show();
        }
    }

    /**
     * The single-menu version of FollowMenuDialogListener, with the same split between
     * invokeChanged for chat-follow and scheduleUserDo for everything else.
     */
    private class FollowClickListener implements View.OnClickListener {

        private FollowMenu menu;

        public FollowClickListener(FollowMenu menu) {
            this.menu = menu;
        }

        @Override
        public void onClick(View v) {
            if (ActionUrls.parseUserDoType(menu.href) == FrameUserDoType.CHAT_FOLLOW) {
                invokeChanged(FrameUserDoType.CHAT_FOLLOW.value);
            } else {
                scheduleUserDo(menu.href, null);
            }
        }
    }

    /**
     * Lays out the shared images in a horizontal strip: one image is shown large, and two or more
     * become a row of three equal square cells. Existing children are always removed and their
     * loads cancelled first, even when the list is empty and the row is hidden, so a reused row
     * never shows stale images.
     */
    protected final void bindShareImgs(View row, boolean isMainComment, StyleForm9 form9) {
        ArrayList<String> imageUrls = form9.shareImgUrls;
        row.setVisibility(imageUrls == null || imageUrls.isEmpty() ? View.GONE : View.VISIBLE);
        LinearLayout shareImgsWrap = row.findViewById(R.id.shareImgs);
        shareImgsWrap.setOrientation(LinearLayout.HORIZONTAL);
        while (shareImgsWrap.getChildCount() > 0) {
            View child = shareImgsWrap.getChildAt(0);
            shareImgsWrap.removeView(child);
            recyclerShareImg(child);
        }
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        // Main comments and nested comments reserve different horizontal space, so the usable
        // width depends on isMainComment.
        int imageGridWidthSurplus = isMainComment ? getContext().getResources().getDimensionPixelOffset(R.dimen.item_shop_comment_share_img_urls_ext) : getContext().getResources()
                .getDimensionPixelOffset(R.dimen.item_shop_comment_share_img_urls_ext_without_left);
        width = width - imageGridWidthSurplus;
        int pixelsSpace = getContext().getResources().getDimensionPixelOffset(R.dimen.item_shop_comment_share_img_urls_divider);
        if (imageUrls != null && !imageUrls.isEmpty()) {
            switch (imageUrls.size()) {
                case 1:
                    for (int i = 0; i < imageUrls.size(); i++) {
                        // A single image takes three quarters of the width at a 4:3 aspect. For
                        // example, 1000 px of width gives 750 x 562 after integer division; the
                        // loop runs once.
                        int imageWidth = width * 3 / 4;
                        int imageHeight = imageWidth * 3 / 4;
                        final View itemWrap = obtainShareImg(imageUrls.get(i), imageWidth, imageHeight);
                        itemWrap.setOnClickListener(new ShareImgClickListener(imageUrls, i));
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.width = imageWidth;
                        params.height = imageHeight;
                        shareImgsWrap.addView(itemWrap, params);
                    }
                    break;
                default:
                    // Only the first three URLs are kept. With five images the last two are not
                    // shown, and the viewer opened from a cell receives just these three.
                    ArrayList<String> thumbImageUrls = new ArrayList<>();
                    for (int i = 0; i < 3; i++) {
                        if (i < imageUrls.size()) {
                            thumbImageUrls.add(imageUrls.get(i));
                        }
                    }
                    // Three cells and two gaps fill the width. For example, 1000 px with 10 px
                    // gaps gives (1000 - 20) / 3 = 326 px cells.
                    int imageSize = (width - pixelsSpace * 2) / 3;
                    for (int i = 0; i < 3; i++) {
                        String thumbPath = null;
                        if (i < thumbImageUrls.size()) {
                            thumbPath = thumbImageUrls.get(i);
                        }
                        final View itemWrap = obtainShareImg(thumbPath, imageSize, imageSize);
                        // Cells without a URL stay INVISIBLE rather than GONE, so they still hold
                        // their space, and they get no click listener. With two images, the third
                        // slot is an empty gap.
                        itemWrap.setOnClickListener(!TextUtils.isEmpty(thumbPath) ? new ShareImgClickListener(thumbImageUrls, i) : null);
                        itemWrap.setVisibility(!TextUtils.isEmpty(thumbPath) ? View.VISIBLE : View.INVISIBLE);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.width = imageSize;
                        params.height = imageSize;
                        // i is at most 2 here, so this only leaves the first cell without a left
                        // margin.
                        params.leftMargin = i % 3 == 0 ? 0 : pixelsSpace;
                        shareImgsWrap.addView(itemWrap, params);
                    }
                    break;
            }
        }
    }

    /**
     * Starts the show-images action, passing the URL list and the tapped position in a Bundle.
     */
    private class ShareImgClickListener implements View.OnClickListener {

        private ArrayList<String> imageUrls;

        private int index;

        public ShareImgClickListener(ArrayList<String> imageUrls, int index) {
            this.imageUrls = imageUrls;
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            Bundle args = new Bundle();
            args.putStringArrayList("share_img_urls", imageUrls);
            args.putInt("share_img_index", index);
            scheduleClick(FormEvents.FormAction.SHOW_IMGS, args);
        }
    }

    /**
     * Cancels the image request for a removed cell and clears its drawable, so the detached view
     * no longer holds the bitmap.
     */
    private void recyclerShareImg(View itemWrap) {
        if (itemWrap != null) {
            ImageView image = itemWrap.findViewById(R.id.image);
            ImageProtocol.getInstance().cancelRequest(image);
            image.setImageDrawable(null);
        }
    }

    /**
     * Inflates a new cell each time instead of reusing removed ones, and starts an image load
     * sized to the cell with center cropping. RGB_565 uses two bytes per pixel instead of four and
     * has no alpha channel.
     */
    private View obtainShareImg(String thumbPath, int imageWidth, int imageHeight) {
        final View itemWrap = View.inflate(getContext(), R.layout.sub_grid_shop_comment_shareimg, null);
        ImageView image = itemWrap.findViewById(R.id.image);
        ImageProtocol.getInstance().loadUrl(thumbPath).config(Bitmap.Config.RGB_565).placeholder(R.drawable.shop_comment_bgnull_placeholder)
                .resize(imageWidth, imageHeight).centerCrop().tag(getTag()).into(image);
        return itemWrap;
    }

    /**
     * Builds "user@target：content", or "user：content" when there is no target, and parses it as
     * HTML. Each URLSpan is then replaced by a LinkSpan copy with the same range and flags that
     * reports taps to mOnURLSpanClickListener. For example, user A replying to B with "hi" gives
     * "A@B：hi".
     */
    protected final CharSequence buildReplyText(ChildMini reply) {
        StringBuilder content = new StringBuilder();
        content.append(reply.userName);
        if (!TextUtils.isEmpty(reply.toUserName)) {
            content.append("@").append(reply.toUserName);
        }
        content.append("：").append(reply.content);
        Spannable html = HtmlUtils.fromHtml(content.toString(), getTag(), mOnURLSpanClickListener);
        // Span positions are read from html, which is never changed, while the edits go to the
        // copy, so removing spans does not disturb the loop.
        URLSpan[] spans = html.getSpans(0, html.length(), URLSpan.class);
        SpannableStringBuilder unlinkSpans = new SpannableStringBuilder(html);
        for (URLSpan span : spans) {
            int start = html.getSpanStart(span);
            int end = html.getSpanEnd(span);
            int flags = html.getSpanFlags(span);
            unlinkSpans.removeSpan(span);
            unlinkSpans.setSpan(LinkSpan.copyOf(span, true, false, mOnURLSpanClickListener), start, end, flags);
        }
        return unlinkSpans;
    }

    /**
     * Only replies by other users that have an href are tappable. Returning null clears any
     * listener left on a recycled reply view.
     */
    protected final View.OnClickListener buildReplyClickListener(StyleForm9 form9, ChildMini reply) {
        return !reply.isSelf && !TextUtils.isEmpty(reply.href) ? new ReplyClickListener(form9, reply) : null;
    }

    public class ReplyClickListener implements View.OnClickListener {

        private StyleForm9 form;

        private ChildMini reply;

        public ReplyClickListener(StyleForm9 form, ChildMini reply) {
            this.form = form;
            this.reply = reply;
        }

        @Override
        public void onClick(final View v) {
            scrollToVis(v);
            // The reply author's uid keys the event receiver here, instead of the comment id, so
            // each reply target gets its own receiver.
            final String commendAction = String.valueOf(reply.uid);
            registerEventReceiver(form.getEventKey(commendAction), form.getEventAction(commendAction));
            Map<String, String> args = new HashMap<>();
            args.put("comment_id", form.commentId);
            args.put("to_user_id", String.valueOf(reply.uid));
            // userName may contain HTML, so it is parsed and flattened to plain text before it is
            // sent.
            args.put("to_user_name", HtmlUtils.fromHtml(reply.userName, getTag()).toString());
            args.put("event_action_comment", form.getEventAction(commendAction));
            scheduleUserDo(reply.href, args);
        }
    }

    /**
     * The reverse of the click rule: only the user's own replies with a delete action get a
     * long-press delete, and null clears any old one.
     */
    protected final View.OnLongClickListener buildReplyLongClickListener(StyleForm9 form9, int position, ChildMini reply) {
        return reply.isSelf && !TextUtils.isEmpty(reply.deletedAction) ? new ReplyDeleteLongClickListener(position) : null;
    }

    /**
     * position is the reply's index in mulityChildren at bind time. Confirming passes it through
     * InvokeDeleted.makeSubFlag instead of the 0 used for deleting the whole comment.
     */
    public class ReplyDeleteLongClickListener implements View.OnLongClickListener {

        private int position;

        public ReplyDeleteLongClickListener(int position) {
            this.position = position;
        }

        @Override
        public boolean onLongClick(View v) {
            CommonDialog.AlertDialogBuilder mMsgDialog = new CommonDialog.AlertDialogBuilder(getContext());
            mMsgDialog.setTitle(R.string.hite_humoral);
            mMsgDialog.setMessage(R.string.chat_deleted_msg_reply);
            mMsgDialog.setPositiveButton(R.string.common_btn_confirm, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    invokeDeleted(InvokeDeleted.makeSubFlag(position));
                }
            });
            mMsgDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing
                }
            });
            mMsgDialog.show();
            return true;
        }
    }

    /**
     * Rebuilds the nested reply list. Every current child goes back to viewRecycler first; then
     * each reply takes an item from the pool or inflates one, fills it and sets new listeners. The
     * optional moreHtml line shows under the list. When there are no replies the whole row hides
     * and moreHtml is not read.
     */
    protected final void bindReplyInfo(View row, ViewRecycler viewRecycler, StyleForm9 form9) {
        LinearLayout replyListView = row.findViewById(R.id.reply_list);
        replyListView.setOrientation(LinearLayout.VERTICAL);
        TextView replyMoreView = row.findViewById(R.id.reply_more);
        // Removing from index 0 until none are left detaches each child before it enters the pool,
        // because a view that still has a parent cannot be added to another layout.
        while (replyListView.getChildCount() > 0) {
            View child = replyListView.getChildAt(0);
            replyListView.removeView(child);
            viewRecycler.addRecycledView(SUB_TYPE_CHILD_MINI, child);
        }
        if (form9.mulityChildren != null && !form9.mulityChildren.isEmpty()) {
            int c = form9.mulityChildren.size();
            for (int i = 0; i < c; i++) {
                View replyItem = viewRecycler.getRecycledView(SUB_TYPE_CHILD_MINI);
                if (replyItem == null) {
                    replyItem = View.inflate(getContext(), R.layout.sub_list_shop_comment_reply, null);
                }
                ChildMini reply = form9.mulityChildren.get(i);
                TextView replyView = replyItem.findViewById(R.id.text);
                // maxRows comes from each reply, so it must be reset on every recycled view.
                replyView.setMaxLines(reply.maxRows);
                replyView.setText(buildReplyText(reply));
                // LinkMovementMethod lets taps on the link spans reach their listener.
                replyView.setMovementMethod(LinkMovementMethod.getInstance());
                replyItem.setOnClickListener(buildReplyClickListener(form9, reply));
                replyItem.setOnLongClickListener(buildReplyLongClickListener(form9, i, reply));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Spacing goes only between items, never above the first one.
                params.topMargin = i == 0 ? 0 : getContext().getResources().getDimensionPixelOffset(R.dimen.item_shop_comment_reply_list_space);
                replyListView.addView(replyItem, params);
            }
            if (!TextUtils.isEmpty(form9.moreHtml)) {
                Spannable html = HtmlUtils.fromHtml(form9.moreHtml, getTag(), mOnURLSpanClickListener, null);
                URLSpan[] spans = html.getSpans(0, html.length(), URLSpan.class);
                SpannableStringBuilder unlinkSpans = new SpannableStringBuilder(html);
                for (URLSpan span : spans) {
                    int start = html.getSpanStart(span);
                    int end = html.getSpanEnd(span);
                    int flags = html.getSpanFlags(span);
                    unlinkSpans.removeSpan(span);
                    // The same span swap as in buildReplyText, except the copy is made with false
                    // as its second argument, where replies pass true.
                    unlinkSpans.setSpan(LinkSpan.copyOf(span, false, false, mOnURLSpanClickListener), start, end, flags);
                }
                replyMoreView.setText(unlinkSpans);
                replyMoreView.setMovementMethod(LinkMovementMethod.getInstance());
                replyMoreView.setVisibility(View.VISIBLE);
            } else {
                replyMoreView.setVisibility(View.GONE);
            }
            row.setVisibility(View.VISIBLE);
        } else {
            row.setVisibility(View.GONE);
        }
    }
}
