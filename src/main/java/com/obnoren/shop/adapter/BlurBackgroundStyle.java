/*
 * Supplies the insets, height and top margin of a blurred background for a chosen screen area.
 * create maps a BlurStyleType to one of four private implementations, and callers then read these
 * values from the instance it returns. The Context-backed styles read each value from a dimension
 * resource on every call, with nothing cached. The fallback style returns zeros and an empty Rect.
 */
package com.obnoren.shop.adapter;

import android.content.Context;
import android.graphics.Rect;

import com.obnoren.shop.R;

public abstract class BlurBackgroundStyle {

    /**
     * Each call builds a new instance, and a null styleType makes the enum switch throw
     * NullPointerException.
     */
    public static BlurBackgroundStyle create(Context context, BlurStyleType styleType) {
        // This default is kept for any value without a case, which includes BOOK_DETAIL_TAB.
        BlurBackgroundStyle style = new NoBlurStyle();
        switch (styleType) {
            case USER_HEADER:
                style = new UserHeaderBlurStyle(context);
                break;
            case USER_HEADER_TAB:
                style = new UserHeaderTabBlurStyle(context);
                break;
            case BOOK_DETAIL:
                style = new BookDetailBlurStyle(context);
                break;
        }
        return style;
    }

    /**
     * Left, top, right and bottom insets in pixels; every implementation returns a new Rect on
     * each call.
     */
    public abstract Rect getBlurInsets();

    /**
     * Height in pixels; the fallback style returns zero.
     */
    public abstract int getBlurHeight();

    public abstract int getBlurMarginTop();

    /**
     * Fallback style whose insets, height and top margin are all zero.
     */
    static private class NoBlurStyle extends BlurBackgroundStyle {

        @Override
        public Rect getBlurInsets() {
            Rect rect = new Rect();
            rect.setEmpty();
            return rect;
        }

        @Override
        public int getBlurHeight() {
            return 0;
        }

        @Override
        public int getBlurMarginTop() {
            return 0;
        }
    }

    static private class BookDetailBlurStyle extends BlurBackgroundStyle {
        /**
         * Held for the resource lookups, which run on every getter call rather than once at
         * construction.
         */
        private Context context;
        public BookDetailBlurStyle(Context context) {
            this.context = context;
        }

        @Override
        public Rect getBlurInsets() {
            Rect rect = new Rect();
            rect.setEmpty();
            return rect;
        }

        @Override
        public int getBlurHeight() {
            return context.getResources().getDimensionPixelOffset(R.dimen.shop_book_detail_blurbg_height);
        }

        @Override
        public int getBlurMarginTop() {
            return context.getResources().getDimensionPixelOffset(R.dimen.shop_book_detail_blurbg_margin_top);
        }

    }

    static private class UserHeaderBlurStyle extends BlurBackgroundStyle {
        private Context context;
        public UserHeaderBlurStyle(Context context) {
            this.context = context;
        }

        @Override
        public Rect getBlurInsets() {
            // Each inset is a dimension resource converted to whole pixels by truncation, passed
            // in the left, top, right, bottom order that Rect.set expects.
            Rect rect = new Rect();
            rect.set(
                    context.getResources().getDimensionPixelOffset(R.dimen.shop_user_header_blurbg_inset_left),
                    context.getResources().getDimensionPixelOffset(R.dimen.shop_user_header_blurbg_inset_top),
                    context.getResources().getDimensionPixelOffset(R.dimen.shop_user_header_blurbg_inset_right),
                    context.getResources().getDimensionPixelOffset(R.dimen.shop_user_header_blurbg_inset_bottom));
            return rect;
        }

        @Override
        public int getBlurHeight() {
            return context.getResources().getDimensionPixelOffset(R.dimen.shop_user_header_blurbg_height);
        }

        @Override
        public int getBlurMarginTop() {
            return context.getResources().getDimensionPixelOffset(R.dimen.shop_user_header_blurbg_margin_top);
        }

    }

    static private class UserHeaderTabBlurStyle extends BlurBackgroundStyle {
        private Context context;
        public UserHeaderTabBlurStyle(Context context) {
            this.context = context;
        }

        @Override
        public Rect getBlurInsets() {
            // Same steps as UserHeaderBlurStyle, using the tab variants of the four inset
            // resources.
            Rect rect = new Rect();
            rect.set(
                    context.getResources().getDimensionPixelOffset(R.dimen.shop_user_header_tab_blurbg_inset_left),
                    context.getResources().getDimensionPixelOffset(R.dimen.shop_user_header_tab_blurbg_inset_top),
                    context.getResources().getDimensionPixelOffset(R.dimen.shop_user_header_tab_blurbg_inset_right),
                    context.getResources().getDimensionPixelOffset(R.dimen.shop_user_header_tab_blurbg_inset_bottom));
            return rect;
        }

        @Override
        public int getBlurHeight() {
            return context.getResources().getDimensionPixelOffset(R.dimen.shop_user_header_tab_blurbg_height);
        }

        @Override
        public int getBlurMarginTop() {
            return context.getResources().getDimensionPixelOffset(R.dimen.shop_user_header_tab_blurbg_margin_top);
        }

    }

    /**
     * create accepts BOOK_DETAIL_TAB but maps it to the zero-valued fallback.
     */
    public enum BlurStyleType {
        BOOK_DETAIL,
        BOOK_DETAIL_TAB,
        USER_HEADER,
        USER_HEADER_TAB,
    }

}
