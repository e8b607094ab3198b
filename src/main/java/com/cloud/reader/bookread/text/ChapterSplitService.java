/*
 * Binder interface for controlling a chapter-splitting worker across processes. A client registers
 * a ChapterSplitCallback, then asks the worker to start or stop splitting or to clear its cache.
 * The stub attaches itself under the service descriptor when it is constructed, so asInterface on
 * an in-process binder returns the stub directly, while a binder from another process is wrapped
 * in a proxy. Proxy methods marshal the token and any argument and transact with codes 1 to 4.
 * onTransact checks the token and maps the same codes back to registerCallback, startSplit,
 * stopSplit and clearCache.
 */
package com.cloud.reader.bookread.text;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ChapterSplitService extends IInterface {

    void registerCallback(ChapterSplitCallback chapterSplitCallback) throws RemoteException;

    void startSplit() throws RemoteException;

    void stopSplit() throws RemoteException;

    void clearCache() throws RemoteException;

    abstract class ChapterSplitServiceStub extends Binder implements ChapterSplitService {

        public ChapterSplitServiceStub() {
            // Registering under the descriptor is what lets queryLocalInterface in asInterface
            // find this object for callers in the same process.
            this.attachInterface(this, "com.cloud.reader.bookread.text.SmartSplitChapterService");
        }

        public static ChapterSplitService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.cloud.reader.bookread.text.SmartSplitChapterService");
            if (iin != null && iin instanceof ChapterSplitService) {
                return (ChapterSplitService) iin;
            }
            return new ChapterSplitServiceProxy(obj);
        }

        /**
         * The stub is itself the Binder, so it hands out itself rather than a wrapped reference.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class ChapterSplitServiceProxy implements ChapterSplitService {

            private IBinder remote;

            ChapterSplitServiceProxy(IBinder binder) {
                remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void registerCallback(ChapterSplitCallback chapterSplitCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.cloud.reader.bookread.text.SmartSplitChapterService");
                    // The callback is sent as its binder; a null callback is written as a null
                    // binder.
                    data.writeStrongBinder(chapterSplitCallback != null ? chapterSplitCallback.asBinder() : null);
                    // Codes 1 to 4 in these proxy methods must match the cases in onTransact
                    // below, or calls reach the wrong method.
                    remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void startSplit() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.cloud.reader.bookread.text.SmartSplitChapterService");
                    // Only the token is sent; because the call blocks, it returns after the stub's
                    // startSplit has returned or thrown.
                    remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stopSplit() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.cloud.reader.bookread.text.SmartSplitChapterService");
                    remote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void clearCache() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.cloud.reader.bookread.text.SmartSplitChapterService");
                    remote.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            case INTERFACE_TRANSACTION: {
                reply.writeString("com.cloud.reader.bookread.text.SmartSplitChapterService");
                return true;
            }
            case 1: {
                // Rejects the call when the token differs from the service descriptor.
                data.enforceInterface("com.cloud.reader.bookread.text.SmartSplitChapterService");
                // The received binder is turned back into a callback through the callback stub's
                // asInterface. This yields a proxy when the client is in another process, or null
                // when a null binder was sent.
                registerCallback(ChapterSplitCallback.ChapterSplitCallbackStub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            }
            case 2: {
                data.enforceInterface("com.cloud.reader.bookread.text.SmartSplitChapterService");
                startSplit();
                reply.writeNoException();
                return true;
            }
            case 3: {
                data.enforceInterface("com.cloud.reader.bookread.text.SmartSplitChapterService");
                stopSplit();
                reply.writeNoException();
                return true;
            }
            case 4: {
                data.enforceInterface("com.cloud.reader.bookread.text.SmartSplitChapterService");
                clearCache();
                reply.writeNoException();
                return true;
            }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
