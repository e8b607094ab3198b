/*
 * Shows a Form10ListItem's reader forms as pages of a looping pager without auto scroll. Each page
 * is a grid of mRankCol rows by mRowCol cells, and each cell is a HeroReaderHolder bound straight
 * to one StyleForm10. The forms fill the grid row by row across pages. Pages, rows and cells share
 * one ViewRecycler keyed by three view types. destroyItem takes a page apart into those pools and
 * instantiateItem rebuilds from them, so holders are reused across pages.
 */
package com.obnoren.shop.adapter.impl;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.talvevik.android.support.widget.ViewRecycler;
import com.obnoren.protocol.binary.FormEntity.StyleForm10;
import com.obnoren.protocol.form.FormItem;
import com.obnoren.protocol.action.item.Form10ListItem;
import com.obnoren.shop.R;

import java.util.List;

public class HeroReaderPagerHolder extends ViewPagerHolder {

    public HeroReaderPagerHolder(Context context) {
        super(context);

        setViewPagerHeight(R.dimen.item_shop_viewpager_hero_reader_height);
        setIsInLoop(true);
        setAutoScrollEnable(false);
    }

    @Override
    PagerAdapter createAdapter(ViewRecycler recycler, FormItem item) {
        Form10ListItem listItem = (Form10ListItem) item;
        HeroReaderAdapter adapter = new HeroReaderAdapter(getContext(), recycler);
        adapter.setFormChild(item);
        adapter.setRankCol(listItem.getSlot());
        adapter.setStyleFormls(listItem.getForms());
        return adapter;
    }

    class HeroReaderAdapter extends PagerAdapter {

        private static final int VIEW_TYPE_ADAPTER = 1;
        private static final int VIEW_TYPE_RANK = 2;
        private static final int VIEW_TYPE_HERO_READER = 3;

        private final Context mContext;
        private final ViewRecycler mRecycler;

        private final int mRowCol = 2;

        private FormItem mFormChild;
        private int mRankCol;

        private List<StyleForm10> mStyleFormls;

        public HeroReaderAdapter(Context context, ViewRecycler recycler) {
            mContext = context;
            mRecycler = recycler;
        }

        public void setFormChild(FormItem formChild) {
            mFormChild = formChild;
        }

        public void setRankCol(int rankCol) {
            // A slot of 0 falls back to two rows per page.
            mRankCol = rankCol == 0 ? 2 : rankCol;
        }

        public void setStyleFormls(List<StyleForm10> styleFormls) {
            mStyleFormls = styleFormls;
        }

        /**
         * Returns null past the end of the list, which obtainHeroReader turns into an invisible
         * cell.
         */
        private StyleForm10 getStyleForm(int index) {
            return mStyleFormls.size() > index ? mStyleFormls.get(index) : null;
        }

        @Override
        public int getCount() {
            int size = mStyleFormls != null ? mStyleFormls.size() : 0;
            // The page count is the ceiling of size over cells per page: with 2 rows of 2, 9 forms
            // give 9 / 4 = 2 plus 1 for the remainder, so 3 pages; a null list gives 0.
            int mod = mRankCol * mRowCol;
            return size % mod == 0 ? size / mod : size / mod + 1; // 容量
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager destroy and re-instantiate every page when the data
            // set changes, instead of keeping old pages.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object != null && object instanceof ViewGroup) {
                View view = (View) object;
                LinearLayout content = (LinearLayout) view.findViewById(R.id.content);
                // Cells are pooled and then detached with removeAllViews, since a view can have
                // only one parent when it is reused in another row.
                for (int i = 0, size = content.getChildCount(); i < size; i++) {
                    View rowView = content.getChildAt(i);
                    if (rowView instanceof LinearLayout) {
                        LinearLayout row = (LinearLayout) rowView;
                        for (int j = 0, Size = row.getChildCount(); j < Size; j++) {
                            View cellView = row.getChildAt(j);
                            recycleView(VIEW_TYPE_HERO_READER, cellView);
                        }
                        // Rows are emptied before pooling so a reused row starts without cells.
                        row.removeAllViews();
                        recycleView(VIEW_TYPE_RANK, rowView);
                    }
                }
                content.removeAllViews();
                recycleView(VIEW_TYPE_ADAPTER, view);
                container.removeView(view);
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
                view = View.inflate(mContext, R.layout.pager_item_shop_hero_reader, null);
            }
            LinearLayout content = (LinearLayout) view.findViewById(R.id.content);
            // Rows are filled first, then cells. The form index is position * cells per page + row
            // * mRowCol + column, so with 2 rows, page 1, row 1, cell 0 reads form 4 + 2 + 0 = 6.
            for (int i = 0; i < mRankCol; i++) {
                LinearLayout row = obtainRank();
                // Equal weights give each row the same share of the page and each cell the same
                // share of its row.
                content.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                for (int j = 0; j < mRowCol; j++) {
                    View cell = obtainHeroReader(getStyleForm(position * mRowCol * mRankCol + i * mRowCol + j));
                    cell.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 2));
                    row.addView(cell);
                }
            }
            return view;
        }

        private LinearLayout obtainRank() {
            LinearLayout view = (LinearLayout) mRecycler.getRecycledView(VIEW_TYPE_RANK);
            if (view == null) {
                view = (LinearLayout) View.inflate(mContext, R.layout.normal_item_shop_hero_rank, null);
            }
            return view;
        }

        private View obtainHeroReader(StyleForm10 form) {
            View view = mRecycler.getRecycledView(VIEW_TYPE_HERO_READER);
            HeroReaderHolder holder;
            if (view == null) {
                holder = new HeroReaderHolder(mContext);
                obtainSubHolder(holder);
                view = holder.itemView;
                // The holder is stored in the view's tag so a recycled cell can find its holder
                // again.
                view.setTag(holder);
            } else {
                holder = (HeroReaderHolder) view.getTag();
            }
            // A missing form leaves an INVISIBLE cell, so the last page's grid keeps the same
            // shape as full pages.
            if (form != null) {
                holder.bindFormChild(mFormChild);
                holder.bindItemUI(form);
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.INVISIBLE);
            }
            return view;
        }

        private void recycleView(int viewType, View view) {
            mRecycler.addRecycledView(viewType, view);
        }
    }
}
