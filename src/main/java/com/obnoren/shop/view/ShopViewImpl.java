/*
 * Drives a shop screen built from form groups: ShopAdapter fills a RecyclerView inside a refresh
 * layout, while optional top and bottom FrameLayouts host holders bound outside the list and drawn
 * from the list's recycled view pool. initViews must run first, because setListeners and the data
 * methods do nothing until it creates the adapter; bindToolbar and bindHeaderImage must precede
 * setTitle and bindHeader. A header image behind the list follows refresh pulls and list scrolling
 * through its top margin, based on the BlurBackgroundStyle chosen by bindHeader. Image requests
 * pause while the list drags or settles and resume when it is idle.
 */
package com.obnoren.shop.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.MemoryPolicy;
import com.obnoren.protocol.binary.NdDataConst;
import com.obnoren.protocol.form.ActionGroup;
import com.obnoren.protocol.form.ActionState;
import com.obnoren.protocol.form.ActionUrls;
import com.obnoren.protocol.form.BoundsListener;
import com.obnoren.protocol.form.FormEventListener;
import com.obnoren.protocol.form.FormGroup;
import com.obnoren.protocol.form.FormItem;
import com.obnoren.protocol.action.item.NodeGroupItem;
import com.obnoren.protocol.image.ImageProtocol;
import com.obnoren.shop.R;
import com.obnoren.shop.adapter.BlurBackgroundStyle;
import com.obnoren.shop.adapter.FormItemBinder;
import com.obnoren.shop.adapter.FormPositionListener;
import com.obnoren.shop.adapter.OnShopScrollListener;
import com.obnoren.shop.adapter.ShopAdapter;
import com.obnoren.shop.adapter.ShopHolder;
import com.obnoren.shop.adapter.ShopItemDecoration;
import com.obnoren.shop.adapter.ShopSpanSizeLookup;
import com.obnoren.support.v4.widget.MultipleRefreshLayout;
import com.obnoren.support.v4.widget.RefreshLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShopViewImpl implements ShopView {

    /**
     * Theme attributes read in the constructor; the array is sorted once at class load so
     * obtainStyledAttributes receives them in ascending order and Arrays.binarySearch can find
     * each one's index in the returned TypedArray.
     */
    private static final int[] ATTRS = {
            R.attr.actionBarSize,
            R.attr.colorPrimary,
    };

    static {
        Arrays.sort(ATTRS);
    }

    /**
     * Single tag object for pausing and resuming image requests; the same instance is also handed
     * to ShopAdapter.
     */
    private final Object lock = new Object();
    private ImageView headerImage;
    private FormItemBinder formUICallback = new FormItemBinder() {

        // Scrolls the list so that the cell ends up 3/7 of the screen height above the bottom edge.
        @Override
        public void onBindFormItem(FormItem item, RecyclerView.ViewHolder holder, View cell) {
            // Does nothing until initViews has created the layout manager, or without a holder
            // whose adapter position can be scrolled to.
            if (layoutManager == null || context == null) return;
            if (holder == null) return;
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            int targetBottomHeight = displayMetrics.heightPixels * 3 / 7;
            int[] cellLocation = new int[2];
            cell.getLocationOnScreen(cellLocation);

            // Space between the cell's bottom and the screen bottom, less the action bar. E.g. a
            // 1400 px screen gives a 600 px target; a 100 px cell at y 1000 with a 100 px bar
            // leaves 200 px, so the offset is the item's top minus 400, lifting it by 400 px.
            int currentBottomHeight = displayMetrics.heightPixels - cellLocation[1] - cell.getMeasuredHeight() - actionBarSize;
            View itemView = holder.itemView;
            int position = holder.getAdapterPosition();
            int offset = itemView.getTop() - (targetBottomHeight - currentBottomHeight);
            layoutManager.scrollToPositionWithOffset(position, offset);
        }
    };
    private FrameLayout.LayoutParams headerParams;
    /**
     * Blur styles keyed by background index, supplied by bindHeaderImage and looked up in
     * bindHeader.
     */
    private SparseArrayCompat<BlurBackgroundStyle> headerInfos;
    /**
     * Style picked by the latest bindHeader call; both scroll listeners use its blur margin as the
     * header's resting top margin, or 0 when there is none.
     */
    private BlurBackgroundStyle currentHeaderInfo;
    /**
     * Installed on the refresh layout in initViews; during a pull the reported offset is
     * subtracted from the resting margin, e.g. resting -40 with offset 30 gives a top margin of
     * -70.
     */
    private RefreshLayout.OnRefreshScrollListener refreshScrollListener = new RefreshLayout.OnRefreshScrollListener() {
        @Override
        public void onScroll(int offset) {
            if (headerImage != null && headerParams != null) {
                int marginTop = currentHeaderInfo != null ? currentHeaderInfo.getBlurMarginTop() : 0;
                int margin = marginTop - offset;
                headerParams.topMargin = margin;
                headerImage.setLayoutParams(headerParams);
            }
        }
    };
    private MultipleRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    /**
     * Taken from the RecyclerView so holders shown in the top and bottom containers come from, and
     * go back to, the same pool as list items.
     */
    private RecyclerView.RecycledViewPool recycledViewPool;
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Requests stay paused through a whole fling, from the first drag until the list comes
            // to rest.
            switch (newState) {
                case RecyclerView.SCROLL_STATE_DRAGGING:
                    ImageProtocol.getInstance().pauseRequests(lock);
                    break;
                case RecyclerView.SCROLL_STATE_IDLE:
                    ImageProtocol.getInstance().resumeRequests(lock);
                    break;
                case RecyclerView.SCROLL_STATE_SETTLING:
                    ImageProtocol.getInstance().pauseRequests(lock);
                    break;
            }
        }

        // Moves the header image along with the first item; once it is scrolled away, keeps it parked above the action bar.
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if ((layoutManager != null) && (layoutManager.getChildCount() > 0)) {
                int position = layoutManager.findFirstVisibleItemPosition();
                // While the first item is on screen the header tracks it: resting margin -40 plus
                // a child top of -100 gives -140.
                if (position == 0) {
                    View child = layoutManager.getChildAt(0);
                    int top = child.getTop();
                    if ((headerImage != null) && (headerParams != null)) {
                        int margin = (currentHeaderInfo != null ? currentHeaderInfo.getBlurMarginTop() : 0) + top;
                        headerParams.topMargin = margin;
                        headerImage.setLayoutParams(headerParams);
                    }
                } else {
                    if ((headerImage != null) && (headerParams != null)) {
                        int measuredHeight = headerImage.getMeasuredHeight();
                        int absTopMargin = Math.abs(headerParams.topMargin);
                        // E.g. a 500 px image with a 120 px action bar is set to -380, leaving 120
                        // px behind the bar; once the margin's magnitude already reaches 380 it is
                        // not touched again.
                        if (absTopMargin < measuredHeight - actionBarSize) {
                            headerParams.topMargin = -(measuredHeight - actionBarSize);
                            headerImage.setLayoutParams(headerParams);
                        }
                    }
                }
            }
        }
    };
    private GridLayoutManager layoutManager;
    /**
     * Called by the adapter when positions shift; rebinds every item and passes deltaCount
     * straight to smoothScrollBy as a vertical pixel distance.
     */
    private FormPositionListener shopListener = new FormPositionListener() {
        @Override
        public void onPositionsChanged(int start, int deltaCount) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if (recyclerView != null) {
                recyclerView.smoothScrollBy(0, deltaCount);
            }
        }
    };
    private FrameLayout topContainer;
    private FrameLayout bottomContainer;
    private ShopAdapter adapter;
    private Context context;
    private Toolbar toolbar;
    private TextView title;

    private int primaryColor;
    /**
     * Action bar height in pixels, from the theme or the action_bar_size dimension; subtracted
     * when placing cells and parking the header.
     */
    private int actionBarSize;


    public ShopViewImpl(Context context) {
        this.context = context;

        // Each index comes from a binary search of the sorted ATTRS, so the source order does not
        // matter; each value falls back to a resource when the theme lacks it, and the TypedArray
        // is recycled once both are read.
        TypedArray typedArray = context.obtainStyledAttributes(ATTRS);
        actionBarSize = typedArray.getDimensionPixelOffset(Arrays.binarySearch(ATTRS, R.attr.actionBarSize),
                context.getResources().getDimensionPixelOffset(R.dimen.action_bar_size));
        primaryColor = typedArray.getColor(Arrays.binarySearch(ATTRS, R.attr.colorPrimary),
                context.getResources().getColor(R.color.primary));
        typedArray.recycle();
    }

    @Override
    public void setListeners(FormEventListener formCallback, RefreshLayout.OnRefreshListener refreshListener) {
        // The adapter and refresh layout only exist after initViews; listeners passed earlier are
        // dropped without notice.
        if (adapter != null) {
            adapter.setFormCallback(formCallback);
        }
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(refreshListener);
        }
    }

    @Override
    public void initViews(@NonNull MultipleRefreshLayout refreshLayout, @NonNull RecyclerView recyclerView, @Nullable FrameLayout topContainer, @Nullable FrameLayout bottomContainer) {
        this.refreshLayout = refreshLayout;
        this.refreshLayout.setOnScrollListener(refreshScrollListener);

        this.recyclerView = recyclerView;

        ViewCompat.setLayerType(this.recyclerView, View.LAYER_TYPE_HARDWARE, null);

        adapter = new ShopAdapter(context, lock);
        adapter.setFormUICallback(formUICallback);
        adapter.setShopListener(shopListener);

        this.recyclerView.setHasFixedSize(true);

        // The grid has 60 spans and ShopSpanSizeLookup is built with that same count and the
        // adapter, so the two numbers must change together.
        layoutManager = new GridLayoutManager(context, 60);
        layoutManager.setSpanSizeLookup(new ShopSpanSizeLookup(60, adapter));
        layoutManager.setReverseLayout(false);
        layoutManager.setSmoothScrollbarEnabled(true);
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.addItemDecoration(new ShopItemDecoration(context, adapter));
        // scrollListener handles image pausing and header tracking; OnShopScrollListener is a
        // second, separate listener given the adapter.
        this.recyclerView.addOnScrollListener(scrollListener);
        this.recyclerView.addOnScrollListener(new OnShopScrollListener(adapter));
        this.recyclerView.setAdapter(adapter);
        // recycleViews and addBottomItem need this pool and the adapter, and do nothing until both
        // are set here.
        recycledViewPool = this.recyclerView.getRecycledViewPool();
        this.topContainer = topContainer;
        this.bottomContainer = bottomContainer;
    }

    public void stopRefreshing() {
        if (refreshLayout != null) refreshLayout.showLoadingView();
    }

    public void startRefreshing() {
        if (refreshLayout != null) {
            refreshLayout.hideLoading();
            refreshLayout.stopRefreshing();
        }
    }

    public void stopLoadingMore() {
        if (refreshLayout != null) refreshLayout.showError();
    }

    public void resetRefreshState() {
        if (refreshLayout != null) refreshLayout.showEmpty();
    }

    public void resetLoadMoreState() {
        if (refreshLayout != null) refreshLayout.hideEmpty();
    }

    @Override
    public boolean hasData() {
        // False before initViews as well as when the adapter has no items.
        return adapter != null && adapter.getItemCount() > 0;
    }

    public void setTitle(String title) {
        // Ignored until bindToolbar has supplied the title view.
        if (this.title != null)
            this.title.setText(title);
    }

    /**
     * bindHeaderImage must run first; without a header image only the style lookup and the insets
     * take effect.
     */
    public void bindHeader(BoundsListener boundsListener, int bgIndex, String imagePath) {
        // An unknown index, or no styles at all, leaves currentHeaderInfo null, so no insets are
        // applied and the header gets height 0 and top margin 0.
        currentHeaderInfo = headerInfos != null ? headerInfos.get(bgIndex) : null;
        if (boundsListener != null && currentHeaderInfo != null)
            boundsListener.applyBounds(currentHeaderInfo.getBlurInsets());
        if ((headerImage != null) && (headerParams != null)) {
            headerParams.height = (currentHeaderInfo != null ?
                    currentHeaderInfo.getBlurHeight() :
                    0);
            headerParams.topMargin = currentHeaderInfo != null ? currentHeaderInfo.getBlurMarginTop() : 0;
            headerImage.setLayoutParams(headerParams);
        }
        // Loads only while the image view has no drawable, so once a picture is set later calls
        // keep it; the toolbar turns transparent so the header shows through.
        if ((headerImage != null) && (headerImage.getDrawable() == null) && (!TextUtils.isEmpty(imagePath))) {
            if (toolbar != null) {
                toolbar.setBackgroundColor(Color.TRANSPARENT);
            }

            // Skips reading and writing the memory cache, decodes at 2 bytes per pixel with
            // RGB_565, and scales to the view's bounds via fit.
            ImageProtocol.getInstance().loadUrl(imagePath)
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .into(headerImage);
        }
    }

    public void bindToolbar(Toolbar toolbar, TextView title) {
        this.toolbar = toolbar;
        this.title = title;
    }

    public void bindHeaderImage(ImageView headerImage, FrameLayout.LayoutParams headerParams, SparseArrayCompat<BlurBackgroundStyle> headerInfos) {
        this.headerImage = headerImage;
        this.headerParams = headerParams;
        this.headerInfos = headerInfos;
    }

    /**
     * Empties a container by always taking index 0 until no children remain. Children carrying a
     * holder are reported to the adapter as recycled and returned to the shared pool, and the
     * reference is cleared so the params stop pointing at a pooled holder; other children are just
     * removed. Does nothing before initViews, when the pool and adapter are null.
     */
    private void recycleViews(ViewGroup container) {
        if ((container != null) && (recycledViewPool != null) && (adapter != null)) {
            while (container.getChildCount() > 0) {
                View child = container.getChildAt(0);
                ViewGroup.LayoutParams childParams = child.getLayoutParams();
                if (childParams instanceof HolderLayoutParams) {
                    HolderLayoutParams holderParams = (HolderLayoutParams) childParams;
                    adapter.onViewRecycled(holderParams.holder);
                    recycledViewPool.putRecycledView(holderParams.holder);
                    holderParams.holder = null;
                }
                container.removeView(child);
            }
        }
    }

    /**
     * Container holders live outside the adapter, so notifyDataSetChanged never reaches them; each
     * one is asked here to refresh its UI.
     */
    private void notifyHolders(ViewGroup container) {
        if (container != null) {
            int count = container.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = container.getChildAt(i);
                ViewGroup.LayoutParams childParams = child.getLayoutParams();
                if (childParams instanceof HolderLayoutParams) {
                    ShopHolder holder = ((HolderLayoutParams) childParams).holder;
                    if (holder != null) {
                        holder.notifyUI();
                    }
                }
            }
        }
    }

    @Override
    public void bindTopData(List<FormGroup> adapterData) {
        // Old content goes back to the pool even when the new data is empty, so an empty list
        // clears the top area.
        recycleViews(topContainer);
        if ((adapterData != null) && (!adapterData.isEmpty())) {
            FormGroup group = adapterData.get(0);
            if (group != null) {
                FormItem item = group.getItem(0);
                if (item != null) {
                    // Only the first item of the first group decides what is shown; view type 1000
                    // goes to handleTopItem and any other type leaves the container empty.
                    switch (item.getViewType()) {
                        case 1000:
                            handleTopItem(group);
                            break;
                    }
                }
            }
        }
    }

    private void handleTopItem(FormGroup group) {

    }

    @Override
    public void bindBottomData(List<FormGroup> adapterData) {
        recycleViews(bottomContainer);
        if (bottomContainer != null) {
            // Hidden whenever there is no data, whatever view type arrives.
            bottomContainer.setVisibility((adapterData != null) && (!adapterData.isEmpty()) ?
                    View.VISIBLE : View.GONE);
        }
        if ((adapterData != null) && (!adapterData.isEmpty())) {
            FormGroup group = adapterData.get(0);
            if (group != null) {
                FormItem item = group.getItem(0);
                if (item != null) {
                    // Only type 1002 on the first group's first item produces a bottom item; other
                    // types leave the container visible but empty.
                    switch (item.getViewType()) {
                        case 1002:
                            addBottomItem(group);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Wraps every item of the group into one NodeGroupItem, reuses a pooled holder of its view
     * type or creates one, binds it and pins it to the container's bottom. Storing the holder in
     * HolderLayoutParams is what lets recycleViews and notifyHolders find it later.
     */
    private void addBottomItem(FormGroup group) {
        if ((bottomContainer != null) && (recycledViewPool != null) && (adapter != null)) {
            List<FormItem> items = new ArrayList<>();
            for (int i = 0; i < group.getItemCount(); i++) {
                items.add(group.getItem(i));
            }
            NodeGroupItem nodeGroup = new NodeGroupItem(items);
            ShopHolder holder = ((ShopHolder) recycledViewPool.getRecycledView(nodeGroup.getViewType()));
            if (holder == null) {
                holder = adapter.onCreateViewHolder(bottomContainer, nodeGroup.getViewType());
            }
            adapter.onBindViewHolderWithFormChild(holder, nodeGroup);
            HolderLayoutParams lp = createBottomLayoutParams();
            lp.gravity = Gravity.BOTTOM;
            lp.holder = holder;
            bottomContainer.addView(holder.itemView, lp);
        }
    }

    private HolderLayoutParams createBottomLayoutParams() {
        return new HolderLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void setFormGroups(List<FormGroup> groups) {
        if (adapter != null) adapter.setFormGroupls(groups);
    }

    @Override
    public void updateItems() {
        if (adapter != null) {
            if (adapter.getItemCount() == 0) {
                resetRefreshState();
            } else {
                resetLoadMoreState();
            }
            adapter.notifyDataSetChanged();
        }
        notifyHolders(topContainer);
        notifyHolders(bottomContainer);
    }

    @Override
    public void scrollToComment() {
        // Finds the first item of view type 23 whose selected section's action at index 1 has a
        // URL parsing to a comment type other than NONE, and puts it at the top of the list.
        // Because position 0 also means not found, a match at index 0 causes no scroll.
        if ((adapter != null) && (recyclerView != null) && (layoutManager != null)) {
            int itemCount = adapter.getItemCount();
            int position = 0;
            for (int i = 0; i < itemCount; i++) {
                FormItem nodeItem = adapter.getFormChild(i);
                if (nodeItem.getViewType() == 23) {
                    ActionGroup actionGroup = nodeItem.getGroup().getSelectedSection();
                    if (actionGroup != null) {
                        ActionState actionState = actionGroup.getAction(1);
                        if ((actionState != null) && (!TextUtils.isEmpty(actionState.getUrl()))) {
                            NdDataConst.FrameCommentType type = ActionUrls.parseCommentType(actionState.getUrl());
                            if ((type != null) && (type != NdDataConst.FrameCommentType.NONE)) {
                                position = i;
                                break;
                            }
                        }
                    }
                }
            }
            if (position > 0) {
                layoutManager.scrollToPositionWithOffset(position, 0);
            }
        }
    }


    public void setContentVisibility(int visibility) {
        // Shows or hides the refresh layout holding the list; ignored before initViews.
        if (refreshLayout != null) {
            refreshLayout.setVisibility(visibility);
        }
    }


    /**
     * Layout params that also carry the ShopHolder owning the child view, linking a container's
     * child back to its holder for recycling and refresh.
     */
    private static class HolderLayoutParams extends FrameLayout.LayoutParams {

        public ShopHolder holder;

        public HolderLayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
