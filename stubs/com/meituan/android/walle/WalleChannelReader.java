/*
 * Stand-in for WalleChannelReader of the Walle channel library (com.meituan.android.walle, not
 * served here; called by com.cloud.reader.util.AppUtils.getChannelId). It reads the channel the
 * way Walle stores it: a JSON value {"channel":"..."} under id 0x71777777 in the APK Signing Block
 * of the installed APK. An APK without that block or entry (unsigned, v1-only, or no APK file at
 * all) has no channel, and the given default is returned.
 */
package com.meituan.android.walle;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class WalleChannelReader {

    private static final int CHANNEL_BLOCK_ID = 0x71777777;
    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int EOCD_MIN_SIZE = 22;
    private static final String SIG_BLOCK_MAGIC = "APK Sig Block 42";

    private WalleChannelReader() {
    }

    public static String getChannel(Context context, String defaultChannel) {
        String channel = null;
        String apkPath = context.getApplicationInfo() != null ? context.getApplicationInfo().sourceDir : null;
        if (apkPath != null && new File(apkPath).isFile()) {
            try {
                String json = readChannelBlock(apkPath);
                if (json != null) {
                    channel = new JSONObject(json).optString("channel", null);
                }
            } catch (Exception e) {
                // an unreadable APK or value counts as no channel
            }
        }
        return channel != null && channel.length() > 0 ? channel : defaultChannel;
    }

    /**
     * The value stored under CHANNEL_BLOCK_ID, or null when the APK has no signing block or no
     * such entry.
     */
    private static String readChannelBlock(String apkPath) throws IOException {
        RandomAccessFile apk = new RandomAccessFile(apkPath, "r");
        try {
            long cdOffset = findCentralDirectoryOffset(apk);
            if (cdOffset < 24) {
                return null;
            }
            // The block ends with its size (uint64) and the 16-byte magic, right before the
            // central directory.
            ByteBuffer footer = read(apk, cdOffset - 24, 24);
            long blockSize = footer.getLong(0);
            byte[] magic = new byte[16];
            footer.position(8);
            footer.get(magic);
            if (!SIG_BLOCK_MAGIC.equals(new String(magic, "US-ASCII"))
                    || blockSize < 24 || blockSize > cdOffset - 8) {
                return null;
            }
            // ID-value pairs run from after the leading size field up to the trailing size.
            long pos = cdOffset - blockSize;
            long end = cdOffset - 24;
            while (pos + 12 <= end) {
                ByteBuffer head = read(apk, pos, 12);
                long pairLength = head.getLong(0);
                int id = head.getInt(8);
                if (pairLength < 4 || pos + 8 + pairLength > end) {
                    return null;
                }
                if (id == CHANNEL_BLOCK_ID) {
                    ByteBuffer value = read(apk, pos + 12, (int) (pairLength - 4));
                    return new String(value.array(), "UTF-8");
                }
                pos += 8 + pairLength;
            }
            return null;
        } finally {
            apk.close();
        }
    }

    /**
     * Finds the End of Central Directory record (scanning back over a comment of up to 65535
     * bytes) and returns the central directory offset it holds, or -1.
     */
    private static long findCentralDirectoryOffset(RandomAccessFile apk) throws IOException {
        long length = apk.length();
        if (length < EOCD_MIN_SIZE) {
            return -1;
        }
        int tailSize = (int) Math.min(length, EOCD_MIN_SIZE + 0xffff);
        ByteBuffer tail = read(apk, length - tailSize, tailSize);
        for (int i = tailSize - EOCD_MIN_SIZE; i >= 0; i--) {
            if (tail.getInt(i) == EOCD_SIGNATURE
                    && (tail.getShort(i + 20) & 0xffff) == tailSize - EOCD_MIN_SIZE - i) {
                return tail.getInt(i + 16) & 0xffffffffL;
            }
        }
        return -1;
    }

    private static ByteBuffer read(RandomAccessFile file, long offset, int size) throws IOException {
        byte[] bytes = new byte[size];
        file.seek(offset);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
