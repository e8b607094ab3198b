package com.cloud.reader.zone.ndaction;

/**
 * 发送一条短信.
 */
public class CallSmsSendNdAction extends BaseNdAction {

}
