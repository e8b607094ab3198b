package com.cloud.reader.zone.js;

/**
 * js调用本地方法
 */
public interface JSAccessor {
}
