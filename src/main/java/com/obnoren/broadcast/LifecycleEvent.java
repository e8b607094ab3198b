/*
 * Three lifecycle pairs that a subscription can bind its receiver registration to.
 */
package com.obnoren.broadcast;

/**
 * 生命周期范围
 */
public enum LifecycleEvent {
    CREATE_DESTROY,
    START_STOP,
    RESUME_PAUSE
}
