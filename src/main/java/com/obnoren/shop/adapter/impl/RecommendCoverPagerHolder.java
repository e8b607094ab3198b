/*
 * Builds a looping, non-auto-scrolling pager of book covers, with each page holding a fixed number
 * of covers from a Form2ListItem. createAdapter makes a CoverAdapter that splits the item's form
 * list into pages of getRepeatCount covers and fills a short last page with invisible cells. Page,
 * cover and divider views are taken from and returned to the shared ViewRecycler, keyed by view
 * type. instantiateItem and destroyItem therefore stay in step: each view taken in
 * obtainAdapterView is handed back in destroyItem.
 */
package com.obnoren.shop.adapter.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvevik.android.support.widget.ViewRecycler;
import com.obnoren.protocol.binary.FormEntity;
import com.obnoren.protocol.form.FormItem;
import com.obnoren.protocol.action.item.Form2ListItem;
import com.obnoren.protocol.image.ImageProtocol;
import com.obnoren.shop.R;

import java.util.List;

public class RecommendCoverPagerHolder extends ViewPagerHolder {

    public RecommendCoverPagerHolder(Context context) {
        super(context);
        setViewPagerHeight(R.dimen.item_shop_viewpager_recommend_cover_height);
        setIsInLoop(true);
        setAutoScrollEnable(false);
    }

    @Override
    PagerAdapter createAdapter(ViewRecycler viewRecycler, FormItem formItem) {
        Form2ListItem item = (Form2ListItem) formItem;

        CoverAdapter adapter = new CoverAdapter(getContext(), viewRecycler);
        adapter.setRowCol(item.getRepeatCount());
        adapter.setStyleFormls(item.getForms());
        return adapter;
    }

    class CoverAdapter extends PagerAdapter {

        /**
         * View type keys for the recycler; cover and divider views also carry their key as a tag
         * so destroyItem can tell which pool each child goes back to.
         */
        private static final int VIEW_TYPE_ADAPTER = 1;
        private static final int VIEW_TYPE_COVER = 2;
        private static final int VIEW_TYPE_DIVIDER = 3;

        private final Context mContext;
        private final ViewRecycler mRecycler;

        private int mRowCol;
        private List<FormEntity.StyleForm2> mStyleFormls;

        public CoverAdapter(Context context, ViewRecycler mRecycler) {
            mContext = context;
            this.mRecycler = mRecycler;
        }

        public void setRowCol(int rowCol) {
            // A repeat count of 0 is stored as 1, so the page arithmetic never divides by zero.
            this.mRowCol = rowCol != 0 ? rowCol : 1;
        }

        public void setStyleFormls(List<FormEntity.StyleForm2> styleFormls) {
            this.mStyleFormls = styleFormls;
        }

        public FormEntity.StyleForm2 getStyleForm(int position) {
            // Returns null for indices past the end, which obtainCoverView turns into an invisible
            // placeholder.
            return mStyleFormls.size() > position ? mStyleFormls.get(position) : null;
        }

        @Override
        public int getCount() {
            final int size = mStyleFormls != null ? mStyleFormls.size() : 0;
            final int rowCol = mRowCol != 0 ? mRowCol : 1;
            // Ceiling division: 7 forms with 3 covers per page gives 7 % 3 = 1, so 7 / 3 + 1 = 3
            // pages, the last holding one real cover; a null list gives 0 pages.
            return size % rowCol == 0 ? size / rowCol : size / rowCol + 1;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager destroy and re-instantiate every page on a data change
            // instead of keeping existing ones.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object != null && object instanceof View) {
                View childView = (View) object;
                final LinearLayout content = (LinearLayout) childView.findViewById(R.id.content);
                for (int i = 0, size = content.getChildCount(); i < size; i++) {
                    View child = content.getChildAt(i);
                    final Object childType = child.getTag();
                    if (childType != null) {
                        // The tag is the Integer set in obtainCoverView or obtainDivider, turned
                        // back into an int through its string form; untagged children are skipped.
                        recycleView(Integer.valueOf(String.valueOf(childType)), child);
                    }
                }
                // Children are detached before the page itself is pooled, so the recycled covers
                // and dividers can later be added to another page.
                content.removeAllViews();
                recycleView(VIEW_TYPE_ADAPTER, childView);
                container.removeView(childView);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = obtainAdapterView(position);
            container.addView(view);
            return view;
        }

        private View obtainAdapterView(int position) {
            View view = mRecycler.getRecycledView(VIEW_TYPE_ADAPTER);
            if (view == null) {
                view = View.inflate(mContext, R.layout.pager_item_shop_recommend_cover, null);
            }
            final LinearLayout content = (LinearLayout) view.findViewById(R.id.content);
            // With 3 covers per page, the content row becomes cover, divider, cover, divider,
            // cover, and page p shows forms 3p, 3p+1 and 3p+2. Only the dividers get weight 1, so
            // they take up the spare width between covers.
            for (int i = 0; i < mRowCol; i++) {
                content.addView(obtainCoverView(getStyleForm(mRowCol * position + i)), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                if (i != mRowCol - 1) {
                    content.addView(obtainDivider(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                }
            }
            return view;
        }

        private View obtainCoverView(FormEntity.StyleForm2 styleForm) {
            View view = mRecycler.getRecycledView(VIEW_TYPE_COVER);
            if (view == null) {
                view = View.inflate(mContext, R.layout.normal_item_shop_cover, null);
                view.setTag(VIEW_TYPE_COVER);
            }
            // A recycled cover is rebound here: a real form sets image, title and click target. A
            // missing form makes the view INVISIBLE rather than GONE, so it still occupies its
            // slot, and its old listener is cleared.
            if (styleForm != null) {
                final ImageView bookCover = (ImageView) view.findViewById(R.id.book_cover);
                // RGB_565 bitmaps use 2 bytes per pixel, against 4 for ARGB_8888.
                ImageProtocol.getInstance().loadUrl(styleForm.img)
                        .config(Bitmap.Config.RGB_565)
                        .placeholder(R.drawable.book_cover_placeholder_big)
                        .tag(getTag()).into(bookCover);
                final TextView bookName = (TextView) view.findViewById(R.id.book_name);
                bookName.setText(styleForm.title);
                view.setVisibility(View.VISIBLE);
                view.setOnClickListener(new CoverUrlClickListener(styleForm.href));
            } else {
                view.setVisibility(View.INVISIBLE);
                view.setOnClickListener(null);
            }
            return view;
        }

        private View obtainDivider() {
            View view = mRecycler.getRecycledView(VIEW_TYPE_DIVIDER);
            if (view == null) {
                view = View.inflate(mContext, R.layout.normal_item_shop_divider, null);
                view.setTag(VIEW_TYPE_DIVIDER);
            }
            return view;
        }

        private void recycleView(int viewType, View view) {
            mRecycler.addRecycledView(viewType, view);
        }

        private class CoverUrlClickListener implements View.OnClickListener {

            private String href;

            public CoverUrlClickListener(String href) {
                this.href = href;
            }

            @Override
            public void onClick(View v) {
                scheduleClick(href, null);
            }
        }
    }
}
