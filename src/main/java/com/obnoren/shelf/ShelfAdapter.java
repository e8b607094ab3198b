/*
 * Feeds shelf items to a RecyclerView as list rows or grid cells, chosen from ShelfPreferences on
 * each getItemViewType call. onBindViewHolder refreshes the text and edit-mode state every time,
 * but rebinds the item, listener and cover only when the holder held a different item, so binding
 * the same item again does not reload its cover. Cover loading is left to the listener, which
 * returns the image through updateShelfCover. The move and dismiss methods edit the caller's list
 * in place and notify the RecyclerView; select and clear are passed on to the holder.
 */
package com.obnoren.shelf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

/**
 * 书架UI Adapter；
 */
public class ShelfAdapter<ShelfData extends ShelfItem> extends RecyclerView.Adapter<ShelfHolder> {

    /**
     * Only these two values come out of getItemViewType, so onCreateViewHolder always gets one of
     * its two cases.
     */
    public static final int VIEW_TYPE_LIST = 1;
    public static final int VIEW_TYPE_GRID = 2;

    private Context mContext;

    public ShelfAdapter(Context context) {
        mContext = context;
    }

    private List<ShelfData> mShelfDatas;
    /**
     * Read on each bind; setting it notifies nothing, so the caller has to refresh the list for a
     * change to show.
     */
    private boolean mIsInEditModel;
    private ShelfListener<ShelfData> mOnShelfListener;
    /**
     * One shared placeholder drawn while a holder waits for its real cover.
     */
    private Drawable mTransparentCover = new ColorDrawable(Color.TRANSPARENT);

    public void setIsInEditModel(boolean editModel) {
        mIsInEditModel = editModel;
    }

    public void setOnShelfListener(ShelfListener<ShelfData> onShelfListener) {
        mOnShelfListener = onShelfListener;
    }

    /**
     * Kept by reference; onItemMove and onItemDismiss change this same list.
     */
    public void setShelfDatas(List<ShelfData> shelfDatas) {
        mShelfDatas = shelfDatas;
    }

    public ShelfData getShelfData(int position) {
        return mShelfDatas.get(position);
    }

    @Override
    public int getItemCount() {
        return mShelfDatas != null ? mShelfDatas.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets the same type, so the whole shelf switches between list and grid
        // together; stored mode 2 means list, and the default of 1 gives grid.
        return ShelfPreferences.isListMode(mContext) ? VIEW_TYPE_LIST : VIEW_TYPE_GRID;
    }

    @Override
    public ShelfHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ShelfHolder shelfHolder = null;
        switch (viewType) {
            case VIEW_TYPE_LIST:
                shelfHolder = new ShelfListHolder<>(View.inflate(parent.getContext(),
                        R.layout.item_shelf_mode_list, null));
                break;
            case VIEW_TYPE_GRID:
                shelfHolder = new ShelfGridHolder<>(View.inflate(parent.getContext(),
                        R.layout.item_shelf_mode_grid, null));
                break;
        }
        return shelfHolder;
    }

    @Override
    public void onBindViewHolder(ShelfHolder holder, int position) {
        ShelfData shelfData = getShelfData(position);

        // bindItemUI runs before updateItemUI because the grid holder's bindItemUI hides the
        // delete button and updateItemUI then shows it in edit mode; swapped, the button would
        // stay hidden.
        holder.bindItemUI(shelfData);
        holder.updateItemUI(mIsInEditModel);

        // Skipped when the holder already holds an equal item, for example after
        // notifyDataSetChanged on an unchanged list, so its loaded cover stays.
        if (!holder.isShelfDataEqual(shelfData)) {
            holder.bindShelfData(shelfData);
            holder.bindShelfListener(mOnShelfListener);
            // Runs after bindShelfData so the equality check inside passes; it replaces the
            // previous item's cover with the placeholder before the listener loads the new one.
            holder.updateShelfCover(shelfData, mTransparentCover);
            holder.bindShelfCover();
        }
    }

    /**
     * Move；
     */
    public void onItemMove(int fromPosition, int toPosition) {
        if (mShelfDatas != null) {
            // Exchanges only the two entries: moving 1 to 2 on [a, b, c] gives [a, c, b].
            Collections.swap(mShelfDatas, fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
        }
    }

    /**
     * 删除；
     */
    public void onItemDismiss(int position) {
        if (mShelfDatas != null) {
            // Throws for a position outside the list; later items shift down by one, which
            // notifyItemRemoved animates.
            mShelfDatas.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * 选中时；
     */
    public void onItemSelected(ShelfHolder shelfHolder) {
        if (shelfHolder != null) {
            shelfHolder.select();
        }
    }

    /**
     * 清除选中；
     */
    public void onItemClear(ShelfHolder shelfHolder) {
        if (shelfHolder != null) {
            shelfHolder.clear();
        }
    }

    /**
     * 图书列表风格UI封装；
     */
    class ShelfListHolder<ShelfData extends ShelfItem> extends ShelfHolder<ShelfData> {

        private ImageView mBookCover;
        private View mBookNew;
        private TextView mBookName;

        private View mAuthorDetail;
        private TextView mAuthorName;

        private View mHistoryDetail;
        private TextView mHistoryChapterName;

        private View mUpdateDetail;
        private TextView mUpdateChapterName;

        public ShelfListHolder(View itemView) {
            super(itemView);

            // The whole row takes clicks and long clicks, both handled by ShelfHolder.
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            mBookCover = (ImageView) itemView.findViewById(R.id.book_cover);
            mBookNew = itemView.findViewById(R.id.book_new);
            mBookName = (TextView) itemView.findViewById(R.id.book_name);

            mAuthorDetail = itemView.findViewById(R.id.author_detail);
            mAuthorName = (TextView) itemView.findViewById(R.id.author_name);

            mHistoryDetail = itemView.findViewById(R.id.history_detail);
            mHistoryChapterName = (TextView) itemView.findViewById(R.id.history_chapter_name);

            mUpdateDetail = itemView.findViewById(R.id.update_detail);
            mUpdateChapterName = (TextView) itemView.findViewById(R.id.update_chapter_name);
        }

        void bindItemUI(ShelfData data) {
            mBookNew.setVisibility(data.isNew() ? View.GONE : View.VISIBLE);
            mBookName.setText(data.getBookName());

            // INVISIBLE rather than GONE keeps the row's layout the same with or without an
            // author.
            mAuthorDetail.setVisibility(!TextUtils.isEmpty(data.getAuthorName())
                    ? View.VISIBLE : View.INVISIBLE);
            mAuthorName.setText(data.getAuthorName());

            mHistoryChapterName.setText(data.getHistoryChapterName());
            mUpdateChapterName.setText(data.getUpdateChapterName());

            // A non-empty update chapter takes the slot over the last-read chapter; the history
            // line shows only when there is no update and its own name is non-empty.
            if (!TextUtils.isEmpty(data.getUpdateChapterName())) {
                mUpdateDetail.setVisibility(View.VISIBLE);
                mHistoryDetail.setVisibility(View.INVISIBLE);
            } else {
                mUpdateDetail.setVisibility(View.INVISIBLE);
                mHistoryDetail.setVisibility(!TextUtils.isEmpty(data.getHistoryChapterName())
                        ? View.VISIBLE : View.INVISIBLE);
            }
        }

        void updateItemUI(boolean isInEditModel) {
        }

        @Override
        public void updateShelfCover(ShelfData data, Drawable cover) {
            if (isShelfDataEqual(data)) {
                mBookCover.setImageDrawable(cover);
            }
        }

        @Override
        void select() {
        }

        @Override
        void clear() {
        }
    }

    /**
     * 图书网格风格UI封装；
     */
    class ShelfGridHolder<ShelfData extends ShelfItem> extends ShelfHolder<ShelfData> {

        private ImageView mBookCover;
        private TextView mBookName;
        private View mBookDelete;
        private TextView mBookTips;
        private ImageView mBookNew;

        public ShelfGridHolder(View itemView) {
            super(itemView);

            mBookName = (TextView) itemView.findViewById(R.id.book_name);

            mBookCover = (ImageView) itemView.findViewById(R.id.book_cover);
            // Only the cover takes clicks and long clicks here, not the whole cell; the delete
            // button gets its own click.
            mBookCover.setOnClickListener(this);
            mBookCover.setOnLongClickListener(this);

            mBookDelete = itemView.findViewById(R.id.book_delete);
            mBookDelete.setOnClickListener(this);

            mBookTips = (TextView) itemView.findViewById(R.id.book_tips);
            mBookNew = (ImageView) itemView.findViewById(R.id.book_new);
        }

        void bindItemUI(ShelfData data) {
            mBookName.setText(data.getBookName());

            // Hidden on every bind; updateItemUI, called right after, shows it again in edit mode.
            mBookDelete.setVisibility(View.INVISIBLE);
            mBookTips.setText(data.getTips());

            mBookTips.setVisibility(!TextUtils.isEmpty(data.getTips()) ? View.VISIBLE : View.INVISIBLE);
            mBookNew.setVisibility(data.isNew() ? View.GONE : View.VISIBLE);
        }

        void updateItemUI(boolean isInEditModel) {
            mBookDelete.setVisibility(isInEditModel ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public void onClick(View v) {
            // The delete button goes to onDelClick, every other click to the normal click path.
            if (R.id.book_delete == v.getId()) {
                onDelClick();
            } else {
                super.onClick(v);
            }
        }

        @Override
        public void updateShelfCover(ShelfData data, Drawable cover) {
            // Drops a cover meant for an item this cell no longer shows.
            if (isShelfDataEqual(data)) {
                mBookCover.setImageDrawable(cover);
            }
        }

        @Override
        void select() {
        }

        @Override
        void clear() {
        }
    }
}
