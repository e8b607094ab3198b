package com.obnoren.transfer.ftp;

import java.io.FileFilter;

/**
 * FTP 服务配置，启动 FtpServerService 前设置。
 */
public class FtpConfig {
    /** 服务器根目录 */
    public static String chrootDir;
    /** 列目录时的过滤器，为空时列出全部 */
    public static Class<? extends FileFilter> chrootFilter;
}
