package com.cloud.reader.zone.ndaction;

/**
 * 我的首页
 */
public class HomePageNdAction extends BaseNdAction {

}
