/*
 * Binder interface for checkConn and sendMessage calls between processes, built like
 * ICheckInterface. Stub decodes transactions by code and runs the matching method, and LocalProxy
 * encodes each call into a Parcel and sends it over the remote binder. asInterface picks between
 * the two, so in-process callers skip parceling. Each request starts with the descriptor token,
 * which onTransact enforces before reading arguments.
 */
package com.qihoo.pushsdk.cx;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILocalInterface extends IInterface {
    void checkConn() throws RemoteException;

    void sendMessage(long messageId, String message) throws RemoteException;

    public static abstract class Stub extends Binder implements ILocalInterface {
        private static final String DESCRIPTOR = "com.qihoo.pushsdk.cx.ILocalInterface";
        static final int TRANSACTION_checkConn = 1;
        static final int TRANSACTION_sendMessage = 2;

        public Stub() {
            // Registers this object under the descriptor, so queryLocalInterface in the same
            // process hands back this instance.
            attachInterface(this, DESCRIPTOR);
        }

        public static ILocalInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof ILocalInterface)) {
                return (ILocalInterface) iin;
            }
            return new LocalProxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Returns true for every handled code. INTERFACE_TRANSACTION answers a descriptor query,
         * and unknown codes go to Binder's default handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_checkConn:
                    data.enforceInterface(DESCRIPTOR);
                    checkConn();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_sendMessage:
                    data.enforceInterface(DESCRIPTOR);
                    // The long id is read before the string, matching the proxy's write order;
                    // swapping either side shifts the bytes and corrupts both values.
                    sendMessage(data.readLong(), data.readString());
                    reply.writeNoException();
                    return true;
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class LocalProxy implements ILocalInterface {
            private IBinder remote;

            LocalProxy(IBinder obj) {
                remote = obj;
            }

            public IBinder asBinder() {
                return remote;
            }

            public void checkConn() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_checkConn, _data, _reply, 0);
                    // readException throws here if the remote side reported an exception;
                    // otherwise it just consumes the reply header written by writeNoException.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void sendMessage(long messageId, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(messageId);
                    _data.writeString(message);
                    remote.transact(Stub.TRANSACTION_sendMessage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Both parcels go back to the pool even when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
