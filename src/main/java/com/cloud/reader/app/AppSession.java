package com.cloud.reader.app;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cloud.logging.Logger;
import com.cloud.reader.zone.session.SessionManager;
import com.obnoren.protocol.binary.AbstractNdFrameData;
import com.obnoren.protocol.binary.NdDataConst;
import com.obnoren.protocol.binary.NdZoneConfigData;
import com.obnoren.protocol.image.ResponseCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import com.obnoren.protocol.binary.netreader.ProtocolStatus;

/**
 * The app's zone configuration (NdZoneConfigData: URL tags, store and chat frames, frame type) and
 * the session state read from it. The configuration lives in the app's files directory; the
 * copy bundled as asset ASSET_ZONE_CONFIG is put there on first start, or again when forced.
 */
public class AppSession {
    private static final String ASSET_ZONE_CONFIG = "zone_config.dat";
    private static final String FILE_ZONE_CONFIG = "zone_config.dat";

    private static AppSession instance;

    private Context context;
    private volatile NdZoneConfigData zoneConfig;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized AppSession getInstance() {
        if (instance == null) {
            instance = new AppSession();
        }
        return instance;
    }

    /**
     * Keeps the application and reads the zone configuration stored by an earlier start, or the
     * bundled one before the first initZone has stored it.
     */
    public void init(Application application) {
        context = application.getApplicationContext();
        NdZoneConfigData config = readConfig(getConfigFile());
        if (config == null) {
            try {
                config = parseConfig(readAll(context.getAssets().open(ASSET_ZONE_CONFIG)));
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        if (config != null) {
            zoneConfig = config;
        }
    }

    /**
     * Loads the zone configuration (copying the bundled one first when forceCopy is set or no copy
     * exists) and reports it to callback: onSuccess with the data, or onError when no valid
     * configuration can be read. With async the work runs on a background thread and callback is
     * called on the main thread.
     */
    public void initZone(final boolean forceCopy, boolean async, final ResponseCallback<NdZoneConfigData> callback) {
        if (!async) {
            loadZone(forceCopy, callback);
            return;
        }
        new Thread("init_zone") {
            @Override
            public void run() {
                loadZone(forceCopy, callback);
            }
        }.start();
    }

    private void loadZone(boolean forceCopy, final ResponseCallback<NdZoneConfigData> callback) {
        File file = getConfigFile();
        NdZoneConfigData config = null;
        Exception error = null;
        try {
            if (forceCopy || !file.exists() || file.length() == 0) {
                copyBundledConfig(file);
            }
            config = readConfig(file);
            if (config == null && !forceCopy) {
                // A damaged or outdated copy is replaced by the bundled one.
                copyBundledConfig(file);
                config = readConfig(file);
            }
        } catch (Exception e) {
            Logger.error(e);
            error = e;
        }
        if (config != null) {
            zoneConfig = config;
        }
        if (callback == null) {
            return;
        }
        final NdZoneConfigData result = config;
        final Exception failure = config != null ? null
                : (error != null ? error : new IOException("no valid zone config"));
        final Date date = new Date(file.lastModified());
        Runnable report = new Runnable() {
            @Override
            public void run() {
                if (result != null) {
                    callback.onSuccess(FILE_ZONE_CONFIG, null, date, result, false);
                } else {
                    callback.onError(FILE_ZONE_CONFIG, null, failure);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            report.run();
        } else {
            mainHandler.post(report);
        }
    }

    private File getConfigFile() {
        return new File(context.getFilesDir(), FILE_ZONE_CONFIG);
    }

    private void copyBundledConfig(File target) throws IOException {
        InputStream in = context.getAssets().open(ASSET_ZONE_CONFIG);
        File temp = new File(target.getPath() + ".temp");
        OutputStream out;
        try {
            out = new FileOutputStream(temp);
        } catch (IOException e) {
            in.close();
            throw e;
        }
        try {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
        if (!temp.renameTo(target)) {
            throw new IOException("cannot write " + target);
        }
    }

    /**
     * Returns the configuration in file, or null when it is missing or not a valid reply.
     */
    private static NdZoneConfigData readConfig(File file) {
        if (!file.exists() || file.length() == 0) {
            return null;
        }
        try {
            return parseConfig(readAll(new FileInputStream(file)));
        } catch (Exception e) {
            Logger.error(e);
            return null;
        }
    }

    private static NdZoneConfigData parseConfig(byte[] data) {
        NdZoneConfigData config = new NdZoneConfigData(data);
        return config.resultState == ProtocolStatus.RESULT_SUCCSSED && config.frameList != null ? config : null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return bytes.toByteArray();
    }

    /**
     * Replaces each "{key}" mark in href with the configured URL of that key.
     */
    public String resolveUrl(String href) {
        NdZoneConfigData config = zoneConfig;
        return config != null ? config.replaceMark(href) : href;
    }

    /**
     * The configured URL of key, or null.
     */
    public String getConfig(String key) {
        NdZoneConfigData config = zoneConfig;
        return config != null ? config.getUrlByKey(key) : null;
    }

    /**
     * Frame index (0 book store, 1 book chat) of the configuration, or null.
     */
    public AbstractNdFrameData.FrameEntity getFrameEntity(int index) {
        NdZoneConfigData config = zoneConfig;
        if (config == null || config.frameList == null || index < 0 || index >= config.frameList.size()) {
            return null;
        }
        return config.frameList.get(index);
    }

    public NdDataConst.ClientFrameType getFrameType() {
        NdZoneConfigData config = zoneConfig;
        return config != null ? config.clientFrameType : NdDataConst.ClientFrameType.CLIENT;
    }

    public String getQaUrl() {
        NdZoneConfigData config = zoneConfig;
        return config != null ? config.qaTipsUrl : null;
    }

    /**
     * Whether the configuration offers the cloud (iFlyTek) voices.
     */
    public boolean isAvailable() {
        NdZoneConfigData config = zoneConfig;
        return config != null && config.iFlyTekDatas != null && !config.iFlyTekDatas.isEmpty();
    }

    /**
     * Whether the configuration enables automatic payment for batch purchases.
     */
    public boolean isSubscribed() {
        NdZoneConfigData config = zoneConfig;
        return config != null && config.isAutoPandaMulityWML;
    }

    public String getSessionId() {
        return SessionManager.getSessionIdOrLoad();
    }

    public boolean isLoggedIn() {
        return SessionManager.ensureUserLoaded();
    }
}
