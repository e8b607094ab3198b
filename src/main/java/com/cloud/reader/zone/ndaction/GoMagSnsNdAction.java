package com.cloud.reader.zone.ndaction;

/**
 * 跳转到杂志社交页面
 */
public class GoMagSnsNdAction extends BaseNdAction {

}
