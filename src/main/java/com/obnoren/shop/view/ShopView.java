/*
 * Operations a shop screen's view offers its caller: wiring the list, refresh layout and optional
 * top and bottom containers, switching refresh and loading states, binding the toolbar and blurred
 * header, and feeding form groups to the list and containers. ShopViewImpl is the implementation.
 */
package com.obnoren.shop.view;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnoren.protocol.form.BoundsListener;
import com.obnoren.protocol.form.FormEventListener;
import com.obnoren.protocol.form.FormGroup;
import com.obnoren.shop.adapter.BlurBackgroundStyle;
import com.obnoren.support.v4.widget.MultipleRefreshLayout;
import com.obnoren.support.v4.widget.RefreshLayout;

import java.util.List;

public interface ShopView {

    /**
     * In ShopViewImpl this must come before setListeners and the data methods, which do nothing
     * until it has created the adapter.
     */
    void initViews(@NonNull MultipleRefreshLayout refreshLayout, @NonNull RecyclerView recyclerView, @Nullable FrameLayout topContainer, @Nullable FrameLayout bottomContainer);

    void setListeners(FormEventListener formCallback, RefreshLayout.OnRefreshListener refreshListener);

    void stopRefreshing();

    void startRefreshing();

    void stopLoadingMore();

    void setTitle(String title);

    void bindToolbar(Toolbar toolbar, TextView title);

    /**
     * headerInfos maps the bgIndex later passed to bindHeader to the blur style used for the
     * header.
     */
    void bindHeaderImage(ImageView imageView, FrameLayout.LayoutParams layoutParams, SparseArrayCompat<BlurBackgroundStyle> headerInfos);

    void bindHeader(BoundsListener boundsListener, int bgIndex, String imagePath);

    void bindTopData(List<FormGroup> adapterData);

    void bindBottomData(List<FormGroup> adapterData);

    void setFormGroups(List<FormGroup> groups);

    boolean hasData();

    void updateItems();

    void setContentVisibility(int visibility);

    void scrollToComment();
}
