/*
 * Defines a Binder IPC contract for three event-reporting calls, with the usual stub and proxy
 * pair that carries them between processes. A client wraps a remote IBinder through
 * Stub.asInterface, which returns a same-process implementation when one is registered and
 * otherwise a Proxy. Each Proxy method writes the interface descriptor and its arguments into a
 * Parcel, transacts with a fixed code, and rethrows any exception the service recorded in the
 * reply. On the service side, onTransact checks the descriptor, reads the arguments back in the
 * same order and calls the abstract methods that a concrete Stub subclass implements.
 */
package com.aldatia.eventaidl;

public interface EventAidlInterface extends android.os.IInterface {
    /**
     * Service-side base: subclasses supply the three event methods, and onTransact turns incoming
     * transactions into calls on them.
     */
    public static abstract class Stub extends android.os.Binder implements com.aldatia.eventaidl.EventAidlInterface {
        private static class Proxy implements com.aldatia.eventaidl.EventAidlInterface {
            /**
             * Binder of the remote service; every call is sent through it with transact.
             */
            private android.os.IBinder remote;
            Proxy(android.os.IBinder remote) {
                this.remote = remote;
            }
            public android.os.IBinder asBinder() {
                return remote;
            }
            /**
             * The write order here must match the read order in the TRANSACTION_sendEventDetail
             * case of onTransact, or the service reads shifted, wrong values.
             */
            public void sendEventDetail(int eventSn, long locateTime, boolean enable, float progress, double amount, java.lang.String desc)
                    throws android.os.RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    // The receiving side checks this descriptor with enforceInterface, which
                    // throws SecurityException when it does not match.
                    data.writeInterfaceToken("com.aldatia.qatool.IEventAidlInterface");

                    data.writeInt(eventSn);
                    data.writeLong(locateTime);
                    // Parcel has no plain boolean write here, so true goes as 1 and false as 0;
                    // the stub treats any nonzero int as true.
                    data.writeInt(enable ? 1 : 0);
                    data.writeFloat(progress);
                    data.writeDouble(amount);
                    data.writeString(desc);

                    // Flags 0 makes this a blocking two-way call that waits for the service to
                    // fill the reply.
                    remote.transact(Stub.TRANSACTION_sendEventDetail, data, reply, 0);
                    // Rethrows an exception the service wrote into the reply; after
                    // writeNoException on the service side it returns normally.
                    reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }

            }

            public void sendEvent(java.lang.String eventName)
                    throws android.os.RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.aldatia.qatool.IEventAidlInterface");

                    data.writeString(eventName);

                    remote.transact(Stub.TRANSACTION_sendEvent, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void reportEvent(java.lang.String packageName, java.lang.String eventName, java.lang.String desc)
                    throws android.os.RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.aldatia.qatool.IEventAidlInterface");

                    data.writeString(packageName);
                    data.writeString(eventName);
                    data.writeString(desc);

                    remote.transact(Stub.TRANSACTION_reportEvent, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }
        }

        /**
         * Returns null for a null binder, and the local object itself when the binder lives in
         * this process, so no marshalling happens; otherwise it returns a Proxy.
         */
        public static com.aldatia.eventaidl.EventAidlInterface asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface intf = obj.queryLocalInterface("com.aldatia.qatool.IEventAidlInterface");
            if (((intf!=null) && (intf instanceof com.aldatia.eventaidl.EventAidlInterface))) {
                return (com.aldatia.eventaidl.EventAidlInterface)intf;
            }
            return new Proxy(obj);
        }


        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with the same string the proxies write
                // as their token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.aldatia.qatool.IEventAidlInterface");
                    return true;
                }
                case TRANSACTION_sendEventDetail: {
                    data.enforceInterface("com.aldatia.qatool.IEventAidlInterface");
                    int eventSn = data.readInt();
                    long locateTime = data.readLong();
                    // Mirrors the proxy's encoding of the boolean, so 1 becomes true and 0 becomes
                    // false.
                    boolean enable = 0 != data.readInt();
                    float progress = data.readFloat();
                    double amount = data.readDouble();
                    java.lang.String desc = data.readString();
                    this.sendEventDetail(eventSn, locateTime, enable, progress, amount, desc);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendEvent: {
                    data.enforceInterface("com.aldatia.qatool.IEventAidlInterface");
                    java.lang.String eventName = data.readString();
                    this.sendEvent(eventName);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_reportEvent: {
                    data.enforceInterface("com.aldatia.qatool.IEventAidlInterface");
                    java.lang.String packageName = data.readString();
                    java.lang.String eventName = data.readString();
                    java.lang.String desc = data.readString();
                    this.reportEvent(packageName, eventName, desc);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client and service must agree on these offsets from FIRST_CALL_TRANSACTION; they do not
         * follow the order in which the methods are declared below.
         */
        static final int TRANSACTION_sendEventDetail = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_reportEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_sendEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    }

    public void sendEvent(java.lang.String eventName) throws android.os.RemoteException;

    public void reportEvent(java.lang.String packageName, java.lang.String eventName, java.lang.String desc) throws android.os.RemoteException;

    public void sendEventDetail(int eventSn, long locateTime, boolean enable, float progress, double amount, java.lang.String desc) throws android.os.RemoteException;
}
