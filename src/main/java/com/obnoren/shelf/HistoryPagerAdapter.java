/*
 * Supplies ViewPager pages for reading history, one per item in the list given to setHistoryDatas.
 * Each page is inflated fresh in instantiateItem, wrapped in a HistoryViewHolder and filled with
 * the item's text, and then the listener is asked to load its cover, which comes back through
 * updateCover. The page view itself is the key object returned to the pager.
 */
package com.obnoren.shelf;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvevik.android.support.widget.RelativeTimeTextView;

import java.util.List;

/**
 * 历史记录Adapter；
 */
public class HistoryPagerAdapter<HistoryData extends HistoryItem> extends PagerAdapter {

    private Context mContext;

    public HistoryPagerAdapter(Context context) {
        mContext = context;
    }

    /**
     * Held by reference, not copied; after changing it the caller has to call notifyDataSetChanged
     * for the pager to rebuild its pages.
     */
    private List<HistoryData> mHistoryDatas;
    private HistoryListener<HistoryData> mOnHistoryListener;

    public void setOnHistoryListener(HistoryListener<HistoryData> onHistoryListener) {
        mOnHistoryListener = onHistoryListener;
    }

    public void setHistoryDatas(List<HistoryData> historyDatas) {
        mHistoryDatas = historyDatas;
    }

    public HistoryData getHistoryData(int position) {
        // Throws if no list is set or the position is outside it; getCount returns 0 for a null
        // list, so the pager asks for no page then.
        return mHistoryDatas.get(position);
    }

    @Override
    public int getCount() {
        return mHistoryDatas != null ? mHistoryDatas.size() : 0;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager destroy and recreate every page on notifyDataSetChanged,
        // so pages match the current list at the cost of inflating them again.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so identity is enough.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only views are ever returned by instantiateItem, so any other object is ignored.
        if (object == null || !(object instanceof View)) {
            return;
        }
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without a parent and attached below with addView, since the pager places the
        // page.
        View itemView = View.inflate(container.getContext(), R.layout.page_item_shelf_histroy, null);

        HistoryData historyData = getHistoryData(position);

        HistoryHolder<HistoryData> historyHolder = new HistoryViewHolder(itemView);
        // The item and listener are set before bindData and notifyCover, so the cover request
        // carries this page's item and position.
        historyHolder.bindItem(historyData, position);
        historyHolder.setListener(mOnHistoryListener);
        historyHolder.bindData(historyData);
        historyHolder.notifyCover();

        container.addView(itemView);

        return itemView;
    }

    class HistoryViewHolder extends HistoryHolder<HistoryData> {

        private ImageView coverView;
        private TextView nameView;
        private TextView chapterView;
        private TextView percentView;
        private RelativeTimeTextView timeView;

        public HistoryViewHolder(View itemView) {
            super(itemView);

            coverView = (ImageView) itemView.findViewById(R.id.book_cover);
            nameView = (TextView) itemView.findViewById(R.id.book_name);
            chapterView = (TextView) itemView.findViewById(R.id.chapter_name);
            percentView = (TextView) itemView.findViewById(R.id.read_percent);
            timeView = (RelativeTimeTextView) itemView.findViewById(R.id.last_read_time);
            timeView.setJustNow(R.string.shelf_just_now);
        }

        public void bindData(HistoryData data) {
            nameView.setText(data.getBookName());
            chapterView.setText(data.getChapterName());
            percentView.setText(data.getReadPercent());
            timeView.setReferenceTime(data.getLastReadTime());
        }

        public void updateCover(HistoryData data, Drawable cover) {
            // The cover may arrive after the page was given another item; this check drops it
            // then.
            if (isBoundItem(data)) {
                coverView.setImageDrawable(cover);
            }
        }
    }
}
