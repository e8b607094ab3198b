/*
 * Hosts a screen with three tabs: a content list with a paging footer, a bookmark page and a note
 * page. Subclasses supply the behaviour through the empty hooks: back handling, paging, item
 * clicks, scroll state, resume and tab changes. skipToTab selects one tab label and shows that
 * tab's panel while hiding the others. The bookmark and note pages are built through
 * ActivityPageFactory the first time their tab is chosen and are then reused. Lifecycle, key and
 * menu events go to whichever of those pages is visible, and skipContentToTab switches the content
 * panel between a list, an empty message and a waiting state.
 */
package com.cloud.reader.common.content;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cloud.reader.SuperViewerActivity;
import com.cloud.reader.bookread.text.readfile.ChapterIdentify;
import com.cloud.reader.common.ScreenSize;
import com.cloud.reader.favorite.FavoriteFragment;
import com.cloud.reader.favorite.FavoriteNoteView;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.view.ActivityPage;
import com.cloud.reader.view.ActivityPageFactory;
import com.toutiao.reader.R;
import com.obnoren.dialog.CommonDialog.AlertDialogBuilder;

public class ContentActivity extends SuperViewerActivity {

		/**
		 * Intent extra key; when it is true, the inflated root view starts INVISIBLE in onCreate,
		 * and nothing in this class makes it visible again.
		 */
		public static final String CODE_SHOW_CONTENT_MENU = "show_Content_Menu";

		protected boolean 		mIsShowContentMenu;
	    
	    /**
	     * The CONTENT_TAB_* values are states for skipContentToTab (HAS=0, NONE=1, SPLIT=2), not
	     * ids of the tab labels.
	     */
	    protected static final int 	CONTENT_TAB_NONE 		= 1;
	    protected static final int	CONTENT_TAB_HAS 		= 0;
	    protected static final int 	CONTENT_TAB_SPLIT 		= 2;
	    
		/**
		 * Tab ids passed to skipToTab by the three tab labels; they share values with the
		 * CONTENT_TAB_* constants but belong to a different switch.
		 */
		protected static final int 	TAB_CONTENT 			= 0;
		protected static final int 	TAB_BOOKMARK 			= 1;
		protected static final int 	TAB_BOOKNOTE 			= 2;
	    
		/**
		 * Parent of the content tab; the indented fields below are its children, found inside it
		 * by initLayoutContent.
		 */
		protected View		 		layout_content;
			
			protected View		 	layout_none;
				protected ProgressBar bar;
				protected TextView text;
				protected TextView caption;
			
			protected View		layout_has;
				protected ListView 	listView;
				protected View			layout_floor;
				protected TextView		btn_page_pre;
				protected TextView		btn_page_next;
				protected TextView		text_jump;
			
	    
			/**
			 * Both pages stay null until their tab is first selected; every lifecycle and menu
			 * method checks for null before forwarding to them.
			 */
			private ActivityPage label_bookmark;
			private ActivityPage label_booknote;
			/**
			 * Container that receives the bookmark and note page views at MATCH_PARENT size.
			 */
			private FrameLayout frame;
				   			
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			mIsShowContentMenu = getIntent().getBooleanExtra(
					CODE_SHOW_CONTENT_MENU, false);
			View view = View.inflate(this, R.layout.activity_content, null);
			view.setVisibility(mIsShowContentMenu?View.INVISIBLE:View.VISIBLE);
			this.setContentView(view);
			
			// initView binds the tab labels and frame, then initLayoutContent binds the content
			// children. Both content panels start GONE, so the content area shows nothing until a
			// caller runs skipContentToTab.
			initView();
		
			initLayoutContent();
		}
		
		/**
		 * Empty hook; nothing in this class calls it.
		 */
		protected void notifyActivity(){
			
		}
			
		
		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			super.onWindowFocusChanged(hasFocus);
			// Runs on every regain of window focus, not only the first one.
			if (hasFocus)
				showBackWizard();
		}
		private void initView(){
			
			Toolbar toolbar = (Toolbar) findViewById( R.id.toolbar );
			// The toolbar's navigation icon routes to btnBack, which is empty here; the hardware
			// BACK key goes to keyBack instead.
			toolbar.setNavigationOnClickListener( mOnNavigationClickListener );
			
			TextView content_1 = (TextView)findViewById(R.id.content_1);
			content_1.setOnClickListener(onClickListener);
			TextView bookmark_1 = (TextView)findViewById(R.id.bookmark_1);
			bookmark_1.setOnClickListener(onClickListener);
			TextView booknote_1 = (TextView)findViewById(R.id.booknote_1);
			booknote_1.setOnClickListener(onClickListener);
			
			frame = (FrameLayout) findViewById(R.id.frame);
		}
		private android.view.View.OnClickListener mOnNavigationClickListener = new View.OnClickListener() 
		{
			@Override
			public void onClick( View view )
			{
				btnBack();
			}
		};
		
		/**
		 * Returning true consumes BACK in onKeyDown; the default false lets super.onKeyDown handle
		 * it.
		 */
		protected boolean keyBack()
		{
			return false;
		}
		protected void btnBack()
		{
			
		}
		/**
		 * Maps each tab label's view id to its tab id; any other id is ignored.
		 */
		private View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.content_1:
					skipToTab(TAB_CONTENT);
					break;
				case R.id.bookmark_1:
					skipToTab(TAB_BOOKMARK);
					break;
				case R.id.booknote_1:
					skipToTab(TAB_BOOKNOTE);
					
					break;

				default:
					break;
				}
			}
		};
		
		/**
		 * Defaults to the intent extras. The bundle reaches the page only when it is first
		 * created, so later returns are never passed to an existing page.
		 */
		protected Bundle getBookMarkData()
		{
			return getIntent().getExtras();
		}
		
		protected Bundle getBookNoteData()
		{
			return getIntent().getExtras();
		}
		
		/**
		 * Called before any label or panel changes, with the requested tab id.
		 */
		protected void onTabChangeBefore(int currentTab)
		{			
			
		}
		protected void onTabChangeAfter(int currentTab)
		{			
			
		}
		/**
		 * The order is fixed: the Before hook, then clearing every label, then selecting one label
		 * and showing one panel, then the After hook. An id other than 0, 1 or 2 still runs both
		 * hooks and clears all labels but leaves every panel unchanged.
		 */
		protected final void skipToTab(int dwTabID)
		{
			onTabChangeBefore(dwTabID);
			// Clears all three labels first so only the chosen one ends up selected.
			this.updateAllSelect();
			
			switch (dwTabID) 
			{
			case TAB_CONTENT:
				TextView content_1 = (TextView)this.findViewById(R.id.content_1);
				if (content_1 != null)
					content_1.setSelected(true);

				if (layout_content != null)
					layout_content.setVisibility(View.VISIBLE);
				if (label_bookmark != null)
					label_bookmark.hideContent();
				if (label_booknote != null)
					label_booknote.hideContent();
				break;
			case TAB_BOOKMARK:
				TextView bookmark_1 = (TextView)this.findViewById(R.id.bookmark_1);
				if (bookmark_1 != null)
					bookmark_1.setSelected(true);
				
				// On first use, the page view is added to the frame only when the page, its view
				// and the frame are all non-null.
				if (label_bookmark == null)
				{
					label_bookmark = ActivityPageFactory.createPage(FavoriteFragment.class, this, getBookMarkData());
					if (label_bookmark != null && label_bookmark.getContentView() != null && frame!=null)
					{
						FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	
						frame.addView(label_bookmark.getContentView(), lp);
						label_bookmark.showContent();
					}
				}
				else
				{
					// On a revisit the existing page gets onBackPressed before showContent, so its
					// back handling runs each time the tab is reselected.
					label_bookmark.onBackPressed();
					label_bookmark.showContent();
				}
				
				// The content panel is hidden even when no bookmark page could be built.
				if(layout_content != null)
					layout_content.setVisibility(View.GONE);
				if (label_booknote != null)
					label_booknote.hideContent();
				break;
			case TAB_BOOKNOTE:
				TextView booknote_1 = (TextView)this.findViewById(R.id.booknote_1);
				if (booknote_1 != null)
					booknote_1.setSelected(true);

				// Same lazy creation as the bookmark tab, using FavoriteNoteView and
				// getBookNoteData.
				if (label_booknote == null)
				{
					label_booknote = ActivityPageFactory.createPage(FavoriteNoteView.class, this, getBookNoteData());
					if (label_booknote != null && label_booknote.getContentView() != null && frame!=null)
					{
						FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	
						frame.addView(label_booknote.getContentView(), lp);
						label_booknote.showContent();
					}
				}
				else
				{
					label_booknote.onBackPressed();
					label_booknote.showContent();
				}
				if(layout_content != null)
					layout_content.setVisibility(View.GONE);
				if (label_bookmark != null)
					label_bookmark.hideContent();
				break;
			}
			onTabChangeAfter(dwTabID);
		}

		/**
		 * Looks each label up again rather than caching it, and skips any that are missing.
		 */
		private void updateAllSelect()
		{
			TextView content_1 = (TextView)this.findViewById(R.id.content_1);
			if (content_1 != null)
				content_1.setSelected(false);
			
			TextView bookmark_1 = (TextView)this.findViewById(R.id.bookmark_1);
			if (bookmark_1 != null)
				bookmark_1.setSelected(false);
			
			TextView booknote_1 = (TextView)this.findViewById(R.id.booknote_1);
			if (booknote_1 != null)
				booknote_1.setSelected(false);
		}
		/**
		 * Assumes layout_content and all its children exist in the layout; a missing one throws.
		 * The list and footer listeners only forward to the protected hooks.
		 */
		protected void initLayoutContent()
		{
			this.layout_content = this.findViewById(R.id.layout_content);
			
			layout_none = layout_content.findViewById(R.id.layout_none);
			layout_none.setVisibility(View.GONE);
				text = (TextView)layout_content.findViewById(R.id.text);
				text.setText(R.string.content_none);
				bar = (ProgressBar)layout_content.findViewById(R.id.bar);
				bar.setVisibility(View.INVISIBLE);
				caption = (TextView)layout_content.findViewById(R.id.caption);
			
			layout_has = layout_content.findViewById(R.id.layout_has);
			layout_has.setVisibility(View.GONE);
				listView   = (ListView)layout_content.findViewById(R.id.listView);
				listView.setOnItemClickListener(onItemClickListener);  
				listView.setOnItemLongClickListener(onItemLongClickListener);
				listView.setOnScrollListener(onScrollListener);
                
				layout_floor = layout_content.findViewById(R.id.layout_floor);
				btn_page_pre  = (TextView)layout_content.findViewById(R.id.btn_page_pre);
				btn_page_pre.setOnClickListener(onContentFloorClickListener);
				btn_page_next = (TextView)layout_content.findViewById(R.id.btn_page_next);
				btn_page_next.setOnClickListener(onContentFloorClickListener);
				text_jump     = (TextView)layout_content.findViewById(R.id.text_jump);
				text_jump.setOnClickListener(onContentFloorClickListener);

		}
		/**
		 * Only the content panel's children change here; the tab selection is untouched. An
		 * unknown id changes nothing.
		 */
		protected final void skipContentToTab(int dwTabID)
		{
			switch (dwTabID) 
			{
				case CONTENT_TAB_HAS:
					if (layout_has != null)
						layout_has.setVisibility(View.VISIBLE);
					
					if (layout_none != null)
						layout_none.setVisibility(View.GONE);
					// The text is reset to the empty message so an earlier SPLIT wait message does
					// not linger when NONE is shown later.
					if (text != null)
						text.setText(R.string.content_none);
					if (bar != null)
						bar.setVisibility(View.INVISIBLE);
					break;
				case CONTENT_TAB_NONE:
					if (layout_has != null)
						layout_has.setVisibility(View.GONE);
					
					if (layout_none != null)
						layout_none.setVisibility(View.VISIBLE);
					if (text != null)
						text.setText(R.string.content_none);
					if (bar != null)
						bar.setVisibility(View.INVISIBLE);
					break;
				// The wait state reuses the empty-message panel, replacing its text and showing
				// the progress bar reset to 0.
				case CONTENT_TAB_SPLIT:
					if (layout_has != null)
						layout_has.setVisibility(View.GONE);
					
					if (layout_none != null)
						layout_none.setVisibility(View.VISIBLE);
					if (text != null)
						text.setText(R.string.label_wait_for_chapter_split);
					if (bar != null)
					{
						bar.setProgress(0);
						bar.setVisibility(View.VISIBLE);
					}
					break;
			}
		}
		
		/**
		 * The footer paging hooks and list hooks below are empty; the listeners call them with the
		 * clicked view or the raw event values.
		 */
		protected void pageNext(View v)
		{
			
		}
		protected void pagePre(View v)
		{
			   
		}
		protected void pageJump(String page)
		{

		}
		
		protected void itemClick(AdapterView<?> parent, View view, int position,
				long id)
		{
			
		}
		protected void itemLongClick(AdapterView<?> parent, View view, int position, long id)
		{
			 
		}
		protected void scrollStateChanged(AbsListView view, int scrollState)
		{
                   
		}
	    /**
	     * The previous and next buttons go straight to their hooks; text_jump opens an input
	     * dialog instead.
	     */
	    private View.OnClickListener onContentFloorClickListener = new View.OnClickListener()
	    {
			@Override
			public void onClick(View v) 
			{
				switch (v.getId()) 
				{
					case R.id.btn_page_next:
						pageNext(v);
						break;
					case R.id.text_jump:
					{
						AlertDialogBuilder builder = new AlertDialogBuilder(
							ContentActivity.this);
						builder.setTitle(R.string.common_label_jump_title);

						// A fresh dialog layout is inflated on each click, so no typed text
						// carries over.
						View layout = View.inflate(ContentActivity.this, R.layout.dialog_content_input, null);

						final EditText input = (EditText) layout.findViewById(R.id.input);
						builder.setView(layout);

						builder.setPositiveButton(R.string.common_label_jump, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// The keyboard is hidden and the dialog dismissed before pageJump
								// runs. pageJump receives the raw text, which may be empty or not
								// a number.
								if(input != null)
									AppUtils.hideKeyboard(input);

								dialog.dismiss();

								if(input != null)
									pageJump(input.getText().toString() );
								}
						});
						builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which)
							{					
								if(input != null)
									AppUtils.hideKeyboard(input);
								
								dialog.dismiss();
							}
						});
						builder.show();
						// Runs on the input right after the dialog is shown.
						AppUtils.hideKeyboardDelayed( input, 0 );
						
						break;
					}
					case R.id.btn_page_pre:
					   pagePre(v);
					break;
				}	
			}
		};
		
		/**
		 * Only scroll state changes are forwarded; the position values from onScroll are ignored.
		 */
		private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				scrollStateChanged(view, scrollState);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		};
		

	private android.widget.AdapterView.OnItemClickListener onItemClickListener = new android.widget.AdapterView.OnItemClickListener() 
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)  
		{
			itemClick(parent, view, position, id);
	    }
	};
	protected 	void onContentResume()
    {
    	
    };
	private android.widget.AdapterView.OnItemLongClickListener onItemLongClickListener = new android.widget.AdapterView.OnItemLongClickListener() 
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
		{
			itemLongClick(parent, view, position, id);
			// Returning true consumes the long press, so no ordinary item click follows it.
			return true;
		}	
    };
	 /**
	  * Needs initLayoutContent to have run. For example, curpage=1 and pagenum=5 shows "1/5", sets
	  * the previous button to contents_last_page and the next button to the next-page text. With
	  * curpage=5 the next button shows contents_first_page, and with pagenum=1 both ends apply at
	  * once.
	  */
	 protected void updatePageInfo(int curpage, int pagenum) {

	    	text_jump.setText(curpage+"/"+pagenum);
	       	if (curpage <= 1 )
	    		btn_page_pre.setText(this.getString( R.string.contents_last_page));
	    	else
	    		btn_page_pre.setText( getBtnString( R.string.prev_page ,pagenum) );
	       	
	    	if (curpage >= pagenum )
	    		btn_page_next.setText(this.getString( R.string.contents_first_page));
	    	else
	    		btn_page_next.setText( getBtnString( R.string.next_page , pagenum) );
	    	
		
	    	}
	
	protected void onResume() {
		super.onResume();

		// Exactly one target is resumed, checked in order: the content panel, then the bookmark
		// page, then the note page.
		if ( layout_content != null && layout_content.getVisibility() == View.VISIBLE )
        {
            onContentResume();
        }
        else if ( label_bookmark != null && label_bookmark.isContentVisible() )
        {
        	label_bookmark.onResume();
        }
        else if ( label_booknote != null && label_booknote.isContentVisible() )
        {
        	label_booknote.onResume();
        }
	}
	
	protected void onPause() {
		super.onPause();


        // Pause and stop reach only the visible page; a hidden page gets neither of these
        // calls.
        if ( label_bookmark != null && label_bookmark.isContentVisible() )
        {
        	label_bookmark.onPause();
        }
        if ( label_booknote != null && label_booknote.isContentVisible() )
        {
        	label_booknote.onPause();
        }
	}
	
	protected void onStop() {
		super.onStop();


        // Same visibility rule as onPause.
        if ( label_bookmark != null && label_bookmark.isContentVisible() )
        {
        	label_bookmark.onStop();
        }
        if ( label_booknote != null && label_booknote.isContentVisible() )
        {
        	label_booknote.onStop();
        }
	}
	
	protected void onDestroy() {
		super.onDestroy();
		
        // Every page that was created is destroyed, visible or not.
        if ( label_bookmark != null )
        {
        	label_bookmark.onDestroy();
        }
        if ( label_booknote != null )
        {
        	label_booknote.onDestroy();
        }
	}
	
	@Override
	public void finish() {
		super.finish();
		
        // After super.finish, the visible page gets onRestart.
        if ( label_bookmark != null && label_bookmark.isContentVisible() )
        {
        	label_bookmark.onRestart();
        }
        if ( label_booknote != null && label_booknote.isContentVisible() )
        {
        	label_booknote.onRestart();
        }
	}
	
	@Override
public boolean onKeyDown(int keyCode, KeyEvent event)
{
	boolean status = false;
	// BACK takes keyBack's result. MENU is consumed, skipping super, when this is not a
	// ChapterIdentify and the content panel is visible. Anything unconsumed falls through to
	// super.onKeyDown.
	switch( keyCode )
	{
        case KeyEvent.KEYCODE_BACK:
			status = keyBack();
        	break;
        case KeyEvent.KEYCODE_MENU:
        	if ( !( this instanceof ChapterIdentify )
        			&& layout_content != null && layout_content.getVisibility() == View.VISIBLE )
        		status = true;
        	break;
	}
	if ( status || super.onKeyDown( keyCode , event ) )
		return true;
	return false;
}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The menu is cleared on each prepare, so items come only from the visible page or from
		// super.
		menu.clear();

		boolean bCreate = false;
        // The note page is checked before the bookmark page. super is consulted when neither is
        // visible or the page returns false.
        if ( label_booknote != null && label_booknote.isContentVisible() )
        {
        	
        	bCreate = label_booknote.onCreateOptionsMenu( menu );
        }
        else if ( label_bookmark != null && label_bookmark.isContentVisible() )
        {
        	
        	bCreate = label_bookmark.onCreateOptionsMenu( menu );
        }
        if ( !bCreate )
        {
        	bCreate = super.onPrepareOptionsMenu(menu);
        }
        return bCreate;
    }
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{		
		
		
		// The page's result is ignored; the return value always comes from super.
		if ( label_booknote != null && label_booknote.isContentVisible() )
        {
        	label_booknote.onOptionsItemSelected( item );
        }
        else if ( label_bookmark != null && label_bookmark.isContentVisible() )
        {
        	label_bookmark.onOptionsItemSelected( item );
        }
        return super.onOptionsItemSelected( item );
	}

	/**
	 * Both conditions must hold: pagenum=1000 with width 480 gives true, while pagenum=999, or a
	 * width of 481, gives false.
	 */
	protected boolean isNeedSort( int pagenum )
	{
		return pagenum > 999 && ScreenSize.getScreenSize().width <= 480;
	}

	protected String getBtnString( int resId , int pagenum )
	{
		if ( isNeedSort( pagenum ) )
			return resId == R.string.prev_page?getString( R.string.prev_sort_page ):getString( R.string.next_sort_page );
		return getString(resId);
	}
}
