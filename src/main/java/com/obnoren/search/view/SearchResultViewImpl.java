/*
 * Shows a search result list on a RecyclerView through a SearchAdapter: a keyword section built
 * from the current keyword and categories, followed by a hot-search section kept in formGroups.
 * bindRecyclerView has to run first, since it creates the adapter, and every other method leaves
 * the list alone while adapter is null. The keyword and hot-search data are still stored before
 * binding, so later calls can rebuild the list from them. Each rebuild replaces the adapter's
 * groups and then appends formGroups again, which keeps hot search at the end. Image loading for
 * this list is paused while it scrolls and resumed once it stops.
 */
package com.obnoren.search.view;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.obnoren.protocol.form.FormEventListener;
import com.obnoren.protocol.form.FormGroup;
import com.obnoren.protocol.form.FormItem;
import com.obnoren.protocol.binary.NdHotSearchData;
import com.obnoren.protocol.binary.NdStyleFormData;
import com.obnoren.protocol.image.ImageProtocol;
import com.obnoren.search.adapter.SearchAdapter;
import com.obnoren.search.section.SearchSectionBuilder;
import com.obnoren.shop.adapter.FormItemBinder;
import com.obnoren.shop.adapter.FormPositionListener;
import com.obnoren.shop.adapter.OnShopScrollListener;
import com.obnoren.shop.adapter.ShopItemDecoration;
import com.obnoren.shop.adapter.ShopSpanSizeLookup;

import java.util.Date;
import java.util.List;

/**
 * 书库搜索结果列表控件；
 */
public class SearchResultViewImpl implements SearchResultView {

    private Context context;

    /**
     * Tag shared by the adapter's image requests and the scroll listener, so pausing and resuming
     * reach only the requests made for this list.
     */
    private final Object scrollTag = new Object();

    private RecyclerView recyclerView;
    private SearchAdapter adapter;

    /**
     * Keyword of the section on screen; updateStyleForm compares against it to drop results that
     * belong to an older keyword.
     */
    private String keyword;
    private String[] categories;

    /**
     * Hot-search groups from the last showHotSearch call; null until then, and appended again
     * after every reset of the adapter's groups.
     */
    private List<FormGroup> formGroups;

    public SearchResultViewImpl(Context context) {
        this.context = context;
    }

    private FormItemBinder formUICallback = new FormItemBinder() {

        @Override
        public void onBindFormItem(FormItem entity, RecyclerView.ViewHolder holder, View view) {
        }
    };

    /**
     * 绑定Recycler控件；
     */
    public void bindRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        ViewCompat.setLayerType(this.recyclerView, ViewCompat.LAYER_TYPE_HARDWARE, null);
        adapter = new SearchAdapter(context, scrollTag);
        adapter.setFormUICallback(formUICallback);
        adapter.setShopListener(shopListener);
        this.recyclerView.setHasFixedSize(true);
        //grid layout;
        GridLayoutManager layoutManager = new GridLayoutManager(context, 6 * 10);
        layoutManager.setSpanSizeLookup(new ShopSpanSizeLookup(10 * 6, adapter));
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.addItemDecoration(new ShopItemDecoration(context, adapter));
        // Both scroll listeners receive every scroll event; this one only gates image loading.
        this.recyclerView.addOnScrollListener(scrollListener);
        this.recyclerView.addOnScrollListener(new OnShopScrollListener(adapter));
        this.recyclerView.setAdapter(adapter);
    }

    @Override
    public void setFormCallback(FormEventListener callback) {
        if (adapter != null) {
            adapter.setFormCallback(callback);
        }
    }

    /**
     * 显示卡片Form列表；
     */
    public void showFormGroups(String keyword, String[] categories) {
        this.keyword = keyword;
        this.categories = categories;

        // The keyword and categories are stored even without an adapter, so a later
        // updateStyleForm for the same keyword still matches.
        if (adapter != null) {
            adapter.setFormGroupls(new SearchSectionBuilder().
                    buildKeywordSection(keyword, categories));
            adapter.appendFormGroupls(formGroups);
        }
    }

    @Override
    public void updateStyleForm(String keyword, Date lastPoints, NdStyleFormData data) {
        // TextUtils.equals treats two nulls as equal, so a null keyword passes while none is
        // shown; a result for "a" arriving after the user searched "ab" is ignored.
        if (TextUtils.equals(keyword, this.keyword) && adapter != null) {
            // The section is rebuilt from the stored keyword and categories rather than the
            // arguments, with lastPoints and data added.
            adapter.setFormGroupls(new SearchSectionBuilder().
                    buildFormItemsWithFocus(this.keyword, this.categories, lastPoints, data, false));
            adapter.appendFormGroupls(formGroups);
        }
    }

    /**
     * 显示热搜内容；
     */
    public void showHotSearch(Date date, NdHotSearchData data) {
        // Stored before the adapter check so the section outlives a missing adapter and is
        // appended again by showFormGroups, updateStyleForm and clear.
        formGroups = new SearchSectionBuilder().buildHotSearchSection(context, date, data);
        if (adapter != null) {
            adapter.appendFormGroupls(formGroups);
        }
    }

    /**
     * 清空列表；
     */
    public void clear() {
        // Only the keyword results go; the hot-search section is put back right after.
        if (adapter != null) {
            adapter.clear();
            adapter.appendFormGroupls(formGroups);
        }
    }

    @Override
    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        if (recyclerView != null) {
            recyclerView.setVisibility(visibility);
        }
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Dragging and settling pause image requests and idle resumes them, so images load
            // only once the list has stopped.
            switch (newState) {
                case RecyclerView.SCROLL_STATE_IDLE:
                    ImageProtocol.getInstance().resumeRequests(scrollTag);
                    break;
                case RecyclerView.SCROLL_STATE_DRAGGING:
                    ImageProtocol.getInstance().pauseRequests(scrollTag);
                    break;
                case RecyclerView.SCROLL_STATE_SETTLING:
                    ImageProtocol.getInstance().pauseRequests(scrollTag);
                    break;
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }
    };

    private FormPositionListener shopListener = new FormPositionListener() {
        @Override
        public void onPositionsChanged(int first, int second) {
            // Both position arguments are ignored; any change redraws the whole list.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };
}
