/*
 * Stand-in for SendStrategyEnum of the Baidu mobile statistics SDK (com.baidu.mobstat, not served
 * here): when collected logs would be sent. See StatService.
 */
package com.baidu.mobstat;

public enum SendStrategyEnum {
    APP_START
}
