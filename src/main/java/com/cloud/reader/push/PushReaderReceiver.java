/*
 * Routes push broadcasts by the integer "push_type" extra. Type 0 stores the binding ids and
 * requests the push list. Type 1 starts the dispatch activity, or the launcher activity when none
 * is open, copying all extras. Type 2 extracts book info text from the description. Other values,
 * or a missing extra (-1), are ignored.
 */
package com.cloud.reader.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cloud.logging.Logger;
import com.cloud.reader.app.CloudReader;
import com.cloud.reader.common.ActivityStack;

public class PushReaderReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent != null)
		{
			if (intent.getIntExtra("push_type", -1) == 0)
			{
				handleBindIntent(intent);
				// For a new binding, saveBindInfo has already fetched and set bindInfoSaved, so
				// this call does nothing; for a binding already stored, this is the call that
				// fetches.
				PushBindManager.fetchPushList(null);
			} else if (intent.getIntExtra("push_type", -1) == 1)
			{
				startPushActivity(context, intent);
			} else if (intent.getIntExtra("push_type", -1) == 2)
			{
				String description = intent
						.getStringExtra("push_description");
				String customContent = intent
						.getStringExtra("push_custom_content");
				handleBookshelfPush(description, customContent);
			}
		}
	}

	/**
	 * 保存BindInfo
	 */
	private void handleBindIntent(Intent intent)
	{
		if (intent != null)
		{
			String appId = intent
					.getStringExtra("push_app_id");
			String userId = intent
					.getStringExtra("push_user_id");
			String channelId = intent
					.getStringExtra("push_channel_id");
			PushBindManager.saveBindInfo(appId, userId, channelId);
		}
	}

	/**
	 * 处理接受到的透传消息
	 */
	private void startPushActivity(Context context, Intent intent)
	{
		if (ActivityStack.getInstance().getFromTop(0) != null)
		{
			Logger.error("push:start PushDispatchActivity");
			Intent dispatchIntent = new Intent(context,
					PushDispatchActivity.class);
			dispatchIntent.putExtras(intent);
			// NEW_TASK is needed because a receiver's context is not an activity.
			dispatchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(dispatchIntent);
		} else
		{
			Logger.error("push:start new ShuCheng");
			Intent dispatchIntent = new Intent(context, CloudReader.class);
			dispatchIntent.setAction(Intent.ACTION_MAIN);
			dispatchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			// The push extras travel with the launch intent just as they do for the dispatch
			// activity.
			dispatchIntent.putExtras(intent);
			dispatchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(dispatchIntent);
		}
	}

	/**
	 * 处理接收到的通知信息
	 */
	private void handleBookshelfPush(String description, String customContent)
	{
		if (!TextUtils.isEmpty(description))
		{
			// For "x bookshelfpush ('abc') y" this takes "abc"; a missing begin or end marker
			// skips the text, and exceptions are swallowed.
			String begin = "bookshelfpush ('";
			int indexBegin = description.indexOf(begin);
			int indexEnd = description.indexOf("')", indexBegin);
			if (indexBegin != -1 && indexEnd != -1)
			{
				try
				{
					String bookInfo = description.substring(indexBegin
							+ begin.length(), indexEnd);
					decodeUnicodeEscapes(bookInfo);
				} catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * 将\\uXXXX和\\XX转义解码为字符
	 */
	public static String decodeUnicodeEscapes(String theString)
	{
		StringBuffer aBuffer = new StringBuffer();
		aBuffer.ensureCapacity(theString.length());

		// i is advanced inside every branch: past an escape, to the next backslash, or to the end.
		for (int i = 0; i < theString.length(); i = i)
		{
			int x = theString.indexOf("\\", i);
			if (x == i)
			{
				// Throws StringIndexOutOfBoundsException when the backslash is the last character.
				if (theString.charAt(x + 1) == 'u')
				{
					int value = Integer.parseInt(theString.substring(x + 2,
							x + 6), 16);
					aBuffer.append((char) value);
					i = x + 6;
					continue;
				}
				int value = Integer.parseInt(theString.substring(x + 1, x + 3),
						16);
				aBuffer.append((char) value);
				i = x + 3;
				continue;
			} else if (x == -1)
			{
				aBuffer.append(theString.substring(i));
				i = theString.length();
			} else
			{
				// Plain text up to the next backslash is copied in one step, and the loop resumes
				// at that backslash.
				aBuffer.append(theString.substring(i, x));
				i = x;
			}
		}
		return aBuffer.toString();
	}
}
