/*
 * Defines the binder interface between clients and the download service, in the form the AIDL tool
 * produces. A client calls asInterface on the binder it gets: in the same process it receives the
 * service object itself, otherwise a Proxy that writes the interface token and arguments into a
 * Parcel, sends them with a transaction code and reads back any exception or result. On the
 * service side, onTransact matches the code, checks the token, reads the arguments in the same
 * order and calls the Stub subclass's implementation. Proxy write order, Stub read order and the
 * code table must stay in step, or calls reach the wrong method or read wrong values.
 */
package com.cloud.reader.download;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface DownloadServiceInterface extends IInterface {
    public static abstract class Stub extends Binder implements DownloadServiceInterface {
        private static class Proxy implements DownloadServiceInterface {
            /**
             * The service's binder; every call is a synchronous transact on it.
             */
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void registerCallback(DownloadClient callback) throws RemoteException {
                // Parcels come from the system pool and are recycled in finally, even when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must equal DESCRIPTOR, because enforceInterface on the service
                    // side throws a SecurityException otherwise.
                    data.writeInterfaceToken("com.cloud.reader.download.DownloadService");
                    // The callback travels as a binder reference; a null callback is sent as a
                    // null binder.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flag 0 makes the call two-way, so the caller blocks until the service has
                    // replied.
                    remote.transact(TRANSACTION_registerCallback, data, reply, 0);
                    // Rethrows on the caller's side any exception the service wrote into the
                    // reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void startDownload(final int speed, final String url) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.cloud.reader.download.DownloadService");
                    // Arguments are written in the order onTransact reads them: the int first,
                    // then the url.
                    data.writeInt(speed);
                    data.writeString(url);
                    remote.transact(TRANSACTION_startDownload, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void pauseDownload(final int speed, final String url) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.cloud.reader.download.DownloadService");
                    data.writeInt(speed);
                    data.writeString(url);
                    remote.transact(TRANSACTION_pauseDownload, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void addDownload(final int speed, final String url, final String referer, final String filename) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.cloud.reader.download.DownloadService");
                    // Four values go out in order, an int and three strings, the last one the
                    // argument named filename here, which the service side reads as useragent.
                    data.writeInt(speed);
                    data.writeString(url);
                    data.writeString(referer);
                    data.writeString(filename);
                    remote.transact(TRANSACTION_addDownload, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void cancelDownload(final int speed, final String id) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.cloud.reader.download.DownloadService");
                    data.writeInt(speed);
                    data.writeString(id);
                    remote.transact(TRANSACTION_cancelDownload, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerListener(final IDownloadData listener) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.cloud.reader.download.DownloadService");
                    // Sent the same way as registerCallback's callback, but read on the service
                    // side with IDownloadData.Stub.asInterface.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(TRANSACTION_registerListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isDownloading(String url) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.cloud.reader.download.DownloadService");
                    data.writeString(url);
                    remote.transact(TRANSACTION_isDownloading, data, reply, 0);
                    reply.readException();
                    // The service writes 1 or 0 after the no-exception marker, so any nonzero int
                    // reads as true.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Identifies this interface; the literal token in each Proxy method must match it.
         */
        private static final String DESCRIPTOR = "com.cloud.reader.download.DownloadService";

        /**
         * Codes run from FIRST_CALL_TRANSACTION to FIRST_CALL_TRANSACTION + 6, one per method, and
         * both sides must use the same table.
         */
        static final int TRANSACTION_cancelDownload = IBinder.FIRST_CALL_TRANSACTION + 4;

        static final int TRANSACTION_addDownload = IBinder.FIRST_CALL_TRANSACTION + 3;

        static final int TRANSACTION_pauseDownload = IBinder.FIRST_CALL_TRANSACTION + 2;

        static final int TRANSACTION_startDownload = IBinder.FIRST_CALL_TRANSACTION + 1;

        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;

        static final int TRANSACTION_registerListener = IBinder.FIRST_CALL_TRANSACTION + 5;

        static final int TRANSACTION_isDownloading = IBinder.FIRST_CALL_TRANSACTION + 6;

        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface in the same process
            // finds it.
            attachInterface(this, DESCRIPTOR);
        }

        public static DownloadServiceInterface asInterface(IBinder binder) {
            // A null binder gives a null interface instead of a proxy.
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            // A local match means caller and service share a process and calls go straight to the
            // object, with no Parcel.
            if (iInterface != null && (iInterface instanceof DownloadServiceInterface)) {
                return (DownloadServiceInterface) iInterface;
            }
            // Any other binder is wrapped in a new Proxy on each call.
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with DESCRIPTOR.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_registerCallback:
                    data.enforceInterface(DESCRIPTOR);
                    // The incoming binder is wrapped with DownloadClient.Stub.asInterface, giving
                    // the service a proxy back to the client.
                    DownloadClient cb = DownloadClient.Stub.asInterface(data.readStrongBinder());
                    registerCallback(cb);
                    // Writes the no-exception marker that the Proxy's readException expects.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_startDownload:
                    data.enforceInterface(DESCRIPTOR);
                    int speed = data.readInt();
                    String url = data.readString();
                    startDownload(speed, url);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_pauseDownload:
                    data.enforceInterface(DESCRIPTOR);
                    int pausespeed = data.readInt();
                    String pauseurl = data.readString();
                    pauseDownload(pausespeed, pauseurl);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_addDownload:
                    data.enforceInterface(DESCRIPTOR);
                    int speedmode = data.readInt();
                    String urlpath = data.readString();
                    String referer = data.readString();
                    // Read as the fourth value, matching the filename argument the Proxy writes
                    // last.
                    String useragent = data.readString();
                    addDownload(speedmode, urlpath, referer, useragent);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_cancelDownload:
                    data.enforceInterface(DESCRIPTOR);
                    int cancelSpeed = data.readInt();
                    String cancelUrl = data.readString();
                    cancelDownload(cancelSpeed, cancelUrl);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_registerListener:
                    data.enforceInterface(DESCRIPTOR);
                    IDownloadData downloadSettings = IDownloadData.Stub.asInterface(data.readStrongBinder());
                    registerListener(downloadSettings);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isDownloading:
                    data.enforceInterface(DESCRIPTOR);
                    String requestUrl = data.readString();
                    boolean isd = isDownloading(requestUrl);
                    reply.writeNoException();
                    // The result follows the no-exception marker, matching the Proxy's
                    // readException then readInt.
                    reply.writeInt(isd ? 1 : 0);
                    return true;
            }
            // Codes not listed fall through to the Binder default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }

    void addDownload(int speed, String url, String referer, String useragent) throws RemoteException;
    void pauseDownload(int speed, String url) throws RemoteException;
    boolean isDownloading(String requestUrl) throws RemoteException;
    void cancelDownload(int speed, String url) throws RemoteException;
    void registerCallback(DownloadClient callback) throws RemoteException;
    void registerListener(IDownloadData listener) throws RemoteException;
    void startDownload(int speed, String url) throws RemoteException;
}
