package com.talvevik.android.env;

import android.content.Context;

/**
 * Contract for per-tag resource handling: mapping signals no match only by returning 0, so 0 can
 * never serve as a real mapped value.
 */
public interface SystemResMap {

    /**
     * 标签映射
     *
     * @param context     context
     * @param tag         元素类型
     * @param name        元素名称
     * @param systemClass 系统 '标签所表示'的类
     * @param superClass  系统 '标签所表示'的类的父类
     * @return 不能映射，请返回 0
     */
    int mapping(Context context, int tag, String name, String systemClass, String superClass);

    /**
     * 标签处理
     *
     * @param context      context
     * @param tag          元素类型
     * @param name         元素名称
     * @param systemClass  系统 '标签所表示'的类
     * @param superClass   系统 '标签所表示'的类的父类
     * @return 返回 true 即表示属性已经处理
     */
    boolean apply(Context context, int tag, String name, String systemClass, String superClass);
}
