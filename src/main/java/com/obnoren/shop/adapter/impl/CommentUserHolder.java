/*
 * Renders a full user comment card from a CommentHandler item: avatar column, header with author
 * and badges, body text, shared images, footer, nested replies and a source line. bindItemUI runs
 * the section binders in a fixed order. It then attaches a pressed foreground and click handler
 * when the form has an href, and a delete long-press when it has a deleted action. The comment
 * type decides whether badges and body text appear. Views are looked up once in the constructor
 * and reused across binds.
 */
package com.obnoren.shop.adapter.impl;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvevik.android.support.widget.ViewRecycler;
import com.obnoren.html.HtmlUtils;
import com.obnoren.protocol.binary.FormEntity.StyleForm9;
import com.obnoren.protocol.binary.NdDataConst.FrameCommentType;
import com.obnoren.protocol.form.FormItem;
import com.obnoren.protocol.action.item.CommentHandler;
import com.obnoren.protocol.image.ImageProtocol;
import com.obnoren.shop.R;

import java.util.Arrays;

public class CommentUserHolder extends CommentHolder {

    /**
     * Attributes read from the theme in the constructor; the array is sorted once so
     * Arrays.binarySearch can locate each attribute's index in the TypedArray.
     */
    private static final int[] ATTRS = {
          R.attr.controlBackground,
    };

    static {
        Arrays.sort(ATTRS);
    }

    private FrameLayout mItemView;

    private Drawable mControlBackground;

    private View mLeft;
    private ImageView mAvatar;
    private TextView mBtnMenuFollow;

    private View mTop;
    private TextView mAuthor;
    private TextView mAuthorInfo;
    private ImageView mStick;
    private ImageView mClub;

    private TextView mContent;

    private View mShareImgs;

    private TextView mFrom;

    private View mBottom;

    private View mReplyInfo;
    /**
     * Created once per holder and passed to bindReplyInfo on every bind.
     */
    private ViewRecycler mCommentRecycler;

    public CommentUserHolder(Context context) {
        super(View.inflate(context, R.layout.item_shop_comment_user, null));

        mItemView = (FrameLayout) itemView;

        TypedArray typedArray = getContext().obtainStyledAttributes(ATTRS);
        mControlBackground = typedArray.getDrawable(Arrays.binarySearch(ATTRS, R.attr.controlBackground));
        // The TypedArray is recycled right after the drawable is read and must not be used
        // afterwards.
        typedArray.recycle();

        mLeft = itemView.findViewById(R.id.left);
        mAvatar = (ImageView) itemView.findViewById(R.id.avatar);
        // A local placeholder is shown until bindLeftMsg loads the avatar URL.
        ImageProtocol.getInstance()
              .loadResource(R.drawable.avatar_placeholder_small)
              .transform(ImageProtocol.IDENTITY_TRANSFORM)
              .into(mAvatar);
        mBtnMenuFollow = (TextView) itemView.findViewById(R.id.btn_menu_follow);

        mTop = itemView.findViewById(R.id.top);
        mAuthor = (TextView) itemView.findViewById(R.id.author);
        mAuthorInfo = (TextView) itemView.findViewById(R.id.author_info);
        mStick = (ImageView) itemView.findViewById(R.id.stick);
        mClub = (ImageView) itemView.findViewById(R.id.club);

        mContent = (TextView) itemView.findViewById(R.id.content);

        mShareImgs = itemView.findViewById(R.id.shareImgs);

        mFrom = (TextView) itemView.findViewById(R.id.from);

        mBottom = itemView.findViewById(R.id.bottom);

        mReplyInfo = itemView.findViewById(R.id.reply_info);
        mCommentRecycler = new ViewRecycler();
    }

    @Override
    protected void bindItemUI(FormItem item) {
        CommentHandler itemHandler = (CommentHandler) item;
        StyleForm9 styleForm = itemHandler.getForm();
        // 头像
        bindLeftMsg(styleForm);
        // 聚焦
        bindTopMsg(itemHandler.getCommentType(), styleForm);
        // 正文
        bindContentMsg(itemHandler.getCommentType(), styleForm);
        // 图片
        bindShareImgs(mShareImgs, mLeft.getVisibility() != View.GONE, styleForm);
        // 底部
        bindBottomMsg(mBottom, itemHandler.getCommentType(), styleForm);
        // 回复
        bindReplyInfo(mReplyInfo, mCommentRecycler, styleForm);
        // 跳转
        mItemView.setForeground(!TextUtils.isEmpty(styleForm.href) ? mControlBackground : null);
        bindItemClickListener(!TextUtils.isEmpty(styleForm.href) ? new HrefClickListener(styleForm) : null);
        // 长按
        bindItemLongClickListener(!TextUtils.isEmpty(styleForm.deletedAction) ? new DeleteLongClickListener(styleForm) : null);
    }

    /**
     * 左侧区域
     */
    private void bindLeftMsg(StyleForm9 form) {
        // The whole left column is hidden when there is no avatar URL, and bindShareImgs later
        // reads that visibility.
        if (!TextUtils.isEmpty(form.img)) {
            mLeft.setVisibility(View.VISIBLE);
            ImageProtocol.getInstance()
                  .loadUrl(form.img)
                  .transform(ImageProtocol.IDENTITY_TRANSFORM)
                  .tag(getTag())
                  .fit()
                  .into(mAvatar);
            // The avatar is clickable only when a profile href exists.
            mAvatar.setOnClickListener(!TextUtils.isEmpty(form.userNameHref) ? new UrlClickListener(form.userNameHref) : null);
            bindBtnMenuFollow(mBtnMenuFollow, form);
        } else {
            mLeft.setVisibility(View.GONE);
        }
    }

    /**
     * 聚焦区域
     */
    private void bindTopMsg(FrameCommentType type, StyleForm9 form) {
        // The header row is hidden only when there is no user name, no subtitle, and neither the
        // club nor the up flag is set.
        mTop.setVisibility((TextUtils.isEmpty(form.userName) && TextUtils.isEmpty(form.subTitle) && !form.isClub && !form.isUp) ? View.GONE : View.VISIBLE);
        mAuthor.setText(HtmlUtils.fromHtml(form.userName, getTag()));
        mAuthorInfo.setText(HtmlUtils.fromHtml(form.subTitle, getTag(), mAuthorInfo));
        mAuthorInfo.setVisibility(!TextUtils.isEmpty(form.subTitle) ? View.VISIBLE : View.GONE);
        // Stick and club badges apply only to COMMON_COMMENT; every other type hides both
        // regardless of the flags.
        if (type == FrameCommentType.COMMON_COMMENT) {
            mStick.setVisibility(form.isUp ? View.VISIBLE : View.GONE);
            mClub.setVisibility(form.isClub ? View.VISIBLE : View.GONE);
        } else {
            mStick.setVisibility(View.GONE);
            mClub.setVisibility(View.GONE);
        }
    }

    /**
     * 正文区域
     */
    private void bindContentMsg(FrameCommentType type, StyleForm9 form) {
        // For NOTE_COMMENT the text is not set here, so the content view is hidden below.
        if (type != FrameCommentType.NOTE_COMMENT) {
            mContent.setText(HtmlUtils.fromHtml(form.content, getTag()));
        }
        // The content shows at least five lines: maxRows 3 gives 5, maxRows 8 gives 8, and 0 or a
        // negative value also gives 5.
        mContent.setMaxLines(Math.max(form.maxRows, 5));
        mContent.setVisibility(type != FrameCommentType.NOTE_COMMENT && !TextUtils.isEmpty(form.content) ? View.VISIBLE : View.GONE);
        mFrom.setText(HtmlUtils.fromHtml(form.sourceHtml, getTag(), mOnURLSpanClickListener));
        // LinkMovementMethod makes the source line's links tappable; clicks go to
        // mOnURLSpanClickListener.
        mFrom.setMovementMethod(LinkMovementMethod.getInstance());
        mFrom.setVisibility(TextUtils.isEmpty(form.sourceHtml) ? View.GONE : View.VISIBLE);
    }

}
