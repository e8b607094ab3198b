/*
 * Base for every shop list row. ShopAdapter pushes in the tag, the listeners and the current
 * FormItem through the bind methods, then calls bindItemUI. The schedule and invoke methods
 * forward user actions to that listener or item using whatever was bound last. Each forwarding
 * method checks its target for null, so a call before binding does nothing.
 */
package com.obnoren.shop.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obnoren.protocol.form.FormEventListener;
import com.obnoren.protocol.form.FormEvents;
import com.obnoren.protocol.form.FormItem;

import java.util.Map;

public abstract class ShopHolder extends RecyclerView.ViewHolder {
    /**
     * Fallback, one per holder, so getTag never returns null.
     */
    private final Object mTagIfNull = new Object();
    /* 可空  使用getTag,注意不可空处理 */
    private Object mTag;
    private FormEventListener mFormCallback;
    private FormItemBinder mFormUICallback;
    private FormPositionListener mShopListener;
    /**
     * The last item passed to bindFormChild. Events and invoke calls are reported against it.
     */
    private FormItem mTempFormChild;
    private View mItemView;
    public ShopHolder(View itemView) {
        super(itemView);
        this.mItemView = itemView;
    }

    protected final Context getContext(){
        return itemView.getContext();
    }
    protected final void bindItemClickListener(View.OnClickListener mListener) {
        mItemView.setOnClickListener(mListener);
    }
    protected final void bindItemLongClickListener(View.OnLongClickListener mListener) {
        mItemView.setOnLongClickListener(mListener);
    }

    public void setTag(Object tag) {
        this.mTag = tag;
    }

    public Object getTag() {
        return mTag !=null ? mTag : mTagIfNull;
    }

    public final void bindFormCallback(FormEventListener formAction) {
        this.mFormCallback = formAction;
    }

    public final void bindFormUICallback(FormItemBinder listener) {
        this.mFormUICallback = listener;
    }
    public final void bindShopListener(FormPositionListener listener) {
        this.mShopListener = listener;
    }
    public final void bindFormChild(FormItem item) {
        this.mTempFormChild = item;
    }

    protected abstract void bindItemUI(FormItem mFormItem);
    /* ShopAdapter回收holder */
    public void recycleItemUI() {
    }

    /**
     * Reports a changed position range to the adapter's FormPositionListener, if one was bound.
     */
    protected final void notifyInternalChanged(int fromPosition,int toPosition) {
        if (mShopListener != null)
            mShopListener.onPositionsChanged(fromPosition,toPosition);
    }

    /** 注册一个事件接收器 */
    public final void registerEventReceiver(String tag, String... k) {
        if (mFormCallback != null)
            mFormCallback.onTrack(tag,k);
    }

    /**
     * If no item has been bound yet, the listener receives a null item.
     */
    public final void scheduleClick(FormEvents.FormAction action, Bundle bundle){
        if(mFormCallback!=null)
            mFormCallback.onAction(mTempFormChild,action,bundle);
    }

    /** 字符串回馈地址 */
    public final void scheduleClick(String action,Map<String,String> paramsMap){
        if(mFormCallback!=null)
            mFormCallback.onEvent(mTempFormChild,action,paramsMap);
    }

    /** 字符串回馈地址 */
    public final void scheduleUserDo(String action,Map<String,String> paramsMap){
        if(mFormCallback!=null)
            mFormCallback.onEventSent(mTempFormChild,action,paramsMap);
    }
    /** 驱动载入下一页 */
    public final void invokeAppend(int delay){
        // OnShopScrollListener calls this on the holder of the last attached child to load the
        // next page.
        if(mTempFormChild!=null)
            mTempFormChild.handleAction(1,delay,mFormCallback);
    }
    /** 驱动刷新本页 */
    public final void invokeReplace(int delay){
        if(mTempFormChild!=null)
            mTempFormChild.handleAction(2,delay,mFormCallback);
    }
    /** 驱动更新本页 */
    public final void invokeChanged(int delay){
        if(mTempFormChild!=null)
            mTempFormChild.handleAction(3,delay,mFormCallback);
    }
    /**
     * Targets a given item instead of the bound one, for example an element shown inside this row.
     */
    public final void invokeChanged(FormItem item,int delay){
        if(item!=null)
            item.handleAction(3,delay,mFormCallback);
    }
    /** 驱动清空本页 */
    public final void invokeClear(int delay){
        if(mTempFormChild!=null)
            mTempFormChild.handleAction(4,delay,mFormCallback);
    }
    /** 驱动删除本页 */
    public final void invokeDeleted(int delay){
        if(mTempFormChild!=null)
            mTempFormChild.handleAction(5,delay,mFormCallback);
    }
    /** 把tag和回调传给子holder */
    protected final void obtainSubHolder(ShopHolder subHolder){
        // The form UI callback is not copied, so a sub holder's scrollToVis does nothing unless
        // bindFormUICallback is called on it directly.
        subHolder.setTag(getTag());
        subHolder.bindShopListener(mShopListener);
        subHolder.bindFormCallback(mFormCallback);
    }

    /** 不改变index更新UI */
    public void notifyUI(){
        // Redraws from the bound item without going through the adapter, so the row keeps its
        // position.
        if(mTempFormChild!=null)
            bindItemUI(mTempFormChild);
    }

    /** 保持在可视区 */
    public void scrollToVis(View view) {
        if(mFormUICallback!=null&&itemView!=null){
            // The binder decides how to keep the given view visible for this item and holder.
            mFormUICallback.onBindFormItem(mTempFormChild,this,view);
        }
    }
}
