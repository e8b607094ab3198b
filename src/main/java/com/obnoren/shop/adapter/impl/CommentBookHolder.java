/*
 * Binds one book comment card: a cover image and follow button, an author row, the comment body
 * with tappable links, a source line, and bottom and reply areas filled by inherited helpers. The
 * card's foreground, tap handler and long-press handler are each set only when the comment carries
 * an href or a delete action, and are cleared otherwise. A reused holder therefore never keeps the
 * previous comment's behavior. Reply views come from a recycler that this holder owns.
 */
package com.obnoren.shop.adapter.impl;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvevik.android.support.widget.ViewRecycler;
import com.obnoren.html.HtmlUtils;
import com.obnoren.html.LinkSpan;
import com.obnoren.protocol.action.item.CommentHandler;
import com.obnoren.protocol.binary.FormEntity.StyleForm9;
import com.obnoren.protocol.binary.NdDataConst;
import com.obnoren.protocol.form.FormItem;
import com.obnoren.protocol.image.ImageProtocol;
import com.obnoren.shop.R;

import java.util.Arrays;

public class CommentBookHolder extends CommentHolder {

    /**
     * These theme attributes are read in the constructor, and obtainStyledAttributes needs them in
     * ascending order.
     */
    private static final int[] ATTRS = new int[]{
            R.attr.controlBackground
    };

    static {
        // 必须按值的大小顺序排序
        Arrays.sort(ATTRS);
    }

    private FrameLayout mItemView;
    /**
     * Foreground drawable taken from the theme, and shown only on comments that have an href.
     */
    private Drawable mControlBackground;
    private ImageView mBookCover;
    private TextView mBtnMenuFollow;
    private View mTop;
    private TextView mAuthor;
    private TextView mAuthorInfo;
    private TextView mContent;
    private TextView mFrom;
    private View mBottom;
    private View mReplyInfo;
    /**
     * Owned by this holder and passed to bindReplyInfo on each bind.
     */
    private ViewRecycler mCommentRecycler;

    public CommentBookHolder(Context context) {
        super(View.inflate(context, R.layout.item_shop_comment_book, null));
        mItemView = (FrameLayout) itemView;

        TypedArray a = getContext().obtainStyledAttributes(ATTRS);
        // binarySearch over the sorted array gives the attribute's index in the TypedArray; with
        // one entry that index is 0. The TypedArray is recycled right after reading.
        mControlBackground = a.getDrawable(Arrays.binarySearch(ATTRS, R.attr.controlBackground));
        a.recycle();

        mBookCover = (ImageView) itemView.findViewById(R.id.book_cover);
        mBtnMenuFollow = (TextView) itemView.findViewById(R.id.btn_menu_follow);

        mTop = itemView.findViewById(R.id.top);
        mAuthor = (TextView) itemView.findViewById(R.id.author);
        mAuthorInfo = (TextView) itemView.findViewById(R.id.author_info);

        mContent = (TextView) itemView.findViewById(R.id.content);
        mFrom = (TextView) itemView.findViewById(R.id.from);

        mBottom = itemView.findViewById(R.id.bottom);
        mReplyInfo = itemView.findViewById(R.id.reply_info);
        mCommentRecycler = new ViewRecycler();
    }

    @Override
    protected void bindItemUI(FormItem item) {
        CommentHandler itemHandler = (CommentHandler) item;
        StyleForm9 comment = itemHandler.getForm();

        bindLeftMsg(comment);
        bindTopMsg(comment);
        bindContentMsg(itemHandler.getCommentType(), comment);
        bindBottomMsg(mBottom, itemHandler.getCommentType(), comment);
        bindReplyInfo(mReplyInfo, mCommentRecycler, comment);

        // Each handler is set or cleared together with its field; for example, an empty href gives
        // no foreground and no click listener.
        mItemView.setForeground(!TextUtils.isEmpty(comment.href) ? mControlBackground: null);
        bindItemClickListener(!TextUtils.isEmpty(comment.href) ?
                new HrefClickListener(comment) : null);
        bindItemLongClickListener(!TextUtils.isEmpty(comment.deletedAction) ?
                new DeleteLongClickListener(comment) : null);
    }

    private void bindLeftMsg(StyleForm9 comment) {
        ImageProtocol.getInstance()
                .loadUrl(comment.img)
                .config(Bitmap.Config.RGB_565)
                .placeholder(R.drawable.book_cover_placeholder_small)
                .tag(getTag())
                .fit()
                .into(mBookCover);
        // The cover opens bookHref only when it is present, and the listener is cleared otherwise
        // because the view is reused.
        if (!TextUtils.isEmpty(comment.bookHref)) {
            mBookCover.setOnClickListener(new UrlClickListener(comment.bookHref));
        } else {
            mBookCover.setOnClickListener(null);
        }
        bindBtnMenuFollow(mBtnMenuFollow, comment);
    }

    private void bindTopMsg(StyleForm9 comment) {
        // The top row is hidden only when both userName and subTitle are empty; either one alone
        // keeps it shown.
        if (TextUtils.isEmpty(comment.userName) && TextUtils.isEmpty(comment.subTitle)) {
            mTop.setVisibility(View.GONE);
        } else {
            mTop.setVisibility(View.VISIBLE);
        }

        mAuthor.setText(comment.userName);
        // The author width is capped at 9 ems only when a subtitle is present; otherwise it is
        // unlimited.
        mAuthor.setMaxEms(!TextUtils.isEmpty(comment.subTitle) ? 9 : Integer.MAX_VALUE);

        mAuthorInfo.setText(HtmlUtils.fromHtml(comment.subTitle, getTag(), mAuthorInfo));
        mAuthorInfo.setVisibility(!TextUtils.isEmpty(comment.subTitle) ? View.VISIBLE : View.GONE);
    }

    private void bindContentMsg(NdDataConst.FrameCommentType commentType, StyleForm9 comment) {
        // Note comments show no body text, while every other type gets its HTML parsed with link
        // handling.
        if (commentType != NdDataConst.FrameCommentType.NOTE_COMMENT) {
            Spannable contentSpan = HtmlUtils.fromHtml(comment.content, getTag(), mOnURLSpanClickListener);
            // getSpans returns an array, so removing spans from the builder inside the loop does
            // not disturb the iteration.
            URLSpan[] urlSpans = contentSpan.getSpans(0, contentSpan.length(), URLSpan.class);
            SpannableStringBuilder ssbContent = new SpannableStringBuilder(contentSpan);
            // 将每个URLSpan替换为带点击回调的链接样式
            for (URLSpan linkSpan : urlSpans) {
                // Offsets are read from the parsed text, and because the builder was copied from
                // it, the same offsets hold there.
                int start = contentSpan.getSpanStart(linkSpan);
                int end = contentSpan.getSpanEnd(linkSpan);
                int flags = contentSpan.getSpanFlags(linkSpan);

                ssbContent.removeSpan(linkSpan);
                // The replacement keeps the original range and flags, so only the click behavior
                // of the link changes.
                ssbContent.setSpan(LinkSpan.copyOf(linkSpan,
                                false,
                                false,
                                mOnURLSpanClickListener),
                        start, end, flags);
            }
            mContent.setText(ssbContent);
            mContent.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            mContent.setText(null);
        }
        // At least 5 lines are allowed: a maxRows of 3 gives 5, and a maxRows of 8 gives 8.
        mContent.setMaxLines(Math.max(comment.maxRows, 5));

        mFrom.setText(HtmlUtils.fromHtml(comment.sourceHtml,
                getTag(),
                mOnURLSpanClickListener));
        mFrom.setMovementMethod(LinkMovementMethod.getInstance());
        // The source line is hidden when sourceHtml is empty, and its links use the same click
        // listener as the body.
        mFrom.setVisibility(!TextUtils.isEmpty(comment.sourceHtml) ? View.VISIBLE : View.GONE);
    }
}
