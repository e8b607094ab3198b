package com.obnoren.shop.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obnoren.protocol.form.FormItem;

/**
 * Triggers paging from scroll events. When the last visible position changes and that item's
 * shouldAutoRun() is true, the holder of the last attached child calls invokeAppend.
 */
public class OnShopScrollListener extends RecyclerView.OnScrollListener{
    private FormDataSource mFormAdapter;
    private int mTempLastVisibleItemPosition = -1;
    /**
     * Loads the next page when a new last visible item allows appending.
     * @param formAdapter  source of the form children, e.g. ShopAdapter
     */
    public OnShopScrollListener(@NonNull FormDataSource formAdapter) {
        super();
        this.mFormAdapter = formAdapter;
    }
    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
    }
    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        RecyclerView.LayoutManager mLayoutManager = recyclerView.getLayoutManager();
        if(mLayoutManager instanceof GridLayoutManager){
            int mLastVisibleItemPosition = ((GridLayoutManager) mLayoutManager).findLastVisibleItemPosition();
            // Remembers the last position handled, so repeated onScrolled calls at the same
            // position append only once.
            if(mTempLastVisibleItemPosition!=mLastVisibleItemPosition){
                // With no children the position is not recorded, so it is checked again once
                // children are attached.
                if(recyclerView.getChildCount()>0){
                    mTempLastVisibleItemPosition = mLastVisibleItemPosition;
                    int childCount = recyclerView.getChildCount();
                    FormItem mFormChild = mFormAdapter.getFormChild(mLastVisibleItemPosition);
                    if(mFormChild!=null){
                        if(mFormChild.shouldAutoRun()){
                            // The holder comes from the last attached child, and invokeAppend acts
                            // on the item bound to that holder.
                            View childView = recyclerView.getChildAt(childCount - 1);
                            RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(childView);
                            if (viewHolder != null && viewHolder instanceof ShopHolder)
                                ((ShopHolder) viewHolder).invokeAppend(0);
                        }
                    }
                }
            }
        }
    }
}
