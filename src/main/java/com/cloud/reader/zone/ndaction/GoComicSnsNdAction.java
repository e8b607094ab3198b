package com.cloud.reader.zone.ndaction;

/**
 * 跳转到漫画社交页面
 */
public class GoComicSnsNdAction extends BaseNdAction {

}
