/*
 * Fills a book detail card with a cover image, a favorite toggle, a flower count, and a title and
 * info text parsed from HTML. Taps on links inside the text go to scheduleClick with the link URL.
 * Taps on the favorite and praise views go through one shared listener, which calls invokeChanged
 * with the matching user-do type value. bindItemUI resets every view on each call, click listeners
 * included, so a reused holder shows only the current item.
 */
package com.obnoren.shop.adapter.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnoren.html.HtmlUtils;
import com.obnoren.html.LinkSpan.LinkClickListener;
import com.obnoren.protocol.action.item.FavoriteFlowerHandler;
import com.obnoren.protocol.binary.FormEntity.StyleForm8;
import com.obnoren.protocol.binary.NdDataConst;
import com.obnoren.protocol.form.FormItem;
import com.obnoren.protocol.image.ImageProtocol;
import com.obnoren.shop.R;
import com.obnoren.shop.adapter.ShopHolder;

public class BookDetailHolder extends ShopHolder {

    private LinkClickListener mOnURLSpanClickListener = new LinkClickListener() {
        @Override
        public void onLinkClick(View view, String url) {
            scheduleClick(url, null);
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.favorite) {
                invokeChanged(NdDataConst.FrameUserDoType.FAVORITE.value);
            } else if (v.getId() == R.id.praise) {
                invokeChanged(NdDataConst.FrameUserDoType.FLOWER.value);
            }
        }
    };

    private ImageView mBookCover;
    private TextView mFavorite;
    private TextView mPraise;
    private TextView mBookName;
    private TextView mBookInfo;

    public BookDetailHolder(Context context) {
        super(View.inflate(context, R.layout.item_shop_book_detail, null));

        mBookCover = (ImageView) itemView.findViewById(R.id.book_cover);
        mFavorite = (TextView) itemView.findViewById(R.id.favorite);
        mPraise = (TextView) itemView.findViewById(R.id.praise);
        mBookName = (TextView) itemView.findViewById(R.id.book_name);
        mBookInfo = (TextView) itemView.findViewById(R.id.book_info);
    }

    @Override
    public void bindItemUI(FormItem item) {
        FavoriteFlowerHandler detailItem = (FavoriteFlowerHandler) item;
        StyleForm8 books = detailItem.getForm();

        ImageProtocol.getInstance()
                .loadUrl(books.img)
                .config(Bitmap.Config.RGB_565)
                .placeholder(R.drawable.book_cover_placeholder_big)
                .tag(getTag())
                .fit()
                .into(mBookCover);

        updateFavorite(books.hasCollect);

        updatePraise(books);

        mBookName.setText(HtmlUtils.fromHtml(books.title,
                getTag(),
                mOnURLSpanClickListener,
                mBookName));
        // Without LinkMovementMethod the link spans in the text would not receive taps; the info
        // text below needs the same setting.
        mBookName.setMovementMethod(LinkMovementMethod.getInstance());


        mBookInfo.setText(HtmlUtils.fromHtml(books.bookOtherInfo,
                getTag(),
                mOnURLSpanClickListener,
                mBookInfo));
        mBookInfo.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void updateFavorite(boolean hasCollect) {
        mFavorite.setSelected(hasCollect);
        mFavorite.setOnClickListener(mOnClickListener);
        // The label follows hasCollect: true shows the remove string and false shows the add
        // string, matching the selected state set above.
        mFavorite.setText(hasCollect ? R.string.shop_favorite_remove :
                R.string.shop_favorite_add);
    }

    private void updatePraise(StyleForm8 books) {
        mPraise.setSelected(books.hasFlower);
        // Praise is tappable only when the form has a flower action. Otherwise the listener is
        // cleared, so a previous item's listener does not stay on the reused view.
        if (!TextUtils.isEmpty(books.flowerAction)) {
            mPraise.setOnClickListener(mOnClickListener);
        } else {
            mPraise.setOnClickListener(null);
        }
        // flowerNum is first formatted into the string resource, and the resulting string is then
        // parsed as HTML.
        mPraise.setText(HtmlUtils.fromHtml(getContext().getString(
                R.string.shop_praise_num_format,
                books.flowerNum), getTag()));
    }
}
