/*
 * Binder interface with two calls, check and start, that can be made across processes. Stub is the
 * receiving side: it registers itself under the descriptor, and its onTransact turns incoming
 * transaction codes back into method calls. CheckProxy is the calling side: it writes the
 * descriptor token and the arguments into a Parcel, sends it, and rethrows any exception it finds
 * in the reply. Proxy and stub must agree on the descriptor, the codes and the order of arguments.
 */
package com.qihoo.pushsdk.cx;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICheckInterface extends IInterface {

    void check() throws RemoteException;

    void start(String packageName, String serviceName) throws RemoteException;

    public static abstract class Stub extends Binder implements ICheckInterface {
        /**
         * Written first into every request and checked by enforceInterface, so a parcel carrying
         * another token is rejected before any argument is read.
         */
        private static final String DESCRIPTOR = "com.qihoo.pushsdk.cx.ICheckInterface";
        /**
         * Proxy and stub share these codes, so renumbering one side makes remote calls run the
         * wrong method.
         */
        static final int TRANSACTION_check = 1;
        static final int TRANSACTION_start = 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. If queryLocalInterface finds the object in this process,
         * it returns that object itself and no parceling happens; otherwise it returns a proxy.
         */
        public static ICheckInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof ICheckInterface)) {
                return (ICheckInterface) iin;
            }
            return new CheckProxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_check:
                    data.enforceInterface(DESCRIPTOR);
                    check();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_start:
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the order the proxy wrote them: package name, then
                    // service name.
                    start(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class CheckProxy implements ICheckInterface {
            private IBinder remote;

            CheckProxy(IBinder obj) {
                remote = obj;
            }

            public IBinder asBinder() {
                return remote;
            }

            public void check() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes this a call that waits for the reply.
                    remote.transact(Stub.TRANSACTION_check, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void start(String packageName, String serviceName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeString(serviceName);
                    remote.transact(Stub.TRANSACTION_start, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
