/*
 * Builds the side menu, with a header of account, balance, sign-in and badge counters above a list
 * of recommended entries. When one of the registered user events arrives, or pullUserData is
 * called, personal data is fetched through HttpProtocol. A successful result fills the header, is
 * stored in PersonalDataHolder and sets which count badges are visible. Whenever badges change,
 * updateShelfRed recomputes hasHint from the visible badges and unread recommendations and passes
 * it to the NaviCallback host. Most header clicks do nothing until perData has loaded, and many of
 * them first go through LoginGate.
 */
package com.cloud.reader.navi;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cloud.logging.Logger;
import com.cloud.reader.AboutActivity;
import com.cloud.reader.ApplicationInit;
import com.cloud.reader.StatLogger;
import com.cloud.reader.app.AppAccount;
import com.cloud.reader.bookshelf.usergrade.UserCardActivity;
import com.cloud.reader.common.UrlUtils;
import com.cloud.reader.common.net.SignTimeUtil;
import com.cloud.reader.home.SignService;
import com.cloud.reader.setting.SettingEx;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.zone.account.InputPhoneNumberActivity;
import com.cloud.reader.zone.account.LoginGate;
import com.cloud.reader.zone.ndaction.ActionDispatcher;
import com.cloud.reader.zone.personal.PersonalUtils;
import com.cloud.reader.zone.personal.card.CardPrefs;
import com.cloud.reader.zone.session.SessionManager;
import com.toutiao.reader.R;
import com.obnoren.app.EventBusFragment;
import com.obnoren.broadcast.EventBus;
import com.obnoren.broadcast.EventListener;
import com.obnoren.broadcast.LifecycleEvent;
import com.obnoren.util.AppInfoUtils;
import com.obnoren.protocol.binary.NdActionData;
import com.obnoren.protocol.binary.NdPersonalData;
import com.obnoren.protocol.binary.SlideRecommandData;
import com.obnoren.protocol.image.HttpProtocol;
import com.obnoren.protocol.image.ImageProtocol;
import com.obnoren.protocol.image.ResponseCallback;
import com.obnoren.protocol.response.ProtocolParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import com.obnoren.protocol.binary.netreader.ProtocolStatus;

/**
 * 侧边栏
 * 
 */
public class NaviFragment extends EventBusFragment {
	/**
	 * Set to true when a recommendation request starts, so compareAndSet in requestRecommand lets
	 * only one request begin; a failed response sets it back to false.
	 */
	private final AtomicBoolean mInitRecommand = new AtomicBoolean(false);
	private ListView mMenuListview;
	private RecommandAdapter recommendAdapter;
	/**
	 * May be null, so every use checks it first; until setNaviCallback is called, avatar, red-dot,
	 * binding-guide, chat and retry requests are dropped.
	 */
	private NaviCallback mNaviCallback;
	
	private View mMenuHeader;
	private TextView account, retry;
	private ImageView avatar;
	private TextView nickName, overage, gift_coin, commentHintNum, msgHintNum, qaHintNum, signHint;
	private TextView accountHintNum;
	private TextView binding; // 账户绑定引导
	private View updateHint, userInfo, feedbackView;
	private TextView updateVersion;
	private String commentTitle;
	/**
	 * Last personal data whose resultState was success; it stays null until the first good load,
	 * and the click handler treats null as not ready.
	 */
	private NdPersonalData perData;
	/**
	 * First entry from extendEntryList whose title equals commentTitle; a later list with no
	 * matching entry leaves the earlier value in place.
	 */
	private NdPersonalData.Entry commentEntry;

	public void setNaviCallback(final NaviCallback callback) {
		mNaviCallback = callback;
	}

	@Nullable
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_navi, container, false);
	}

	/**
	 * Returns true for every touch, so the header consumes any touch event that reaches its own
	 * listener.
	 */
	private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	};

	@Override
	public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The header is inflated without a parent and added through addHeaderView, so it scrolls
		// with the recommendations; the item click handler reads view tags, not positions, so the
		// extra header row does not shift anything.
		mMenuHeader = View.inflate(getActivity(), R.layout.navi_menu_head, null);
		mMenuHeader.setOnTouchListener(mOnTouchListener);
		avatar = (ImageView) mMenuHeader.findViewById(R.id.avatar);
		avatar.setOnClickListener(mOnClickListener);
		// Placeholder avatar shown until updateUserView loads the user's image URL into the same
		// view.
		ImageProtocol.getInstance().loadResource(R.drawable.avatar_placeholder_big)
				.transform(ImageProtocol.IDENTITY_TRANSFORM).into(avatar);
		userInfo = mMenuHeader.findViewById(R.id.user_info);
		nickName = (TextView) mMenuHeader.findViewById(R.id.nick_name);
		account = (TextView) mMenuHeader.findViewById(R.id.account);
		binding = (TextView) mMenuHeader.findViewById(R.id.binding);
		binding.setOnClickListener(mOnClickListener);
		retry = (TextView) mMenuHeader.findViewById(R.id.retry);
		retry.setOnClickListener(mOnClickListener);
		
		mMenuHeader.findViewById(R.id.panel_account).setOnClickListener(mOnClickListener);
		overage = (TextView) mMenuHeader.findViewById(R.id.overage);
		mMenuHeader.findViewById(R.id.gift_account).setOnClickListener(mOnClickListener);
        gift_coin = (TextView) mMenuHeader.findViewById(R.id.gift_coin);
		mMenuHeader.findViewById(R.id.pay_layout).setOnClickListener(mOnClickListener);
		mMenuHeader.findViewById(R.id.sign_layout).setOnClickListener(mOnClickListener);
		signHint = (TextView) mMenuHeader.findViewById(R.id.sign_hint);
		mMenuHeader.findViewById(R.id.msg_layout).setOnClickListener(mOnClickListener);
		msgHintNum = (TextView) mMenuHeader.findViewById(R.id.msg_hint_num);
		
		mMenuHeader.findViewById(R.id.comment_layout).setOnClickListener(mOnClickListener);
		commentHintNum = (TextView) mMenuHeader.findViewById(R.id.comment_hint_num);
		
		mMenuHeader.findViewById(R.id.account_layout).setOnClickListener(mOnClickListener);
		accountHintNum = (TextView) mMenuHeader.findViewById(R.id.account_hint_num);

		mMenuHeader.findViewById(R.id.setting_layout).setOnClickListener(mOnClickListener);

		recommendAdapter = new RecommandAdapter(getActivity());
		
		mMenuListview = (ListView) view.findViewById(R.id.recommend_list);
		// The header is added before setAdapter, which older ListView versions require.
		mMenuListview.addHeaderView(mMenuHeader);
		mMenuListview.setOnItemClickListener(onItemClickListener);
		mMenuListview.setAdapter(recommendAdapter);

		feedbackView = view.findViewById(R.id.feedback);
		feedbackView.setOnClickListener(mOnClickListener);
		
		qaHintNum = (TextView) view.findViewById(R.id.qa_hint_num);
		
		updateVersion = (TextView) view.findViewById(R.id.update_ver);
		updateVersion.setOnClickListener(mOnClickListener);
		// Label built from slide_memu_ver and the installed version name; clicking it opens
		// AboutActivity.
		updateVersion.setText(getResources().getString(R.string.slide_memu_ver, AppInfoUtils.getVersionName(getActivity(), "")));

		// Only hasHint reads this view and nothing here changes its visibility, so its layout
		// state decides whether it adds to the red dot.
		updateHint = view.findViewById(R.id.update_hint);
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		// Asks LoginGate for a session and opens UserCardActivity with ptl 1024 once
		// onSessionReady fires; the avatar and account rows share it.
		private void openUserCard() {
			LoginGate.getInstance().requireLogin(getActivity(), new LoginGate.LoginCallback() {
				@Override
				public void onSessionReady() {
					Intent intent = new Intent(getActivity(), UserCardActivity.class);
					intent.putExtra("ptl", 1024);
					getActivity().startActivity(intent);
				}
			});
		}

		@Override
		public void onClick(View v) {
			// The click is ignored unless AppUtils.isActionEnable accepts this view's hash code with
			// 1000.
			if (!AppUtils.isActionEnable(v.hashCode(), 1000)) {
				return;
			}

			switch (v.getId()) {
			case R.id.avatar:
				if (perData != null) {
					openUserCard();
				}
				break;

			// Hides retry and shows the loading text in the account view before asking the host to
			// log in again; showUserLoginFail swaps the two views back.
			case R.id.retry:
				if (retry != null) {
					retry.setVisibility(View.INVISIBLE);
				}
				if (account != null) {
					account.setText(R.string.slide_memu_user_loading);
					account.setVisibility(View.VISIBLE);
				}
				if (mNaviCallback != null) {
					mNaviCallback.retryAutoLogin();
				}
				break;

			case R.id.update_ver:
				Intent intent = new Intent(getActivity(), AboutActivity.class);
				getActivity().startActivity(intent);
				break;

			case R.id.feedback:
				LoginGate.getInstance().requireLogin(getActivity(), new LoginGate.LoginCallback() {
					@Override
					public void onSessionReady() {
						//用户反馈
						ActionDispatcher.create(getActivity()).dispatch("ndaction:feedback", false);
					}
				});
				break;

		// After login, opens phone-number input with checktype "1" and bindLocationId "1004".
		case R.id.binding: //帐户绑定
			if (perData != null) {
				LoginGate.getInstance().requireLogin(getActivity(),
						new LoginGate.LoginCallback() {
							@Override
							public void onSessionReady() {
								Intent intent = new Intent(getActivity(), InputPhoneNumberActivity.class);
								intent.putExtra("checktype", "1");
								intent.putExtra("bindLocationId", "1004");
								getActivity().startActivity(intent);
							}
						});
			}
			break;

		case R.id.panel_account:
			if (perData != null) {
				AppUtils.openInBookShop(getActivity(), perData.coinUrl);
			}
			break;

		case R.id.gift_account:
			if (perData != null) {
				AppUtils.openInBookShop(getActivity(), perData.giftHintUrl);
			}
			break;

		// Unlike most rows, recharge does not wait for perData; the event is logged before the
		// login check.
		case R.id.pay_layout:
			StatLogger.logEvent(getActivity(), 40001, "侧边栏_充值");
			LoginGate.getInstance().requireLogin(getActivity(), new LoginGate.LoginCallback() {
				@Override
				public void onSessionReady() {
					ActionDispatcher.create(getActivity()).recharge();
				}
			});
			break;

		// The sign result goes to mSignTaskCallback, which only recomputes the red dot on success.
		case R.id.sign_layout:
			if (perData != null) {
				StatLogger.logEvent(getActivity(), 40002, "侧边栏_签到");
				LoginGate.getInstance().requireLogin(getActivity(),
						new LoginGate.LoginCallback() {
							@Override
							public void onSessionReady() {
								SignService.getInstance()
										.requestSign(getActivity(), mSignTaskCallback);
							}
						});
			}
			break;

		case R.id.msg_layout:
			if (perData != null) {
				StatLogger.logEvent(getActivity(), 40003, "侧边栏_私信");
				if (mNaviCallback != null) {
					mNaviCallback.transToChatMSG();
				}
			}
			break;

		// The badge is hidden and the red dot recomputed before dispatch, so hasHint stops
		// counting comments; with no matching commentEntry, nothing opens.
		case R.id.comment_layout:
			if (perData != null) {
				StatLogger.logEvent(getActivity(), 40004, "侧边栏_评论");
				LoginGate.getInstance().requireLogin(getActivity(),
						new LoginGate.LoginCallback() {
							@Override
							public void onSessionReady() {
								setVisibility(commentHintNum, View.GONE);
								updateShelfRed();

								if (commentEntry != null) {
									ActionDispatcher.create(getActivity()).dispatch(
											commentEntry.data, false);
								}
							}
						});
			}
			break;

		// CardPrefs records "sliding_menu" once per day, so only the first click of a day hides
		// the account badge, and updateUserView keeps it hidden on reloads that day.
		case R.id.account_layout:
			if (perData != null) {
				if(!CardPrefs.isShownToday(getContext(), "sliding_menu")){
					CardPrefs.markShown(getContext(), "sliding_menu");
					setVisibility(accountHintNum, View.GONE);
					updateShelfRed();
				}
				StatLogger.logEvent(getActivity(), 40005, "侧边栏_账户");
				openUserCard();
			}
			break;

		case R.id.setting_layout:
			StatLogger.logEvent(getActivity(), 40006, "侧边栏_设置");
			Intent sintent = new Intent(getActivity(), SettingEx.class);
			getActivity().startActivity(sintent);
			break;

		}
		}
	};

	/**
	 * Null-safe visibility setter, so views that failed to bind are skipped.
	 */
	private void setVisibility(View v, int visibility) {
		if (v != null) {
			v.setVisibility(visibility);
		}
	}

	/**
	 * Success only recomputes the red dot; signHint keeps its state until updateUserView runs
	 * updateSignState again.
	 */
	private SignService.SignCallback mSignTaskCallback = new SignService.SignCallback() {

		@Override
		public void onSuccess(NdActionData data) {
			updateShelfRed();
		}

		@Override
		public void onFailure(NdActionData data) {

		}
	};

	/**
	 * Only rows whose tag is a RecommandEntry are handled; the click marks the entry read, hides
	 * the row's hint, recomputes the red dot and opens its href.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (view != null && view.getTag() != null
					&&view.getTag() instanceof SlideRecommandData.RecommandEntry) {
				SlideRecommandData.RecommandEntry recommandEntry = (SlideRecommandData.RecommandEntry) view.getTag();
				insertRecord(recommandEntry.id, recommandEntry.type);
				setVisibility(view.findViewById(R.id.hint), View.GONE);
				updateShelfRed();

				AppUtils.openInBookShop(getActivity(),
						recommandEntry.href);
			}
		}
	};

	//记录推荐项已读
	public boolean insertRecord(long id, int type) {
		// A new store is opened for each call; the result stays false if the constructor,
		// openDatabase or markRead throws, and the exception is only logged.
		boolean result = false;
		RecommandReadStore recommandReadStore = null;
		try {
			recommandReadStore = new RecommandReadStore(getActivity());
			recommandReadStore.openDatabase();
			result = recommandReadStore.markRead(id, type);
		} catch (Exception e) {
			Logger.error(e);
		} finally {
			// The null check covers a constructor that threw, and the store is closed even when
			// markRead fails.
			if (recommandReadStore != null) {
				recommandReadStore.close();
			}
		}
		return result;
	}

	private void updateShelfAccoutInfo(@Nullable String avatarPath) {
		if (mNaviCallback != null) {
			// The URL may be null; passing it on is left to the host.
			mNaviCallback.setAvatar(avatarPath);
		}
	}

	/**
	 * 更新书架小红点
	 */
	private void updateShelfRed() {
		// The dot is derived from current badge visibility, so callers must show or hide badges
		// before calling this.
		if (mNaviCallback != null) {
			mNaviCallback.showHintRed(hasHint());
		}
	}
	
	private void showBindWizard() {
		if (mNaviCallback != null) {
			mNaviCallback.showBindWizard();
		}
	}

	private EventListener mEventReceiver = new EventListener() {
		@Override
		public void onEvent(String key, String broadcast, Bundle extra) {
			// Key and extras are ignored; every delivered event triggers a soft refresh.
			pullUserData(true);
		}
	};

	@Override
	public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// commentTitle must be set before any personal-data response, because setCommentInfo
		// matches entry titles against it; registering the receiver afterwards keeps event-driven
		// loads in that order.
		commentTitle = getResources().getString(R.string.label_reply_comment_pyh);

		//请求用户数据
		registerEventReceiver(true,
				"event.key.user",
				LifecycleEvent.CREATE_DESTROY,
				mEventReceiver,
				"ACTION_CHANGE_USER_MESSAGE",
				"ACTION_DELETE_USER_MESSAGE",
				"ACTION_SESSION_CHANGED");
	}

	public final void pullUserData(final boolean isSoftFresh) {
		// No request is sent when ensureUserLoaded fails, leaving the header as it was;
		// isSoftFresh is passed straight to getBytesWithOptions.
		if(!SessionManager.ensureUserLoaded()){
			return;
		}
		
		String url = PersonalUtils.buildContentUrl(1001, null);
		final HttpProtocol protocol = HttpProtocol.getInstance();
		protocol.getBytesWithOptions(url, AppAccount.getCurrent(),
				new ProtocolParser(NdPersonalData.class),
				mPersonalDataListener,
				isSoftFresh, true);
	}

	/**
	 * An error passes null, so updateUserView skips the header fill but still refreshes sign state
	 * and the red dot.
	 */
	private ResponseCallback<NdPersonalData> mPersonalDataListener = new ResponseCallback<NdPersonalData>() {
		@Override
		public void onError(String url, Object param, Exception exception) {
			updateUserView(null);
		}

		@Override
		public void onSuccess(String url, Object param, Date newestDate,
				NdPersonalData responseObject, boolean fromCache) {
			updateUserView(responseObject);
		}
	};

	private void updateUserView(NdPersonalData data) {
		// Responses can arrive after the fragment is detached; returning here avoids touching
		// views or context without a host.
		if (!isAdded()) {
			return;
		}

		// Only a successful result replaces perData; a null or failed one keeps the previous data
		// shown.
		if (data != null && data.resultState == ProtocolStatus.RESULT_SUCCSSED) {
			perData = data;
			PersonalDataHolder.getInstance().setPersonalData(perData);
			//头像
			ImageProtocol.getInstance().loadUrl(perData.userHeadImgUrl)
					.transform(ImageProtocol.IDENTITY_TRANSFORM).into(avatar);
			//侧边栏头像，通过callback传递
			updateShelfAccoutInfo(perData.userHeadImgUrl);
			//用户名
			setVisibility(account, View.INVISIBLE);
			setVisibility(retry, View.INVISIBLE);
			// The binding guide shows when there is no token and the account is either not normal
			// or has no type set; for example, no token with a normal, typed account shows user
			// info instead.
			if (!SessionManager.hasToken() && (!SessionManager.isNormalAccount()
					|| !SessionManager.isAccountTypeSet())) {
				// 显示账户绑定引导
				setVisibility(binding, View.VISIBLE);
				setVisibility(userInfo, View.INVISIBLE);

				showBindWizard();
			} else {
				setVisibility(binding, View.INVISIBLE);
				setVisibility(userInfo, View.VISIBLE);
			}
			//昵称
			if (nickName != null) {
				nickName.setText(perData.nickName);
			}
			//余额
			if (overage != null) {
				overage.setText(String.valueOf((int) perData.userPandaCoin));
			}
            //赠送币
            if (gift_coin != null) {
                gift_coin.setText(String.valueOf((int) perData.userPandaGiftCoin));
            }

			//作品评论
			setCommentInfo(perData.extendEntryList);
			//评论更新
			setHintNum(commentHintNum, perData.noReadCommentCount);
			//私信
			setHintNum(msgHintNum, perData.noReadCount);
			//账户小红点
			setHintNum(accountHintNum, perData.notDoTask);
			// A card already marked shown today hides the account badge again, whatever notDoTask
			// counted.
			if(CardPrefs.isShownToday(getContext(), "sliding_menu")){
				setVisibility(accountHintNum, View.GONE);
			}
			//问答小红点
			setHintNum(qaHintNum, perData.noReadQACount);
			// 更新账户信息
			EventBus.sendEvent(getContext(), "ACTION_UPDATE_USER_DATA", null, true);
		}

		// 显示签到状态
		updateSignState();

		// 发生改变更新红点状态
		updateShelfRed();
	}

	/**
	 * Takes the first non-null entry whose title equals commentTitle; a null or empty list returns
	 * without touching commentEntry.
	 */
	private void setCommentInfo(ArrayList<NdPersonalData.Entry> entryList) {
		if (entryList == null || entryList.isEmpty()) {
			return;
		}
		for (int i = 0; i < entryList.size(); i++) {
			NdPersonalData.Entry entry = entryList.get(i);
			if (entry != null && TextUtils.equals(entry.title, commentTitle)) {
				commentEntry = entry;
				break;
			}
		}
	}

	/**
	 * Counts 1–99 show as digits at 12sp, 100 and above as "99+" at 11sp, and zero or negative
	 * hide the badge; for example 5 gives "5" and 250 gives "99+".
	 */
	private void setHintNum(TextView v, int num) {
		if (v == null) {
			return;
		}
		if (num > 0) {
			if (num < 100) {
				v.setText("" + String.valueOf(num));
				v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			} else {
				v.setText("99+");
				v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
			}
			setVisibility(v, View.VISIBLE);
		} else {
			setVisibility(v, View.GONE);
		}
	}

	/**
	 * 是否已签到
	 */
	private boolean isSigned() {
		// Counts as signed if the server reports signIn, or if SignTimeUtil says it is not a new
		// day; with perData still null, the day check alone decides.
		return (perData != null && perData.signIn) || !SignTimeUtil.isNewDay();
	}

	/**
	 * An unsigned state shows signHint as a badge of "1", which hasHint then counts toward the red
	 * dot.
	 */
	private void updateSignState() {
		if (isSigned()) {
			setVisibility(signHint, View.GONE);
		} else {// 签到引导
			setVisibility(signHint, View.VISIBLE);
			setHintNum(signHint, 1);
		}
	}

	/**
	 * 是否需要显示小红点
	 */
	private boolean hasHint() {
		// accountHintNum and qaHintNum are not checked, so those badges never light the red dot on
		// their own.
		return hasViewHint(commentHintNum) || hasViewHint(msgHintNum)
				|| hasViewHint(signHint) || hasViewHint(updateHint) || hasRecommandHint();
	}

	private boolean hasViewHint(View v) {
		return v != null && v.getVisibility() == View.VISIBLE;
	}

	private boolean hasRecommandHint() {
		return recommendAdapter != null && recommendAdapter.hasUnreadEntries();
	}
	
	/**
	 * Puts the header into the retry state that the retry click reverses.
	 */
	public final void showUserLoginFail() {
		if (account != null) {
			account.setVisibility(View.INVISIBLE);
		}
		if (retry != null) {
			retry.setVisibility(View.VISIBLE);
		}
	}

	//请求侧边栏推荐
	public final void requestRecommand() {
		// Only a call that flips the flag from false to true sends a request; the screen
		// resolution is refreshed first and added to the URL with the common parameters.
		if (mInitRecommand.compareAndSet(false, true)) {
			ApplicationInit.updateScreenResolution();
			String url = "http://api.reader.example/Service/Api.ashx?act=1019&resolution=" + ApplicationInit.screenResolution;
			url = UrlUtils.withCommonParams(url);
			HttpProtocol.getInstance().postMultipart(url, AppAccount.getCurrent(),
					new ProtocolParser(SlideRecommandData.class),
					mSlideRecommandListener);
		}
	}

	/**
	 * On failure the flag returns to false so the next requestRecommand retries; after a success
	 * it stays true and later calls send nothing.
	 */
	private ResponseCallback<SlideRecommandData> mSlideRecommandListener = new ResponseCallback<SlideRecommandData>() {
		@Override
		public void onError(String url, Object param, Exception exception) {
			//失败，准备下次重试
			mInitRecommand.compareAndSet(true, false);
		}

		@Override
		public void onSuccess(String url, Object param, Date newestDate,
				SlideRecommandData responseObject, boolean fromCache) {
			if(responseObject != null
					&& responseObject.resultState == ProtocolStatus.RESULT_SUCCSSED){
				// The entries are replaced and the list redrawn before the red dot is recomputed,
				// so unread recommendations are counted.
				recommendAdapter.setEntries(responseObject.recommandEntryList);
				recommendAdapter.notifyDataSetChanged();
				updateShelfRed();
			} else {
				//失败，准备下次重试
				mInitRecommand.compareAndSet(true, false);
			}
		}
	};
	
    @Override
	public void goBack() {
	}

	/**
	 * This fragment never claims back presses, and goBack does nothing.
	 */
	@Override
	public boolean canGoBack() {
		return false;
	}

}
