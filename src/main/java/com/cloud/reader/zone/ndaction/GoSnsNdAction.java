package com.cloud.reader.zone.ndaction;

/**
 * 跳转到我的社交页面
 */
public class GoSnsNdAction extends BaseNdAction {

}
