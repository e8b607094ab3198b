/*
 * Runs a compose screen where the user writes a text post, attaches up to three photos and uploads
 * both in one multipart request. Photos come from the camera, the gallery, or image URLs passed in
 * the launching intent; each source appends a File to mUploadImages and then calls makeUpTabs,
 * which rebuilds the photo row from that list. ChatPhotoTabAdapter draws each photo tab by reading
 * the same list at the tab's index, so the list order and the tab order must stay in step. Sending
 * posts the text and files and closes the screen on success; leaving with text or photos present
 * asks for confirmation first.
 */
package com.cloud.reader.bookshop;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.cloud.logging.Logger;
import com.cloud.base.util.file.PathUtil;
import com.cloud.reader.BaseActivity;
import com.cloud.reader.common.BitmapUtil;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.common.UrlUtils;
import com.cloud.reader.download.DownloadUtils;
import com.cloud.reader.navi.PersonalDataHolder;
import com.cloud.reader.util.AppUtils;
import com.toutiao.reader.R;
import com.talvevik.android.support.tab.TabBar;
import com.talvevik.android.support.tab.impl.LinearTabStrip;
import com.obnoren.dialog.CommonDialog;
import com.obnoren.media.MediaUtils;
import com.obnoren.protocol.binary.NdActionData;
import com.obnoren.protocol.image.CompressedImageBody;
import com.obnoren.protocol.image.HttpProtocol;
import com.obnoren.protocol.image.ImageProtocol;
import com.obnoren.protocol.image.ResponseCallback;
import com.obnoren.protocol.response.ProtocolParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BookChatSubmitActivity extends BaseActivity {

	private View						mSend;
	private View						mShowIfAuthor;
	private EditText					mChatWeibo;
	private TabBar<Object>				mPhotoesTabBar;
	/**
	 * Photos attached so far, in the order added; photo tab i shows element i, and every file in
	 * the list is uploaded with the post.
	 */
	private List<File>					mUploadImages;

	/**
	 * Output file handed to the camera app; the camera branch of onActivityResult reads the photo
	 * from this path rather than from the result Intent.
	 */
	private String						mCameraPath;

	private Toolbar						mToolbar;

	/**
	 * Length at which afterTextChanged shows a hint toast; it fires only when the length equals
	 * this value exactly, so 139 or 141 characters show nothing.
	 */
	private static final int			MAX_COUNT				= 140;

	/**
	 * Hard limit checked on send: text longer than 5000 characters is refused with a toast and
	 * never uploaded.
	 */
	private static final int			CONTENT_LIMIT_MAX		= 5000;

	/**
	 * Number of slots in the photo row; also stops ImageDownloadTask once this many images are
	 * held.
	 */
	private static final int			MAX_UPLOAD_IMAGES		= 3;

	private static final int			DIALOG_ID_CHAT_WEIBO_TIPS	= 123;

	private static final int			DIALOG_ID_CHAT_GET_PHOTOES	= 124;

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int			FROM_ALBUM				= 1024;

	private static final int			START_CAMERA			= 1025;

	/**
	 * Tab view types: a photo thumbnail, the add-photo button, and an invisible placeholder that
	 * keeps the three-slot row evenly spaced.
	 */
	private static final int			VIEW_TYPE_PHOTOS		= 1;

	private static final int			VIEW_TYPE_ADDFLAG		= 2;

	private static final int			VIEW_TYPE_EMPTY			= 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_book_chat_submit);

		mToolbar = (Toolbar) $findViewById(R.id.toolbar);
		mToolbar.setNavigationOnClickListener(mNavigationOnClickListener);

		mSend = $findViewById(R.id.send);
		mSend.setOnClickListener(mOnClickListener);

		mChatWeibo = (EditText) $findViewById(R.id.chat_weibo);
		mChatWeibo.addTextChangedListener(mChatWeiboTextWatcher);

		mShowIfAuthor = $findViewById(R.id.show_if_author);

		mPhotoesTabBar = TabBar.create((LinearTabStrip) $findViewById(R.id.tab_strip));
		mPhotoesTabBar.setTabViewFactory(new ChatPhotoTabAdapter());

		// Created before makeUpTabs or ImageDownloadTask runs, since both read it.
		mUploadImages = new ArrayList<File>();

		// Shared image URLs are downloaded first and the task builds the tabs afterwards;
		// otherwise the row is built at once with an add tab and two placeholders.
		ArrayList<String> picList = getIntent().getStringArrayListExtra("share_img_urls");
		if (null != picList && !picList.isEmpty()) {
			showWaiting(new ImageDownloadTask(picList));
		} else {
			makeUpTabs();
		}
	}

	/**
	 * Rebuilds the whole photo row from mUploadImages. Example: one image gives a photo tab, an
	 * add tab and one empty tab; none gives an add tab and two empty tabs; three or more give
	 * three photo tabs and no add tab.
	 */
	private void makeUpTabs() {
		if (mShowIfAuthor != null) {
			mShowIfAuthor.setVisibility(PersonalDataHolder.getInstance().isAuthor() ? View.VISIBLE : View.GONE);
		}
		if (mPhotoesTabBar != null && mUploadImages != null) {
			mPhotoesTabBar.clear();
			// clear() drops the tab view factory along with the tabs
			mPhotoesTabBar.setTabViewFactory(new ChatPhotoTabAdapter());

			if (!mUploadImages.isEmpty()) {
				int size = mUploadImages.size();
				for (int idx = 0; idx < size; idx++) {
					// Only the first MAX_UPLOAD_IMAGES files get a tab.
					if (mPhotoesTabBar.getTabCount() >= MAX_UPLOAD_IMAGES) {
						break;
					}

					TabBar.Tab tab = mPhotoesTabBar.createTab();
					tab.setViewType(VIEW_TYPE_PHOTOS);
					tab.setEnabled(false);
					mPhotoesTabBar.addTab(tab);
				}
			}
			if (mUploadImages.size() < MAX_UPLOAD_IMAGES) {
				TabBar.Tab tab = mPhotoesTabBar.createTab();
				tab.setViewType(VIEW_TYPE_ADDFLAG);
				tab.setEnabled(false);
				mPhotoesTabBar.addTab(tab);
			}
			// Fill the remaining slots with invisible placeholders so the row keeps its layout
			if (mPhotoesTabBar.getTabCount() < MAX_UPLOAD_IMAGES) {
				int diff = MAX_UPLOAD_IMAGES - mPhotoesTabBar.getTabCount();
				for (int idx = 0; idx < diff; idx++) {
					TabBar.Tab tab = mPhotoesTabBar.createTab();
					tab.setViewType(VIEW_TYPE_EMPTY);
					tab.setEnabled(false);
					mPhotoesTabBar.addTab(tab);
				}
			}

			// Set after all tabs are added; every tab is created disabled, and the only handler
			// with code is onTabDisabled, which acts only for the add tab.
			mPhotoesTabBar.setTabListener(mOnTabChangedListener);
		}
	}

	private TabBar.TabListener<Object>	mOnTabChangedListener	= new TabBar.TabListener<Object>() {

																	@Override
																	public void onTabUnselected(TabBar.Tab tab, boolean attach, Object obj) {

																	}

																	@Override
																	public void onTabSelected(TabBar.Tab tab, boolean attach, Object obj) {

																	}

																	@Override
																	public void onTabReselected(TabBar.Tab tab, boolean attach, Object obj) {

																	}

																	@Override
																	public void onTabDisabled(TabBar.Tab tab, boolean attach, Object obj) {
																		// The add tab opens the camera-or-gallery chooser.
																		if (tab.getViewType() == VIEW_TYPE_ADDFLAG) {
																			showDialog(DIALOG_ID_CHAT_GET_PHOTOES);
																		}
																	}
																};

	private View.OnClickListener		mNavigationOnClickListener	= new View.OnClickListener() {

																		@Override
																		public void onClick(View v) {
																			// The toolbar's navigation button behaves like the
																			// Back key, asking before discarding a draft.
																			chatBack(true);
																		}
																	};

	private View.OnClickListener		mOnClickListener			= new View.OnClickListener() {

																		@Override
																		public void onClick(View v) {
																			// Checks run in order: empty text, then length over
																			// CONTENT_LIMIT_MAX, then network; only when all
																			// pass is the post submitted with the attached
																			// photos, so photos alone cannot be sent.
																			CharSequence text = null;
																			if (mChatWeibo != null) {
																				text = mChatWeibo.getText();
																			}

																			if (TextUtils.isEmpty(text)) {
																				ToastUtil.showResWithGravity(R.string.book_chat_weibo_content_empty, Gravity.CENTER, Toast.LENGTH_SHORT);
																			} else {
																				if (text.length() > CONTENT_LIMIT_MAX) {
																					ToastUtil.showResWithGravity(R.string.book_chat_weibo_content_max_hint, Gravity.CENTER, Toast.LENGTH_SHORT);
																				} else {
																					if (DownloadUtils.isNetworkConnected()) {
																						// 执行网络请求
																						submitChatWeibo(String.valueOf(text), mUploadImages);
																					} else {
																						ToastUtil.showResWithGravity(R.string.common_message_netConnectFail, Gravity.CENTER, Toast.LENGTH_SHORT);
																					}
																				}
																			}
																		}
																	};

	private TextWatcher					mChatWeiboTextWatcher		= new TextWatcher() {

																		@Override
																		public void beforeTextChanged(CharSequence s, int start, int count,
																				int after) {
																		}

																		@Override
																		public void onTextChanged(CharSequence s, int start, int before, int count) {
																			if (mSend != null) {
																				// Send stays enabled only while the box holds at
																				// least one character.
																				mSend.setEnabled(!TextUtils.isEmpty(s));
																			}
																		}

																		@Override
																		public void afterTextChanged(Editable s) {
																			if (s.length() == MAX_COUNT) {
																				ToastUtil.showResWithGravity(R.string.book_chat_weibo_content_max_hint_read, Gravity.CENTER, Toast.LENGTH_SHORT);
																			}
																		}
																	};

	private void submitChatWeibo(String content, List<File> images) {
		// An indicator already showing is kept, so a repeated send does not stack a second one.
		if (!isWaiting()) {
			showWaiting(false, 1, true);
		}

		// The issuper=1 flag is appended only when at least one image is attached; with no images
		// the URL ends at acttype=33.
		String url = UrlUtils.withCommonParams("http://books.example/" + "/Service/Api.ashx?act=7001&restype=31&acttype=33" + (null == images || images.isEmpty() ? "" : "&issuper=1"));

		Map<String, String> params = new HashMap<String, String>();
		params.put("content", content);

		// Each file becomes its own part named img1, img2, img3 in list order, every part holding
		// a one-element list.
		Map<String, List<File>> files = new HashMap<String, List<File>>();
		int size = images.size();
		for (int i = 0; i < size; i++) {
			files.put(String.format(Locale.getDefault(), "img%1$d", (i + 1)), Arrays.asList(images.get(i)));
		}

		// The response is parsed into NdActionData and delivered to mHttpListener, whose branches
		// both hide the waiting indicator.
		HttpProtocol.getInstance().uploadFiles(url, params, files, CompressedImageBody.JPEG_TYPE, new ProtocolParser(NdActionData.class), mHttpListener);
	}

	private ResponseCallback<NdActionData>	mHttpListener	= new ResponseCallback<NdActionData>() {

																@Override
																public void onError(String cacheKey, Object userData, Exception exception) {
																	hideWaiting();
																	ToastUtil.showResWithGravity(R.string.book_chat_weibo_submit_fail, Gravity.CENTER, Toast.LENGTH_SHORT);
																}

																@Override
																public void onSuccess(String cacheKey, Object userData, Date validCache,
																		NdActionData result, boolean firstCached) {
																	hideWaiting();
																	// Success closes the screen without the discard
																	// prompt; a rejected post keeps the draft and shows
																	// the server's message, or a generic failure text
																	// when that message is empty.
																	if (result.isActionNewStatus) {
																		ToastUtil.showResWithGravity(R.string.book_chat_weibo_submit_success, Gravity.CENTER, Toast.LENGTH_SHORT);
																		chatBack(false);
																	} else {
																		if (!TextUtils.isEmpty(result.message)) {
																			ToastUtil.showTextWithGravity(result.message, Gravity.CENTER, Toast.LENGTH_SHORT);
																		} else {
																			ToastUtil.showResWithGravity(R.string.book_chat_weibo_submit_fail, Gravity.CENTER, Toast.LENGTH_SHORT);
																		}
																	}
																}
															};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here so the draft check in chatBack runs instead of the default finish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			chatBack(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * With needCheck true and any text or photo present, shows the discard prompt and stays open;
	 * otherwise hides the keyboard and finishes 200 ms later through mFinishHandler. The prompt's
	 * confirm button and a successful send pass false to skip the check.
	 */
	private void chatBack(boolean needCheck) {
		Editable content = null;
		if (mChatWeibo != null) {
			content = mChatWeibo.getText();
		}

		if (needCheck && (!TextUtils.isEmpty(content) || (mUploadImages != null && !mUploadImages.isEmpty()))) {
			showDialog(DIALOG_ID_CHAT_WEIBO_TIPS);
		} else {
			AppUtils.hideKeyboard(this);
			if (mFinishHandler != null) {
				mFinishHandler.sendEmptyMessageDelayed(MSG_SEND_FINISH, 200);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ID_CHAT_WEIBO_TIPS:
			CommonDialog.AlertDialogBuilder MyDialogBuilder = new CommonDialog.AlertDialogBuilder(this);
			MyDialogBuilder.setTitle(R.string.hite_humoral);
			MyDialogBuilder.setMessage(R.string.book_chat_weibo_nonull_back);
			MyDialogBuilder.setPositiveButton(R.string.common_btn_confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Confirming leaves without a second check, discarding the draft.
					chatBack(false);
				}
			});
			MyDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// 什么都不做
				}
			});
			dialog = MyDialogBuilder.create();
			break;

		case DIALOG_ID_CHAT_GET_PHOTOES:
			CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(this);
			builder.setTitle(R.string.book_chat_add_photoes);
			// Item 0 of the edit_avatar array starts the camera and item 1 the gallery picker.
			builder.setItems(R.array.edit_avatar, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						try {
							final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							// A timestamped name gives each capture its own file, so a new photo
							// does not replace one already attached.
							String path = "/temp/chat_photo_" + System.currentTimeMillis() + ".jpg";
							mCameraPath = PathUtil.resolvePath(path);
							intent.putExtra(MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(new File(mCameraPath)));
							startActivityForResult(intent, START_CAMERA);
						} catch (Exception e) {
							Logger.debug("$$$ No Camera.");
							ToastUtil.showResWithGravity(R.string.tip_no_camera, Gravity.CENTER, Toast.LENGTH_SHORT);
						}
						break;
					case 1:
						try {
							final Intent intent = new Intent(Intent.ACTION_PICK, null);
							intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
							startActivityForResult(intent, FROM_ALBUM);
						} catch (Exception e) {
							Logger.debug("$$$ No Gallery.");
							ToastUtil.showResWithGravity(R.string.tip_no_gallery, Gravity.CENTER, Toast.LENGTH_SHORT);
						}
						break;

					default:
						break;
					}
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// 什么都不做
				}
			});
			dialog = builder.create();
			break;
		default:
			break;
		}
		return dialog == null ? super.onCreateDialog(id) : dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.error(data);

		switch (requestCode) {
		case FROM_ALBUM:
			if (resultCode == Activity.RESULT_OK && data != null) {
				// The gallery returns a content URI, which MediaUtils.getImageDir turns into the
				// file path checkImageValid expects.
				checkImageValid(MediaUtils.getImageDir(this, data.getData()));
			}
			break;

		case START_CAMERA:
			// The camera wrote to mCameraPath, so only the result code is checked and data is not
			// read.
			if (resultCode == Activity.RESULT_OK) {
				checkImageValid(mCameraPath);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Adds the file only when the path is non-empty and the file exists, then rebuilds the row; no
	 * count limit is applied here, and makeUpTabs shows at most three photo tabs.
	 */
	private void checkImageValid(String filepath) {
		if (!TextUtils.isEmpty(filepath)) {
			File file = new File(filepath);
			if (file.exists()) {

				if (mUploadImages == null) {
					mUploadImages = new ArrayList<File>();
				}
				mUploadImages.add(file);

				makeUpTabs();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private static final int	MSG_SEND_FINISH	= 10086;

	/**
	 * Runs finish() for MSG_SEND_FINISH, which is how chatBack closes the screen after hiding the
	 * keyboard.
	 */
	private Handler	mFinishHandler	= new Handler() {
										@Override
										public void handleMessage(Message msg) {
											super.handleMessage(msg);
											switch (msg.what) {
											case MSG_SEND_FINISH:
												finish();
												break;

											default:
												break;
											}
										}
									};

	/**
	 * Builds or reuses each tab view from the tab's view type and index.
	 */
	private class ChatPhotoTabAdapter extends TabBar.TabViewAdapter {

		@Override
		public View configureTabView(Context context, TabBar.Tab tab, View tabView) {
			if (tabView == null) {
				tabView = View.inflate(context, R.layout.tab_item_chat_photoes, null);
			}

			ImageView imageView = (ImageView) tabView.findViewById(R.id.image);
			switch (tab.getViewType()) {
			case VIEW_TYPE_PHOTOS:
				// Relies on makeUpTabs adding photo tabs first, so tab index i maps to
				// mUploadImages element i.
				File file = mUploadImages.get(tab.getIndex());
				int size = context.getResources().getDimensionPixelOffset(R.dimen.book_chat_image_size);
				ImageProtocol.getInstance().loadFile(file).resize(size, size).centerCrop().into(imageView);
				tabView.setEnabled(false);
				tabView.setVisibility(View.VISIBLE);
				break;

			case VIEW_TYPE_ADDFLAG:
				imageView.setImageResource(R.drawable.chat_add_photoes_selector);
				// Only the add tab's view is enabled, even though its tab is disabled.
				tabView.setEnabled(true);
				tabView.setVisibility(View.VISIBLE);
				break;

			case VIEW_TYPE_EMPTY:
				tabView.setEnabled(false);
				// INVISIBLE rather than GONE keeps the slot's width, so the remaining tabs do not
				// spread out.
				tabView.setVisibility(View.INVISIBLE);
				break;

			default:
				break;
			}

			FrameLayout.LayoutParams ifLayoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
			// Slot position sets the image's alignment inside its cell: left for slot 0, centred
			// for 1, right for 2, so three thumbnails span the row edge to edge.
			switch (tab.getIndex()) {
			case 0:
				ifLayoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
				break;
			case 1:
				ifLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
				break;
			case 2:
				ifLayoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
				break;
			default:
				break;
			}

			imageView.setLayoutParams(ifLayoutParams);

			LinearLayoutCompat.LayoutParams llLayoutParams = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
			// Equal weight on every tab splits the row evenly among the three slots.
			llLayoutParams.weight = 1;
			tabView.setLayoutParams(llLayoutParams);

			return tabView;
		}

	}

	/**
	 * Downloads shared image URLs into local JPEG files, appends them to mUploadImages, and then
	 * rebuilds the tabs on the UI thread.
	 */
	private class ImageDownloadTask implements Runnable {

		private List<String>	imageUrls;

		public ImageDownloadTask(List<String> imageUrls) {
			this.imageUrls = imageUrls;
		}

		@Override
		public void run() {
			if (imageUrls != null && !imageUrls.isEmpty()) {
				for (String url : imageUrls) {
					// Stops once three images are held, so extra URLs are never downloaded.
					if (mUploadImages != null && mUploadImages.size() >= MAX_UPLOAD_IMAGES) {
						break;
					}
					Bitmap bitmap = ImageProtocol.getInstance().loadBitmap(url);
					// The name comes from the URL's MD5, so the same URL always maps to the same
					// file.
					String path = String.format("/temp/chat_photo_md5_imageurl_%1$s.jpg", AppUtils.md5(url));
					File file = new File(PathUtil.resolvePath(path));
					// A failed download gives no bitmap, and nothing is saved or added.
					if (!BitmapUtil.saveBitmapToFile(bitmap, file, Bitmap.CompressFormat.JPEG)) {
						continue;
					}

					if (mUploadImages != null) {
						mUploadImages.add(file);
					}
				}
			}

			// Tab views are changed on the UI thread; this runs even when nothing was saved, so
			// the add tab still appears.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					makeUpTabs();
				}
			});
		}
	}

}
