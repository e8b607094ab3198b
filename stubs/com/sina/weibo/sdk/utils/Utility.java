/*
 * Stand-in for Utility of the Weibo SDK (com.sina.weibo.sdk.utils, not served here): the unique
 * id that com.obnoren.sns.sina.WeiboShareHandler gives each shared web page.
 */
package com.sina.weibo.sdk.utils;

import java.util.UUID;

public class Utility {

    public static String generateGUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
