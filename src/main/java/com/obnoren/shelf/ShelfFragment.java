/*
 * Runs a bookshelf screen: a collapsible history banner (a ViewPager inside an AppBarLayout) sits
 * above a RecyclerView of shelf items, which switches between a three-column grid and a full-width
 * list. onViewCreated builds the views, adapters and listeners, so most other methods check their
 * fields for null and do nothing before it has run. One edit-mode flag is shared by the adapter,
 * the toolbar buttons and the touch helper. Entering edit mode collapses and locks the banner, and
 * leaving it unlocks the banner again. Subclasses do the data-side work (sorting, saving moves and
 * deletions, loading covers, folder and storage queries), and navigation requests go to a
 * ShelfNavigator.
 */
package com.obnoren.shelf;

import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talvevik.android.support.recyclerview.decor.FlexibleItemDecoration;
import com.obnoren.app.EventBusFragment;
import com.obnoren.dialog.CommonDialog;
import com.obnoren.protocol.image.ImageProtocol;
import com.obnoren.util.AppInfoUtils;

import java.util.Arrays;
import java.util.List;

public abstract class ShelfFragment<HistoryData extends HistoryItem, ShelfData extends ShelfItem> extends EventBusFragment implements HistoryListener<HistoryData>, ShelfListener<ShelfData> {
    
    /**
     * The static block sorts this array because obtainStyledAttributes expects ascending attribute
     * ids. Each attribute's index in the returned TypedArray is then found with binarySearch
     * instead of being taken as its declared position.
     */
    private final static int[] ATTRS = { R.attr.homeAsUpIndicator, R.attr.actionBarSize };
    /**
     * Both isLongPressDragEnabled and isItemViewSwipeEnabled need this flag and edit mode together
     * before ItemTouchHelper offers a drag or a swipe.
     */
    private final static boolean SENIOR_EDIT_MODE = false;
    
    static {
        Arrays.sort(ATTRS);
    }
    
    /**
     * Must be called before onViewCreated, or the history pager is never registered as an ignored
     * view. The other navigation actions read the field at click time and quietly do nothing while
     * it is null.
     */
    public final void setShelfCallBack(ShelfNavigator shelfCallBack) {
        mShelfCallback = shelfCallBack;
    }
    
    // state
    private boolean mIsInEditModel = false;
    /**
     * Stays true unless the shelf list is being dragged or is settling. It is passed to
     * processBookCover as resetUI, so covers bound during a scroll get false and are bound again
     * once scrolling stops.
     */
    private boolean mIsIdle = true;
    
    // action bar
    private AppBarLayout mAppBar;
    private ShelfBehavior mAppBarBehavior;
    private Toolbar mToolbar;
    private ImageView mAvatarView;
    private View mHintRed;
    private TextView mTitleView;
    private ImageView mOverflow;
    private View mComplete;
    private Drawable mTransparentDrawable; // for transparent
    private Drawable mUpLevelDrawable; // for up
    private int mActionBarSize; // for overflow menu
    /**
     * Set on the toolbar only when updateLeftIcon is told it is not at the root folder.
     */
    private View.OnClickListener mOnNavigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            goBack();
        }
    };
    /**
     * Avatar and overflow taps are ignored in edit mode, and the complete button works only in
     * edit mode. So the toolbar cannot open menus while items are being edited, and leaving
     * through complete also re-enables the history banner.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.avatar) {
                if (!isInEditModel()) { // not edit model
                    showLeftMenu();
                }
            } else if (v.getId() == R.id.overflow) {
                if (!isInEditModel()) {// not edit model
                    showOverflowUI();
                }
            } else if (v.getId() == R.id.complete) {
                if (isInEditModel()) {
                    exitEditModel(true);
                }
            } else if (v.getId() == R.id.shelf_guide_shop) {
                showShopUI();
            } else if (v.getId() == R.id.shelf_guide_ftp) {
                showFtpUI();
            }
        }
    };
    
    // history
    private ViewPager mHistoryViewPager;
    private HistoryPagerAdapter<HistoryData> mHistoryAdapter;
    
    // shelf
    private GridLayoutManager mShelfGridLayoutManager;
    private LinearLayoutManager mShelfLinearLayoutManager;
    private RecyclerView mShelfRecyclerView;
    private ShelfAdapter<ShelfData> mShelfAdapter;
    private View mShelfNoBook;
    private RecyclerView.OnScrollListener mOnShelfScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }
        
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            switch (newState) {
            case RecyclerView.SCROLL_STATE_IDLE: { // 静止
                mIsIdle = true;
                // When scrolling stops, each visible child whose holder is a ShelfHolder is asked
                // to bind its cover again. This catches up covers that were processed with resetUI
                // false during the scroll. Views that are off screen are not touched here.
                final int childCount = recyclerView.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    final View itemView = recyclerView.getChildAt(i);
                    final RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(itemView);
                    if (viewHolder == null || !(viewHolder instanceof ShelfHolder)) {
                        continue;
                    }
                    final ShelfHolder<?> shelfHolder = (ShelfHolder<?>) viewHolder;
                    shelfHolder.bindShelfCover(); // 刷新
                }
                break;
            }
            case RecyclerView.SCROLL_STATE_DRAGGING: { // 正在被外部拖拽,一般为用户正在用手指滚动
                mIsIdle = false;
                break;
            }
            case RecyclerView.SCROLL_STATE_SETTLING: { // 自动滚动开始
                mIsIdle = false;
                break;
            }
            }
        }
    };
    private ItemTouchHelper.Callback mItemTouchHelperCallback = new ItemTouchHelper.Callback() {
        @Override
        public boolean isLongPressDragEnabled() {
            return SENIOR_EDIT_MODE && isInEditModel();
        }
        
        @Override
        public boolean isItemViewSwipeEnabled() {
            return SENIOR_EDIT_MODE && isInEditModel();
        }
        
        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            // Tells the adapter when a drag or swipe starts so it can mark the held item. The idle
            // state, which can arrive with a null holder, falls through and is matched by
            // clearView below.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder != null && viewHolder instanceof ShelfHolder) {//ACTION_STATE_SWIPE/ACTION_STATE_DRAG
                final ShelfHolder<?> shelfHolder = (ShelfHolder<?>) viewHolder;
                if (mShelfAdapter != null) {
                    mShelfAdapter.onItemSelected(shelfHolder);
                }
            }
        }
        
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // In grid mode items can be dragged in all four directions and cannot be swiped. In
            // list mode they can be dragged vertically and swiped horizontally, with START and END
            // following the layout direction.
            return !ShelfPreferences.isListMode(getActivity()) ? makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0) : makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
        }
        
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            boolean resutl = false;
            if (mShelfAdapter != null) {
                // Positions are read before onItemMove reorders the adapter, and the same pair
                // goes to processItemMove so the subclass can save the change. Returning false
                // when there is no adapter tells ItemTouchHelper that no move happened.
                final int oldPosition = source.getAdapterPosition();
                final int newPosition = target.getAdapterPosition();
                mShelfAdapter.onItemMove(oldPosition, newPosition);
                processItemMove(oldPosition, newPosition);
                resutl = true;
            }
            return resutl;
        }
        
        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // A swipe deletes through the same subclass hook and callback as the delete dialog, so
            // the adapter row is removed only when processItemDismiss calls back.
            final int posisiton = viewHolder.getAdapterPosition();
            processItemDismiss(posisiton, mShelfDeleteCallback);
        }
        
        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            if (viewHolder != null && viewHolder instanceof ShelfHolder) {
                final ShelfHolder<?> shelfHolder = (ShelfHolder<?>) viewHolder;
                if(mShelfAdapter != null) {
                    mShelfAdapter.onItemClear(shelfHolder);
                }
            }
        }
    };
    /**
     * Called from processItemDismiss once a deletion is done. It removes the row at position from
     * the adapter and then rechecks whether the shelf is empty, which can show the empty hint and
     * leave edit mode.
     */
    private ShelfModeListener mShelfDeleteCallback = new ShelfModeListener() {        
        @Override
        public void onModeChanged(int position) {
            if (mShelfAdapter != null) {
                mShelfAdapter.onItemDismiss(position);
            }
            checkShelfEmpty();
        }
    };
    private ShelfNavigator mShelfCallback;
    
    // overflow menu
    private PopupWindow mOverflowMenu;
    private RadioGroup mModeRadioGroup;
    private RadioGroup mSortRadioGroup;
    
    // on create
    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shelf, container, false);
    }
    
    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // for action bar
        TypedArray typedArray = getActivity().obtainStyledAttributes(ATTRS);
        mUpLevelDrawable = typedArray.getDrawable(Arrays.binarySearch(ATTRS, R.attr.homeAsUpIndicator));
        // Uses the action_bar_size dimension when the theme defines no actionBarSize. The value is
        // used later to place the overflow popup.
        mActionBarSize = typedArray.getDimensionPixelOffset(Arrays.binarySearch(ATTRS, R.attr.actionBarSize), getResources().getDimensionPixelOffset(R.dimen.action_bar_size));
        typedArray.recycle();
        
        mTransparentDrawable = new ColorDrawable(Color.TRANSPARENT);
        
        mAppBar = (AppBarLayout) view.findViewById(R.id.appbar);
        // A custom behavior is put on the app bar so showHistoryBanner and hideHistoryBanner can
        // turn its collapsing on and off through setEnable.
        mAppBarBehavior = new ShelfBehavior();
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) mAppBar.getLayoutParams();
        params.setBehavior(mAppBarBehavior);
        mAppBar.setLayoutParams(params);
        
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // Starts in the same root-folder state that updateLeftIcon(true, ...) sets: a transparent
        // navigation icon with no click handler.
        mToolbar.setNavigationIcon(mTransparentDrawable);
        mToolbar.setNavigationOnClickListener(null);
        mAvatarView = (ImageView) view.findViewById(R.id.avatar);
        mAvatarView.setOnClickListener(mOnClickListener);
        // Shows the bundled placeholder until setAvatar is given a non-empty url.
        ImageProtocol.getInstance().loadResource(R.drawable.avatar_placeholder_small).transform(ImageProtocol.IDENTITY_TRANSFORM).into(mAvatarView);
        mHintRed = view.findViewById(R.id.hint_red);
        mTitleView = (TextView) view.findViewById(R.id.title);
        mOverflow = (ImageView) view.findViewById(R.id.overflow);
        mOverflow.setOnClickListener(mOnClickListener);
        mComplete = view.findViewById(R.id.complete);
        mComplete.setOnClickListener(mOnClickListener);
        
        // for history
        mHistoryAdapter = new HistoryPagerAdapter<HistoryData>(getActivity());
        mHistoryAdapter.setOnHistoryListener(this);
        mHistoryViewPager = (ViewPager) view.findViewById(R.id.history_viewpager);
        mHistoryViewPager.setAdapter(mHistoryAdapter);
        
        if (mShelfCallback != null) {
            // Registers the pager through addIgnoredView, which only happens if setShelfCallBack
            // was called before this point.
            mShelfCallback.addIgnoredView(mHistoryViewPager);
        }
        
        // for shelf recycler view
        mShelfNoBook = view.findViewById(R.id.shelf_no_book);
        // Hidden at first. checkShelfEmpty later shows it only when the shelf is empty and at the
        // root folder.
        mShelfNoBook.setVisibility(View.GONE);
        view.findViewById(R.id.shelf_guide_shop).setOnClickListener(mOnClickListener);
        view.findViewById(R.id.shelf_guide_ftp).setOnClickListener(mOnClickListener);
        
        mShelfGridLayoutManager = new GridLayoutManager(getActivity(), 3);
        // Overrides the default params so that list-mode rows created by this manager fill the
        // full width and wrap their height.
        mShelfLinearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false) {
            @Override
            public RecyclerView.LayoutParams generateDefaultLayoutParams() {
                return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            }
        };
        
        mShelfAdapter = new ShelfAdapter<ShelfData>(getActivity());
        // Copies the current flag, so a view rebuilt while mIsInEditModel is true starts its
        // adapter in the same mode.
        mShelfAdapter.setIsInEditModel(mIsInEditModel);
        mShelfAdapter.setOnShelfListener(this);
        
        // item decoration per view type
        final FlexibleItemDecoration.Builder builder = new FlexibleItemDecoration.Builder(getContext());
        final com.talvevik.android.support.recyclerview.decor.DividerDecor.Builder dividerBuilder = new com.talvevik.android.support.recyclerview.decor.DividerDecor.Builder(getContext()).setSkipLast(true);
        // Decors are keyed by the integers passed here. Key 1 gets a divider that skips the last
        // item, and key 2 gets a top space taken from shelf_gird_padding_top. setDrawOver draws
        // them on top of the item views.
        builder.setDecor(1, dividerBuilder.build());
        final com.talvevik.android.support.recyclerview.decor.SpaceDecor.Builder spaceBuilder = new com.talvevik.android.support.recyclerview.decor.SpaceDecor.Builder(getContext()).setTopSpaceRes(R.dimen.shelf_gird_padding_top);
        builder.setDecor(2, spaceBuilder.build());
        builder.setDrawOver(true);
        final FlexibleItemDecoration itemDecoration = builder.build();
        
        mShelfRecyclerView = (RecyclerView) view.findViewById(R.id.shelf_recycler_view);
        mShelfRecyclerView.setHasFixedSize(true);
        mShelfRecyclerView.addItemDecoration(itemDecoration);
        // Picks the layout manager from the stored mode. changeShelfMode later swaps between these
        // same two instances.
        mShelfRecyclerView.setLayoutManager(ShelfPreferences.isListMode(getActivity()) ? mShelfLinearLayoutManager : mShelfGridLayoutManager);
        mShelfRecyclerView.setAdapter(mShelfAdapter);
        mShelfRecyclerView.addOnScrollListener(mOnShelfScrollListener);
        // 附加到RecyclerView
        final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(mItemTouchHelperCallback);
        itemTouchHelper.attachToRecyclerView(mShelfRecyclerView);
    }
    
    // edit mode
    public void changeShelfMode(int shelfMode) {
        // exit edit mode
        exitEditModel(false);
        
        // 修改书架模式
        ShelfPreferences.setShelfMode(getActivity(), shelfMode);
        // 书架
        if (mShelfRecyclerView != null) {
            // Reads the mode back from preferences instead of using shelfMode, so the layout
            // always matches what isListMode reports. Edit mode was left with flag false, so the
            // banner is not re-enabled here.
            mShelfRecyclerView.setLayoutManager(ShelfPreferences.isListMode(getActivity()) ? mShelfLinearLayoutManager : mShelfGridLayoutManager);
        }
        if (mShelfAdapter != null) {
            // A full refresh, so every row is bound again under the new layout manager.
            mShelfAdapter.notifyDataSetChanged();
        }
    }
    
    public final boolean isInEditModel() {
        return mIsInEditModel;
    }
    
    public final void enterEditModel(boolean flag) {
        // Sets the flag and refreshes the adapter. When flag is true it also collapses the banner
        // and stops list scrolls from moving it. INVISIBLE keeps the overflow button's space in
        // the toolbar.
        flushEditModel(true);
        if (flag) {
            hideHistoryBanner();
        }
        if (mOverflow != null) {
            mOverflow.setVisibility(View.INVISIBLE);
        }
        if (mComplete != null) {
            mComplete.setVisibility(View.VISIBLE);
        }
    }
    
    public final void exitEditModel(boolean flag) {
        // When flag is true the banner's collapsing behavior is restored but the banner stays
        // collapsed, because showHistoryBanner is passed false.
        flushEditModel(false);
        if (flag) {
            showHistoryBanner(false);
        }
        if (mOverflow != null) {
            mOverflow.setVisibility(View.VISIBLE);
        }
        if (mComplete != null) {
            mComplete.setVisibility(View.INVISIBLE);
        }
    }
    
    private void flushEditModel(boolean flag) {
        if (mShelfAdapter != null) {
            // The flag changes only when the adapter exists, so calls made before onViewCreated
            // leave mIsInEditModel as it was and the two never disagree.
            mIsInEditModel = flag;
            mShelfAdapter.setIsInEditModel(mIsInEditModel);
            mShelfAdapter.notifyDataSetChanged();
        }
    }
    
    protected final void updateLeftIcon(boolean atRootFolder, String title) {
        if (mAvatarView != null) {
            // Away from the root, the avatar is made INVISIBLE, the up arrow calls goBack and the
            // title comes from the caller. At the root, the avatar is shown, the navigation icon
            // is transparent and does nothing, and the title is the app name.
            mAvatarView.setVisibility(atRootFolder ? View.VISIBLE : View.INVISIBLE);
        }
        if (mToolbar != null) {
            mToolbar.setNavigationIcon(atRootFolder ? mTransparentDrawable : mUpLevelDrawable);
            mToolbar.setNavigationOnClickListener(atRootFolder ? null : mOnNavigationClickListener);
        }
        if (mTitleView != null) {
            mTitleView.setText(atRootFolder ? AppInfoUtils.getAppName(getActivity()) : title);
        }
    }
    
    // data
    protected final void fillHistoryDatas(List<HistoryData> historyDatas) {
        if (mHistoryAdapter != null) {
            // Does nothing before onViewCreated, so data delivered earlier is dropped, not queued.
            mHistoryAdapter.setHistoryDatas(historyDatas);
            mHistoryAdapter.notifyDataSetChanged();
        }
    }
    
    protected final void fillShelfDatas(List<ShelfData> shelfDatas, boolean resetData) {
        if (mShelfAdapter != null) {
            mShelfAdapter.setShelfDatas(shelfDatas);
            mShelfAdapter.notifyDataSetChanged();
        }
        // Only resetData moves the list back to the first item; otherwise the scroll position is
        // kept.
        if (mShelfRecyclerView != null && resetData) {
            mShelfRecyclerView.scrollToPosition(0);// 滚动到第一项
        }
        
        // show/hide hint
        checkShelfEmpty();
    }
    
    private void checkShelfEmpty() {
        // A missing adapter counts as empty. On an empty shelf the no-book hint appears only at
        // the root folder, and edit mode is left with the banner re-enabled. exitEditModel runs
        // here even when not in edit mode, so the adapter is refreshed again.
        if (mShelfAdapter == null || mShelfAdapter.getItemCount() == 0) {
            if (mShelfNoBook != null) {
                mShelfNoBook.setVisibility(isAtRootFolder() ? View.VISIBLE : View.GONE);
            }
            exitEditModel(true);
        } else {
            if (mShelfNoBook != null) {
                mShelfNoBook.setVisibility(View.GONE);
            }
        }
    }
    
    protected void showHistoryBanner(boolean expanded) {
        if (mAppBar != null) {
            // Animates the banner to the requested state and turns the behavior and nested
            // scrolling back on, so scrolling the shelf can expand and collapse the app bar again.
            mAppBar.setExpanded(expanded, true);
        }
        if (mAppBarBehavior != null) {
            mAppBarBehavior.setEnable(true);
        }
        if (mShelfRecyclerView != null) {
            mShelfRecyclerView.setNestedScrollingEnabled(true);
        }
    }
    
    protected final void hideHistoryBanner() {
        if (mAppBar != null) {
            // Collapses the banner and turns off both the behavior and nested scrolling, so list
            // scrolls cannot pull the app bar open while editing.
            mAppBar.setExpanded(false, true);
        }
        if (mAppBarBehavior != null) {
            mAppBarBehavior.setEnable(false);
        }
        if (mShelfRecyclerView != null) {
            mShelfRecyclerView.setNestedScrollingEnabled(false);
        }
    }
    
    protected final void notifyShelfAdapter() {
        if (mShelfAdapter != null) {
            mShelfAdapter.notifyDataSetChanged();
        }
    }
    
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    // on resume
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        // exit edit model
        if (isInEditModel()) {
            // Edit mode does not outlast the screen: pausing leaves it and restores the banner.
            exitEditModel(true);
        }
    }
    
    // listener
    
    @Override
    public final void onLongClick(ShelfHolder<ShelfData> holder, int position, ShelfData shelfData) {
        // In list mode a long press opens the delete dialog at once. In grid mode it only enters
        // edit mode and hides the banner, and further long presses while editing do nothing.
        if (ShelfPreferences.isListMode(getActivity())) { // list mode
            onDelClick(holder, position, shelfData);
        } else { // grid mode
            if (!isInEditModel()) {
                enterEditModel(true);
            }
        }
    }
    
    @Override
    public final void onDelClick(ShelfHolder<ShelfData> holder, final int position, final ShelfData shelfData) {
        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(getActivity());
        builder.setTitle(R.string.shelf_delete_hint);
        int resId = R.string.shelf_delete_book_tips;
        // The message is chosen in order of priority. A hidden item gets the folder text even if
        // it is also pinned, a pinned item gets the online-book text, and anything else gets the
        // plain book text.
        if (shelfData.isHidden()) {
            resId = R.string.shelf_delete_folder_tips;
        } else if (shelfData.isPinned()) {
            resId = R.string.shelf_delete_online_book_tips;
        }
        builder.setMessage(resId);
        builder.setPositiveButton(R.string.opt_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // position is captured when the dialog opens and is passed unchanged to
                // processItemDismiss when the user confirms.
                processItemDismiss(position, mShelfDeleteCallback);
            }
        });
        builder.setNegativeButton(R.string.opt_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // nothing
            }
        });
        builder.show();
    }
    
    /**
     * Called after a sort change from the popup and from restoreSetting. In both cases the new
     * sort code is already stored when it runs.
     */
    protected abstract void reSort();
    
    /**
     * Runs after the adapter has already applied the move, with the positions from before the
     * move.
     */
    protected abstract void processItemMove(int fromPosition, int toPosition);
    
    /**
     * The adapter row is removed only through callback.onModeChanged, so it disappears only if the
     * implementation calls it.
     */
    protected abstract void processItemDismiss(int position, ShelfModeListener callback);
    
    /**
     * resetUI is the value of mIsIdle at the moment of the call.
     */
    protected abstract void processBookCover(ShelfHolder<ShelfData> holder, int position, ShelfData shelfData, boolean resetUI);
    
    protected abstract void processBookCover(HistoryHolder<HistoryData> holder, int position, HistoryData historyData);
    
    @Override
    public final void onProcessCover(ShelfHolder<ShelfData> holder, int position, ShelfData shelfData) {
        // mIsIdle becomes resetUI, which is false while the list is dragging or settling.
        processBookCover(holder, position, shelfData, mIsIdle);
    }
    
    @Override
    public final void onProcessCover(HistoryHolder<HistoryData> holder, int position, HistoryData historyData) {
        processBookCover(holder, position, historyData);
    }
    
    // on overflow
    
    private void showLeftMenu() {
        if (mShelfCallback != null) {
            mShelfCallback.onMenuClicked(true);
        }
    }
    
    private void showOverflowUI() {
        // The popup is built once and reused. The radio groups are checked from preferences before
        // their listener is attached, so the first check does not run changeShelfMode or reSort.
        if (mOverflowMenu == null) {
            mOverflowMenu = new PopupWindow(getActivity(), null, R.attr.popupMenuStyle);
            View popupUI = View.inflate(getActivity(), R.layout.menu_shelf_overflow, null);
            // shelf mode
            mModeRadioGroup = (RadioGroup) popupUI.findViewById(R.id.radio_group_mode);
            // Stored mode 1 maps to the cover (grid) button and mode 2 to the list button. Any
            // other value leaves both unchecked.
            switch (ShelfPreferences.getShelfMode(getActivity())) {
            case 1:
                mModeRadioGroup.check(R.id.radio_cover_mode);
                break;
            case 2:
                mModeRadioGroup.check(R.id.radio_list_mode);
                break;
            }
            mModeRadioGroup.setOnCheckedChangeListener(mOnOverflowMenuCheckedChangeListener);
            // sort mode
            mSortRadioGroup = (RadioGroup) popupUI.findViewById(R.id.radio_group_sort);
            // Sort codes: 0 is name, 1 is the time added to the shelf, 2 is the last read time.
            // These match what the checked-change listener writes.
            switch (ShelfPreferences.getShelfSort(getActivity())) {
            case 1:
                mSortRadioGroup.check(R.id.radio_sortbyaddshelftime);
                break;
            case 0:
                mSortRadioGroup.check(R.id.radio_sortbyname);
                break;
            case 2:
                mSortRadioGroup.check(R.id.radio_sortbyreadtime);
                break;
            }
            mSortRadioGroup.setOnCheckedChangeListener(mOnOverflowMenuCheckedChangeListener);
            // item
            popupUI.findViewById(R.id.item_ftp).setOnClickListener(mOnOverflowMenuClickListener);
            popupUI.findViewById(R.id.item_filebrower).setOnClickListener(mOnOverflowMenuClickListener);
            // The file browser entry is shown only when the subclass reports external storage.
            // This is decided once, when the popup is first built.
            popupUI.findViewById(R.id.item_filebrower).setVisibility(hasExternalStorage() ? View.VISIBLE : View.GONE);
            popupUI.findViewById(R.id.item_history).setOnClickListener(mOnOverflowMenuClickListener);
            
            popupUI.setFocusableInTouchMode(true);
            mOverflowMenu.setContentView(popupUI);
            mOverflowMenu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            mOverflowMenu.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            mOverflowMenu.setFocusable(true);
            mOverflowMenu.update();
        } // 每次都会调用到这里
        
        final int[] location = new int[2];
        mToolbar.getLocationInWindow(location);
        // x is a quarter of the action bar size in from the right edge, and y is one bar height
        // below the toolbar's window top. With a 56-pixel bar and the toolbar at window y 24, the
        // offsets are 14 and 80.
        mOverflowMenu.showAtLocation(mToolbar, Gravity.RIGHT | Gravity.TOP, mActionBarSize / 4, location[1] + mActionBarSize);
        mOverflowMenu.showAsDropDown(mToolbar);
    }
    
    private void showFtpUI() {
        if (mShelfCallback != null) {
            mShelfCallback.showFtpUI();
        }
    }

    private void showFileBrowerUI() {
        if (mShelfCallback != null) {
            mShelfCallback.showFileBrowerUI();
        }
    }
    
    private void showHistoryUI() {
        if (mShelfCallback != null) {
            mShelfCallback.showHistoryUI();
        }
    }
    
    private void showShopUI() {
        if (mShelfCallback != null) {
            mShelfCallback.showShopUI();
        }
    }
    
    private RadioGroup.OnCheckedChangeListener mOnOverflowMenuCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // The popup closes on any change. Mode buttons map list to 2 and cover to 1 through
            // changeShelfMode. Sort buttons store 0, 1 or 2 and then call reSort.
            if (mOverflowMenu != null) {
                mOverflowMenu.dismiss();
            }
            if (group.getId() == R.id.radio_group_mode) {
                if (checkedId == R.id.radio_list_mode) { // list mode
                    changeShelfMode(2);
                } else if (checkedId == R.id.radio_cover_mode) { // grid mode
                    changeShelfMode(1);
                }
            } else if (group.getId() == R.id.radio_group_sort) {
                if (checkedId == R.id.radio_sortbyname) {
                    ShelfPreferences.setShelfSort(getActivity(), 0);
                } else if (checkedId == R.id.radio_sortbyaddshelftime) {
                    ShelfPreferences.setShelfSort(getActivity(), 1);
                } else if (checkedId == R.id.radio_sortbyreadtime) {
                    ShelfPreferences.setShelfSort(getActivity(), 2);
                }
                reSort();
            }
        }
    };

    private View.OnClickListener mOnOverflowMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each item closes the popup before forwarding to the navigator; if the navigator is
            // null, the action does nothing.
            if (mOverflowMenu != null) {
                mOverflowMenu.dismiss();
            }
            if (v.getId() == R.id.item_ftp) {
                showFtpUI();
            } else if (v.getId() == R.id.item_filebrower) {
                showFileBrowerUI();
            } else if (v.getId() == R.id.item_history) {
                showHistoryUI();
            }
        }
    };
    
    // Restore
    public void restoreSetting() {
        if (mModeRadioGroup != null) {
            // The listener is detached while the buttons are synced to preferences, so checking
            // them in code does not run changeShelfMode or reSort. Both are then run once below,
            // even if the popup was never built.
            mModeRadioGroup.setOnCheckedChangeListener(null);
            switch (ShelfPreferences.getShelfMode(getActivity())) {
            case 1:
                mModeRadioGroup.check(R.id.radio_cover_mode);
                break;
            case 2:
                mModeRadioGroup.check(R.id.radio_list_mode);
                break;
            }
            mModeRadioGroup.setOnCheckedChangeListener(mOnOverflowMenuCheckedChangeListener);
        }
        // Reapplies the stored mode, which also leaves edit mode and swaps the layout manager.
        changeShelfMode(ShelfPreferences.getShelfMode(getActivity()));
        
        if (mSortRadioGroup != null) {
            mSortRadioGroup.setOnCheckedChangeListener(null);
            switch (ShelfPreferences.getShelfSort(getActivity())) {
            case 1:
                mSortRadioGroup.check(R.id.radio_sortbyaddshelftime);
                break;
            case 0:
                mSortRadioGroup.check(R.id.radio_sortbyname);
                break;
            case 2:
                mSortRadioGroup.check(R.id.radio_sortbyreadtime);
                break;
            }
            mSortRadioGroup.setOnCheckedChangeListener(mOnOverflowMenuCheckedChangeListener);
        }
        ShelfPreferences.setShelfSort(getActivity(), ShelfPreferences.getShelfSort(getActivity()));
        // reSort runs whether or not the popup exists.
        reSort();
    }

    // externial command
    
    public abstract boolean hasExternalStorage();
    
    /**
     * checkShelfEmpty shows the empty hint only when this returns true.
     */
    public abstract boolean isAtRootFolder();
    
    // avatar
    public final void setAvatar(@Nullable String url) {
        // A null or empty url keeps the current image, which is the placeholder until a url
        // arrives.
        if (!TextUtils.isEmpty(url)) {
            ImageProtocol.getInstance().loadUrl(url).transform(ImageProtocol.IDENTITY_TRANSFORM).into(mAvatarView);
        }
    }
    
    public final void showHintRed(boolean show) {
        if (mHintRed != null) {
            // GONE instead of INVISIBLE, so the red dot takes up no space when hidden.
            mHintRed.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
