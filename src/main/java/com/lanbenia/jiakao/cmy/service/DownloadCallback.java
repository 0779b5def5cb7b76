/*
 * Hand-written Binder interface through which DownloadService reports one task's state, progress
 * and completion. A listener extends Stub, and asInterface gives the service either that object
 * itself, in the same process, or a Proxy. The Proxy packs each call into a Parcel and sends it
 * with transact; Stub.onTransact unpacks it and calls the matching method. Both sides must agree
 * on the descriptor, the three codes and the Parcel layout: interface token, a presence flag, the
 * entry, then the percent for onProgress only.
 */
package com.lanbenia.jiakao.cmy.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract for the news of one download task, sent by DownloadService.
 */
public interface DownloadCallback extends IInterface {
    void onStateChanged(DownloadEntry entry) throws RemoteException;

    void onProgress(DownloadEntry entry, int percent) throws RemoteException;

    void onFinished(DownloadEntry entry) throws RemoteException;

    /**
     * Client side of the contract, in IDownloadService.Stub's form: onTransact turns each
     * transaction into one call.
     */
    abstract class Stub extends Binder implements DownloadCallback {
        protected final static String DESCRIPTOR = "com.lanbenia.jiakao.cmy.service.DownloadCallback";

        /**
         * The codes count up from FIRST_CALL_TRANSACTION, and both ends must use the same numbers.
         */
        final static int ON_STATE_CHANGED_CODE = FIRST_CALL_TRANSACTION;
        final static int ON_PROGRESS_CODE = FIRST_CALL_TRANSACTION + 1;
        final static int ON_FINISHED_CODE = FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface finds it in the
            // same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static DownloadCallback asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            // In the same process the object is called directly, with no parceling.
            if (iInterface != null && iInterface instanceof DownloadCallback) {
                return (DownloadCallback) iInterface;
            } else {
                return new Proxy(obj);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != ON_STATE_CHANGED_CODE && code != ON_PROGRESS_CODE && code != ON_FINISHED_CODE) {
                if (code == INTERFACE_TRANSACTION) {
                    // Answers the framework's request for the interface name.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException when the caller's token names another interface.
            data.enforceInterface(DESCRIPTOR);
            // A flag of 0 means the sender passed null; any other value is followed by an entry.
            DownloadEntry entry = data.readInt() != 0 ? DownloadEntry.CREATOR.createFromParcel(data) : null;
            if (code == ON_STATE_CHANGED_CODE) {
                this.onStateChanged(entry);
            } else if (code == ON_PROGRESS_CODE) {
                // The percent is read only for this code, because the proxy writes it only for
                // onProgress.
                this.onProgress(entry, data.readInt());
            } else {
                this.onFinished(entry);
            }
            // Tells the proxy's readException that the call succeeded.
            reply.writeNoException();
            return true;
        }

        /**
         * Service side, used when the client lives in another process. The percent follows the
         * entry only for onProgress.
         */
        private static class Proxy implements DownloadCallback {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            private void call(int code, DownloadEntry entry, Integer percent) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (entry != null) {
                        data.writeInt(1);
                        entry.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (percent != null) {
                        data.writeInt(percent);
                    }
                    // Flags 0 make the call synchronous: it waits until the client's onTransact
                    // returns.
                    this.remote.transact(code, data, reply, 0);
                    // Rethrows here any exception the client wrote into the reply.
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onStateChanged(DownloadEntry entry) throws RemoteException {
                call(Stub.ON_STATE_CHANGED_CODE, entry, null);
            }

            @Override
            public void onProgress(DownloadEntry entry, int percent) throws RemoteException {
                call(Stub.ON_PROGRESS_CODE, entry, percent);
            }

            @Override
            public void onFinished(DownloadEntry entry) throws RemoteException {
                call(Stub.ON_FINISHED_CODE, entry, null);
            }
        }
    }
}
