package com.obnoren.protocol.response;

import com.obnoren.protocol.image.Converter;

/**
 * <p>从二进制数据转换
 */
public abstract class AbstractByteConverter<T> implements Converter<T, byte[]> {

}
