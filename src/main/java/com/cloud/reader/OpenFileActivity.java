/*
 * Activity with no UI that turns an incoming intent into a dispatched action or an opened file,
 * then always finishes. A chapter-update notification intent is parsed into an action request and
 * dispatched using the top activity on the stack. A view or main intent has its data URI resolved
 * to a local path: file URIs are used as they are, network URIs are downloaded into the temp
 * folder, and content URIs are copied there through the content resolver. The resulting file is
 * then handed to FileOpener.
 */
package com.cloud.reader;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.cloud.logging.Logger;
import com.cloud.base.util.file.PathUtil;
import com.cloud.reader.common.ActivityStack;
import com.cloud.reader.common.ApiResult;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.download.DownloadFactory;
import com.cloud.reader.download.DownloadUtils;
import com.cloud.reader.browser.filebrowser.FileOpener;
import com.cloud.reader.zone.ndaction.ActionDispatcher;
import com.cloud.reader.zone.ndaction.BaseNdAction;
import com.toutiao.reader.R;
import com.obnoren.util.AppInfoUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.Locale;

public class OpenFileActivity  extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String action = intent.getAction();		
		// 通知栏书籍更新 提醒传递过来的 intent
		if ("com.cloud.reader.zone.push.ChapterNotification".equals(action)) { 
			String url = intent.getStringExtra(BaseActivity.KEY_PRIMEVAL_URL);
			String chapterIndex = intent.getStringExtra("chapterIndex");
			boolean needToJump = intent.getBooleanExtra("need_to_jump_next", false);// true 跳转到chapterindex 章节
			BaseNdAction.ActionRequest req = BaseNdAction.ActionRequest.parse(url);  
			if (req != null) {
				req.setChapterIndex(chapterIndex);  
				// need_to_jump_next is forwarded only when it is true, as the value "1".
				if (needToJump)
					req.putExtendParameter("need_to_jump_next", "1");
				Activity top = ActivityStack.getInstance().peek();
				// Falls back to this activity as the context when the stack is empty.
				ActionDispatcher.create(top == null ? this : top).dispatchRequest(req);

			}
		} else if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_MAIN.equals(action)) { // 从其他地方过来的
			Uri uri = intent.getData();// 请求解析
			if (uri == null) {
				finish();
				return;
			}
			String targetPath = null;// 目标路径
			String uriString = uri.toString();
			if (URLUtil.isFileUrl(uriString)) { // 文件路径 
				targetPath = uri.getPath();
			} else if (URLUtil.isNetworkUrl(uriString)) { // 网络请求
				// For a URL whose path ends in /dir/book.txt, fileNameBegin points just past the
				// last slash and fileName becomes "book.txt". A URL ending in a slash gives an
				// empty name.
				int fileNameBegin = uriString.lastIndexOf("/") + 1; // 文件名开头
				String fileName = "";
				if (fileNameBegin > 0)
					fileName = uriString.substring(fileNameBegin);
				targetPath = PathUtil.resolvePath("temp/" + fileName);
				ApiResult result = DownloadUtils.selectRequest(DownloadFactory.RequestMethod.get).openRequest(uriString, targetPath, -1);	
				// A null result counts as success; any nonzero code discards the path.
				if (result != null && result.getCode() != 0) { 
					Toast.makeText(this, getString(R.string.common_message_fileReadError), Toast.LENGTH_SHORT).show();
					targetPath = null;
				}
			} else if (URLUtil.isContentUrl(uriString)) { // 附件
				if (uri.getHost().contains("com.android.htmlfileprovider")) {
					targetPath = uri.getPath();
				}else if (uri.getHost().contains("com.android.email.AttachmentProvider")) {
					Toast.makeText(this, getString(R.string.common_message_emailReadError, AppInfoUtils.getAppName(this)), Toast.LENGTH_LONG).show();
					finish();
					return;
				}else {
					Logger.debug("uri:" + uri);
					String type = getContentResolver().getType(uri);
					if (type == null) {
						Toast.makeText(this, getString(R.string.common_message_fileReadError), Toast.LENGTH_SHORT).show();
						finish();
						return;
					}
					Logger.debug("type:" + type);
					String fileName = "";
					long time = System.currentTimeMillis();
					// Names are prefixed with the current time in milliseconds. Example: type
					// "image/x-ms-bmp" contains bmp and becomes "bmp", which has no slash, giving
					// "<time>temp.bmp". Type "application/epub+zip" gives "<time>temp.epub+zip".
					if (type.toLowerCase(Locale.getDefault()).equals("text/plain")) {
						fileName = time + "temp.txt";// 写入文件
					} else {
						fileName = type.toLowerCase(Locale.getDefault());
						if (fileName.contains("bmp")) {
							fileName = "bmp";
						}
						int index = fileName.lastIndexOf("/") + 1;
						if (index > 0)
							fileName = fileName.substring(index);
						fileName = time + "temp." + fileName;
					} 
					targetPath = PathUtil.resolvePath("temp/" + fileName);
					BufferedOutputStream out = null;
					BufferedInputStream in = null;
					try {
						in = new BufferedInputStream(getContentResolver().openInputStream(uri));
						File file = new File(targetPath);
						if (!file.exists()) {
							file.getParentFile().mkdirs();
							file.createNewFile();
						}
						out = new BufferedOutputStream(new FileOutputStream(file));
						byte[] buf = new byte[1024];
						int len;
						// The copy loop ends when read returns 0 or less; at end of stream it
						// returns -1.
						while ((len = in.read(buf)) > 0) {
							out.write(buf, 0, len);
						}
						out.flush();
					} catch (Exception e) {
						Toast.makeText(this, getString(R.string.common_message_fileReadError), Toast.LENGTH_SHORT).show();
						// Any failure while copying discards the path, so the book-not-exist toast
						// below also appears.
						targetPath = null;
					} finally {
						try {
							if (out != null) {
								out.close();
							}
							if (in != null) {
								in.close();
							}
						} catch (Exception e) {
							Logger.verbose(e);
						}
					}
				}
			}
			else {
				// Other schemes only show a hint. targetPath stays null, so the not-exist toast is
				// shown as well.
				String path = URLDecoder.decode(uriString);
				String appName = AppInfoUtils.getAppName(this);
				Toast.makeText(this, getString(R.string.hint_type_other, path, appName), Toast.LENGTH_LONG).show();
			}
			if (!TextUtils.isEmpty(targetPath)) {// 打开
				File file = new File(targetPath);
				Logger.debug(file.getAbsolutePath());
				// When a path is set but the file is missing, nothing is opened and no message is
				// shown.
				if (file.exists()) {
					FileOpener fileOpener = FileOpener.newInstance(this);// 打开文件
					fileOpener.openFile(file, true);
				}
			}
			else {
				ToastUtil.showResLong(R.string.common_message_bookNotExist);
			}
		}
		// Finishes for every action, including ones not handled above.
		finish();
	}
}
