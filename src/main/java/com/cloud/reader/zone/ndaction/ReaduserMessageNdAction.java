/*
 * Opens a private message conversation with the sender named in the request. After the user
 * session is confirmed, it builds a message entry from the request's sender parameters, reads the
 * local profile from PersonalDataHolder, and starts SmsDetailActivity for a result. It returns 0
 * whether or not the screen opens.
 */
package com.cloud.reader.zone.ndaction;

import android.content.Intent;
import android.text.TextUtils;
import android.webkit.WebView;

import com.cloud.reader.bookshelf.usergrade.SmsDetailActivity;
import com.cloud.reader.navi.PersonalDataHolder;
import com.cloud.reader.zone.session.SessionManager;
import com.obnoren.protocol.binary.NdMessageData;
import com.obnoren.protocol.binary.NdPersonalData;

public class ReaduserMessageNdAction extends BaseNdAction {
	/**
	 * Rebuilt on every run and passed to SmsDetailActivity as the detail extra.
	 */
	private NdMessageData.Entry entry;
	private String sendId;

	@Override
	protected int runWithView(WebView view, ActionRequest entity) {
		return runWithoutView(entity, false);
	}

	@Override
	protected int runWithoutView(ActionRequest entity, boolean fromWebView) {
		super.runWithoutView(entity, fromWebView);
		// Nothing happens unless SessionManager confirms a loaded user.
		if(SessionManager.ensureUserLoaded())
		{
			entry = new NdMessageData.Entry();
			entry.sendHeadImg=entity.getExtendParameter("avatar_url");
			sendId=entity.getExtendParameter("sendid");
			entry.sendId=sendId;
			entry.sendNickName=entity.getExtendParameter("nickname");
			if(SessionManager.ensureUserLoaded())
			{
				NdPersonalData param=PersonalDataHolder.getInstance().getPersonalData();

				// Without local profile data, no screen opens.
				if(param!=null)
				{
					String localNickname = param.nickName;
					String localAvatar =param.userHeadImgUrl;
					String localId = param.userId;
					// Stops when either id is missing or when the sender is the current user, so
					// users never open a conversation with themselves.
					if(TextUtils.isEmpty(sendId)||TextUtils.isEmpty(localId) || sendId.equals(localId))
					{
						return 0;
					}
					
					Intent intent = new Intent(getActivity(), SmsDetailActivity.class);
					intent.putExtra("user_id", localId);
					intent.putExtra("nickname", localNickname);
					intent.putExtra("avatar", localAvatar);
					intent.putExtra("detail",entry);
					// Started for a result, so the host activity receives the outcome under this
					// request code.
					getActivity().startActivityForResult(intent,15905 );
				}

			}
		}

		return 0;

	}
}
