/*
 * Binds to the download service and keeps its interface, built from the binder on connect and set
 * back to null on disconnect; subclasses override onConnected to act once getService is usable.
 */
package com.cloud.reader.download;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.cloud.logging.Logger;

public class DownloadServiceConnection implements ServiceConnection {
    private DownloadServiceInterface service;

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Logger.infoMarker();
        this.service = DownloadServiceInterface.Stub.asInterface(iBinder);
        onConnected();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        Logger.infoMarker();
        this.service = null;
    }

    public void onConnected() {
    }

    public final DownloadServiceInterface getService() {
        return service;
    }
}
