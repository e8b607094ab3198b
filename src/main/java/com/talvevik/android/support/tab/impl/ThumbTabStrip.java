/*
 * A horizontally scrolling tab container that lays tab views out in a row, draws an indicator bar
 * under the selected tab and scrolls the selected tab into view. The tab bar passes tabs through
 * wrap and then addTab, and each ScrollingTabWrapper scrolls the strip after its tab is selected.
 * updateScrollPosition records the indicator's position and offset, and onDraw reads them to place
 * the bar, possibly part way towards the next tab. Adding or removing a tab clears the measured
 * and expanded flags, so the next measure pass decides again whether the tabs should stretch.
 */
package com.talvevik.android.support.tab.impl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.talvevik.android.support.tab.TabBar;
import com.talvevik.android.support.tab.TabWrapper;

public class ThumbTabStrip extends HorizontalScrollView implements TabBar.TabContainer {

    /**
     * The child row that holds the tab views; every tab lookup, insertion and removal goes through
     * it.
     */
    private LinearTabStrip tabStrip;

    /**
     * 拉伸时每个Tab的布局参数
     */
    private LinearLayout.LayoutParams tabLayoutParams;

    /**
     * Tab变化的时候是否自动滚动
     */
    private boolean autoAnimated = true;

    /**
     * 是否已经完成onMeasure
     */
    private boolean measured;

    /**
     * Tab变化的时候滚动开始的偏移量
     */
    private int scrollOffset;

    /**
     * Tab是否拉伸填满容器
     */
    private boolean shouldExpand;

    private int indicatorColor;
    private int indicatorHeight;
    private Paint indicatorPaint;

    /**
     * Index of the tab under the indicator, -1 until updateScrollPosition accepts a position;
     * positionOffset is the fraction of the way towards the next tab that onDraw interpolates
     * with.
     */
    private int selectedPosition = -1;
    private float positionOffset = 0;
    /**
     * Set once stretching has been decided for the current tabs, so onMeasure does not redo that
     * work on every pass.
     */
    private boolean expandedApplied;

    public ThumbTabStrip(Context context) {
        super(context);
        init();
    }

    public ThumbTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ThumbTabStrip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        resetFlags();
        initViews();
    }

    private void resetFlags() {
        expandedApplied = false;
        measured = false;
        shouldExpand = false;
    }

    private void initViews() {
        // Fill-viewport stretches the tab row to at least the scroll view's width. Drawing must be
        // enabled because a ViewGroup skips onDraw by default, and the indicator would never be
        // drawn.
        super.setFillViewport(true);
        super.setWillNotDraw(false);

        tabStrip = new LinearTabStrip(getContext());
        tabStrip.setId(android.R.id.tabcontent);
        tabStrip.setOrientation(LinearLayout.HORIZONTAL);
        tabStrip.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout.LayoutParams lp_tabStrip = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        addView(tabStrip, lp_tabStrip);

        /* ---------- default values go here ---------- */
        // scrollOffset
        scrollOffset = dipToPx(getContext(), 52);
        // indicatorHeight
        indicatorHeight = dipToPx(getContext(), 3);
        // indicatorColor
        indicatorColor = 0xFF666666;
        indicatorPaint = new Paint();
        indicatorPaint.setAntiAlias(true);
        indicatorPaint.setStyle(Paint.Style.FILL);
        indicatorPaint.setColor(indicatorColor);

        // tabLayoutParams
        tabLayoutParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
    }

    private int dipToPx(Context context, float dipValue) {
        return Math.round(dipToPixels(context, dipValue));
    }

    private float dipToPixels(Context context, float dipValue) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, context.getResources().getDisplayMetrics());
    }

    /**
     * Set whether the tabs should expand to fill this container.
     */
    public void setShouldExpand(boolean shouldExpand) {
        this.shouldExpand = shouldExpand;
        requestLayout();
    }

    /**
     * Set the offset applied when scrolling to a tab
     */
    public void setScrollOffset(int scrollOffsetPixels) {
        scrollOffset = scrollOffsetPixels;
        invalidate();
    }

    /**
     * Set the height of the line drawn below the active tab
     */
    public void setIndicatorHeight(int indicatorLineHeight) {
        indicatorHeight = indicatorLineHeight;
        invalidate();
    }

    /**
     * Set the color for the line be drawn below the active tab
     */
    public void setIndicatorColor(int indicatorColor) {
        this.indicatorColor = indicatorColor;
        indicatorPaint.setColor(indicatorColor);
        invalidate();
    }

    /**
     * 是否自动滚动
     *
     * @param animated
     */
    public void setAutoAnimated(boolean animated) {
        autoAnimated = animated;
    }

    /**
     * 设置divider显示方式
     *
     * @param showDividers
     */
    public void setShowDividers(int showDividers) {
        tabStrip.setShowDividers(showDividers);
    }

    /**
     * 设置divider的Drawable<br/>
     *
     * @param divider
     */
    public void setDividerDrawable(Drawable divider) {
        tabStrip.setDividerDrawable(divider);
    }

    /**
     * 设置divider的padding
     *
     * @param padding
     */
    public void setDividerPadding(int padding) {
        tabStrip.setDividerPadding(padding);
    }

    @Override
    public TabBar.Tab wrap(TabBar.Tab tab) {
        return new ScrollingTabWrapper(tab);
    }

    /**
     * 由ThumbTabStrip装饰添加一个tab
     *
     * @param tab
     * @param position
     */
    @Override
    public void addTab(TabBar.Tab tab, int position) {
        expandedApplied = false;
        measured = false;
        tabStrip.addTab(tab, position);
    }

    /**
     * 由ThumbTabStrip装饰移除一个tab
     *
     * @param tab
     */
    @Override
    public View removeTabView(TabBar.Tab tab) {
        expandedApplied = false;
        measured = false;
        return tabStrip.removeTabView(tab);
    }

    /**
     * 由ThumbTabStrip装饰获取一个tab view
     *
     * @param tab
     */
    @Override
    public View getTabView(TabBar.Tab tab) {
        return tabStrip.getTabView(tab);
    }

    /**
     * 滚动到指定位置，并记录指示器的位置
     */
    public void updateScrollPosition(int position, float positionOffset) {
        int tabCount = tabStrip.getTabCount();
        if (tabCount == 0 || position < 0 || position >= tabCount) {
            return;
        }
        this.selectedPosition = position;
        this.positionOffset = positionOffset;
        // The target is the tab's left edge plus offset times its width, pulled back by
        // scrollOffset except at position 0 with no offset, so the first tab scrolls to its own
        // left edge. Example: left 300, width 100, offset 0.5 and scrollOffset 104 give 300 + 50 -
        // 104 = 246.
        int selectedOffset = 0;
        if (tabCount > position) {
            selectedOffset = (int) (positionOffset * tabStrip.getTabViewAt(position).getWidth());
        }
        int scrollX = tabStrip.getTabViewAt(position).getLeft() + selectedOffset;
        if (position > 0 || selectedOffset > 0) {
            scrollX = scrollX - scrollOffset;
        }
        // Skips scrollTo when the view is already at the target.
        if (scrollX != getScrollX()) {
            scrollTo(scrollX, 0);
        }
        // Update selection indicator coordinates.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure runs first so the tab views have measured widths to add up.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        measured = true;

        // Stretches only when asked to and when the width is bounded; with UNSPECIFIED there is no
        // width to fill.
        if (shouldExpand && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {// MeasureSpec.UNSPECIFIED in a scroll view!!
            if (!expandedApplied) {
                // recalculate sizes
                int count = tabStrip.getTabCount();
                int totalWidth = 0;
                for (int i = 0; i < count; i++) {
                    totalWidth += tabStrip.getTabViewAt(i).getMeasuredWidth();
                }
                // Returning without setting expandedApplied lets a later pass try again once the
                // tabs and this view have real widths.
                if (totalWidth <= 0 || getMeasuredWidth() <= 0) {
                    return;
                }
                // Tabs stretch only when their natural widths fit: three 80 px tabs in a 300 px
                // view get equal weights, while four 100 px tabs keep their widths and scroll.
                // Setting layout params requests another layout, in which the weighted widths take
                // effect.
                if (totalWidth <= getMeasuredWidth()) {
                    for (int i = 0; i < count; i++) {
                        tabStrip.getTabViewAt(i).setLayoutParams(tabLayoutParams);
                    }
                }
                expandedApplied = true;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int height = getHeight();
        // Draw the selection partway between the tabs
        int count = tabStrip.getTabCount();
        // Nothing is drawn in the layout editor or without tabs; a missing view for
        // selectedPosition also skips the bar.
        if (isInEditMode() || count == 0) {
            return;
        }

        View selectedTitle = tabStrip.getTabViewAt(selectedPosition);
        if (selectedTitle == null) {
            return;
        }

        float lineLeft = selectedTitle.getLeft();
        float lineRight = selectedTitle.getRight();

        // Example: an offset of 0.25 from a tab spanning 0 to 100 towards one spanning 100 to 250
        // draws the bar from 25 to 137.5.
        if (positionOffset > 0.f && selectedPosition < (count - 1)) {
            // draw the line in between the tabs
            View nextTitle = tabStrip.getTabViewAt(selectedPosition + 1);
            float nextLineLeft = nextTitle.getLeft();
            float nextLineRight = nextTitle.getRight();

            lineLeft = (positionOffset * nextLineLeft + (1.0f - positionOffset) * lineLeft);
            lineRight = (positionOffset * nextLineRight + (1.0f - positionOffset) * lineRight);
        }

        canvas.drawRect(lineLeft, height - indicatorHeight, lineRight, height, indicatorPaint);
    }

    /**
     * Non-static so it can read autoAnimated and measured and call updateScrollPosition on the
     * enclosing strip; the scroll follows the delegated selection, after the bar has updated its
     * state.
     */
    class ScrollingTabWrapper extends TabWrapper {

        public ScrollingTabWrapper(TabBar.Tab wrapped) {
            super(wrapped);
        }

        @Override
        public void selectWithoutData(boolean select) {
            super.selectWithoutData(select);
            scrollToSelected();
        }

        @Override
        public <T> void select(boolean select, T data) {
            super.select(select, data);
            scrollToSelected();
        }

        /**
         * Because && binds tighter than ||, this returns for a disabled tab, or when
         * auto-scrolling is off and the strip is already measured. Before the first measure the
         * scroll is deferred to the next global layout whatever autoAnimated says, and the
         * listener removes itself so it runs only once.
         */
        private void scrollToSelected() {
            if (!isEnabled() || !autoAnimated && measured) {
                return;
            }
            if (measured) {
                final int position = getIndex();
                updateScrollPosition(position, 0);
            } else {
                getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        final int position = getIndex();
                        updateScrollPosition(position, 0);
                    }
                });
            }
        }
    }
}
