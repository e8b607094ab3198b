/*
 * Binder interface through which the splitting side reports per-chapter results, one call for
 * success and one for failure, each carrying the chapter index. asInterface returns the object
 * itself when the binder is local, and otherwise wraps it in a proxy. The proxy writes the
 * descriptor token and the index into a Parcel and transacts with code 1 or 2. On the receiving
 * side, onTransact checks the same token, reads the index and dispatches to the matching method,
 * so the token string and both codes must stay identical on both sides.
 */
package com.cloud.reader.bookread.text;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ChapterSplitCallback extends IInterface {

    void onChapterSplitted(int chapterIndex) throws RemoteException;

    void onChapterSplitFailed(int chapterIndex) throws RemoteException;

    abstract class ChapterSplitCallbackStub extends Binder implements ChapterSplitCallback {

        public static ChapterSplitCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A non-null result of the right type means the binder lives in this process, so calls
            // go straight to the object without Parcel marshalling.
            IInterface iin = obj.queryLocalInterface("com.cloud.reader.bookread.text.SmartSplitChapterClient");
            if (iin != null && iin instanceof ChapterSplitCallback) {
                return (ChapterSplitCallback) iin;
            }
            return new ChapterSplitCallbackProxy(obj);
        }

        private static class ChapterSplitCallbackProxy implements ChapterSplitCallback {

            private IBinder remote;

            ChapterSplitCallbackProxy(IBinder binder) {
                remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onChapterSplitted(int chapterIndex) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.cloud.reader.bookread.text.SmartSplitChapterClient");
                    data.writeInt(chapterIndex);
                    // Flag 0 makes this a blocking two-way call, and readException rethrows any
                    // exception the receiving side wrote into the reply.
                    remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels come from a pool and are handed back in finally, so a thrown
                    // RemoteException does not keep them out of it.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onChapterSplitFailed(int chapterIndex) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.cloud.reader.bookread.text.SmartSplitChapterClient");
                    data.writeInt(chapterIndex);
                    remote.transact(2, data, reply, 0);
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
            // Answers the framework's descriptor query with the same token string the proxy
            // writes.
            case INTERFACE_TRANSACTION: {
                reply.writeString("com.cloud.reader.bookread.text.SmartSplitChapterClient");
                return true;
            }
            case 1: {
                // enforceInterface throws if the caller's token differs from this descriptor, so a
                // mismatched client cannot reach the callback.
                data.enforceInterface("com.cloud.reader.bookread.text.SmartSplitChapterClient");
                onChapterSplitted(data.readInt());
                reply.writeNoException();
                return true;
            }
            case 2: {
                data.enforceInterface("com.cloud.reader.bookread.text.SmartSplitChapterClient");
                onChapterSplitFailed(data.readInt());
                reply.writeNoException();
                return true;
            }
            }
            // Any other code falls through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
