/*
 * Stand-in for KirinCheckState of the Baidu "kirin" update SDK (com.baidu.kirin, not served here;
 * read by com.cloud.reader.update.UpdateChecker): the outcome of a version check.
 */
package com.baidu.kirin.objects;

public enum KirinCheckState {
    ALREADY_UP_TO_DATE,
    ERROR_CHECK_VERSION,
    NEWER_VERSION_FOUND
}
