/*
 * Flattens an ordered list of form groups into one RecyclerView item sequence, where each group
 * contributes getItemCount() rows. getItemCount sums those counts, getFormChild turns a flat
 * position back into a group's item, and the item's view type selects the holder class in
 * onCreateViewHolder. Binding hands every holder the adapter's tag and three listeners before the
 * item itself. None of the group-changing methods calls a notify method, so the caller must notify
 * the RecyclerView after changing the groups.
 */
package com.obnoren.shop.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.obnoren.protocol.form.FormEventListener;
import com.obnoren.protocol.form.FormEvents;
import com.obnoren.protocol.form.FormGroup;
import com.obnoren.protocol.form.FormItem;
import com.obnoren.shop.adapter.impl.BannerPagerHolder;
import com.obnoren.shop.adapter.impl.BookDetailHolder;
import com.obnoren.shop.adapter.impl.BulletinFlipperHolder;
import com.obnoren.shop.adapter.impl.CommentBookHolder;
import com.obnoren.shop.adapter.impl.CommentHeadHolder;
import com.obnoren.shop.adapter.impl.CommentReplyHolder;
import com.obnoren.shop.adapter.impl.CommentUserHolder;
import com.obnoren.shop.adapter.impl.CountDownHolder;
import com.obnoren.shop.adapter.impl.HeroReaderHolder;
import com.obnoren.shop.adapter.impl.HeroReaderPagerHolder;
import com.obnoren.shop.adapter.impl.HotSearchHolder;
import com.obnoren.shop.adapter.impl.ListOverflowHolder;
import com.obnoren.shop.adapter.impl.LoadingHolder;
import com.obnoren.shop.adapter.impl.NormalTitleBarHolder;
import com.obnoren.shop.adapter.impl.OverflowMenuHolder;
import com.obnoren.shop.adapter.impl.RecommendCoverPagerHolder;
import com.obnoren.shop.adapter.impl.RecommendDetailHolder;
import com.obnoren.shop.adapter.impl.RecommendDetailPagerHolder;
import com.obnoren.shop.adapter.impl.RfffTitleBarHolder;
import com.obnoren.shop.adapter.impl.TabCooperateHolder;
import com.obnoren.shop.adapter.impl.TabFlowerEggHolder;
import com.obnoren.shop.adapter.impl.TabHomeHolder;
import com.obnoren.shop.adapter.impl.TabRPRCOHolder;
import com.obnoren.shop.adapter.impl.TopTxtHolder;
import com.obnoren.shop.adapter.impl.UserHeaderHolder;
import com.obnoren.shop.adapter.impl.WinMSGHolder;

import java.util.ArrayList;
import java.util.List;

public class ShopAdapter extends RecyclerView.Adapter<ShopHolder> implements FormEvents , FormDataSource {
    /**
     * Groups in display order; flat positions run through them one after another. The list
     * reference is final, so only its contents change.
     */
    private final List<FormGroup> mFormGroupls = new ArrayList<>();
    /**
     * Given to every holder on each bind, which is how holders tell which adapter owner they
     * serve.
     */
    private final Object mTag;
    private FormEventListener mFormCallback;
    private FormItemBinder mFormUICallback;
    private FormPositionListener mShopListener;

    public ShopAdapter(Context context, @NonNull Object tag) {
        mTag = tag;
    }

    public void clear(){
        mFormGroupls.clear();
    }
    /**
     * Replaces the groups but keeps each group's selection by index. For example, old selections
     * [2, -1 for a null group] and three new groups: new group 0 gets setSelected(2), group 1 is
     * skipped because of the -1, and group 2 is untouched because it lies past the old count.
     */
    public void setFormGroupls(List<FormGroup> formGroupls) {
        int count = mFormGroupls.size();

        // The selections must be captured before clear(), which discards the old groups.
        int[] selectedForms = new int[count];
        for (int i = 0; i < selectedForms.length; i++) {
            FormGroup mFormGroupItem = mFormGroupls.get(i);
            selectedForms[i] = mFormGroupItem != null ? mFormGroupItem.getSelected() : -1;
        }

        // A null or empty argument leaves the adapter with no groups.
        mFormGroupls.clear();
        if (formGroupls != null && !formGroupls.isEmpty())
            mFormGroupls.addAll(formGroupls);

        if(selectedForms.length>0 && !mFormGroupls.isEmpty()) {
            // Only indices present in both the old and new lists carry a selection over.
            int minCount = Math.min(selectedForms.length, mFormGroupls.size());
            for (int i = 0; i < minCount; i++) {
                FormGroup mFormGroupItem =  mFormGroupls.get(i);
                if(selectedForms[i]!=-1)
                    mFormGroupItem.setSelected(selectedForms[i]);
            }
        }
    }
    /**
     * Adds groups after the existing ones, so current flat positions stay valid. Selections are
     * left as they are.
     */
    public void appendFormGroupls(List<FormGroup> formGroupls) {
        if (formGroupls != null && !formGroupls.isEmpty())
            this.mFormGroupls.addAll(formGroupls);
    }


    public void setFormCallback(FormEventListener formCallback) {
        this.mFormCallback = formCallback;
    }

    public void setFormUICallback(FormItemBinder formUICallback) {
        this.mFormUICallback = formUICallback;
    }

    public void setShopListener(FormPositionListener shopListener) {
        this.mShopListener = shopListener;
    }
    /**获取 RecyclerView.FormItem* */
    @Override
    public FormItem getFormChild(int position) {
        // Walks the groups, subtracting each group's count. With counts 3 and 2, position 4 fails
        // 4 < 3 and becomes 1, then 1 < 2 returns the second group's item 1. A position at or past
        // the total returns null.
        if(mFormGroupls!=null) {
            for (FormGroup formGroup : mFormGroupls) {
                if (position < formGroup.getItemCount())
                    return formGroup.getItem(position);
                else
                    position -= formGroup.getItemCount();
            }
        }
        return null;
    }

    @Override
    public int indexOfFormGroupls(FormGroup formGroup) {
        // Matches by equals() and returns -1 when the group is absent.
        return mFormGroupls.indexOf(formGroup);
    }

    /**获取 RecyclerView.FormGroup*/
    @Override
    public FormGroup getFormGroup(int position) {
        // An out-of-range index returns null instead of throwing.
        return (position >-1 && position<mFormGroupls.size()) ? mFormGroupls.get(position) : null;
    }

    @Override
    public int getItemCount() {
        // Recounted on every call, so the cost grows with the number of groups.
        if(mFormGroupls!=null){
            int count = 0;
            for(FormGroup formGroup : mFormGroupls)
                count += formGroup.getItemCount();
            return count;
        }
        return 0;
    }

    /**
     * The view type is the item's getViewType() value. Every value it can return needs a case in
     * onCreateViewHolder, or the default leaves the holder null.
     */
    @Override
    public int getItemViewType(int position) {
        // The type comes from the item at the flattened position, so a group can mix row kinds.
        FormItem child = getFormChild(position);
        return child.getViewType();
    }

    @Override
    public ShopHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ShopHolder shopHolder = null;
        // Several types can share one holder class; 19 and 23 both create NormalTitleBarHolder.
        switch (viewType){
            case 5:
                shopHolder = new CommentHeadHolder(parent.getContext());
                break;
            case 25:
                shopHolder = new CommentUserHolder(parent.getContext());
                break;
            case 26:
                shopHolder = new CommentBookHolder(parent.getContext());
                break;
            case 27:
                shopHolder = new CommentReplyHolder(parent.getContext());
                break;
            case 1:
                shopHolder = new BannerPagerHolder(parent.getContext());
                break;
            case 4:
                shopHolder = new BulletinFlipperHolder(parent.getContext());
                break;
            case 11:
                shopHolder = new HotSearchHolder(parent.getContext());
                break;
            case 2:
                shopHolder = new WinMSGHolder(parent.getContext());
                break;
            case 3:
                shopHolder = new BookDetailHolder(parent.getContext());
                break;
            case 19:
            case 23:
                shopHolder = new NormalTitleBarHolder(parent.getContext());
                break;
            case 24:
                shopHolder = new RfffTitleBarHolder(parent.getContext());
                break;
            case 8:
                shopHolder = new ListOverflowHolder(parent.getContext());
                break;
            case 21:
                shopHolder = new LoadingHolder(parent.getContext());
                break;
            case 1001:
                shopHolder = new OverflowMenuHolder(parent.getContext());
                break;
            case 20:
                shopHolder = new TopTxtHolder(parent.getContext());
                break;
            case 7:
                shopHolder = new CountDownHolder(parent.getContext());
                break;
            case 14:
                shopHolder = new RecommendDetailHolder(parent.getContext());
                break;
            case 13:
                shopHolder = new RecommendDetailPagerHolder(parent.getContext());
                break;
            case 12:
                shopHolder = new RecommendCoverPagerHolder(parent.getContext());
                break;
            case 9:
                shopHolder = new HeroReaderHolder(parent.getContext());
                break;
            case 10:
                shopHolder = new HeroReaderPagerHolder(parent.getContext());
                break;
            case 22:
                shopHolder = new UserHeaderHolder(parent.getContext());
                break;
            case 17:
                shopHolder = new TabHomeHolder(parent.getContext());
                break;
            case 15:
                shopHolder = new TabFlowerEggHolder(parent.getContext());
                break;
            case 16:
                shopHolder = new TabRPRCOHolder(parent.getContext());
                break;
            case 18:
                shopHolder = new TabCooperateHolder(parent.getContext());
                break;
            default:
                break;
        }
        return shopHolder;
    }

    @Override
    public void onBindViewHolder(ShopHolder holder, int position) {
        // The same flat-position lookup used by getItemCount and getItemViewType keeps the binding
        // consistent with the view type.
        FormItem child = getFormChild(position);
        onBindViewHolderWithFormChild(holder,child);
    }

    /**
     * Tag and listeners are set before bindItemUI, so the holder's UI code can already fire
     * callbacks or invoke* calls against the new item. Each bind overwrites the previous values,
     * which matters when a holder is reused for another row.
     */
    public final void onBindViewHolderWithFormChild(ShopHolder holder, FormItem child){
        holder.setTag(mTag);
        holder.bindFormCallback(mFormCallback);
        holder.bindFormUICallback(mFormUICallback);
        holder.bindShopListener(mShopListener);
        holder.bindFormChild(child);
        holder.bindItemUI(child);
    }

    @Override
    public void onViewRecycled(ShopHolder holder) {
        super.onViewRecycled(holder);
        // Lets the holder release UI work for its old item. The base implementation does nothing.
        holder.recycleItemUI();
    }
}
