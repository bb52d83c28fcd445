/*
 * Defines a Binder interface with three calls (validate, disconnect and submitScore), the Stub a
 * service extends, and the Proxy a client gets back. A client passes the IBinder from its service
 * connection to asInterface. Across processes that gives a Proxy, which writes the arguments into
 * a Parcel under a transaction code. The service's onTransact reads them back in the same order
 * and calls its own implementation. validate and submitScore are sent one-way and report through
 * callback binders, while disconnect waits for a reply so that remote exceptions reach the caller.
 */
package jp.co.jalnedor.planetarcade.data.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteService
        extends IInterface
{
    public abstract void validate(String appId, String appKey, String hashKey, String packageName, IRemoteValidateCallBack callBack)
            throws RemoteException;

    public abstract void disconnect(String salt) throws RemoteException;

    public abstract void submitScore(String appId, String appKey, String hashKey, String packageName,
            String token, String clientId, int mainScore, int subScore, int levelPK, IRemoteScoreCallback callBack)
            throws RemoteException;

    public static abstract class Stub extends Binder
            implements IRemoteService
    {

        /**
         * Every Proxy call writes this token first, and onTransact checks it with
         * enforceInterface; both sides must hold the same string or the check throws.
         */
        private static final String DESCRIPTOR
                = "jp.co.jalnedor.planetarcade.data.remote.IRemoteService";
        /**
         * Stub and Proxy share these codes, so each code must map to the same method on both
         * sides; any other code falls through to Binder's default handling.
         */
        static final int TRANSACTION_disconnect = 2;
        static final int TRANSACTION_submitScore = 3;
        static final int TRANSACTION_validate = 1;

        /**
         * When the binder is a Stub in this process, which attachInterface registered under
         * DESCRIPTOR, the object itself is returned and calls skip parceling. Otherwise the binder
         * is wrapped in a Proxy, and a null binder gives null.
         */
        public static IRemoteService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface != null && (localInterface instanceof IRemoteService)) {
                return (IRemoteService) localInterface;
            } else {
                return new Proxy(binder);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case checks the token, then reads arguments in exactly the order the matching Proxy
         * method wrote them. Parcel fields carry no names, so a different order would put values
         * into the wrong parameters.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException
        {
            switch (code)
            {
                default:
                    return super.onTransact(code, data, reply, flags);

                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                // validate arrives one-way with no reply parcel, so nothing is written back here
                // and the result goes through the callback binder.
                case TRANSACTION_validate:
                    data.enforceInterface(DESCRIPTOR);
                    String appId = data.readString();
                    String appKey = data.readString();
                    String hashKey = data.readString();
                    String packageName = data.readString();
                    IRemoteValidateCallBack validateCallBack = IRemoteValidateCallBack.Stub.asInterface(data.readStrongBinder());
                    validate(appId, appKey, hashKey, packageName, validateCallBack);
                    return true;

                // disconnect is the one two-way call: writeNoException marks success, so the
                // Proxy's readException returns normally.
                case TRANSACTION_disconnect:
                    data.enforceInterface(DESCRIPTOR);
                    String salt = data.readString();
                    disconnect(salt);
                    reply.writeNoException();
                    return true;

                case TRANSACTION_submitScore:
                    data.enforceInterface(DESCRIPTOR);
                    String scoreAppId = data.readString();
                    String scoreAppKey = data.readString();
                    String scoreHashKey = data.readString();
                    String scorePackageName = data.readString();
                    String token = data.readString();
                    String clientId = data.readString();
                    int mainScore = data.readInt();
                    int subScore = data.readInt();
                    int levelPK = data.readInt();
                    IRemoteScoreCallback scoreCallBack = IRemoteScoreCallback.Stub.asInterface(data.readStrongBinder());
                    submitScore(scoreAppId, scoreAppKey, scoreHashKey, scorePackageName, token, clientId, mainScore, subScore, levelPK, scoreCallBack);
                    return true;
            }
        }

        private static class Proxy
                implements IRemoteService
        {

            /**
             * Binder of the remote Stub; each call goes out through its transact.
             */
            private IBinder mRemote;

            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Blocks until the service has run disconnect, and readException rethrows any
             * exception the service wrote into the reply. Both parcels are recycled in finally
             * even when transact throws.
             */
            public void disconnect(String salt) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(salt);
                    mRemote.transact(TRANSACTION_disconnect, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            /**
             * FLAG_ONEWAY makes this call one-way: it returns without waiting and passes no reply
             * parcel, so errors arrive only through the callback.
             */
            public void submitScore(String appId, String appKey, String hashKey, String packageName, String token, String clientId,
                    int mainScore, int subScore, int levelPK, IRemoteScoreCallback callBack) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    data.writeString(appId);
                    data.writeString(appKey);
                    data.writeString(hashKey);
                    data.writeString(packageName);
                    data.writeString(token);
                    data.writeString(clientId);
                    data.writeInt(mainScore);
                    data.writeInt(subScore);
                    data.writeInt(levelPK);
                    // A null callback is sent as a null binder instead of failing here.
                    data.writeStrongBinder(callBack != null ? callBack.asBinder() : null);
                    mRemote.transact(TRANSACTION_submitScore, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            /**
             * Writes the four identity strings and then the callback binder, in the order the
             * validate case of onTransact reads them, sends the call one-way and recycles the
             * parcel.
             */
            public void validate(String appId, String appKey, String hashKey, String packageName, IRemoteValidateCallBack callBack)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    data.writeString(appId);
                    data.writeString(appKey);
                    data.writeString(hashKey);
                    data.writeString(packageName);
                    data.writeStrongBinder(callBack != null ? callBack.asBinder() : null);
                    mRemote.transact(TRANSACTION_validate, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }


        /**
         * Registers this object under DESCRIPTOR so that asInterface in the same process finds it
         * through queryLocalInterface.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }
    }

}
