package com.cloud.reader.zone.personal.card;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obnoren.protocol.binary.SuperCardNdData;
import com.obnoren.protocol.view.ViewItem;

import java.util.ArrayList;

/**
 * List adapter for personal-page cards; the item's view type picks the holder, and holder actions
 * reach the ActionListener.
 */
public class CardAdapter extends BaseAdapter {

    private ArrayList<ViewItem> items;
    private Context context;
    private ActionListener actionListener;
    private final ViewRecycler<SuperCardNdData.AccountItem, View> pool;

    /**
     * One dispatcher shared by all holders; it reads actionListener at tap time, so a listener set
     * after binding still gets events.
     */
    private ActionDispatcher dispatcher = new ActionDispatcher() {

        @Override
        public void dispatch(View view, int eventId, String href, String data) {
            if (actionListener != null) {
                actionListener.onAction(view, eventId, href, data);
            }
        }

    };

    public CardAdapter(Context context) {
        this.context = context;
        pool = new AccountItemViewRecycler();
    }

    /**
     * Does not notify the list; notifyDataSetChanged is needed for the change to show.
     */
    public void setItems(ArrayList<ViewItem> newItems) {
        this.items = newItems;
    }

    public void setActionListener(ActionListener listener) {
        actionListener = listener;
    }
    
    /**
     * Drops views released by divider cards.
     */
    public void clearPool() {
        pool.clear();
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    public ViewItem getItemAt(int position) {
        // Null only when no list is set; a position outside the list throws
        // IndexOutOfBoundsException.
        return items != null ? items.get(position) : null;
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Every id is 0 and hasStableIds stays false, so holder itemId is never set.
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        ViewItem item = getItemAt(position);
        // Must stay within 0..5 to match getViewTypeCount and createHolder; a missing item maps to
        // the empty card.
        return (item != null) ? item.getViewType() : 0;
    }

    @Override
    public int getViewTypeCount() {
        // Types 0 to 5, one per holder class in createHolder.
        return 6;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Makes the list consult isEnabled for each position.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        ViewItem item = getItemAt(position);
        return (item != null) ? item.isEnabled() : super.isEnabled(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        CardHolder holder;

        // Reused views carry their holder in the tag, set when the view was first created.
        if (view == null) {
            holder = obtainHolder(parent, getItemViewType(position));
            view = holder.getView();
            view.setTag(holder);
        } else {
            holder = (CardHolder) view.getTag();
        }
        bindHolder(holder, position);

        return view;
    }

    private CardHolder obtainHolder(ViewGroup parent, int viewType) {
        CardHolder holder = createHolder(parent, viewType);
        holder.viewType = viewType;

        return holder;
    }

    /**
     * Create a new view holder for this adapter for the specified view type.
     * 
     * @param parent The parent that holds the holder.
     * @param viewType The view type that identifies the view holder type.
     * @return The new view holder created, or <code>null</code> for an unknown view type.
     */
    public CardHolder createHolder(ViewGroup parent, int viewType) {
        CardHolder holder = null;
        switch (viewType) {
        case 0:
            holder = new EmptyCardHolder(context);
            break;
        case 1:
            holder = new AvatarCardHolder(context);
            break;
        case 2:
            holder = new AccountDividerHolder(context, pool);
            break;
        case 3:
            holder = new AccountItemHolder(context);
            break;
        case 4:
            holder = new InformationAvatarHolder(context);
            break;
        case 5:
            holder = new InformationItemHolder(context);
            break;
        }

        return holder;
    }

    /**
     * Bind the item at the specified position in {@link #getItemAt(int)} to the holder, if it needs rebinding.
     * 
     * @param holder The holder to bind to.
     */
    private void bindHolder(CardHolder holder, int position) {
        ViewItem item = getItemAt(position);
        // Binding is skipped when the holder already shows an equal item, so a reused view with
        // the same data is not reloaded.
        if (holder.needsRebind(item)) {
            // Update properties.
            holder.position = position;
            if (hasStableIds()) {
                holder.itemId = getItemId(position);
            }
            // Set before bindData so listeners installed during bind can dispatch.
            holder.dispatcher = dispatcher;
            holder.item = item;
            holder.bindData(item, position);
            onBindHolder(holder, position);
        }
    }

    /**
     * Called after a holder has been bound; does nothing by default.
     * 
     * @param holder The holder that was bound.
     * @param position The position of the bound item.
     */
    public void onBindHolder(CardHolder holder, int position) {
    }

    interface ActionDispatcher {
        void dispatch(View view, int eventId, String url, String data);
    }

    public interface ActionListener {
        void onAction(View view, int eventId, String url, String data);
    }

    public static abstract class CardHolder {
        public int viewType;
        public int position;
        public long itemId;
        public ViewItem item;
        public ActionDispatcher dispatcher;

        private Context context;

        public CardHolder(Context context) {
            this.context = context;
        }

        /**
         * True only for a non-null item that is new or not equal to the held one; a null item
         * never rebinds and the old content stays.
         */
        boolean needsRebind(ViewItem item) {
            return this.item == null && item != null || this.item != null && item != null && !this.item.equals(item);
        }

        /**
         * Binds the item by delegating to {@link #bind(ViewItem, int)}.
         * 
         * @param item The item used to bind data.
         * @param position The position of the item in the adapter.
         */
        void bindData(ViewItem item, int position) {
            bind(item, position);
        }

        public abstract void bind(ViewItem viewItem, int position);

        public abstract View getView();

        /**
         * Taps before the first bind have no dispatcher and are dropped.
         */
        protected final void dispatchAction(View view, int eventId, String url, String data) {
            if (dispatcher != null) {
                dispatcher.dispatch(view, eventId, url, data);
            }
        }

    }

}
