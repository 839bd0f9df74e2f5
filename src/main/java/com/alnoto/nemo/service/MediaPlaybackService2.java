/*
 * Defines a cross-process playback control contract on Android Binder: transport calls (seek, play
 * state, track metadata, current ring) plus a Stub and a Proxy that carry them between processes.
 * A client passes the service's IBinder to Stub.asInterface and gets either the in-process
 * implementation or a Proxy. Each Proxy method writes the interface token and its arguments into a
 * Parcel, calls transact with a fixed code, then reads an exception marker and the result. On the
 * service side, Stub.onTransact checks the token, dispatches by the same code to the concrete
 * implementation, and writes the reply in the exact order the Proxy reads it, so both sides must
 * agree on codes, descriptor and field order.
 */
package com.alnoto.nemo.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.alnoto.nemo.media.RingWrapper;

/**
 * Every method can throw RemoteException when it goes through a Proxy, for example when the remote
 * process has died; callers in the same process get the implementation directly and skip
 * parceling.
 */
public interface MediaPlaybackService2 extends IInterface{
    
    /**
     * The returned long is whatever the implementation reports, passed back unchanged through the
     * reply parcel, so its unit and meaning are set by the implementation.
     */
    long seek(long position) throws RemoteException;

    boolean isPlaying() throws RemoteException;

    void play() throws RemoteException;

    void pause() throws RemoteException;

    void stop() throws RemoteException;

    long getDuration() throws RemoteException;

    long getPosition() throws RemoteException;

    String getTrackName() throws RemoteException;

    String getArtistName() throws RemoteException;

    String getAlbumName() throws RemoteException;

    /**
     * May return null; across processes the null case is sent as a presence flag of 0 with no
     * fields after it.
     */
    RingWrapper getCurrentRing() throws RemoteException;

    /**
     * Accepts null; across processes the ring travels with a presence flag and, when present, is
     * echoed back so the caller's object can pick up changes made by the service.
     */
    void setRing(RingWrapper ring) throws RemoteException;

    /**
     * The id is sent as a raw int with no range check on either side of the transport.
     */
    void skipTo(int ringId) throws RemoteException;
    
    /**
     * Server half of the contract: a playback implementation extends this class and is handed out
     * as the IBinder, and incoming transactions reach its methods through onTransact.
     */
    public abstract static class Stub extends Binder implements MediaPlaybackService2 {
        /**
         * Token written first into every request and checked by enforceInterface, and also the
         * answer to INTERFACE_TRANSACTION; client and service must use the same string or every
         * call fails the check.
         */
        private static final String DESCRIPTOR = "com.alnoto.nemo.service.IMediaPlaybackService";
        /**
         * These codes are the wire contract shared by Stub and Proxy; they do not follow
         * declaration order (seek is FIRST_CALL_TRANSACTION + 6, i.e. 7, since
         * FIRST_CALL_TRANSACTION is 1), so a new call should take the next free number rather than
         * shift existing ones.
         */
        static final int TRANSACTION_isPlaying = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_play = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_pause = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getDuration = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getPosition = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_seek = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getTrackName = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_getArtistName = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_getAlbumName = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_getCurrentRing = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_setRing = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_skipTo = IBinder.FIRST_CALL_TRANSACTION + 12;

        public Stub() {
            // Registers this object under DESCRIPTOR, which is what lets queryLocalInterface in
            // asInterface find it and return it directly for callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null binder gives null; a binder living in this process gives the implementation itself;
         * any other binder gets wrapped in a new Proxy on each call, with no caching.
         */
        public static MediaPlaybackService2 asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The type check keeps a local interface registered under the same descriptor but of
            // another type from being cast here; it falls through to a Proxy instead.
            if (iin != null && iin instanceof MediaPlaybackService2) {
                return (MediaPlaybackService2) iin;
            }
            return new MediaPlaybackService2.Stub.Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Shared only by the seek case, which is the one call with a long argument.
            long arg0;
            switch (code) {
                // Framework query for the descriptor; answered without a token check because the
                // caller is asking which interface this is.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_isPlaying: {
                    // Rejects a parcel whose leading token is not DESCRIPTOR, so a client of a
                    // different interface that happens to use the same code cannot reach this
                    // method.
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isPlaying();
                    // The Proxy calls readException before reading any result, so the no-exception
                    // marker must be written before the value.
                    reply.writeNoException();
                    // Booleans travel as an int; the Proxy treats any non-zero value as true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_play: {
                    data.enforceInterface(DESCRIPTOR);
                    this.play();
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
                case TRANSACTION_getDuration: {
                    data.enforceInterface(DESCRIPTOR);
                    long _result = this.getDuration();
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_getPosition: {
                    data.enforceInterface(DESCRIPTOR);
                    long _result = this.getPosition();
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_seek: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read right after the token, matching the order in which Proxy.seek wrote it.
                    arg0 = data.readLong();
                    long _result = this.seek(arg0);
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_getTrackName: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getTrackName();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getArtistName: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getArtistName();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getAlbumName: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getAlbumName();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getCurrentRing: {
                    data.enforceInterface(DESCRIPTOR);
                    RingWrapper _result = this.getCurrentRing();
                    reply.writeNoException();
                    // Presence flag first: 0 alone for null, or 1 followed by the ring's fields,
                    // which is what Proxy.getCurrentRing reads back.
                    if (_result != null) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE tells writeToParcel that the object is
                        // being written as a return value rather than as an argument.
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_setRing: {
                    data.enforceInterface(DESCRIPTOR);
                    RingWrapper _arg0;
                    // Mirrors Proxy.setRing: a flag of 0 means the caller passed null, otherwise a
                    // fresh RingWrapper is built from the following fields.
                    if (0 != data.readInt()) {
                        _arg0 = RingWrapper.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.setRing(_arg0);
                    reply.writeNoException();
                    // After the call the ring is written back with the same flag scheme, so
                    // changes the implementation made to it reach the caller's object through
                    // Proxy.setRing.
                    if (_arg0 != null) {
                        reply.writeInt(1);
                        _arg0.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_skipTo: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    this.skipTo(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not matched above go to the Binder default, which handles the framework's
            // built-in codes and reports the rest as unhandled.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            // The Stub is itself the Binder, so it returns itself.
            return this;
        }

        private static class Proxy implements MediaPlaybackService2 {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, not this wrapper, so passing it to asInterface again
                // yields another Proxy for the same service.
                return remote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean isPlaying() throws RemoteException {
                // Both parcels come from the shared pool and go back in the finally block, so they
                // are returned even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Blocks until the service side has run the method and filled the reply.
                    this.remote.transact(Stub.TRANSACTION_isPlaying, data, reply, 0);
                    // Rethrows an exception the service wrote in place of the no-exception marker;
                    // otherwise it consumes the marker so the next read lands on the result.
                    reply.readException();
                    // Reads the int written by the Stub (1 or 0) and treats any non-zero value as
                    // true.
                    _result = reply.readInt()!=0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public void play() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(Stub.TRANSACTION_play, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void pause() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(Stub.TRANSACTION_pause, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stop() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(Stub.TRANSACTION_stop, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public long getDuration() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                long _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(Stub.TRANSACTION_getDuration, data, reply, 0);
                    reply.readException();
                    _result = reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public long getPosition() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                long _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(Stub.TRANSACTION_getPosition, data, reply, 0);
                    reply.readException();
                    _result = reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public long seek(long arg0) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                long _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Written after the token, in the position Stub.onTransact reads it for the
                    // seek code.
                    data.writeLong(arg0);
                    this.remote.transact(Stub.TRANSACTION_seek, data, reply, 0);
                    reply.readException();
                    _result = reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public String getTrackName() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(Stub.TRANSACTION_getTrackName, data, reply, 0);
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public String getArtistName() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(Stub.TRANSACTION_getArtistName, data, reply, 0);
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public String getAlbumName() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(Stub.TRANSACTION_getAlbumName, data, reply, 0);
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public RingWrapper getCurrentRing() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                RingWrapper _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(Stub.TRANSACTION_getCurrentRing, data, reply, 0);
                    reply.readException();
                    // A flag of 0 means the service returned null; otherwise a new RingWrapper is
                    // built from the remaining reply data through its CREATOR.
                    if (0 != reply.readInt()) {
                        _result = RingWrapper.CREATOR.createFromParcel(reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public void setRing(RingWrapper ring) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Null is sent as a flag of 0 with no fields; a ring is sent as 1 followed by
                    // its fields.
                    if (ring != null) {
                        data.writeInt(1);
                        // Flags of 0 because the ring is written as an argument, not a return
                        // value.
                        ring.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(Stub.TRANSACTION_setRing, data, reply, 0);
                    reply.readException();
                    // The Stub echoes the ring back with a flag of 1 when it received one, and the
                    // fields are read into the caller's own object so it reflects changes made by
                    // the service.
                    if (0 != reply.readInt()) {
                        ring.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void skipTo(int ringId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The ring id follows the token, the only argument of this call.
                    data.writeInt(ringId);
                    this.remote.transact(Stub.TRANSACTION_skipTo, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

    }
}
