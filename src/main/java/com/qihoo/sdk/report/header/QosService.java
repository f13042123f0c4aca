/*
 * Binder interface in the usual AIDL shape for a remote service that exposes two flags and four
 * strings. The stub maps incoming transaction codes 1 to 6 to calls on the local implementation
 * and writes the results into the reply. The proxy sends the same codes from the client side and
 * reads the results back. asInterface chooses between the local object and a proxy, so callers use
 * one interface whether the service is in their own process or in another one.
 */
package com.qihoo.sdk.report.header;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface QosService extends IInterface {

    boolean isActive() throws RemoteException;

    boolean isBlocked() throws RemoteException;

    String getQosId() throws RemoteException;

    String getQosVersion() throws RemoteException;

    String getQosChannel() throws RemoteException;

    String getQosToken() throws RemoteException;

    public abstract class QosServiceStub extends Binder implements QosService {

        /**
         * Returns the local implementation when the binder is in this process and registered for
         * the descriptor; otherwise it wraps the binder in a proxy. A null binder gives null.
         */
        public static QosService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface queryLocalInterface = binder.queryLocalInterface("com.qihoo360.qos.aidl.IQOSService");
            if (queryLocalInterface == null || !(queryLocalInterface instanceof QosService)) {
                return new QosServiceProxy(binder);
            }
            return (QosService) queryLocalInterface;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean isActiveVal;
            boolean isBlockedVal;
            String tempStrVal;
            boolean result = false;
            String descriptor = "com.qihoo360.qos.aidl.IQOSService";
            switch (code) {
                case 1:
                    // enforceInterface throws SecurityException when the token the caller wrote
                    // does not match the descriptor, so a mismatched client never reaches the
                    // method.
                    data.enforceInterface(descriptor);
                    isActiveVal = isActive();
                    reply.writeNoException();
                    if (isActiveVal) {
                        result = true;
                    }
                    reply.writeInt(result ? 1 : 0);
                    break;
                case 2:
                    data.enforceInterface(descriptor);
                    isBlockedVal = isBlocked();
                    reply.writeNoException();
                    if (isBlockedVal) {
                        result = true;
                    }
                    reply.writeInt(result ? 1 : 0);
                    break;
                case 3:
                    data.enforceInterface(descriptor);
                    tempStrVal = getQosId();
                    reply.writeNoException();
                    // Strings are written as-is, so a null return arrives as null on the proxy
                    // side.
                    reply.writeString(tempStrVal);
                    break;
                case 4:
                    data.enforceInterface(descriptor);
                    tempStrVal = getQosVersion();
                    reply.writeNoException();
                    reply.writeString(tempStrVal);
                    break;
                case 5:
                    data.enforceInterface(descriptor);
                    tempStrVal = getQosChannel();
                    reply.writeNoException();
                    reply.writeString(tempStrVal);
                    break;
                case 6:
                    data.enforceInterface(descriptor);
                    tempStrVal = getQosToken();
                    reply.writeNoException();
                    reply.writeString(tempStrVal);
                    break;
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(descriptor);
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            return true;
        }

        static final class QosServiceProxy implements QosService {

            /**
             * The binder that every proxied call is sent to. It may belong to another process.
             */
            private IBinder binder;

            QosServiceProxy(IBinder iBinder) {
                binder = iBinder;
            }

            @Override
            public final IBinder asBinder() {
                return binder;
            }

            @Override
            public final boolean isActive() throws RemoteException {
                // Any non-zero reply int reads as true, and only 0 reads as false.
                boolean result = true;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.qihoo360.qos.aidl.IQOSService");
                    // Flag 0 makes the call synchronous, so the reply is filled by the time
                    // transact returns. readException rethrows an exception written by the remote
                    // side before the value is read.
                    binder.transact(1, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    if (_result == 0) {
                        result = false;
                    }
                    return result;
                } finally {
                    // Parcels come from a shared pool and must be recycled, so the finally block
                    // returns them even when the call throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean isBlocked() throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.qihoo360.qos.aidl.IQOSService");
                    binder.transact(2, _data, _reply, 0);
                    _reply.readException();
                    int _result2 = _reply.readInt();
                    // Same encoding as isActive: non-zero means blocked.
                    if (_result2 != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final String getQosId() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.qihoo360.qos.aidl.IQOSService");
                    // Code 3 must line up with case 3 in onTransact, or the wrong method runs on
                    // the service side.
                    binder.transact(3, _data, _reply, 0);
                    _reply.readException();
                    // The returned string may be null if the service returned null.
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final String getQosVersion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.qihoo360.qos.aidl.IQOSService");
                    // Code 4 pairs with case 4 in onTransact.
                    binder.transact(4, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final String getQosChannel() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.qihoo360.qos.aidl.IQOSService");
                    // Code 5 pairs with case 5 in onTransact.
                    binder.transact(5, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final String getQosToken() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.qihoo360.qos.aidl.IQOSService");
                    // Code 6 pairs with case 6 in onTransact. The reply is read only after
                    // readException has confirmed that no remote error was sent.
                    binder.transact(6, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
