package com.obnoren.protocol.response;

import com.obnoren.protocol.image.Converter;

/**
 * <p>从字符串转换
 */
public abstract class AbstractStringConverter<T> implements Converter<T, String> {

}
