/*
 * Carries submitScore's outcome back across a process boundary as a Binder interface. Stub is the
 * receiving end: its onTransact checks the interface token, reads the arguments and calls the
 * implementation's onSuccess or onFailure. Proxy is the sending end: it writes the token and
 * arguments into a Parcel and sends them with the matching transaction code. asInterface picks
 * between the two, so callers use the same interface in or out of process. The codes, the token
 * and the argument order must stay the same on both ends.
 */
package jp.co.jalnedor.planetarcade.data.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback through which the remote service reports the outcome of submitScore.
 */
public interface IRemoteScoreCallback
        extends IInterface
{
    public abstract void onSuccess() throws RemoteException;

    public abstract void onFailure(int errorCode, String errorMessage) throws RemoteException;

    public static abstract class Stub extends Binder
            implements IRemoteScoreCallback
    {

        /**
         * Proxy writes this first and enforceInterface in onTransact checks it, so both sides must
         * use this exact string.
         */
        private static final String DESCRIPTOR
                = "jp.co.jalnedor.planetarcade.data.remote.IRemoteScoreCallback";
        /**
         * Transaction codes shared by Proxy and onTransact; renumbering one side alone sends calls
         * to the wrong method.
         */
        static final int TRANSACTION_onSuccess = 1;
        static final int TRANSACTION_onFailure = 2;

        /**
         * A null binder gives null. A binder in this process that attached this interface is
         * returned as itself, with no parceling. Anything else is wrapped in a Proxy.
         */
        public static IRemoteScoreCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface != null && (localInterface instanceof IRemoteScoreCallback)) {
                return (IRemoteScoreCallback) localInterface;
            } else {
                return new Proxy(binder);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException
        {
            switch (code)
            {
                default:
                    return super.onTransact(code, data, reply, flags);

                // Answers the framework's descriptor query without a token check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_onSuccess:
                    // Throws SecurityException if the caller's token is not DESCRIPTOR, before any
                    // argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    onSuccess();
                    return true;

                case TRANSACTION_onFailure:
                    data.enforceInterface(DESCRIPTOR);
                    // Int then string, the same order Proxy.onFailure writes them in.
                    int errorCode = data.readInt();
                    String errorMessage = data.readString();
                    onFailure(errorCode, errorMessage);
                    return true;
            }
        }

        /**
         * Both calls are one-way (FLAG_ONEWAY), like submitScore on IRemoteService.
         */
        private static class Proxy
                implements IRemoteScoreCallback
        {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void onSuccess() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // One-way: there is no reply Parcel, the caller does not wait, and anything
                    // the receiver throws does not come back here.
                    mRemote.transact(TRANSACTION_onSuccess, data, null, FLAG_ONEWAY);
                } finally {
                    // In finally, so the Parcel goes back to the pool even when transact throws.
                    data.recycle();
                }
            }

            public void onFailure(int errorCode, String errorMessage) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(errorCode);
                    data.writeString(errorMessage);
                    mRemote.transact(TRANSACTION_onFailure, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }

        /**
         * attachInterface makes queryLocalInterface return this object, which lets asInterface
         * skip the Proxy within the same process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }
    }

}
