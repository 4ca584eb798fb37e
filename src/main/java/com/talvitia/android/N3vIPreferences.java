/*
 * Binder interface of the N3vPreferences service, in the form that aidl
 * generates from:
 *
 *   interface N3vIPreferences {
 *       int getInterfaceVersion();
 *       int getAPKVersion();
 *       String getReleaseVersion();
 *       int getInstalledVersion();
 *       int getCheckedVersion();
 *       String getBaseDataDir();
 *       String getRedirect();
 *       void setRedirect(String redirect);
 *       String getOptionsPath(String app);
 *       Map getCommandLineOptions();
 *       void setCommandLineOptions(in Map options);
 *       void installJAFilesFrom(String extStoragePath, String app);
 *       boolean installJAFilesFromV2(String extStoragePath, String app, boolean copyOnly);
 *       boolean copyFile(String sourceFilePath, String destinationFilePath);
 *       boolean deleteFiles(String directoryPath);
 *       void killYourself();
 *   }
 *
 * Written by hand: aidl reserves the name getInterfaceVersion.
 */
package com.talvitia.android;

/**
 * The interface joins the two ends of one Binder channel. Stub is subclassed in the serving
 * process and turns incoming parcels into calls. Proxy stands in for it in the client and turns
 * each call into a parcel. Both ends rely on the same DESCRIPTOR and TRANSACTION codes, so the
 * order in which each Proxy method writes its arguments must match the order in which the matching
 * onTransact case reads them.
 */
public interface N3vIPreferences extends android.os.IInterface
{
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.talvitia.android.N3vIPreferences
    {
        /**
         * Every Proxy call writes this interface token, and every onTransact case except
         * INTERFACE_TRANSACTION checks it. enforceInterface throws a SecurityException if the
         * token differs, so both processes must use the same string.
         */
        private static final java.lang.String DESCRIPTOR = "com.talvitia.android.N3vIPreferences";

        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface return it when the client and the service share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.talvitia.android.N3vIPreferences interface,
         * generating a proxy if needed.
         */
        public static com.talvitia.android.N3vIPreferences asInterface(android.os.IBinder obj)
        {
            // A null binder yields null instead of a Proxy, so callers must check the result.
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface returns the attached Stub only when the binder lives in this
            // process, and then calls run directly on it without parcels. Otherwise a Proxy wraps
            // the binder and every call becomes a transaction.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.talvitia.android.N3vIPreferences))) {
                return ((com.talvitia.android.N3vIPreferences) iin);
            }
            return new com.talvitia.android.N3vIPreferences.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder()
        {
            // The Stub is itself the binder that is handed to clients.
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            // These are shared slots for the string arguments of the cases below, and each case
            // assigns them before use.
            java.lang.String _arg0;
            java.lang.String _arg1;
            // Each case first checks the interface token and then reads the arguments in exactly
            // the order the Proxy wrote them. It calls the implementation and writes the
            // no-exception header ahead of any result, so Proxy's readException finds the header
            // first.
            switch (code)
            {
                // The descriptor query is answered with the descriptor alone, without
                // enforceInterface.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getInterfaceVersion:
                {
                    data.enforceInterface(DESCRIPTOR);
                    reply.writeNoException();
                    reply.writeInt(this.getInterfaceVersion());
                    return true;
                }
                case TRANSACTION_getAPKVersion:
                {
                    data.enforceInterface(DESCRIPTOR);
                    reply.writeNoException();
                    reply.writeInt(this.getAPKVersion());
                    return true;
                }
                case TRANSACTION_getReleaseVersion:
                {
                    data.enforceInterface(DESCRIPTOR);
                    reply.writeNoException();
                    reply.writeString(this.getReleaseVersion());
                    return true;
                }
                case TRANSACTION_getInstalledVersion:
                {
                    data.enforceInterface(DESCRIPTOR);
                    reply.writeNoException();
                    reply.writeInt(this.getInstalledVersion());
                    return true;
                }
                case TRANSACTION_getCheckedVersion:
                {
                    data.enforceInterface(DESCRIPTOR);
                    reply.writeNoException();
                    reply.writeInt(this.getCheckedVersion());
                    return true;
                }
                case TRANSACTION_getBaseDataDir:
                {
                    data.enforceInterface(DESCRIPTOR);
                    reply.writeNoException();
                    reply.writeString(this.getBaseDataDir());
                    return true;
                }
                case TRANSACTION_getRedirect:
                {
                    data.enforceInterface(DESCRIPTOR);
                    reply.writeNoException();
                    reply.writeString(this.getRedirect());
                    return true;
                }
                case TRANSACTION_setRedirect:
                {
                    data.enforceInterface(DESCRIPTOR);
                    _arg0 = data.readString();
                    this.setRedirect(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getOptionsPath:
                {
                    data.enforceInterface(DESCRIPTOR);
                    _arg0 = data.readString();
                    reply.writeNoException();
                    reply.writeString(this.getOptionsPath(_arg0));
                    return true;
                }
                case TRANSACTION_getCommandLineOptions:
                {
                    data.enforceInterface(DESCRIPTOR);
                    reply.writeNoException();
                    reply.writeMap(this.getCommandLineOptions());
                    return true;
                }
                case TRANSACTION_setCommandLineOptions:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The class loader lets readHashMap resolve the classes of any Parcelable
                    // values in the map. The Proxy reads the reply of getCommandLineOptions the
                    // same way.
                    java.lang.ClassLoader cl = (java.lang.ClassLoader) this.getClass().getClassLoader();
                    java.util.Map _map0 = data.readHashMap(cl);
                    this.setCommandLineOptions(_map0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_installJAFilesFrom:
                {
                    data.enforceInterface(DESCRIPTOR);
                    _arg0 = data.readString();
                    _arg1 = data.readString();
                    this.installJAFilesFrom(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_installJAFilesFromV2:
                {
                    data.enforceInterface(DESCRIPTOR);
                    _arg0 = data.readString();
                    _arg1 = data.readString();
                    // Booleans travel as ints: any nonzero value reads as true, and the Proxy
                    // sends 1 or 0.
                    boolean _arg2 = (0 != data.readInt());
                    boolean _result = this.installJAFilesFromV2(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    // The result is encoded as 1 or 0, and Proxy.readBoolean turns it back into a
                    // boolean.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_copyFile:
                {
                    data.enforceInterface(DESCRIPTOR);
                    _arg0 = data.readString();
                    _arg1 = data.readString();
                    boolean _result = this.copyFile(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_deleteFiles:
                {
                    data.enforceInterface(DESCRIPTOR);
                    _arg0 = data.readString();
                    boolean _result = this.deleteFiles(_arg0);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_killYourself:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.killYourself();
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not matched above go to Binder's default handling, which returns false for
            // codes it does not recognise.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements com.talvitia.android.N3vIPreferences
        {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder()
            {
                // It returns the remote binder rather than this object, so the result can be
                // passed on or watched with linkToDeath.
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            // Sends one call: 'args' writes the arguments, 'result' reads the answer.
            private <T> T call(int code, java.util.function.Consumer<android.os.Parcel> args,
                    java.util.function.Function<android.os.Parcel, T> result) throws android.os.RemoteException
            {
                // Both parcels come from the platform pool and go back to it in the finally block.
                // They are therefore recycled even when transact or readException throws, and
                // neither may be used after recycle.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    // The token goes first because enforceInterface on the Stub side reads it
                    // before any argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    args.accept(_data);
                    // Flags 0 makes the call two-way: transact blocks until the service's
                    // onTransact returns and has filled _reply.
                    mRemote.transact(code, _data, _reply, 0);
                    // readException rethrows an exception that the service reported, so 'result'
                    // only ever reads a reply that began with writeNoException.
                    _reply.readException();
                    // 'result' must read everything it needs here, because the finally block
                    // recycles the reply. Returning values read from the parcel is fine, but
                    // returning the parcel itself is not.
                    return result.apply(_reply);
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * This argument writer serves calls that send nothing after the token.
             */
            private static void none(android.os.Parcel p) {}

            /**
             * This reader serves void calls. call has already checked the reply for an exception
             * before this runs.
             */
            private static java.lang.Void nothing(android.os.Parcel p) { return null; }

            /**
             * It mirrors the Stub's 1-or-0 encoding, so any nonzero int counts as true.
             */
            private static boolean readBoolean(android.os.Parcel p) { return 0 != p.readInt(); }

            @Override
            public int getInterfaceVersion() throws android.os.RemoteException
            {
                // The generic call boxes the value from Parcel::readInt to Integer, and it is
                // unboxed again on return.
                return call(Stub.TRANSACTION_getInterfaceVersion, Proxy::none, android.os.Parcel::readInt);
            }

            @Override
            public int getAPKVersion() throws android.os.RemoteException
            {
                return call(Stub.TRANSACTION_getAPKVersion, Proxy::none, android.os.Parcel::readInt);
            }

            @Override
            public java.lang.String getReleaseVersion() throws android.os.RemoteException
            {
                return call(Stub.TRANSACTION_getReleaseVersion, Proxy::none, android.os.Parcel::readString);
            }

            @Override
            public int getInstalledVersion() throws android.os.RemoteException
            {
                return call(Stub.TRANSACTION_getInstalledVersion, Proxy::none, android.os.Parcel::readInt);
            }

            @Override
            public int getCheckedVersion() throws android.os.RemoteException
            {
                return call(Stub.TRANSACTION_getCheckedVersion, Proxy::none, android.os.Parcel::readInt);
            }

            @Override
            public java.lang.String getBaseDataDir() throws android.os.RemoteException
            {
                return call(Stub.TRANSACTION_getBaseDataDir, Proxy::none, android.os.Parcel::readString);
            }

            @Override
            public java.lang.String getRedirect() throws android.os.RemoteException
            {
                return call(Stub.TRANSACTION_getRedirect, Proxy::none, android.os.Parcel::readString);
            }

            @Override
            public void setRedirect(java.lang.String redirect) throws android.os.RemoteException
            {
                // The lambda captures the argument and writes it when call invokes it, which is
                // after the token.
                call(Stub.TRANSACTION_setRedirect, p -> p.writeString(redirect), Proxy::nothing);
            }

            @Override
            public java.lang.String getOptionsPath(java.lang.String app) throws android.os.RemoteException
            {
                return call(Stub.TRANSACTION_getOptionsPath, p -> p.writeString(app), android.os.Parcel::readString);
            }

            @Override
            public java.util.Map getCommandLineOptions() throws android.os.RemoteException
            {
                // It uses the same class-loader choice as the Stub's setCommandLineOptions case,
                // for any Parcelable values in the returned map.
                java.lang.ClassLoader cl = (java.lang.ClassLoader) this.getClass().getClassLoader();
                return call(Stub.TRANSACTION_getCommandLineOptions, Proxy::none, p -> p.readHashMap(cl));
            }

            @Override
            public void setCommandLineOptions(java.util.Map options) throws android.os.RemoteException
            {
                call(Stub.TRANSACTION_setCommandLineOptions, p -> p.writeMap(options), Proxy::nothing);
            }

            @Override
            public void installJAFilesFrom(java.lang.String extStoragePath, java.lang.String app) throws android.os.RemoteException
            {
                // The two strings are written in the order the Stub's installJAFilesFrom case
                // reads them, path first and app second.
                call(Stub.TRANSACTION_installJAFilesFrom, p -> { p.writeString(extStoragePath); p.writeString(app); }, Proxy::nothing);
            }

            @Override
            public boolean installJAFilesFromV2(java.lang.String extStoragePath, java.lang.String app, boolean copyOnly) throws android.os.RemoteException
            {
                // The two strings and the flag are written in the order the Stub's case reads
                // them, with the flag sent as 1 or 0.
                return call(Stub.TRANSACTION_installJAFilesFromV2,
                        p -> { p.writeString(extStoragePath); p.writeString(app); p.writeInt(((copyOnly) ? (1) : (0))); },
                        Proxy::readBoolean);
            }

            @Override
            public boolean copyFile(java.lang.String sourceFilePath, java.lang.String destinationFilePath) throws android.os.RemoteException
            {
                // The source path goes first and the destination second, matching _arg0 and _arg1
                // in the Stub's copyFile case.
                return call(Stub.TRANSACTION_copyFile, p -> { p.writeString(sourceFilePath); p.writeString(destinationFilePath); }, Proxy::readBoolean);
            }

            @Override
            public boolean deleteFiles(java.lang.String directoryPath) throws android.os.RemoteException
            {
                return call(Stub.TRANSACTION_deleteFiles, p -> p.writeString(directoryPath), Proxy::readBoolean);
            }

            @Override
            public void killYourself() throws android.os.RemoteException
            {
                // Like every call here it is two-way, so the client waits for the reply header,
                // and an exception the service reports comes back as an exception here.
                call(Stub.TRANSACTION_killYourself, Proxy::none, Proxy::nothing);
            }
        }

        /**
         * The codes are consecutive offsets from FIRST_CALL_TRANSACTION, and both ends share them.
         * Reordering or inserting a code renumbers the ones after it, so a client and a service
         * built with different numbering would run the wrong method.
         */
        static final int TRANSACTION_getInterfaceVersion = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getAPKVersion = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getReleaseVersion = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getInstalledVersion = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_getCheckedVersion = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_getBaseDataDir = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_getRedirect = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_setRedirect = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_getOptionsPath = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_getCommandLineOptions = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_setCommandLineOptions = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_installJAFilesFrom = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_installJAFilesFromV2 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_copyFile = (android.os.IBinder.FIRST_CALL_TRANSACTION + 13);
        static final int TRANSACTION_deleteFiles = (android.os.IBinder.FIRST_CALL_TRANSACTION + 14);
        static final int TRANSACTION_killYourself = (android.os.IBinder.FIRST_CALL_TRANSACTION + 15);
    }

    /**
     * Any method below may throw RemoteException because, when called through the Proxy, it runs
     * as a transaction in another process.
     */
    public int getInterfaceVersion() throws android.os.RemoteException;

    public int getAPKVersion() throws android.os.RemoteException;

    public java.lang.String getReleaseVersion() throws android.os.RemoteException;

    public int getInstalledVersion() throws android.os.RemoteException;

    public int getCheckedVersion() throws android.os.RemoteException;

    public java.lang.String getBaseDataDir() throws android.os.RemoteException;

    public java.lang.String getRedirect() throws android.os.RemoteException;

    public void setRedirect(java.lang.String redirect) throws android.os.RemoteException;

    public java.lang.String getOptionsPath(java.lang.String app) throws android.os.RemoteException;

    /**
     * Through the Proxy the map is rebuilt from the parcel, so changes to it do not reach the
     * service without setCommandLineOptions.
     */
    public java.util.Map getCommandLineOptions() throws android.os.RemoteException;

    public void setCommandLineOptions(java.util.Map options) throws android.os.RemoteException;

    public void installJAFilesFrom(java.lang.String extStoragePath, java.lang.String app) throws android.os.RemoteException;

    /**
     * The boolean result crosses the binder as an int.
     */
    public boolean installJAFilesFromV2(java.lang.String extStoragePath, java.lang.String app, boolean copyOnly) throws android.os.RemoteException;

    public boolean copyFile(java.lang.String sourceFilePath, java.lang.String destinationFilePath) throws android.os.RemoteException;

    public boolean deleteFiles(java.lang.String directoryPath) throws android.os.RemoteException;

    public void killYourself() throws android.os.RemoteException;
}
