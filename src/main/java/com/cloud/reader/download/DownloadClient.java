/*
 * Defines a Binder IPC contract for download status callbacks, identified on the wire by
 * DESCRIPTOR. Stub is the receiving side: onTransact checks the interface token, reads each call's
 * arguments in the order Proxy writes them, and invokes the matching method. Proxy is the sending
 * side: each method packs the token and arguments into a pooled Parcel, makes a blocking transact,
 * and rethrows any exception the remote side wrote into the reply. asInterface picks between a
 * locally attached object and a new Proxy.
 */
package com.cloud.reader.download;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface DownloadClient extends IInterface {
	public void updateProgress(int arg0, String arg1, int arg2)
			throws RemoteException;

	public void cancelAll() throws RemoteException;

	public void pause(int arg0, String arg1) throws RemoteException;

	public void resume(int arg0, String arg1) throws RemoteException;

	public void cancel(int arg0, String arg1) throws RemoteException;

	public void delete(int arg0, String arg1) throws RemoteException;

	public void onSizeChanged(int arg0, String link, long total)
			throws RemoteException;

	public void onProgress(int arg0, String link, long progress, long speed)
			throws RemoteException;

	public void install(int arg0, String arg1) throws RemoteException;

	/**
	 * Concrete subclasses supply asBinder and the nine callback methods; onTransact routes
	 * incoming transactions to them.
	 */
	public static abstract class Stub extends Binder implements DownloadClient {
		/**
		 * Both sides must use the same string, because enforceInterface on the receiver rejects a
		 * Parcel whose leading token differs.
		 */
		private static final String DESCRIPTOR = "com.cloud.reader.download.DownloadClient";
		/**
		 * Each code is written by Proxy and switched on in onTransact, so changing one side alone
		 * routes calls to the wrong method. The codes run from 1 to 9, with onSizeChanged at 7
		 * declared after onProgress at 8.
		 */
		static final int TRANSACTION_updateProgress = 1;
		static final int TRANSACTION_cancelAll = 2;
		static final int TRANSACTION_pause = 3;
		static final int TRANSACTION_resume = 4;
		static final int TRANSACTION_cancel = 5;
		static final int TRANSACTION_delete = 6;
		static final int TRANSACTION_onProgress = 8;
		static final int TRANSACTION_install = 9;
		static final int TRANSACTION_onSizeChanged = 7;

		/**
		 * Returns null for a null binder. It returns the attached local object when
		 * queryLocalInterface finds one under DESCRIPTOR that implements DownloadClient; otherwise
		 * it wraps the binder in a new Proxy that forwards each call over IPC.
		 */
		public static DownloadClient asInterface(IBinder obj) {
			DownloadClient iface;
			if (obj == null) {
				iface = null;
			} else {
				IInterface inf = obj.queryLocalInterface(DESCRIPTOR);
				if (inf != null && (inf instanceof DownloadClient)) {
					iface = (DownloadClient) inf;
				} else {
					iface = new Proxy(obj);
				}
			}
			return iface;
		}
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			boolean result = true;
			switch (code) {
			// This is the framework's descriptor query; replying with DESCRIPTOR lets a remote
			// caller check which interface this binder implements.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				break;
			}
			case TRANSACTION_updateProgress: {
				// Reads int, String and int in exactly the order Proxy.updateProgress writes them;
				// any mismatch would shift every later read.
				data.enforceInterface(DESCRIPTOR);
				this.updateProgress(data.readInt(), data.readString(),
						data.readInt());
				// Tells the caller's readException that the call completed normally; if the method
				// throws, this line is skipped.
				reply.writeNoException();
				break;
			}
			case TRANSACTION_cancelAll: {
				data.enforceInterface(DESCRIPTOR);
				this.cancelAll();
				reply.writeNoException();
				break;
			}
			case TRANSACTION_pause: {
				data.enforceInterface(DESCRIPTOR);
				this.pause(data.readInt(), data.readString());
				reply.writeNoException();
				break;
			}
			case TRANSACTION_resume: {
				data.enforceInterface(DESCRIPTOR);
				this.resume(data.readInt(), data.readString());
				reply.writeNoException();
				break;
			}
			case TRANSACTION_cancel: {
				data.enforceInterface(DESCRIPTOR);
				this.cancel(data.readInt(), data.readString());
				reply.writeNoException();
				break;
			}
			case TRANSACTION_delete: {
				data.enforceInterface(DESCRIPTOR);
				this.delete(data.readInt(), data.readString());
				reply.writeNoException();
				break;
			}
			case TRANSACTION_onSizeChanged: {
				data.enforceInterface(DESCRIPTOR);
				this.onSizeChanged(data.readInt(), data.readString(),
						data.readLong());
				reply.writeNoException();
				break;
			}
			case TRANSACTION_onProgress: {
				data.enforceInterface(DESCRIPTOR);
				// Both longs are read as progress first and speed second, matching the order of
				// the writes in Proxy.onProgress.
				this.onProgress(data.readInt(), data.readString(),
						data.readLong(), data.readLong());
				reply.writeNoException();
				break;
			}
			case TRANSACTION_install: {
				data.enforceInterface(DESCRIPTOR);
				this.install(data.readInt(), data.readString());
				reply.writeNoException();
				break;
			}
			default: {
				// Unlisted codes go to Binder's default handling, and its result becomes the
				// return value.
				result = super.onTransact(code, data, reply, flags);
			}
			}
			return result;
		}
		/**
		 * Client-side implementation: mRemote is the binder passed to asInterface, and every
		 * method waits for the reply because transact is called with flags 0 rather than as a
		 * one-way call.
		 */
		private static class Proxy implements DownloadClient {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				this.mRemote = remote;
			}

			public IBinder asBinder() {
				return this.mRemote;
			}

			public void updateProgress(int errorCode, String link, int progress)
					throws RemoteException {
				// Both Parcels come from the pool and are recycled in finally, so they are
				// returned even when transact or readException throws.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					// The token must come first, because the receiver calls enforceInterface
					// before it reads any argument.
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(errorCode);
					data.writeString(link);
					data.writeInt(progress);
					this.mRemote.transact(Stub.TRANSACTION_updateProgress,
							data, reply, 0);
					// Rethrows an exception that the remote implementation reported through the
					// reply, so the caller does not return normally.
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void cancelAll() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Only the token is sent, because the receiving case reads no arguments for
					// this code.
					this.mRemote.transact(Stub.TRANSACTION_cancelAll, data,
							reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void pause(int errorCode, String link)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(errorCode);
					data.writeString(link);
					this.mRemote.transact(Stub.TRANSACTION_pause, data, reply,
							0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void resume(int errorCode, String link)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(errorCode);
					data.writeString(link);
					this.mRemote.transact(Stub.TRANSACTION_resume, data, reply,
							0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void cancel(int errorCode, String link)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(errorCode);
					data.writeString(link);
					this.mRemote.transact(Stub.TRANSACTION_cancel, data, reply,
							0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void delete(int errorCode, String link)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(errorCode);
					data.writeString(link);
					this.mRemote.transact(Stub.TRANSACTION_delete, data, reply,
							0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void onSizeChanged(int errorCode, String link, long total)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(errorCode);
					data.writeString(link);
					data.writeLong(total);
					this.mRemote.transact(Stub.TRANSACTION_onSizeChanged, data,
							reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void onProgress(int errorCode, String link, long progress,
					long speed) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(errorCode);
					data.writeString(link);
					data.writeLong(progress);
					data.writeLong(speed);
					this.mRemote.transact(Stub.TRANSACTION_onProgress, data,
							reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void install(int errorCode, String link)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(errorCode);
					data.writeString(link);
					this.mRemote.transact(Stub.TRANSACTION_install, data, reply,
							0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}

	}
}
