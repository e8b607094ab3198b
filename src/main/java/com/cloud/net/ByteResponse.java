package com.cloud.net;

/**
 * Holder that DownloadEngineManager fills with a response body downloaded to memory.
 */
public class ByteResponse {
    private volatile byte[] bytes;

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }
}
