/*
 * Stand-in for KirinConfig of the Baidu "kirin" update SDK (com.baidu.kirin, not served here;
 * read by com.obnoren.analytics.UpdateAgent): the user's answers to an update prompt.
 */
package com.baidu.kirin;

public class KirinConfig {

    public static final int CONFIRM_UPDATE = 1;
    public static final int LATER_UPDATE = 2;
}
