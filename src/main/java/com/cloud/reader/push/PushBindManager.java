/*
 * Stores the push service binding (app id, user id and channel id) as a query-string fragment in
 * shared preferences. It uses that binding to fetch per-book push switch states from a server, and
 * to send switch changes to it, with URLs read from the session config. Per-book states are a
 * HashMap from book id to Boolean, saved through AppUtils under the key "pandaiphonepushlisturl".
 * requestPushList fills that map, updatePushAction changes one entry once the server confirms, and
 * isPushEnabled reads it. requestPushList sends nothing until saveBindInfo has stored a binding.
 */
package com.cloud.reader.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cloud.logging.Logger;
import com.cloud.reader.ApplicationInit;
import com.cloud.reader.BaseActivity;
import com.cloud.reader.app.AppAccount;
import com.cloud.reader.app.AppSession;
import com.cloud.reader.common.UrlUtils;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.util.DeviceIdUtils;
import com.obnoren.protocol.binary.BookPushListData;
import com.obnoren.protocol.binary.NdActionData;
import com.obnoren.protocol.image.HttpProtocol;
import com.obnoren.protocol.image.ResponseCallback;
import com.obnoren.protocol.response.ProtocolParser;

import java.util.Date;
import java.util.HashMap;
import com.obnoren.protocol.binary.netreader.ProtocolStatus;

public class PushBindManager
{
	/**
	 * Once true, fetchPushList does nothing; it is set after the first newly saved binding has
	 * triggered a fetch.
	 */
	public static boolean bindInfoSaved = false;
	
	/**
	 * 储存Push BindInfo
	 */
	public static synchronized void saveBindInfo(String appId, String userId,
			String channelId)
	{
		// Any missing id leaves the previously stored binding untouched.
		if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(userId)
				|| TextUtils.isEmpty(channelId))
			return;
		// The old value is read before overwriting so a first-time binding can be detected.
		boolean savedBindTag = !TextUtils.isEmpty(getBindInfo());
		StringBuilder infoBuilder = new StringBuilder();
		// Produces e.g. "&pushAppId=a&pushUserId=u&pushChannelId=c"; the leading & lets it be
		// appended after existing query parameters.
		infoBuilder.append("&pushAppId=").append(appId).append("&pushUserId=")
				.append(userId).append("&pushChannelId=").append(channelId);
		String bindInfo = infoBuilder.toString();
		SharedPreferences sharedPreferences = ApplicationInit.appContext
				.getSharedPreferences("PUSH_BIND_INFO", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.putString("PUSH_BIND_INFO_KEY", bindInfo);
		edit.commit();
		// fetchPushList runs before bindInfoSaved is set; setting the flag first would turn that
		// fetch into a no-op.
		if (!savedBindTag)
		{
			//如果是新增的的bindInfo值，则从后台重新获取push列表
			fetchPushList(null);
			bindInfoSaved = true;
		}
	}

	/**
	 * 获取储存的Push Bindinfo
	 */
	public static String getBindInfo()
	{
		SharedPreferences sharedPreferences = ApplicationInit.appContext
				.getSharedPreferences("PUSH_BIND_INFO", Context.MODE_PRIVATE);
		String bindInfo = sharedPreferences.getString("PUSH_BIND_INFO_KEY", "");
		Logger.error("PushBindInfo=" + bindInfo);
		return bindInfo;
	}


	/**
	 * 获取push列表
	 * @param bookIds 可为null
	 */
	public static void fetchPushList(final String bookIds)
	{
		if (!bindInfoSaved)
			requestPushList(bookIds, null);
	}
	
	/**
	 * Null or empty bookIds rebuilds the whole status map; otherwise the response is merged into
	 * the stored map. Example: config URL X becomes X + "&bookIds=12" + the bind fragment.
	 */
	public static void requestPushList(final String bookIds, final StateListener listener)
	{
		String bindInfo = getBindInfo();
		if (!TextUtils.isEmpty(bindInfo))
		{
			String url = AppSession.getInstance().getConfig(
					"pandaiphonepushlisturl");
			if (!TextUtils.isEmpty(url))
			{
				final boolean noBookIds = TextUtils.isEmpty(bookIds);
				if (!noBookIds)
					url += "&bookIds=" + bookIds;
				
				url += bindInfo;
				HttpProtocol
						.getInstance()
						.getBytesWithOptions(
								UrlUtils.withCommonParams(url), AppAccount
										.getCurrent(), new ProtocolParser(
										BookPushListData.class),
								new ResponseCallback<BookPushListData>() {

									// Network errors are ignored, leaving the stored map and
									// listener untouched.
									@Override
									public void onError(String uri,
											Object token, Exception e) {
									}

									@Override
									public void onSuccess(String uri,
											Object token, Date lastModify,
											BookPushListData bookPushListData,
											boolean fromCache) {
										if (bookPushListData != null
												&& bookPushListData.resultState == ProtocolStatus.RESULT_SUCCSSED) {

											storePushStatuses(bookPushListData, noBookIds, listener, bookIds);
										}
									}
								}, true, false);
			}
		}
	}
	
	private static void storePushStatuses(BookPushListData bookPushListData, boolean isOrigin, StateListener listener, String bookId)
	{
		if (bookPushListData != null
				&& bookPushListData.dataList != null
				&& !bookPushListData.dataList.isEmpty())
		{
			HashMap<String, Boolean> statusMap = null;
			// A full fetch starts from an empty map, so books missing from the response are
			// dropped.
			if (isOrigin)
			{
				statusMap = new HashMap<String, Boolean>();
			}
			else
			{
				statusMap = loadStatusMap();
			}
			if (statusMap != null)
			{
				int count = bookPushListData.dataList.size();
				for (int i = 0; i < count; i++)
				{
					BookPushListData.BookPushInfo bookPushInfo = bookPushListData.dataList.get(i);
					statusMap.put(bookPushInfo.bookId, bookPushInfo.status);
					// The listener fires only when an entry's bookId equals the whole requested
					// string, so a request naming several ids matches no single entry.
					if (listener != null && bookPushInfo.bookId.equals(bookId))
					{
						listener.onStateChanged(bookPushInfo.status);
					}
				}
				AppUtils.saveObject(statusMap, "pandaiphonepushlisturl");
			}
		}
	}
	
	private static HashMap<String, Boolean> loadStatusMap()
	{
		Object obj = AppUtils.loadObject("pandaiphonepushlisturl");
		if (obj != null && obj instanceof HashMap)
		{
			return (HashMap<String, Boolean>)obj;
		}
		return new HashMap<String, Boolean>();

	}
	
	public static boolean isPushEnabled(String bookId)
	{
		boolean isEnabled = false;
		if (!TextUtils.isEmpty(bookId))
		{
			HashMap<String, Boolean> statusMap = loadStatusMap();
			if (statusMap != null && statusMap.containsKey(bookId))
			{
				// Books absent from the map report false.
				isEnabled = statusMap.get(bookId);
			}
		}
		return isEnabled;
	}
	
	/**
	 * Only changes a map that is already saved; if none has been stored yet, the change is not
	 * persisted.
	 */
	private static void setPushStatus(String bookId, boolean isEnabled)
	{
		if (!TextUtils.isEmpty(bookId))
		{
			Object obj = AppUtils.loadObject("pandaiphonepushlisturl");
			if (obj != null && obj instanceof HashMap)
			{
				HashMap<String, Boolean> statusMap = (HashMap<String, Boolean>)obj;
				if (statusMap != null)
				{
					statusMap.put(bookId, isEnabled);
					AppUtils.saveObject(statusMap, "pandaiphonepushlisturl");
				}
			}
			
		}
	}
	
	/**
	 * Sends e.g. X + bind fragment + "&stateType=1&bookIds=12_3&imei=..." for book 12 at index 3.
	 * The listener gets the server's new state on success, and the reverse of the requested state
	 * on error or a failed result. A null result calls nothing.
	 */
	public static void updatePushAction(final BaseActivity activity, final boolean isEnable, final StateListener listener, final String bookId, final int index)
	{
		if (activity == null || listener == null)
			return;
		String url = AppSession.getInstance().getConfig(
				"pandaiphonepushactionurl");
		if (!TextUtils.isEmpty(url))
		{
			url += getBindInfo();
			url += "&stateType=";
			if (isEnable)
			{
				url += "1";
			}
			else{
				url += "0";
			}
			url += "&bookIds=" + bookId + "_" + index;
			url += "&imei=" + DeviceIdUtils.getDeviceId();
			HttpProtocol
					.getInstance()
					.getBytesWithOptions(
							UrlUtils.withCommonParams(url), AppAccount
									.getCurrent(), new ProtocolParser(
									NdActionData.class),
							new ResponseCallback<NdActionData>() {

								@Override
								public void onError(String uri,
										Object token, Exception e) {
									if (listener != null)
									{
										listener.onStateChanged(!isEnable);
									}
								}

								@Override
								public void onSuccess(String uri,
										Object token, Date lastModify,
										NdActionData result,
										boolean fromCache) {
									if (result != null) {
										if (result.resultState == ProtocolStatus.RESULT_SUCCSSED)
										{
											// The stored state is the server's reported status,
											// not isEnable.
											setPushStatus(bookId, result.isActionNewStatus);
											if (listener != null)
											{
												listener.onStateChanged(result.isActionNewStatus);
											}
											if (!TextUtils.isEmpty(result.message))
											{
												Logger.debug(result.message);
											}
										}
										else
										{
											Logger.debug(result.errMsg);
											if (listener != null)
											{
												listener.onStateChanged(!isEnable);
											}
										}
									}
								}
							}, true, false);
		}
	}
	
	public interface StateListener
	{
		/**
		 * 收到状态改变通知后的回调函数
		 */
		public void onStateChanged(boolean isOpen);
	}
}
