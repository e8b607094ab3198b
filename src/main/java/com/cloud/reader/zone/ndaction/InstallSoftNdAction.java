package com.cloud.reader.zone.ndaction;

/**
     安装软件
 */
public class InstallSoftNdAction extends BaseNdAction {

}
