/*
 * Reads whole files into byte arrays and writes byte arrays back to files, either on the calling
 * thread or on a new thread, stamping each written file with a given modification time. The data
 * handler uses these methods to store and load response caches, and the file age set here is what
 * its expiry checks later measure. It also reads a table version from a class's SuperTable
 * annotation.
 */
package com.cloud.reader.common.net;

import android.text.TextUtils;

import com.cloud.logging.Logger;
import com.obnoren.protocol.binary.SuperTable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileUtils {
    /**
     * Returns null for a null or empty path; otherwise returns whatever the File overload returns.
     */
    public static byte[] readBytes(String filePath) {
        byte[] bytes = null;
        if (!TextUtils.isEmpty(filePath)) {
            bytes = readBytes(new File(filePath));
        }
        return bytes;
    }

    /**
     * Returns null when the file is null or missing, or when any Exception occurs while reading.
     * Read errors are logged, and close errors are only logged verbosely. Any other Throwable
     * closes both streams and is rethrown. An existing empty file yields an empty array, not null.
     */
    public static byte[] readBytes(File file) {
        byte[] bytes = null;
        if (file != null) {
            if (file.exists()) {
                BufferedInputStream input = null;
                BufferedOutputStream output = null;
                try {
                    input = new BufferedInputStream(new FileInputStream(file));
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    output = new BufferedOutputStream(baos);
                    int read = 2048;
                    byte[] buffer = new byte[2048];
                    while (true) {
                        // Each read asks for at most as many bytes as the previous one returned.
                        read = input.read(buffer, 0, read);
                        if (read == -1) {
                            break;
                        }
                        output.write(buffer, 0, read);
                    }
                    // Without this flush, the last bytes still held by the buffered wrapper would
                    // be missing from toByteArray.
                    output.flush();
                    bytes = baos.toByteArray();
                    if (output != null) {
                        try {
                            output.close();
                        } catch (Exception closeError) {
                            Logger.verbose(closeError);
                        }
                    }
                    if (input != null) {
                        try {
                            input.close();
                        } catch (Exception closeError) {
                            Logger.verbose(closeError);
                        }
                    }
                } catch (Exception readError) {
                    Logger.error(readError);
                    if (output != null) {
                        try {
                            output.close();
                        } catch (Exception closeError) {
                            Logger.verbose(closeError);
                        }
                    }
                    if (input != null) {
                        try {
                            input.close();
                        } catch (Exception closeError) {
                            Logger.verbose(closeError);
                        }
                    }
                } catch (Throwable error) {
                    if (output != null) {
                        try {
                            output.close();
                        } catch (Exception closeError) {
                            Logger.verbose(closeError);
                        }
                    }
                    if (input != null) {
                        try {
                            input.close();
                        } catch (Exception closeError) {
                            Logger.verbose(closeError);
                        }
                    }
                    throw error;
                }
            }
        }
        return bytes;
    }

    /**
     * Starts a new unpooled thread for each call and returns at once. Errors are only logged
     * inside writeBytes, so the caller never learns whether the write succeeded.
     */
    public static void writeBytesAsync(final byte[] cache, final File file, final long timestamp) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                writeBytes(cache, file, timestamp);
            }
        }).start();
    }

    /**
     * Does nothing for a null array or a null file. An existing file is deleted and recreated;
     * otherwise the parent directories are made first. On a write error the partial file is
     * deleted.
     */
    public static void writeBytes(byte[] cache, File file, long timestamp) {
        if (cache != null) {
            if (file != null) {
                if (file.exists()) {
                    file.delete();
                } else {
                    file.getParentFile().mkdirs();
                }
                BufferedOutputStream output = null;
                try {
                    file.createNewFile();
                    output = new BufferedOutputStream(new FileOutputStream(file));
                    output.write(cache, 0, cache.length);
                    output.flush();
                } catch (Exception e) {
                    Logger.error(e);
                    if (file.exists()) {
                        file.delete();
                    }
                } finally {
                    if (output != null) {
                        try {
                            output.close();
                        } catch (Exception closeError) {
                            Logger.verbose(closeError);
                        }
                    }
                    // Runs even after a failure, but only if the file still exists. The stored
                    // time is the caller's timestamp, not the moment of writing, so age checks
                    // based on last-modified count from that value.
                    if (file.exists()) {
                        file.setLastModified(timestamp);
                    }
                }
            }
        }
    }

    /**
     * Falls back to version 1 when the class is null or carries no SuperTable annotation.
     */
    public static int getTableVersion(Class<?> dataClass) {
        int version = 1;
        if (dataClass != null && dataClass.isAnnotationPresent(SuperTable.class)) {
            SuperTable superTable = dataClass.getAnnotation(SuperTable.class);
            version = superTable.version();
        }
        return version;
    }
    /**
     * Skips null or empty arrays and empty paths, unlike the File overload, which would still
     * write an empty file for a zero-length array.
     */
    public static void writeBytesAsync(byte[] cache, String filePath, long timestamp){
		if(cache!=null && cache.length>0 && !TextUtils.isEmpty(filePath)){
			FileUtils.writeBytesAsync(cache, new File(filePath), timestamp);
		}
	}
}
