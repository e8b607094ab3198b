package com.cloud.reader.zone.ndaction;

/**
 * 跳转到图书社交页面
 */
public class GoBookSnsNdAction extends BaseNdAction {

}
