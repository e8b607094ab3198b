/*
 * Produces an identifier string for the device by trying, in order, the subscriber ID, the
 * telephony device ID, the Wi-Fi MAC address with its separators stripped and the Android ID. When
 * all of these are empty it falls back to a time-based serial kept in a file, which is read back
 * before any new value is made. Other helpers return the subscriber ID with an empty string mapped
 * to null, and an MD5 hex digest of an ID after a fixed suffix is appended.
 */
package com.cloud.reader.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.cloud.logging.Logger;
import com.cloud.base.util.file.FileCheckResult;
import com.cloud.base.util.file.PathUtil;
import com.cloud.reader.ApplicationInit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DeviceIdUtils {

    public static String getDeviceId() {
        return resolveDeviceId(ApplicationInit.appContext);
    }

    /**
     * With no application context, every telephony and settings lookup is skipped and the
     * file-backed serial is used. Each source is tried only when the previous one returned null or
     * empty. The MAC address has ':', '-' and '.' removed, so "aa:bb:cc:dd:ee:ff" becomes
     * "aabbccddeeff".
     */
    @TargetApi(23)
    private static String resolveDeviceId(Context ctx) {
        String deviceId = null;

        if(ctx == null){
            deviceId = getOrCreateFakeSn();
        }else {
            TelephonyManager tm = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE));
            deviceId = tm.getSubscriberId();
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = tm.getDeviceId();
                if (TextUtils.isEmpty(deviceId)) {
                    WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    deviceId = wifiInfo.getMacAddress();
                    if (!TextUtils.isEmpty(deviceId)) {
                        deviceId = deviceId.replaceAll(":", "");
                        deviceId = deviceId.replaceAll("-", "");
                        deviceId = deviceId.replaceAll("\\.", "");
                    } else {
                        if (TextUtils.isEmpty(deviceId)) {
                            deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings
                                    .Secure.ANDROID_ID);
                        }
                    }
                }
            }
            // The serial helper always returns a non-empty value, so this method never returns
            // null or empty.
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = getOrCreateFakeSn();
            }
        }
        return deviceId;
    }

    private static String getOrCreateFakeSn() {
        // 读取已保存的伪序列号，没有则用当前时间生成并保存。
        String fakeSn = null;
        String fakeSnPath = PathUtil.getReadablePath("/download/backup/fakesn");
        if (!TextUtils.isEmpty(fakeSnPath)) {
            InputStream in = null;
            try {
                in = new FileInputStream(fakeSnPath);
                // Only the first read call is used, up to 256 bytes, and they are decoded with the
                // platform default charset. A missing file or a read error leaves fakeSn null,
                // which starts regeneration below.
                byte[] buffer = new byte[256];
                int size = in.read(buffer);
                fakeSn = new String(buffer, 0, size);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if(TextUtils.isEmpty(fakeSn)){
            fakeSn = String.valueOf(System.currentTimeMillis());
            List<String> pathList = new ArrayList<String>();

            // The new serial is written to the path checkFile reports when that file exists, and
            // also under the root directory when the reported path lies outside it. A failed write
            // is logged and does not stop the other writes or change the returned value.
            FileCheckResult fileCheckResult = PathUtil.checkFile("/download/backup/fakesn", 20971520L);
            if(fileCheckResult.isExists()){
                pathList.add(fileCheckResult.getPath());
            }

            if(!TextUtils.isEmpty(fileCheckResult.getPath())&&!fileCheckResult.getPath().startsWith(PathUtil.getRootDir())){
                pathList.add(PathUtil.getRootDir() + "/download/backup/fakesn");
            }

            for(int i=0; i<pathList.size(); i++){
                File file = new File(pathList.get(i));
                FileOutputStream out = null;
                try {
                    if (!file.exists()) {
                        file.getParentFile().mkdirs();
                    }
                    out = new FileOutputStream(file);
                    out.write(fakeSn.getBytes());
                    out.flush();
                } catch (Exception e) {
                    Logger.error(e);
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception e) {
                            Logger.error(e);
                        }
                    }
                }
            }


        }
        return fakeSn;
    }
    /**
     * Reads the subscriber ID directly, converting only an empty string to null; it needs
     * ApplicationInit.appContext to be set.
     */
    public static String getSubscriberId2() {
        TelephonyManager tm = ((TelephonyManager) ApplicationInit.appContext.getSystemService(Context.TELEPHONY_SERVICE));
        String subscriberId = tm.getSubscriberId();
        if ("".equals(subscriberId)) {
            subscriberId = null;
        }
        return subscriberId;
    }

    /**
     * Appends a fixed suffix to the ID and returns the 32-character lowercase hex MD5 of the
     * result; a null deviceId becomes the text "null" plus the suffix.
     */
    public static String hashWithSalt(String deviceId) {
        deviceId += "SALT_PLACEHOLDER";
        return org.apache.commons.codec.digest.DigestUtils.md5Hex(deviceId);
    }

}
