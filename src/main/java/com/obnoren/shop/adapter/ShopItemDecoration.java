package com.obnoren.shop.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.obnoren.protocol.action.item.Form3Item;
import com.obnoren.protocol.action.item.Form5Item;
import com.obnoren.protocol.form.FormEvents;
import com.obnoren.protocol.form.FormGroup;
import com.obnoren.protocol.form.FormItem;
import com.obnoren.protocol.binary.FormEntity;
import com.obnoren.shop.R;

/**
 * Draws the list dividers and reserves their space. The divider and its extent are chosen from
 * each row's FormItem, looked up by adapter position. The bottom-height cases in getItemOffsets
 * (5, 9, 16, 19/23, 27) mirror those in drawVerticalDivider. Changing one without the other leaves
 * a blank gap or a divider hidden under the next row.
 */
public class ShopItemDecoration extends RecyclerView.ItemDecoration implements FormEvents {
    private FormDataSource mFormAdapter;
    private Drawable mDivider;
    private Drawable mExtraDivider;
    private Drawable mReplyDivider;
    private Drawable mWhiteBGDivider;
    private int mDividerInsetWidth;
    private int mDividerTabHomeInsetHeight;
    private int mDividerTabDetailInsetWidth;
    private int mDividerTabDetailInsetHeight;

    /**
     * The drawables and insets are loaded once here and shared by every row, so each setBounds
     * call overwrites the previous row's bounds.
     */
    public ShopItemDecoration(Context context, @NonNull FormDataSource formAdapter) {
        mFormAdapter = formAdapter;
        mDivider = context.getResources().getDrawable(R.drawable.shop_list_divider);
        mExtraDivider = context.getResources().getDrawable(R.drawable.shop_extra_list_divider);
        mReplyDivider = context.getResources().getDrawable(R.drawable.shop_reply_list_divider);
        // A plain white fill painted under an inset divider, so the trimmed ends show white.
        mWhiteBGDivider = new ColorDrawable(Color.WHITE);
        mDividerInsetWidth = context.getResources().getDimensionPixelOffset(R.dimen.list_shop_divider_inset_width);
        mDividerTabHomeInsetHeight = context.getResources().getDimensionPixelOffset(R.dimen.list_shop_divider_tab_home_inset_width);
        mDividerTabDetailInsetWidth = context.getResources().getDimensionPixelOffset(R.dimen.list_shop_divider_tab_detail_inset_width);
        mDividerTabDetailInsetHeight = context.getResources().getDimensionPixelOffset(R.dimen.list_shop_divider_tab_detail_inset_height);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {

    }

    /**
     * Both passes run in onDraw, which paints beneath the child views. That is why the offsets
     * from getItemOffsets must leave room for the strips.
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        drawHorizontalDivider(c, parent);
        drawVerticalDivider(c, parent);
    }

    /**
     * Compares formChild.getPosition() with the group's child count minus the last child's
     * getColumnCount() value. With includeHeaderInBulletin, if the last child's getViewType() differs
     * from formChild's, the second-to-last child is used and the count drops by one. Example: 7
     * children, last child getColumnCount() 2, no offset, so it returns true once getPosition() >= 5.
     * The group needs at least one child, or two when the fallback applies.
     */
    private boolean isCardLastRaw(FormItem formChild, boolean includeHeaderInBulletin) {
        boolean rtv = true;
        FormGroup formGroup = formChild.getGroup();
        int groupSize = formGroup.getItemCount();
        int offset = 0;

        FormItem lastBottom = formGroup.getItem(groupSize - 1);
        if (includeHeaderInBulletin && lastBottom.getViewType() != formChild.getViewType()) {
            lastBottom = formGroup.getItem(groupSize - 2);
            offset = 1;
        }

        if (formChild.getPosition() >= (groupSize - offset - lastBottom.getColumnCount())) {
            rtv = true;
        } else {
            rtv = false;
        }
        return rtv;
    }

    /**
     * Draws a strip below each attached child, spanning from its left margin edge to its right
     * margin edge, with the chosen divider's height. The switch on getViewType() can collapse the
     * strip to zero height (bottom = top) or trim its ends.
     */
    private void drawVerticalDivider(Canvas c, RecyclerView parent) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            Drawable extraBitmap = null;
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int position = parent.getChildViewHolder(child).getAdapterPosition();
            FormItem formChild = mFormAdapter.getFormChild(position);

            // Precedence: the title-bar extra divider, then the reply divider, then the default.
            Drawable divider = mExtraDivider;
            if (formChild == null) {
                divider = mDivider;
            } else if (showTitleBarExtra(formChild, position)) {
                divider = mExtraDivider;
            } else if (showReplyDivider(formChild, position)) {
                divider = mReplyDivider;
            } else {
                divider = mDivider;
            }
            int left = child.getLeft() - params.leftMargin;
            int top = child.getBottom() + params.bottomMargin;
            int right = child.getRight() + params.rightMargin;
            // Setting bottom equal to top in a case below gives the strip zero height, so nothing
            // shows.
            int bottom = top + divider.getIntrinsicHeight();

            switch (formChild == null ? -1 : formChild.getViewType()) {
                case 2:
                case 6:
                case 25:
                case 26: {
                    // A null next child keeps the full-width divider.
                    FormItem nextChild = mFormAdapter.getFormChild(position + 1);
                    if (nextChild != null) {
                        switch (nextChild.getViewType()) {
                            case 16:
                                // The ends are trimmed only when the following row has
                                // getViewType() 16 and getColumnCount() above 1.
                                if (nextChild.getColumnCount() > 1) {
                                    left = left + mDividerInsetWidth;
                                    right = right - mDividerInsetWidth;
                                }
                                break;
                        }
                    }
                }
                break;
                case 5: {
                    bottom = top;
                }
                break;
                case 9:
                    if (formChild.getColumnCount() > 1) {
                        boolean lastRaw = isCardLastRaw(formChild, true);
                        if (!lastRaw) {
                            bottom = top;
                        }
                    }
                    break;
                case 15: {
                    if (formChild.getColumnCount() > 1 && !isCardLastRaw(formChild, true)) {
                        // subKey is getOrdinal() modulo getColumnCount(). A subKey of 0 trims only the left
                        // end, and getColumnCount() - 1 trims only the right. Example: with getColumnCount()
                        // 3, ordinal 6 gives 0 (left trim), ordinal 7 gives 1 (no trim), and ordinal 8 gives 2
                        // (right trim).
                        int subKey = formChild.getOrdinal() % formChild.getColumnCount();
                        left = left + (subKey == 0 ? mDividerTabDetailInsetWidth : 0);
                        right = right - (subKey == formChild.getColumnCount() - 1 ? mDividerTabDetailInsetWidth : 0);
                    }
                }
                break;
                case 16: {
                    if (formChild.getColumnCount() > 1) {
                        boolean lastRaw = isCardLastRaw(formChild, true);
                        if (lastRaw) {
                            // bottom is recomputed because it was derived from the earlier
                            // divider's height.
                            divider = mExtraDivider;
                            bottom = top + divider.getIntrinsicHeight();
                        }
                    }
                }
                break;
                case 19:
                case 23: {
                    // Zero height when the next row's getViewType() is one listed below, or is
                    // 14/20 with getColumnCount() equal to 1.
                    FormItem nextChild = mFormAdapter.getFormChild(position + 1);
                    if (nextChild != null) {
                        switch (nextChild.getViewType()) {
                            case 2:
                            case 5:
                            case 6:
                            case 10:
                            case 12:
                            case 13:
                            case 21:
                            case 25:
                            case 26:
                                bottom = top;
                                break;
                            case 14:
                            case 20:
                                if (nextChild.getColumnCount() == 1) {
                                    bottom = top;
                                }
                                break;
                        }
                    }
                }
                break;
                case 14:
                case 20: {
                    if (formChild.getColumnCount() == 1) {
                        // Applies when this row and the next are both 14/20 with getColumnCount() 1 and
                        // the next is not a dummy bulletin. A white fill spans the full width, and
                        // the divider is drawn inset on top of it.
                        FormItem nextChild = mFormAdapter.getFormChild(position + 1);
                        if (nextChild != null) {
                            boolean dummyBulletin = false;
                            switch (nextChild.getViewType()) {
                                case 14:
                                case 20:
                                    if (nextChild instanceof Form3Item) {
                                        dummyBulletin = ((Form3Item) nextChild).getForm().isDummyBulletin;
                                    }
                                    if (!dummyBulletin && nextChild.getColumnCount() == 1) {
                                        extraBitmap = mWhiteBGDivider;
                                        // The bounds are set before left and right are trimmed, so
                                        // the white fill keeps the full width.
                                        extraBitmap.setBounds(left, top, right, bottom);

                                        left = left + mDividerInsetWidth;
                                        right = right - mDividerInsetWidth;
                                    }
                                    break;
                            }
                        }
                    }
                }
                break;
                case 27: {
                    FormItem nextChild = mFormAdapter.getFormChild(position + 1);
                    // Consecutive rows with getViewType() 27 get no divider between them.
                    if (nextChild != null && nextChild.getViewType() == 27) {
                        bottom = top;
                    }
                }
                break;
            }

            // The fill is drawn first so the divider lands on top of it.
            if (extraBitmap != null) {
                extraBitmap.draw(c);
            }
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    /**
     * Draws a strip of mDivider's intrinsic width along each child's right edge, covering its
     * height including margins. A null formChild keeps the full strip.
     */
    private void drawHorizontalDivider(Canvas c, RecyclerView parent) {
        int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int position = parent.getChildViewHolder(child).getAdapterPosition();
            FormItem formChild = mFormAdapter.getFormChild(position);

            int left = child.getRight() + params.rightMargin;
            int top = child.getTop() - params.topMargin;
            int right = left + mDivider.getIntrinsicWidth();
            int bottom = child.getBottom() + params.bottomMargin;

            if (formChild != null) {
                switch (formChild.getViewType()) {
                    case 9:
                        if (formChild.getColumnCount() > 1) {
                            // Zero width, so case 9 rows with getColumnCount() above 1 get no side
                            // strip.
                            right = left;
                        }
                        break;
                    case 15:
                        if (formChild.getColumnCount() > 1) {
                            // Shortens the strip at both ends by the tab inset.
                            top = top + mDividerTabDetailInsetHeight;
                            bottom = bottom - mDividerTabDetailInsetHeight;
                        }
                        break;
                    case 16:
                    case 17:
                        if (formChild.getColumnCount() > 1) {
                            top = top + mDividerTabHomeInsetHeight;
                            bottom = bottom - mDividerTabHomeInsetHeight;
                        }
                        break;
                }
            }
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

    /**
     * True only for getViewType() 6, 25 or 26 when the next row's getViewType() is 27.
     */
    private boolean showReplyDivider(FormItem formChild, int position) {
        if (formChild.getViewType() == 6 ||
                formChild.getViewType() == 25 ||
                formChild.getViewType() == 26) {
            FormItem next = mFormAdapter.getFormChild(position + 1);
            if (next != null) {
                if (next.getViewType() == 27) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Applies only to the last row of a group that has a title bar, checked without the header
     * fallback. It is true when the next group also has a title bar, or else when the next row is
     * getViewType() 2 with non-empty innerHtml.
     */
    private boolean showTitleBarExtra(FormItem formChild, int position) {
        boolean showExtra = false;
        FormGroup fg = formChild.getGroup();
        if (fg.isFolded()) {
            if (isCardLastRaw(formChild, false)) {
                int groupIndex = mFormAdapter.indexOfFormGroupls(fg);

                FormGroup nextFg = mFormAdapter.getFormGroup(groupIndex + 1);
                if (nextFg != null && nextFg.isFolded()) {
                    showExtra = true;
                } else {
                    showExtra = false;
                }

                if (!showExtra) {
                    FormItem nextItem = mFormAdapter.getFormChild(position + 1);
                    if (nextItem != null && nextItem.getViewType() == 2) {
                        // Rows with getViewType() 2 must be Form5Item; any other type throws
                        // ClassCastException here.
                        FormEntity.StyleForm5 form = ((Form5Item) nextItem).getForm();
                        if (form != null && !TextUtils.isEmpty(form.innerHtml)) {
                            showExtra = true;
                        }
                    }
                }
            }
        }
        return showExtra;
    }

    /**
     * Reserves mDivider's width on the right and the chosen divider's height below. The switch
     * then zeroes or replaces the bottom in the same cases that drawVerticalDivider collapses or
     * swaps.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        FormItem formChild = mFormAdapter.getFormChild(position);
        boolean lastRow, lastCol;
        int total = parent.getAdapter().getItemCount();
        // The last N positions count as the last row, where N is the final item's getColumnCount().
        // Example: 10 items with the last at 2 makes positions 8 and 9 the last row, which get
        // only a right offset.
        lastRow = position >= total - mFormAdapter.getFormChild(total - 1).getColumnCount();
        // Example: getColumnCount() 3 and ordinal 5 give 5 % 3 = 2, which is the last column, so there is
        // no right offset.
        lastCol = (formChild.getOrdinal() % formChild.getColumnCount()) == formChild.getColumnCount() - 1;
        if (lastRow) {
            outRect.set(0, 0, mDivider.getIntrinsicWidth(), 0);
        } else if (lastCol) {
            Drawable d = showTitleBarExtra(formChild, position) ? mExtraDivider : (showReplyDivider(formChild, position) ? mReplyDivider : mDivider);
            outRect.set(0, 0, 0, d.getIntrinsicHeight());
        } else {
            Drawable d = showTitleBarExtra(formChild, position) ? mExtraDivider : (showReplyDivider(formChild, position) ? mReplyDivider : mDivider);
            // The right offset always uses mDivider's width, whichever divider sets the bottom.
            outRect.set(0, 0, mDivider.getIntrinsicWidth(), d.getIntrinsicHeight());
        }

        switch (formChild.getViewType()) {

            case 5: {
                outRect.bottom = 0;
            }
            break;

            case 9:
                if (formChild.getColumnCount() > 1) {
                    outRect.right = 0;
                    boolean lastRaw = isCardLastRaw(formChild, true);
                    if (!lastRaw) {
                        outRect.bottom = 0;
                    }
                }
                break;
            case 16: {
                if (formChild.getColumnCount() > 1) {
                    boolean lastRaw = isCardLastRaw(formChild, true);
                    if (lastRaw) {
                        // Matches case 16 in drawVerticalDivider, which draws the extra divider
                        // here.
                        outRect.bottom = mExtraDivider.getIntrinsicHeight();
                    }
                }
            }
            break;
            case 19:
            case 23: {
                FormItem nextChild = mFormAdapter.getFormChild(position + 1);
                if (nextChild != null) {
                    switch (nextChild.getViewType()) {
                        case 2:
                        case 5:
                        case 6:
                        case 10:
                        case 12:
                        case 13:
                        case 21:
                        case 25:
                        case 26:
                            outRect.bottom = 0;
                            break;
                        case 14:
                        case 20:
                            if (nextChild.getColumnCount() == 1) {
                                outRect.bottom = 0;
                            }
                            break;
                    }
                }
            }
            break;
            case 27: {
                FormItem nextChild = mFormAdapter.getFormChild(position + 1);
                if (nextChild != null && nextChild.getViewType() == 27) {
                    outRect.bottom = 0;
                }
            }
            break;
        }
    }

}
