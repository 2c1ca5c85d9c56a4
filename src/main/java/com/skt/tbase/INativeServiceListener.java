/*
 * Binder interface for a single callback, moduleEvent, carrying a module name, an event ID and an
 * extra parcel. Stub runs on the receiving side: it unpacks incoming transactions and calls the
 * implementation. Proxy runs on the calling side and packs arguments into a transaction. The wire
 * format is the interface token, module name, event ID, an int 1, then the full contents of extra.
 */
package com.skt.tbase;

import android.os.Parcel;

public interface INativeServiceListener extends android.os.IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.skt.tbase.INativeServiceListener {
        /**
         * Written as the interface token by the proxy and checked by enforceInterface on receipt,
         * so both ends must use the same string.
         */
        private static final java.lang.String DESCRIPTOR = "com.skt.tbase.INativeServiceListener";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.skt.tbase.INativeServiceListener
         * interface, generating a proxy if needed.
         */
        public static com.skt.tbase.INativeServiceListener asInterface(
                android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }

            // If the binder lives in this process, queryLocalInterface returns the Stub itself and
            // calls go direct without parceling; otherwise the binder is wrapped in a Proxy.
            android.os.IInterface iin = (android.os.IInterface) obj
                    .queryLocalInterface(DESCRIPTOR);

            if (((iin != null) && (iin instanceof com.skt.tbase.INativeServiceListener))) {
                return ((com.skt.tbase.INativeServiceListener) iin);
            }

            return new com.skt.tbase.INativeServiceListener.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data,
                android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            switch (code) {
            // Answers the standard descriptor query so callers can check what is behind the
            // binder.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }

            case TRANSACTION_moduleEvent: {
                data.enforceInterface(DESCRIPTOR);
                java.lang.String moduleName = data.readString();
                int eventId = data.readInt();
                // The data parcel is handed over as extra with its read position just past
                // eventId, so the implementation's first read gets the int 1 the proxy wrote.
                moduleEvent(moduleName, eventId, data);
                reply.writeNoException();
                return true;
            }
            }
            // Any unknown code falls through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements
                com.skt.tbase.INativeServiceListener {

            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void moduleEvent(java.lang.String moduleName, int eventId,
                    Parcel extra) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(moduleName);
                    _data.writeInt(eventId);
                    _data.writeInt(1);
                    // Copies all of extra from offset 0 to dataSize, whatever its current
                    // position; a null extra throws NullPointerException here.
                    _data.appendFrom(extra, 0, extra.dataSize());
                    mRemote.transact(Stub.TRANSACTION_moduleEvent, _data, _reply, 0);
                    // Rethrows an exception that the remote side wrote into the reply.
                    _reply.readException();
                } finally {
                    // Runs even when transact throws, so neither parcel is leaked from the pool.
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }

        /**
         * Both ends must agree on this code for moduleEvent to be dispatched.
         */
        static final int TRANSACTION_moduleEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    public void moduleEvent(java.lang.String moduleName, int eventId,
            Parcel extra) throws android.os.RemoteException;
}
