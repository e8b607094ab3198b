/*
 * Sizes caches from device resources. The disk cache gets a tenth of the volume holding a
 * directory, clamped to 5–100 MiB. The memory cache gets a tenth of the app's memory class, using
 * the large class when the manifest requests a large heap. A device counts as low-memory based on
 * the first line of /proc/meminfo.
 */
package com.obnoren.protocol.image;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * A util class used to get the device memory information.
 */
final class DeviceMemory {
    private static final long MIN_DISK_CACHE_SIZE = 5 * 1024 * 1024;//5M
    private static final long MAX_DISK_CACHE_SIZE = 100 * 1024 * 1024;//100M

    public static long getDiskCacheSize(File file) {
        //Default: 5M
        long size = MIN_DISK_CACHE_SIZE;
        try {
            StatFs statFs = new StatFs(file.getAbsolutePath());
            // API 18 and later provide the long getters. Older levels fall back to the int
            // versions.
            long blockCount = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? statFs.getBlockCountLong() : statFs.getBlockCount();
            long blockSize = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? statFs.getBlockSizeLong() : statFs.getBlockSize();
            // For example, a 16 GiB volume gives about 1.6 GiB, which the clamp below cuts to 100
            // MiB. An invalid path makes StatFs throw IllegalArgumentException, which leaves the 5
            // MiB default.
            size = blockCount * blockSize / 10;
        } catch (IllegalArgumentException e) {
            //Nothing to do
        }
        size = Math.max(Math.min(size, MAX_DISK_CACHE_SIZE), MIN_DISK_CACHE_SIZE);

        return size;
    }

    public static int getMemoryCacheSize(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean largeHeap = (context.getApplicationInfo().flags
                & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
        int memoryClass = am.getMemoryClass();
        // The large memory class is read only when FLAG_LARGE_HEAP is set and the API is 11 or
        // later. LargeMemoryHelper keeps that API-11 call out of this method body.
        if (largeHeap && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            memoryClass = LargeMemoryHelper.getLargeMemoryClass(am);
        }

        //Default: 1/10 of the memory class.
        long size = memoryClass * 1024 * 1024L / 10;
        // The trailing 1024L makes the final multiplication long. For example, memoryClass 64
        // gives 67108864 / 10 = 6710886 bytes.
        return (int) size;
    }

    /**
     * Reads the first entry of /proc/meminfo.
     *
     * @return The value in bytes, or 0 if it could not be read.
     */
    public static long getAvailableMemory() {
        long memSize = 0;
        try {
            FileReader fr = new FileReader("/proc/meminfo");
            BufferedReader br = new BufferedReader(fr, 8192);
            // The line is split on whitespace, and the second token is taken as a kB count. For
            // example, "X: 2048000 kB" gives 2048000 * 1024 = 2097152000 bytes.
            String[] arrayOfString = br.readLine().split("\\s+");
            memSize = 0;
            if (arrayOfString != null && arrayOfString.length >= 2) {
                memSize = Integer.valueOf(arrayOfString[1]).intValue() * 1024L;
            }
            br.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return memSize;
    }

    public static boolean isLowMemoryDevice() {
        long memory = getAvailableMemory();
        // A failed read returns 0, and the memory > 0 test keeps that case from counting as a
        // low-memory device.
        return memory > 0 && memory < 9.663676E08F;
    }

    @TargetApi(11)
    private static class LargeMemoryHelper {
        static int getLargeMemoryClass(ActivityManager am) {
            return am.getLargeMemoryClass();
        }
    }
}
