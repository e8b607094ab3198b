package com.obnoren.search.view;

import android.support.v7.widget.RecyclerView;

import com.obnoren.protocol.form.FormEventListener;
import com.obnoren.protocol.binary.NdHotSearchData;
import com.obnoren.protocol.binary.NdStyleFormData;

import java.util.Date;

/**
 * 书库页面控件接口；
 */
public interface SearchResultView {

    /**
     * 绑定RecyclerView；
     */
    void bindRecyclerView(RecyclerView recyclerView);

    /**
     * 设置搜索请求回调；
     */
    void setFormCallback(FormEventListener callback);

    /**
     * 显示搜索Form组；
     */
    void showFormGroups(String keyword, String[] categories);

    /**
     * 刷新商品Form信息；
     */
    void updateStyleForm(String keyword, Date date, NdStyleFormData data);

    /**
     * 显示热搜内容；
     */
    void showHotSearch(Date date, NdHotSearchData data);

    /**
     * 清除列表；
     */
    void clear();

    /**
     * 列表刷新；
     */
    void refresh();

    /**
     * 列表显示区域；
     */
    void setVisibility(int visibility);
}
