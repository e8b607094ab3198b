/*
 * Shows a card list for either the user's account (ptl 1024) or the user's information (ptl 1025),
 * chosen by the intent's "ptl" extra. onCreate reads theme values, registers a broadcast receiver
 * that forces a reload, then builds the views, the controller and the first load, in that order.
 * The controller's prepare sets the title, the list divider and the avatar action. Its load sends
 * an HTTP request whose callback fills CardAdapter, updates the refresh layout's loading and error
 * states, and then colours the background and shows or hides the bottom bar. Scroll listeners keep
 * the background image aligned with the list and the pull offset, and pause image loading during
 * flings.
 */
package com.cloud.reader.bookshelf.usergrade;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cloud.reader.BaseActivity;
import com.cloud.reader.app.AppAccount;
import com.cloud.reader.common.UrlUtils;
import com.cloud.reader.zone.account.AvatarPicker;
import com.cloud.reader.zone.account.ChangeAccountActivity;
import com.cloud.reader.zone.account.InputPhoneNumberActivity;
import com.cloud.reader.zone.personal.card.AccountActionHandler;
import com.cloud.reader.zone.personal.card.CardAdapter;
import com.cloud.reader.zone.session.SessionManager;
import com.toutiao.reader.R;
import com.obnoren.broadcast.EventListener;
import com.obnoren.broadcast.LifecycleEvent;
import com.obnoren.dialog.CommonDialog;
import com.obnoren.html.HtmlUtils;
import com.obnoren.protocol.binary.NdAccountData;
import com.obnoren.protocol.binary.NdInformationData;
import com.obnoren.protocol.binary.SuperCardNdData;
import com.obnoren.protocol.image.HttpProtocol;
import com.obnoren.protocol.image.ImageProtocol;
import com.obnoren.protocol.image.ResponseCallback;
import com.obnoren.protocol.response.ProtocolParser;
import com.obnoren.support.v4.widget.MultipleRefreshLayout;
import com.obnoren.support.v4.widget.RefreshLayout;

import java.util.Arrays;
import java.util.Date;
import com.obnoren.protocol.binary.netreader.ProtocolStatus;

public class UserCardActivity extends BaseActivity {
	/**
	 * Read again in newController(), which uses the literal "ptl", so the two must stay equal.
	 */
	public static final String KEY_CODE_PTL = "ptl";

	/**
	 * Both obtainStyledAttributes and the Arrays.binarySearch index lookups in onCreate expect
	 * this array in ascending order.
	 */
	private static final int[] ATTRS = {
			R.attr.actionBarSize,
			R.attr.colorPrimary
	};

	private Toolbar mToolbar;
	private ImageView mBlurBG;
	/**
	 * The background's layout top margin before any scrolling; every scroll offset is applied
	 * relative to it.
	 */
	private int mBlurBGPrimaryTopMargin;
	private FrameLayout.LayoutParams mBlurBGParams;
	private TextView mTitle;
	private MultipleRefreshLayout mRefreshLayout;
	private ListView mListView;
	private CardAdapter mCardAdapter;
	private View mBottomLayout;

	/**
	 * Stays null for any ptl other than 1024 or 1025. In that case prepare and load never run and
	 * no request is made.
	 */
	private CardController<?> mController;

	/**
	 * Comes from the theme and is painted by onDataLoaded. InformationCardController.prepare
	 * overwrites it with transparent.
	 */
	private int mColorPrimary;
	private int mActionBarSize;
	private AvatarPicker mChangeAvatarHelper;

	private AvatarPicker.AvatarCallback mOnSetPicListener = new AvatarPicker.AvatarCallback() {
		@Override
		public void onAvatarReady(Bitmap photo) {
		}
	};

	/**
	 * Any registered broadcast triggers a forced reload that shows the loading view.
	 */
	private EventListener mEventReceiver = new EventListener() {
		@Override
		public void onEvent(String receiver, String sender, Bundle arg) {
			netGetNdData(true, true);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user_card);

		// The fallback dimension and colour resources are used when the theme does not define
		// these attributes.
		TypedArray ta = obtainStyledAttributes(ATTRS);
		mActionBarSize = ta.getDimensionPixelOffset(
				Arrays.binarySearch(ATTRS, R.attr.actionBarSize),
				getResources().getDimensionPixelOffset(R.dimen.action_bar_size));
		mColorPrimary = ta.getColor(
				Arrays.binarySearch(ATTRS, R.attr.colorPrimary),
				getResources().getColor(R.color.primary));
		ta.recycle();

		// The order matters: prepare writes to mTitle, mListView and mCardAdapter, so the views
		// must exist first, and netGetNdData needs both the controller and mRefreshLayout.
		initData();
		initView();
		newController();
		netGetNdData(true, true);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus){
			showBackWizard();
		}
	}

	private void initData() {
		mChangeAvatarHelper = new AvatarPicker(this, mOnSetPicListener);

		int ptl = getIntent().getIntExtra(KEY_CODE_PTL, 0);
		// The broadcast key, the two action names and the ptl value are registered for the
		// create-to-destroy lifecycle; each delivery calls mEventReceiver.
		registerEventReceiver(true, "event.key.user", LifecycleEvent.CREATE_DESTROY,
				mEventReceiver,
				"ACTION_CHANGE_USER_MESSAGE",
				"ACTION_SESSION_CHANGED", String.valueOf(ptl));
	}

	private void initView() {
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mToolbar.setNavigationOnClickListener(mOnNavigationClickListener);

		mBlurBG = (ImageView) findViewById(R.id.blur_bg);
		mBlurBGParams = (FrameLayout.LayoutParams) mBlurBG.getLayoutParams();
		mBlurBGPrimaryTopMargin = mBlurBGParams.topMargin;

		mTitle = (TextView) findViewById(R.id.title);

		mRefreshLayout = (MultipleRefreshLayout) findViewById(R.id.refreshGroup);
		mRefreshLayout.setOnRefreshListener(mOnRefreshListener);
		mRefreshLayout.setOnScrollListener(mOnSwipeRefreshScrollListener);
		// Pull-to-refresh stays off until the first response arrives; resetRefresh in the request
		// callback turns it on.
		mRefreshLayout.setRefreshEnable(false);

		mListView = (ListView) findViewById(R.id.listView);
		mListView.setHeaderDividersEnabled(false);
		mListView.setFooterDividersEnabled(false);
		mListView.setOnScrollListener(mOnListViewScrollListener);

		mCardAdapter = new CardAdapter(this);
		mListView.setAdapter(mCardAdapter);

		mBottomLayout = findViewById(R.id.layout_bottom);

		findViewById(R.id.btn_change).setOnClickListener(mOnClickListener);
	}

	private void newController(){
		// With the default 0, newController(int) returns null, so nothing is prepared.
		int ptl = getIntent().getIntExtra("ptl", 0);

		mController = newController(ptl);
		if(mController != null){
			mController.prepare();
		}
	}

	private void changeAccount(){
		Intent intent = new Intent(this, ChangeAccountActivity.class);
		startActivity(intent);
	}

	private void bindingPhoneNumber(){
		Intent intent = new Intent(this, InputPhoneNumberActivity.class);
		intent.putExtra("checktype", "1");
		intent.putExtra("bindLocationId", "1005");
		startActivity(intent);
	}

	/**
	 * Asks the user to bind a phone number before changing the account,
	 * or to change it anyway.
	 */
	private void showHint(){
		final Activity activity = this;
		final CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(
				activity);
		builder.setTitle(R.string.change_label);
		// The HTML message embeds the current user id and the labels of both dialog buttons.
		builder.setMessage(HtmlUtils.fromHtml(
				activity.getString(R.string.change_account_message, SessionManager.getUserId(),
						activity.getString(R.string.insist_change), activity.getString(R.string
								.binding_phone_number)), null));
		builder.setPositiveButton(R.string.binding_phone_number,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						bindingPhoneNumber();
					}
				});
		builder.setNegativeButton(R.string.insist_change, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				changeAccount();
			}
		});
		builder.show();
	}

	private CardController<?> newController(int type){
		CardController<?> controller = null;

		// These codes match the act values that the controllers' load methods send.
		if(type == 1024){
			controller = new AccountCardController();
		}else if(type == 1025){
			controller = new InformationCardController();
		}

		return controller;
	}

	/**
	 * When showEmpty is true, the full loading view is shown; pull-to-refresh passes false because
	 * its own indicator is already visible. The force value is forwarded to the controller's load.
	 */
	private void netGetNdData(boolean showEmpty, boolean force){
		if(mRefreshLayout != null && showEmpty){
			mRefreshLayout.showLoadingView();
		}

		if(mController != null){
			mController.load(force);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// AvatarPicker gets the result first; the superclass handles it only when there is no
		// picker or the picker returns false.
		if(mChangeAvatarHelper == null || !mChangeAvatarHelper.onActivityResult
				(requestCode, resultCode, data)){
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		if(mCardAdapter != null){
			// The adapter's pool is cleared before the base class tears down the activity.
			mCardAdapter.clearPool();
		}

		super.onDestroy();
	}

	private View.OnClickListener mOnNavigationClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	private RefreshLayout.OnRefreshScrollListener mOnSwipeRefreshScrollListener = new RefreshLayout.OnRefreshScrollListener() {
		@Override
		public void onScroll(int y) {
			if(mBlurBG != null && mBlurBGParams != null){
				// The background moves by the pull distance. For example, with an original margin
				// of 0 and y = 50, the margin becomes -50.
				mBlurBGParams.topMargin = mBlurBGPrimaryTopMargin - y;
				mBlurBG.setLayoutParams(mBlurBGParams);
			}
		}
	};

	private AbsListView.OnScrollListener mOnListViewScrollListener = new AbsListView
			.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Image requests are paused during a fling and resumed on touch scrolling or idle, so
			// fast scrolling does not start loads for rows that pass by.
			switch(scrollState){
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: {
					ImageProtocol.getInstance().resumeRequests(UserCardActivity.this);
				}break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING: {
					ImageProtocol.getInstance().pauseRequests(UserCardActivity.this);
				}break;
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
					ImageProtocol.getInstance().resumeRequests(UserCardActivity.this);
				}break;
				default:{
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int
				totalItemCount) {
			// With no laid-out rows there is no first child to measure.
			if(mListView == null || mListView.getChildCount() <= 0){
				return;
			}

			// the blurred background follows the first row, and stays below the toolbar once it is scrolled away
			int firstPosition = mListView.getFirstVisiblePosition();
			if(firstPosition == 0){
				View child = mListView.getChildAt(0);
				int relativeTop = child.getTop();

				if(mBlurBG != null && mBlurBGParams != null){
					// For example, with an original margin of 0 and the header row's top at -120,
					// the margin becomes -120, so the image moves with the header.
					mBlurBGParams.topMargin = mBlurBGPrimaryTopMargin + relativeTop;
					mBlurBG.setLayoutParams(mBlurBGParams);
				}
			}else{
				if(mBlurBG != null && mBlurBGParams != null){
					int bgHight = mBlurBG.getMeasuredHeight();
					// For example, with a 400px background and a 56px action bar, the margin is
					// set to -344 so that 56px stays visible behind the toolbar. It is only
					// adjusted while the current offset is smaller than that.
					if(Math.abs(mBlurBGParams.topMargin) < bgHight - mActionBarSize ){
						mBlurBGParams.topMargin = -(bgHight - mActionBarSize);
						mBlurBG.setLayoutParams(mBlurBGParams);
					}
				}
			}
		}
	};

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.btn_change:{
					// With a token, or with a normal account whose type is set, the account screen
					// opens directly. Otherwise the dialog first offers phone binding.
					if(SessionManager.hasToken() || (SessionManager.isNormalAccount()
							&& SessionManager.isAccountTypeSet())){
						changeAccount();
					}else{
						showHint();
					}
				}break;
				default:{
				}
			}
		}
	};

	private RefreshLayout.OnRefreshListener mOnRefreshListener = new RefreshLayout
			.OnRefreshListener() {
		@Override
		public void onRefresh() {
			// A pull refresh forces a reload without the full loading view.
			netGetNdData(false, true);
		}
	};

	/**
	 * prepare runs once, after the views exist; load runs for the first fetch and for every
	 * refresh or broadcast.
	 */
	interface CardController<CardData extends SuperCardNdData> {
		void prepare();

		void load(boolean forceRefresh);
	}

	abstract class RequestController<CardData extends SuperCardNdData> implements
			CardController<CardData>{
		public void requestCards(int ptl, Class<CardData> data, boolean showEmpty){
			// The act query value selects the card set. The URL is wrapped by
			// UrlUtils.withCommonParams, and a ProtocolParser built for the data class decodes the
			// response into CardData.
			String url = "http://api.reader.example/Service/Api.ashx?act=" + ptl;
			HttpProtocol.getInstance().
					getBytesWithOptions(UrlUtils.withCommonParams(url), AppAccount.getCurrent(), new
							ProtocolParser<CardData>(data), callback, showEmpty, true);
		}

		private ResponseCallback<CardData> callback = new ResponseCallback<CardData>() {
			@Override
			public void onError(String url, Object tag, Exception ex) {
				// On error, loading is hidden, pull-to-refresh is enabled and stopped, the error
				// view is shown, and then the subclass's onLoadFailed runs.
				resetRefresh();
				hideRefresh();
				onLoadFailed(ex);
			}

			@Override
			public void onSuccess(String url, Object tag, Date lastCacheTime, CardData result,
								  boolean fromCache) {
				resetRefresh();
				finishLoading();

				// Only a non-null result with a success status replaces the adapter items and
				// calls onDataLoaded. Any other result leaves the list and background as they
				// were, though the error view is still hidden.
				if(result != null && result.resultState == ProtocolStatus.RESULT_SUCCSSED){
					if(mCardAdapter != null){
						mCardAdapter.setItems(result.getCards());
						mCardAdapter.notifyDataSetChanged();
					}
					onDataLoaded(result);
				}
			}

			private void resetRefresh(){
				if(UserCardActivity.this.mRefreshLayout != null){
					UserCardActivity.this.mRefreshLayout.hideLoading();
					UserCardActivity.this.mRefreshLayout.setRefreshEnable(true);
					UserCardActivity.this.mRefreshLayout.stopRefreshing();
				}
			}

			private void hideRefresh(){
				if(UserCardActivity.this.mRefreshLayout != null){
					UserCardActivity.this.mRefreshLayout.showError();
				}
			}

			private void finishLoading(){
				if(UserCardActivity.this.mRefreshLayout != null){
					UserCardActivity.this.mRefreshLayout.hideError();
				}
			}
		};

		/**
		 * Called only after a successful result has been put into the adapter.
		 */
		abstract public void onDataLoaded(CardData data);

		abstract public void onLoadFailed(Exception e);
	}

	/**
	 * Holds the visual outcome shared by both card types: on success the background is filled with
	 * mColorPrimary and the bottom bar is shown; on failure the background is transparent and the
	 * bottom bar is hidden.
	 */
	abstract class BaseCardController<CardData extends SuperCardNdData> extends RequestController<CardData> {
		BaseCardController(){
		}

		/**
		 * Its action opens the avatar picker dialog; a chosen photo comes back through
		 * onActivityResult and AvatarPicker.
		 */
		class AvatarActionHandler extends AccountActionHandler {
			public AvatarActionHandler(Activity activity) {
				super(activity);
			}

			@Override
			public void runAction() {
				if(mChangeAvatarHelper != null){
					mChangeAvatarHelper.showPickerDialog();
				}
			}
		}

		@Override
		public void onDataLoaded(CardData nddata) {
			if(mBlurBG != null){
				mBlurBG.setImageDrawable(new ColorDrawable(mColorPrimary));
			}
			if(mBottomLayout != null){
				mBottomLayout.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onLoadFailed(Exception e) {
			if(mBlurBG != null){
				mBlurBG.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
			if(mBottomLayout != null){
				mBottomLayout.setVisibility(View.GONE);
			}
		}
	}

	class AccountCardController extends BaseCardController<NdAccountData> {
		public AccountCardController() {
		}

		@Override
		public void prepare() {
			if(mTitle != null){
				mTitle.setText(R.string.user_account);
			}

			if(mListView != null){
				mListView.setDivider(getResources().getDrawable(R.drawable
						.card_account_list_divider));
			}

			if(mCardAdapter != null){
				mCardAdapter.setActionListener(new AvatarActionHandler(UserCardActivity.this));
			}
		}

		@Override
		public void load(boolean force) {
			// Requests act 1024 and decodes the response as NdAccountData.
			requestCards(1024, NdAccountData.class, force);
		}
	}

	class InformationCardController extends BaseCardController<NdInformationData> {
		public InformationCardController() {
		}

		@Override
		public void prepare() {
			// This is set in prepare, before any load, so onDataLoaded paints a transparent
			// background for information cards instead of the theme colour.
			mColorPrimary = Color.TRANSPARENT;

			if(mTitle != null){
				mTitle.setText(R.string.user_information);
			}

			if(mListView != null){
				mListView.setDivider(getResources().getDrawable(R.drawable
						.card_information_list_divider));
			}

			if(mCardAdapter != null){
				mCardAdapter.setActionListener(new AvatarActionHandler(UserCardActivity.this));
			}
		}

		@Override
		public void load(boolean force) {
			// Requests act 1025 and decodes the response as NdInformationData.
			requestCards(1025, NdInformationData.class, force);
		}
	}
}
