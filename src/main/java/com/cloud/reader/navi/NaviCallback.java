/*
 * Declares the calls a side menu makes on its host: show an avatar, toggle the red dot, start the
 * binding guide, open chat and retry automatic login.
 */
package com.cloud.reader.navi;

import android.support.annotation.Nullable;

/**
 * 侧边栏回调接口
 * 
 */
public interface NaviCallback {

	void setAvatar(@Nullable String url);

	void showHintRed(boolean show);

	void showBindWizard(); // 帐户绑定引导
	
	void transToChatMSG();

	void retryAutoLogin();

}
