/*
 * Lets the user choose a new avatar from the camera or the gallery, crops it to a square, then
 * hands the bitmap to a callback and starts an upload. showPickerDialog launches the camera under
 * request code 12 or the gallery under 11. onActivityResult, which the host activity must forward,
 * sends either image to the system crop action under code 13, and the crop result goes to
 * handleCropResult. The camera path depends on tempImagePath, which is set when the camera
 * launches and read when its result arrives, so the same instance must receive both calls.
 */
package com.cloud.reader.zone.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.cloud.logging.Logger;
import com.cloud.base.util.file.PathUtil;
import com.cloud.reader.BaseActivity;
import com.cloud.reader.bookshelf.usergrade.UserInfoUploadTask;
import com.cloud.reader.common.ToastUtil;
import com.toutiao.reader.R;
import com.obnoren.dialog.CommonDialog;

import java.io.File;

/**
 * 头像选择器
 */
public class AvatarPicker {

    private Activity activity;
    private CommonDialog avatarDialog;
    /**
     * Relative path resolved through PathUtil; null until the camera option is chosen and replaced
     * on each capture, so only the latest capture is cropped.
     */
    private String tempImagePath = null;// 拍照临时图片
    private AvatarCallback callback;

    public AvatarPicker(Activity activity, AvatarCallback callback) {
    	this.activity = activity;
    	this.callback = callback;
    }
    
    public void showPickerDialog() {
    	avatarDialog = new CommonDialog.AlertDialogBuilder(activity)
				.setTitle(activity.getString(R.string.usergrade_photo))
				.setItems(R.array.edit_avatar,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case 0:// 去拍照
									// Any exception here, such as no app able to handle the
									// capture intent, is caught and reported with a toast instead
									// of crashing.
									try {
										Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
										// The millisecond timestamp gives each capture its own
										// file name, in the form /temp/avatar_<millis>.jpg.
										tempImagePath = "/temp/avatar_"
												+ System.currentTimeMillis()
												+ ".jpg";
										// EXTRA_OUTPUT makes the camera write the full image to
										// this file instead of returning it in the result, which
										// is why case 12 reads the file and ignores data.
										intent.putExtra(MediaStore.EXTRA_OUTPUT,
														Uri.fromFile(new File(PathUtil.resolvePath(tempImagePath))));
										activity.startActivityForResult(intent,
														12);
									} catch (Exception e) {
										Logger.debug("$$$ No Camera.");
										ToastUtil.showResWithGravity(R.string.tip_no_camera, Gravity.CENTER,
														Toast.LENGTH_SHORT);
									}
									break;
								case 1:// 去选择
									try {
										Intent intent = new Intent(Intent.ACTION_PICK, null);
										intent.setDataAndType(Media.EXTERNAL_CONTENT_URI, "image/*");
										activity.startActivityForResult(intent,
														11);
									} catch (Exception e) {
										Logger.debug("$$$ No Gallery.");
										ToastUtil.showResWithGravity(R.string.tip_no_gallery,
														Gravity.CENTER, Toast.LENGTH_SHORT);
									}
									break;
								default:
									break;
								}
							}
						})
				.setNegativeButton(activity.getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create();
    	avatarDialog.show();
    }
    
	/**
	 * Returns false only for request codes this class did not issue, so the host can route them
	 * elsewhere. resultCode is not consulted: case 12 proceeds whenever the temp file exists, and
	 * case 11 whenever data is non-null.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    	boolean result = true;
		switch (requestCode) {
		case 12:// 拍照获取头像时，需要对头像进行裁剪
			if (!TextUtils.isEmpty(tempImagePath)) {
				File temp = new File(PathUtil.resolvePath(tempImagePath));
				// Without an existing regular file at the resolved path, no crop is started.
				if (temp != null && temp.isFile()) {
					cropImage(Uri.fromFile(temp));
				}
			}
			break;
		case 11:// 相册中获取头像时，需要对头像进行裁剪
			if (null != data) {
				cropImage(data.getData());
			}
			break;
		case 13:// 得到剪切好的头像数据
			if (null != data) {
				// The waiting indicator is shown only when the host is a BaseActivity and the crop
				// returned a bitmap under "data"; handleCropResult checks the bitmap again on its
				// own.
				if (activity != null && activity instanceof BaseActivity && data.getExtras() != null
						&& data.getExtras().getParcelable("data") != null) {
					((BaseActivity) activity).showWaiting(0);
				}
				handleCropResult(data);
			}
			break;
		default:
			result = false;
			break;
		}
		return result;
    }
    
    
	private void cropImage(Uri uri) {
		try {
			// A 1:1 aspect ratio, a 200x200 output and return-data make the cropped bitmap come
			// back inside the result's extras under "data", which is where handleCropResult reads
			// it.
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			intent.putExtra("crop", true);
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 200);
			intent.putExtra("outputY", 200);
			intent.putExtra("return-data", true);
			activity.startActivityForResult(intent, 13);
		} catch (Exception e) {
			Logger.debug("$$$ No Gallery.");
			ToastUtil.showResWithGravity(R.string.tip_no_gallery, Gravity.CENTER,
							Toast.LENGTH_SHORT);
		}
	}
	
	// 得到剪切好的头像数据,启动异步task上传头像
	private void handleCropResult(Intent data) {
		// The callback sees the bitmap before the upload task starts; the task is given an empty
		// Intent along with the photo.
		Bundle extras = data.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			if (photo != null) {
				if (callback != null) {
					callback.onAvatarReady(photo);
				}
				new UserInfoUploadTask(activity, new Intent(), photo).execute();
			}
		}
	}
	
	public interface AvatarCallback {
		public void onAvatarReady(Bitmap photo);
	}

}
