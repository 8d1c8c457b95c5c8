/*
 * Defines the control interface of the audio Bible player together with its Binder transport.
 * Stub.asInterface turns a service IBinder into an IBibleService: in the same process it returns
 * the Stub itself for direct calls, otherwise a Proxy. The Proxy writes the interface token and
 * the arguments into a Parcel, sends a numbered transaction and blocks until the reply comes back.
 * Stub.onTransact checks the token, reads the arguments in the same order, calls the
 * implementation and writes an exception marker and then the result. Writes and reads must stay in
 * step field by field.
 */
package org.elretia.kololibrary;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The audio Bible player, carried over Binder: AudioBibleService implements the Stub and
 * AudioBibleFragment calls it. Proxy calls wait for the result.
 */
public interface IBibleService extends IInterface {

    boolean init() throws RemoteException;

    void start() throws RemoteException;

    void pause() throws RemoteException;

    void stop() throws RemoteException;

    void seekTo(int pos) throws RemoteException;

    int getBufferPercentage() throws RemoteException;

    int getCurrentPosition() throws RemoteException;

    int getDuration() throws RemoteException;

    boolean isPlaying() throws RemoteException;

    int getBookNumber() throws RemoteException;

    int getChapterNumber() throws RemoteException;

    String getDamId() throws RemoteException;

    String getBookId() throws RemoteException;

    String getLanguageISO() throws RemoteException;

    /**
     * The callback's binder is what is sent, so the service can call back into the caller's
     * process; a null callback arrives as null.
     */
    void registerCallback(IBibleActivityCallback cb) throws RemoteException;

    void unregisterCallback() throws RemoteException;

    /**
     * The Intent may be null; it travels behind a presence flag.
     */
    void setIntent(Intent intent) throws RemoteException;

    void setChapter(String damId, String bookId, int chapterNumber) throws RemoteException;

    void setLanguageISO(String iso) throws RemoteException;

    static abstract class Stub extends Binder implements IBibleService {

        /**
         * Token written at the start of every request and checked by enforceInterface;
         * queryLocalInterface also looks it up, so Stub and Proxy must use this same string.
         */
        private static final String DESCRIPTOR = "org.elretia.kololibrary.IBibleService";

        /**
         * Transaction codes are shared by onTransact and Proxy and must each be unique; numbering
         * from 1 matches IBinder.FIRST_CALL_TRANSACTION, the lowest code open to user calls.
         */
        static final int TRANSACTION_init = 1;

        static final int TRANSACTION_start = 2;

        static final int TRANSACTION_pause = 3;

        static final int TRANSACTION_stop = 4;

        static final int TRANSACTION_seekTo = 5;

        static final int TRANSACTION_getBufferPercentage = 6;

        static final int TRANSACTION_getCurrentPosition = 7;

        static final int TRANSACTION_getDuration = 8;

        static final int TRANSACTION_isPlaying = 9;

        static final int TRANSACTION_getBookNumber = 10;

        static final int TRANSACTION_getChapterNumber = 11;

        static final int TRANSACTION_getDamId = 12;

        static final int TRANSACTION_getBookId = 13;

        static final int TRANSACTION_getLanguageISO = 14;

        static final int TRANSACTION_registerCallback = 15;

        static final int TRANSACTION_unregisterCallback = 16;

        static final int TRANSACTION_setIntent = 17;

        static final int TRANSACTION_setChapter = 18;

        static final int TRANSACTION_setLanguageISO = 19;

        public Stub() {
            // Registers this object under DESCRIPTOR, which lets queryLocalInterface in the same
            // process return it, so asInterface can skip the Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IBibleService interface, generating a proxy if needed.
         */
        public static IBibleService asInterface(android.os.IBinder obj) {
            // A null binder yields null, so callers must check the result before using it.
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Same process: the Stub itself is returned, so calls run directly on the caller's
            // thread with no parceling, and exceptions reach the caller unchanged.
            if (iin != null && iin instanceof IBibleService) {
                return ((IBibleService) iin);
            }
            // Another process: queryLocalInterface gives null, and each call goes through
            // transact.
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            // The Stub is its own binder; the Proxy returns the remote one instead.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Replies with DESCRIPTOR so a remote caller can ask which interface this
                    // binder serves.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_init: {
                    // enforceInterface throws SecurityException when the request's token is not
                    // DESCRIPTOR, so a request meant for another interface stops before any method
                    // runs.
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.init();
                    // The no-exception marker must come before the result, because the Proxy calls
                    // readException first and only then reads the value.
                    reply.writeNoException();
                    // The boolean goes as the int 1 or 0, and the Proxy reads any non-zero value
                    // as true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_start: {
                    data.enforceInterface(DESCRIPTOR);
                    this.start();
                    // A void call still writes the marker, which the Proxy's readException needs
                    // in order to return normally.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_pause: {
                    data.enforceInterface(DESCRIPTOR);
                    this.pause();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stop: {
                    data.enforceInterface(DESCRIPTOR);
                    this.stop();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_seekTo: {
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the order the Proxy wrote them, here a single int.
                    int pos = data.readInt();
                    this.seekTo(pos);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getBufferPercentage: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getBufferPercentage();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getCurrentPosition: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getCurrentPosition();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getDuration: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getDuration();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_isPlaying: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isPlaying();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getBookNumber: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getBookNumber();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getChapterNumber: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getChapterNumber();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getDamId: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getDamId();
                    reply.writeNoException();
                    // The string may be null; writeString and readString carry null through as
                    // null.
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getBookId: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getBookId();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getLanguageISO: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getLanguageISO();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // The binder becomes a callback again: a same-process callback comes back as
                    // itself, a remote one as a proxy, and a null binder as null.
                    IBibleActivityCallback cb = IBibleActivityCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(cb);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    this.unregisterCallback();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setIntent: {
                    data.enforceInterface(DESCRIPTOR);
                    // A leading int says whether an Intent follows: 0 means null, any other value
                    // means the Intent's fields come next, as Proxy.setIntent writes them.
                    Intent intent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                    this.setIntent(intent);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setChapter: {
                    data.enforceInterface(DESCRIPTOR);
                    // The reads damId, bookId, chapterNumber must match the write order in
                    // Proxy.setChapter; swapping the two strings would raise no error but would
                    // swap the values.
                    String damId = data.readString();
                    String bookId = data.readString();
                    int chapterNumber = data.readInt();
                    this.setChapter(damId, bookId, chapterNumber);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setLanguageISO: {
                    data.enforceInterface(DESCRIPTOR);
                    String iso = data.readString();
                    this.setLanguageISO(iso);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes go to Binder.onTransact, which handles the framework's own codes and
            // returns false for the rest.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IBibleService {
            /**
             * Binder of the service in the other process; if that process dies, transact throws
             * DeadObjectException, which is a RemoteException.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, so a Proxy passed on through a Parcel sends the
                // service's own binder.
                return mRemote;
            }

            /**
             * The same token this proxy writes before every call.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean init() throws RemoteException {
                // Both parcels come from a shared pool, and the finally block recycles them even
                // when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make a two-way call: the calling thread blocks until the service has
                    // run init and written its reply, so a call from the main thread waits on the
                    // service.
                    mRemote.transact(TRANSACTION_init, _data, _reply, 0);
                    // readException rethrows, on this side, an exception the service wrote into
                    // the reply; otherwise it moves past the marker.
                    _reply.readException();
                    // Any non-zero int reads as true, matching the 1 or 0 that onTransact writes.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void start() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_start, _data, _reply, 0);
                    // The reply is read even with no return value, so a runtime exception the
                    // service hits in start is rethrown here, because Binder writes it into the
                    // reply of a two-way call.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void pause() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_pause, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stop() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_stop, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void seekTo(int pos) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The seek position goes after the token and before transact, in the order
                    // onTransact reads it.
                    _data.writeInt(pos);
                    mRemote.transact(TRANSACTION_seekTo, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getBufferPercentage() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getBufferPercentage, _data, _reply, 0);
                    _reply.readException();
                    // The int is read after the exception marker, mirroring the order in which
                    // onTransact writes them.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getCurrentPosition() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getCurrentPosition, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getDuration() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getDuration, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isPlaying() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isPlaying, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getBookNumber() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getBookNumber, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getChapterNumber() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getChapterNumber, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getDamId() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getDamId, _data, _reply, 0);
                    _reply.readException();
                    // Returns null when the service answered with a null string.
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getBookId() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getBookId, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getLanguageISO() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getLanguageISO, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerCallback(IBibleActivityCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder; otherwise the callback's binder
                    // goes through so the service can reach it.
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    mRemote.transact(TRANSACTION_registerCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterCallback() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_unregisterCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setIntent(Intent intent) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes 1 followed by the Intent, or 0 alone for null; onTransact reads the
                    // flag to know which case applies.
                    if (intent != null) {
                        _data.writeInt(1);
                        intent.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_setIntent, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setChapter(String damId, String bookId, int chapterNumber) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The order damId, bookId, chapterNumber must stay as onTransact reads it.
                    _data.writeString(damId);
                    _data.writeString(bookId);
                    _data.writeInt(chapterNumber);
                    mRemote.transact(TRANSACTION_setChapter, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setLanguageISO(String iso) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null iso is carried by the parcel and arrives as null.
                    _data.writeString(iso);
                    mRemote.transact(TRANSACTION_setLanguageISO, _data, _reply, 0);
                    // If readException throws here, the finally block still recycles both parcels.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
