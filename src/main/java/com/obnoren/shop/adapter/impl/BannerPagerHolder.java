/*
 * Turns a timed banner item into a looping pager of images, where each page opens its own link
 * when tapped. createAdapter reads the display interval from the item and hands the item's forms
 * to an inner adapter. That adapter takes page views from the recycler passed in, inflates a new
 * one only when none is free, and returns each view to the recycler when ViewPager destroys its
 * page. Every page view is rebound on each instantiateItem, so a reused view never keeps an
 * earlier banner's image or click target.
 */
package com.obnoren.shop.adapter.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talvevik.android.support.widget.ViewRecycler;
import com.obnoren.protocol.action.item.TimedFormHolder;
import com.obnoren.protocol.binary.FormEntity;
import com.obnoren.protocol.form.FormItem;
import com.obnoren.protocol.image.ImageProtocol;
import com.obnoren.shop.R;

import java.util.List;

public class BannerPagerHolder extends ViewPagerHolder {

    public BannerPagerHolder(Context context) {
        super(context);
        setViewPagerHeight(R.dimen.item_shop_viewpager_banner_height);
        setIsInLoop(true);
        setAutoScrollEnable(false);
    }

    @Override
    PagerAdapter createAdapter(ViewRecycler recycler, FormItem item) {

        // The item must be a TimedFormHolder; any other FormItem type fails this cast.
        TimedFormHolder bannerItem = (TimedFormHolder) item;
        setIntervalTime(bannerItem.getTimeoutMillis());

        // The adapter stores the list reference as given, and its page count follows that list's
        // size.
        BannerAdapter bannerAdapter = new BannerAdapter(getContext(), recycler);
        bannerAdapter.setStyleFormls(bannerItem.getForms());
        return bannerAdapter;
    }

    class BannerAdapter extends PagerAdapter {

        private static final int VIEW_TYPE_BANNER = 1;

        private final Context mContext;
        private final ViewRecycler mRecycler;

        private List<FormEntity.StyleForm1> mStyleFormls;

        public BannerAdapter(Context context, ViewRecycler recycler) {
            mContext = context;
            mRecycler = recycler;
        }

        public void setStyleFormls(List<FormEntity.StyleForm1> styleFormls) {
            mStyleFormls = styleFormls;
        }

        /**
         * Callers must pass a position below getCount; ViewPager only asks for such positions, and
         * getCount is 0 while no list is set.
         */
        private FormEntity.StyleForm1 getStyleForm(int position) {
            return mStyleFormls.get(position);
        }

        @Override
        public int getCount() {
            return mStyleFormls != null ? mStyleFormls.size() : 0;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes ViewPager treat every page as changed on notifyDataSetChanged,
            // so all pages are destroyed and rebuilt through the recycler.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so an identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object != null && object instanceof View) {
                View view = (View) object;
                // Returning the view to the recycler lets a later instantiateItem reuse it instead
                // of inflating the layout again.
                recycleView(view);
                container.removeView(view);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = obtainAdapterView(position, getStyleForm(position));
            container.addView(view);
            return view;
        }

        private View obtainAdapterView(int position, FormEntity.StyleForm1 styleForm) {
            View view = mRecycler.getRecycledView(VIEW_TYPE_BANNER);
            if (view == null) {
                view = View.inflate(mContext, R.layout.pager_item_shop_banner, null);
            }
            ImageView imageView = (ImageView) view.findViewById(R.id.image);
            // The image, tag and click listener are overwritten on every call, because a recycled
            // view still carries those of the banner it last showed.
            ImageProtocol.getInstance()
                    .loadUrl(styleForm.img)
                    .config(Bitmap.Config.RGB_565)
                    .placeholder(R.drawable.shop_banner_placeholder)
                    .tag(getTag())
                    .fit()
                    .into(imageView);
            view.setOnClickListener(new BannerHrefClickListener(styleForm));
            return view;
        }

        private void recycleView(View view) {
            mRecycler.addRecycledView(VIEW_TYPE_BANNER, view);
        }
    }

    class BannerHrefClickListener implements View.OnClickListener {
        private FormEntity.StyleForm1 form;

        /**
         * Holds the form captured at bind time, and passes its href to scheduleClick on each tap.
         */
        public BannerHrefClickListener(@NonNull FormEntity.StyleForm1 form) {
            this.form = form;
        }

        @Override
        public void onClick(View v) {
            scheduleClick(form.href, null);
        }
    }
}
