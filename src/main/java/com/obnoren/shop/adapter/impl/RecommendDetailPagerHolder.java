/*
 * Shows the pages of a Form4ListItem in a looping view pager, one page for each StyleForm4 in its
 * form list. createAdapter builds a DetailAdapter that shares the holder's ViewRecycler. Pages
 * removed by destroyItem are parked in that recycler under a single view type. obtainAdapterView
 * pulls them back out, reuses the RecommendDetailHolder kept in the view's tag, and rebinds it to
 * the whole item and to that page's form.
 */
package com.obnoren.shop.adapter.impl;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.talvevik.android.support.widget.ViewRecycler;
import com.obnoren.protocol.action.item.Form4ListItem;
import com.obnoren.protocol.binary.FormEntity;
import com.obnoren.protocol.form.FormItem;
import com.obnoren.shop.R;

import java.util.List;

public class RecommendDetailPagerHolder extends ViewPagerHolder {

    public RecommendDetailPagerHolder(Context context) {
        super(context);

        // Configures the base pager with a height from a dimension resource, looping on and
        // automatic scrolling off.
        setViewPagerHeight(R.dimen.item_shop_viewpager_recommend_detail_height);
        setIsInLoop(true);
        setAutoScrollEnable(false);
    }

    @Override
    PagerAdapter createAdapter(ViewRecycler recycler, FormItem item) {
        // The item must be a Form4ListItem; any other FormItem type throws ClassCastException
        // here.
        Form4ListItem form4ListItem = (Form4ListItem) item;

        DetailAdapter adapter = new DetailAdapter(getContext(), recycler);
        adapter.setFormChild(item);
        adapter.setStyleFormls(form4ListItem.getForms());
        return adapter;
    }

    /**
     * The forms list sets the page count, and a null list gives zero pages, so instantiateItem and
     * getStyleForm are not reached before setStyleFormls supplies a list.
     */
    class DetailAdapter extends PagerAdapter {

        /**
         * The single key under which every page view is stored in, and fetched from, the shared
         * recycler.
         */
        private static final int VIEW_TYPE_DETAIL = 1;

        private final Context mContext;
        private final ViewRecycler mRecycler;

        // data
        private FormItem mFormChild;
        private List<FormEntity.StyleForm4> mStyleFormls;

        public DetailAdapter(Context context, ViewRecycler recycler) {
            mContext = context;
            mRecycler = recycler;
        }

        public void setFormChild(FormItem item) {
            mFormChild = item;
        }

        public void setStyleFormls(List<FormEntity.StyleForm4> forms) {
            mStyleFormls = forms;
        }

        private FormEntity.StyleForm4 getStyleForm(int position) {
            return mStyleFormls.get(position);
        }

        @Override
        public int getCount() {
            return mStyleFormls != null ? mStyleFormls.size() : 0;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every existing page as gone on each data change,
            // so all pages are destroyed and rebuilt rather than kept at their old positions.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Matches only the same instance, because instantiateItem returns the page view itself
            // as its key object.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object != null && object instanceof View) {
                View view = (View) object;

                // The view goes back to the recycler so a later instantiateItem can reuse it
                // instead of building a new holder.
                recycleView(view);

                container.removeView(view);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            FormEntity.StyleForm4 form = getStyleForm(position);
            View view = obtainAdapterView(form);

            container.addView(view);

            return view;
        }

        private View obtainAdapterView(FormEntity.StyleForm4 form) {
            // A recycled view already carries its RecommendDetailHolder in its tag; null means
            // nothing is parked and a new holder must be built.
            View view = mRecycler.getRecycledView(VIEW_TYPE_DETAIL);
            RecommendDetailHolder holder;
            if (view == null) {
                holder = new RecommendDetailHolder(mContext);
                obtainSubHolder(holder);
                view = holder.itemView;
                // The holder is stored in the tag so the else branch can recover it when this view
                // comes back from the recycler.
                view.setTag(holder);
            } else {
                holder = (RecommendDetailHolder) view.getTag();
            }
            // Both binds run on new and reused views alike, so a recycled page never shows the
            // previous page's data.
            holder.bindFormChild(mFormChild);
            holder.bindItemUI(form);
            return view;
        }

        private void recycleView(View view) {
            mRecycler.addRecycledView(VIEW_TYPE_DETAIL, view);
        }
    }
}
