package com.obnoren.protocol.response;

import com.cloud.logging.Logger;

/**
 * <p>二进制协议数据转换：用 cls 的 byte[] 构造函数生成结果
 */
public class ProtocolParser<T> extends AbstractByteConverter<T> {
    private final Class<T> cls;

    public ProtocolParser(Class<T> cls) {
        this.cls = cls;
    }

    /**
     * Returns null for empty data, or when cls has no public byte[] constructor or it throws.
     */
    @Override
    public T convert(byte[] data) {
        if (data == null || data.length <= 0) {
            return null;
        }
        try {
            return cls.getConstructor(byte[].class).newInstance(new Object[]{data});
        } catch (Exception e) {
            Logger.error(e);
            return null;
        }
    }
}
