/*
 * Stand-in for IUiListener of the QQ connect SDK (com.tencent.tauth, not served here): the listener
 * that com.obnoren.sns.qq.QqLogin hands to the sign-in calls of the stand-in Tencent and UserInfo.
 */
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
