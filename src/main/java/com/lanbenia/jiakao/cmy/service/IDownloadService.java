/*
 * Defines a binder IPC contract for a download service and writes both ends of it by hand. Callers
 * get an IDownloadService through Stub.asInterface. In the same process that is the service's own
 * Stub subclass; otherwise it is a Proxy that packs each call's arguments into a Parcel, sends
 * them under a transaction code and unpacks the reply. Stub.onTransact is the receiving side: it
 * maps each code back to a method call on the concrete service and writes the result. Proxy and
 * onTransact share the codes, the interface token and the field order of every call, so all three
 * must change together.
 */
package com.lanbenia.jiakao.cmy.service;

import android.app.PendingIntent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A DownloadCallback crosses the process boundary as a binder reference and a PendingIntent as a
 * parcelable, and either may be null. Each int result is whatever the service implementation
 * returns; the Proxy passes it through unchanged.
 */
public interface IDownloadService extends IInterface {
    int addTaskWithCallback(DownloadEntry entry, DownloadCallback callback) throws RemoteException;

    int addTask(DownloadEntry entry) throws RemoteException;

    int addTaskWithIntent(DownloadEntry entry, PendingIntent intent) throws RemoteException;

    int addTaskWithOptions(DownloadEntry entry, boolean isDirectly, String extraInfo, PendingIntent intent) throws RemoteException;

    int removeTask(DownloadEntry entry) throws RemoteException;

    int removeCallback(DownloadEntry entry, DownloadCallback listener) throws RemoteException;

    DownloadEntry getTask(DownloadEntry entry) throws RemoteException;

    DownloadEntry findTask(DownloadEntry entry, DownloadCallback listener) throws RemoteException;

    /**
     * A concrete service extends Stub and implements the eight interface methods, and incoming
     * transactions reach those methods through onTransact.
     */
    abstract class Stub extends Binder implements IDownloadService {
        /**
         * Every Proxy call writes this token first, and onTransact checks it with
         * enforceInterface. A mismatch makes the call fail with a SecurityException, so client and
         * service builds must carry the same string.
         */
        protected final static String DESCRIPTOR = "com.lanbenia.jiakao.cmy.service.IDownloadService";

        /**
         * Codes start at FIRST_CALL_TRANSACTION (1), so ADD_TASK_WITH_INTENT_CODE is 8. Their
         * order differs from the method order in the interface. What matters is that client and
         * service use identical values, so existing codes must not be renumbered, and a new call
         * should take the next free offset.
         */
        final static int ADD_TASK_WITH_CALLBACK_CODE = FIRST_CALL_TRANSACTION;
        final static int GET_TASK_CODE = FIRST_CALL_TRANSACTION + 1;
        final static int ADD_TASK_CODE = FIRST_CALL_TRANSACTION + 2;
        final static int REMOVE_TASK_CODE = FIRST_CALL_TRANSACTION + 3;
        final static int FIND_TASK_CODE = FIRST_CALL_TRANSACTION + 4;
        final static int REMOVE_CALLBACK_CODE = FIRST_CALL_TRANSACTION + 5;
        final static int ADD_TASK_WITH_OPTION_CODE = FIRST_CALL_TRANSACTION + 6;
        final static int ADD_TASK_WITH_INTENT_CODE = FIRST_CALL_TRANSACTION + 7;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // finds it when caller and service share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. It returns the local Stub itself when the binder lives
         * in this process, so calls run directly with no parceling. Otherwise it returns a new
         * Proxy around the remote binder.
         */
        public static IDownloadService asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof IDownloadService) {
                return (IDownloadService) iInterface;
            } else {
                return new Proxy(obj);
            }
        }

        /**
         * Dispatches one incoming call by its code. Each method case checks the token, reads the
         * arguments in exactly the order the matching Proxy method wrote them, calls the
         * implementation, then writes writeNoException followed by the result. Returning true
         * tells Binder the code was handled; codes not listed here go to Binder.onTransact.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean result = false;
            switch (code) {
                case ADD_TASK_WITH_CALLBACK_CODE:
                    data.enforceInterface(DESCRIPTOR);
                    // A nullable parcelable is sent as an int flag followed by the object. A 0
                    // means null and nothing follows; non-zero means DownloadEntry.CREATOR reads
                    // the entry's fields next.
                    DownloadEntry task = data.readInt() != 0 ? DownloadEntry.CREATOR.createFromParcel(data) : null;
                    // The callback arrives as a raw binder, and DownloadCallback.Stub.asInterface
                    // wraps it into a DownloadCallback.
                    DownloadCallback callback1 = DownloadCallback.Stub.asInterface(data.readStrongBinder());
                    int value = this.addTaskWithCallback(task, callback1);
                    // writeNoException must come before the result, because the Proxy's
                    // readException consumes this header before it reads the int.
                    reply.writeNoException();
                    reply.writeInt(value);
                    result = true;
                    break;
                case GET_TASK_CODE:
                    data.enforceInterface(DESCRIPTOR);
                    DownloadEntry entry = data.readInt() != 0 ? DownloadEntry.CREATOR.createFromParcel(data) : null;
                    entry = this.getTask(entry);
                    reply.writeNoException();
                    // The reply uses the same null-flag encoding, so the Proxy can tell a missing
                    // task (0) from a found one (1 followed by its fields).
                    if (entry != null) {
                        reply.writeInt(1);
                        // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, which marks the
                        // entry as a return value; the Proxy writes arguments with flag 0.
                        entry.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    result = true;
                    break;
                case ADD_TASK_CODE:
                    data.enforceInterface(DESCRIPTOR);
                    DownloadEntry entry1 = data.readInt() != 0 ? DownloadEntry.CREATOR.createFromParcel(data) : null;
                    int value1 = this.addTask(entry1);
                    reply.writeNoException();
                    reply.writeInt(value1);
                    result = true;
                    break;
                case REMOVE_TASK_CODE:
                    data.enforceInterface(DESCRIPTOR);
                    DownloadEntry entry2 = data.readInt() != 0 ? DownloadEntry.CREATOR.createFromParcel(data) : null;
                    int value2 = this.removeTask(entry2);
                    reply.writeNoException();
                    reply.writeInt(value2);
                    result = true;
                    break;
                case FIND_TASK_CODE:
                    data.enforceInterface(DESCRIPTOR);
                    DownloadEntry entry3 = data.readInt() != 0 ? DownloadEntry.CREATOR.createFromParcel(data) : null;
                    DownloadCallback callback2 = DownloadCallback.Stub.asInterface(data.readStrongBinder());
                    DownloadEntry value4 = this.findTask(entry3, callback2);
                    reply.writeNoException();
                    if (value4 != null) {
                        reply.writeInt(1);
                        value4.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    result = true;
                    break;
                case REMOVE_CALLBACK_CODE:
                    data.enforceInterface(DESCRIPTOR);
                    DownloadEntry entry4 = data.readInt() != 0 ? DownloadEntry.CREATOR.createFromParcel(data) : null;
                    DownloadCallback callback3 = DownloadCallback.Stub.asInterface(data.readStrongBinder());
                    int value5 = this.removeCallback(entry4, callback3);
                    reply.writeNoException();
                    reply.writeInt(value5);
                    result = true;
                    break;
                case ADD_TASK_WITH_OPTION_CODE:
                    data.enforceInterface(DESCRIPTOR);
                    DownloadEntry entry5 = data.readInt() != 0 ? DownloadEntry.CREATOR.createFromParcel(data) : null;
                    // The boolean travels as an int, matching the Proxy's isDirect ? 1 : 0.
                    boolean isDirect = data.readInt() != 0;
                    // readString may return null. The string sits between the boolean and the
                    // intent flag, so this order cannot change on one side only.
                    String extra = data.readString();
                    PendingIntent intent1 = data.readInt() != 0 ? PendingIntent.CREATOR.createFromParcel(data) : null;
                    int value6 = this.addTaskWithOptions(entry5, isDirect, extra, intent1);
                    reply.writeNoException();
                    reply.writeInt(value6);
                    result = true;
                    break;
                case ADD_TASK_WITH_INTENT_CODE:
                    data.enforceInterface(DESCRIPTOR);
                    DownloadEntry entry6 = data.readInt() != 0 ? DownloadEntry.CREATOR.createFromParcel(data) : null;
                    PendingIntent intent2 = data.readInt() != 0 ? PendingIntent.CREATOR.createFromParcel(data) : null;
                    int value7 = this.addTaskWithIntent(entry6, intent2);
                    reply.writeNoException();
                    reply.writeInt(value7);
                    result = true;
                    break;
                // Answers Binder's interface-descriptor query with DESCRIPTOR. That request
                // carries no token, so nothing is enforced here.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    result = true;
                    break;
                default:
                    result = super.onTransact(code, data, reply, flags);
            }
            return result;
        }

        @Override
        public IBinder asBinder() {
            // The Stub is its own binder, whereas the Proxy returns the remote binder it wraps.
            return this;
        }

        /**
         * Client side, used when the service runs in another process. It holds only the remote
         * binder, and each method performs one transaction on it.
         */
        private static class Proxy implements IDownloadService {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public int addTaskWithCallback(DownloadEntry entry, DownloadCallback listener) throws RemoteException {
                // Parcels come from a shared pool. The finally block recycles both even when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    // The token comes first, then the arguments in the order the
                    // ADD_TASK_WITH_CALLBACK_CODE case reads them.
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (entry != null) {
                        data.writeInt(1);
                        entry.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // A null listener is still written, as a null binder, so the receiving side
                    // always finds one binder slot to read.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    // Flags 0 make this a blocking two-way call: it returns only after the
                    // service's onTransact has filled reply.
                    this.remote.transact(Stub.ADD_TASK_WITH_CALLBACK_CODE, data, reply, 0);
                    // readException rethrows an exception the service reported and otherwise
                    // consumes the no-exception header, so it must run before readInt.
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public DownloadEntry getTask(DownloadEntry entry) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                DownloadEntry taskInfo;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (entry != null) {
                        data.writeInt(1);
                        entry.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(Stub.GET_TASK_CODE, data, reply, 0);
                    reply.readException();
                    // A 0 flag means the service returned null; otherwise the entry is rebuilt
                    // from the reply through DownloadEntry.CREATOR.
                    taskInfo = reply.readInt() != 0 ? DownloadEntry.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return taskInfo;
            }

            @Override
            public int addTask(DownloadEntry entry) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (entry != null) {
                        data.writeInt(1);
                        entry.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Same layout as addTaskWithCallback but without the binder slot.
                    this.remote.transact(Stub.ADD_TASK_CODE, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int removeTask(DownloadEntry entry) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (entry != null) {
                        data.writeInt(1);
                        entry.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The parcel is laid out exactly as in addTask, so the transaction code alone
                    // decides which service method runs.
                    this.remote.transact(Stub.REMOVE_TASK_CODE, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public DownloadEntry findTask(DownloadEntry entry, DownloadCallback listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                DownloadEntry taskInfo;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (entry != null) {
                        data.writeInt(1);
                        entry.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    // Sends entry and listener as addTaskWithCallback does, but expects a nullable
                    // entry back, decoded as in getTask.
                    this.remote.transact(Stub.FIND_TASK_CODE, data, reply, 0);
                    reply.readException();
                    taskInfo = reply.readInt() != 0 ? DownloadEntry.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return taskInfo;
            }

            @Override
            public int removeCallback(DownloadEntry entry, DownloadCallback listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (entry != null) {
                        data.writeInt(1);
                        entry.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    // The wire layout is identical to addTaskWithCallback; only the code differs.
                    this.remote.transact(Stub.REMOVE_CALLBACK_CODE, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public int addTaskWithOptions(DownloadEntry entry, boolean isDirect, String extraInfo, PendingIntent notifyIntent) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (entry != null) {
                        data.writeInt(1);
                        entry.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The field order here is entry flag, boolean int, string, then intent flag.
                    // The ADD_TASK_WITH_OPTION_CODE case reads them in the same order.
                    data.writeInt(isDirect ? 1 : 0);
                    data.writeString(extraInfo);
                    if (notifyIntent != null) {
                        data.writeInt(1);
                        // The PendingIntent uses the same 1/0 null flag, and PendingIntent.CREATOR
                        // reads it on the service side.
                        notifyIntent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    this.remote.transact(Stub.ADD_TASK_WITH_OPTION_CODE, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int addTaskWithIntent(DownloadEntry entry, PendingIntent notifyIntent) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (entry != null) {
                        data.writeInt(1);
                        entry.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (notifyIntent != null) {
                        data.writeInt(1);
                        notifyIntent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // The intent follows the entry directly here, with no boolean or string
                    // between them, unlike addTaskWithOptions.
                    this.remote.transact(Stub.ADD_TASK_WITH_INTENT_CODE, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }
        }
    }
}
