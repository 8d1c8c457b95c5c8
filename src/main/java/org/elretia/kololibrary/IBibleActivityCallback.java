/*
 * Binder interface for sending buffering, progress bar, notification and UI refresh calls to the
 * object that implements it. On the receiving side, asInterface hands back the implementation
 * itself when the binder is local. Otherwise it returns a Proxy that writes each call into a
 * Parcel, headed by the interface token, and sends it as a one-way transaction. onTransact on the
 * receiving Stub checks the token, reads the arguments in the same order and dispatches to the
 * matching method. Because every call is one-way, callers do not wait and no reply parcel is used,
 * so the codes and argument order must agree on both sides.
 */
package org.elretia.kololibrary;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBibleActivityCallback extends IInterface {

    void updateBuffering(int frame) throws RemoteException;

    void updateProgressBar() throws RemoteException;

    void toastNotification(String errorMsg, int errorType) throws RemoteException;

    void updateUI() throws RemoteException;

    /**
     * Implementations subclass Stub and supply the four callback methods.
     */
    static abstract class Stub extends Binder implements IBibleActivityCallback {

        /**
         * Written by Proxy as the token and checked by enforceInterface; the sender and receiver
         * must use the same string.
         */
        private static final String DESCRIPTOR = "org.elretia.kololibrary.IBibleActivityCallback";

        /**
         * Each code selects one case in onTransact and must match the code sent by the
         * corresponding Proxy method.
         */
        static final int TRANSACTION_updateBuffering = 1;

        static final int TRANSACTION_updateProgressBar = 2;

        static final int TRANSACTION_toastNotification = 3;

        static final int TRANSACTION_updateUI = 4;

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            // Registers this object, so queryLocalInterface on this binder returns it directly.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IBibleActivityCallback
         * interface, generating a proxy if needed.
         */
        public static IBibleActivityCallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A binder in the same process yields the object itself, so calls skip parceling
            // entirely.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IBibleActivityCallback) {
                return ((IBibleActivityCallback) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {

                // Answers the framework's descriptor query by writing the descriptor into the
                // reply.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_updateBuffering: {
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments must be read in the exact order the Proxy wrote them after the
                    // token.
                    int percent = data.readInt();
                    this.updateBuffering(percent);
                    return true;
                }

                case TRANSACTION_updateProgressBar: {
                    data.enforceInterface(DESCRIPTOR);
                    this.updateProgressBar();
                    return true;
                }

                case TRANSACTION_toastNotification: {
                    data.enforceInterface(DESCRIPTOR);
                    String errorMsg = data.readString();
                    final int errorType = data.readInt();
                    this.toastNotification(errorMsg, errorType);
                    return true;
                }

                case TRANSACTION_updateUI: {
                    data.enforceInterface(DESCRIPTOR);
                    this.updateUI();
                    return true;
                }
            }
            // Codes not handled above fall back to the Binder default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IBibleActivityCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void updateBuffering(int percent) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(percent);
                    // With FLAG_ONEWAY, transact returns without waiting for the remote method,
                    // which is why no reply parcel is passed.
                    mRemote.transact(TRANSACTION_updateBuffering, _data, null, FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the parcel to the pool even if transact throws.
                    _data.recycle();
                }
            }

            @Override
            public void updateProgressBar() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_updateProgressBar, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }

            }

            @Override
            public void toastNotification(String s, int error) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The string is written before the int, the same order onTransact reads them
                    // for this code.
                    _data.writeString(s);
                    _data.writeInt(error);
                    mRemote.transact(TRANSACTION_toastNotification, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }

            }

            @Override
            public void updateUI() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_updateUI, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }

            }
        }
    }
}
