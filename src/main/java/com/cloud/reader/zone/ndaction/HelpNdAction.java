package com.cloud.reader.zone.ndaction;

/**
 * 帮助中心
 */
public class HelpNdAction extends BaseNdAction {

}
