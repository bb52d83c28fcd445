/*
 * Checks that every IRemoteService call and both callback interfaces survive being parcelled, by
 * forcing each of them through a Proxy. The remote wrapper hides a binder's local interface and
 * forwards transactions to it. A Proxy therefore writes the service's arguments and the callbacks'
 * arguments, and a Stub reads them back. The service records what it receives and answers each
 * call through a wrapped callback, once with success and once with failure. All records go into
 * one list, whose order the final assertion fixes.
 */
package jp.co.jalnedor.planetarcade.data.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IRemoteServiceTest {

    /** A binder of another process: not local, so asInterface gives a Proxy and every call goes through a Parcel. */
    private static IBinder remote(final IBinder binder) {
        // An anonymous Binder in this process: its transact calls onTransact directly, so
        // everything runs on the test thread in call order.
        return new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                // With no local interface, asInterface on this binder always builds a Proxy.
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Hands the Parcel the Proxy wrote to the real Stub, which reads it back as it
                // would for a caller in another process.
                return binder.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void callsAndCallbacksCrossTheBinderWhole() throws RemoteException {
        final List<String> got = new ArrayList<>();
        IRemoteService.Stub service = new IRemoteService.Stub() {
            @Override
            public void validate(String appId, String appKey, String hashKey, String packageName,
                    IRemoteValidateCallBack callBack) throws RemoteException {
                got.add(String.join("|", "validate", appId, appKey, hashKey, packageName));
                // The callback is wrapped too, so onSuccess and onFailure are parcelled on their
                // way back.
                IRemoteValidateCallBack back = IRemoteValidateCallBack.Stub.asInterface(remote(callBack.asBinder()));
                back.onSuccess("salt-1");
                back.onFailure(7, "refused");
            }

            @Override
            public void disconnect(String salt) {
                got.add("disconnect|" + salt);
            }

            @Override
            public void submitScore(String appId, String appKey, String hashKey, String packageName, String token,
                    String clientId, int mainScore, int subScore, int levelPK, IRemoteScoreCallback callBack)
                    throws RemoteException {
                got.add(String.join("|", "score", appId, appKey, hashKey, packageName, token, clientId)
                        + "|" + mainScore + "|" + subScore + "|" + levelPK);
                IRemoteScoreCallback back = IRemoteScoreCallback.Stub.asInterface(remote(callBack.asBinder()));
                back.onSuccess();
                back.onFailure(10, "Client id is empty");
            }
        };
        // Without the wrapper, asInterface returns the very Stub, with no Proxy.
        assertSame(service, IRemoteService.Stub.asInterface(service));
        IRemoteService proxy = IRemoteService.Stub.asInterface(remote(service));
        assertNotSame(service, proxy);

        proxy.validate("app", "key", "hash", "game.pkg", new IRemoteValidateCallBack.Stub() {
            @Override
            public void onSuccess(String salt) {
                got.add("validated|" + salt);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                got.add("not validated|" + errorCode + "|" + errorMessage);
            }
        });
        // Every argument is distinct, so a swapped field order would show in the recorded string.
        proxy.submitScore("app", "key", "hash", "game.pkg", "salt-1", "player", 120, 7, 3, new IRemoteScoreCallback.Stub() {
            @Override
            public void onSuccess() {
                got.add("scored");
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                got.add("not scored|" + errorCode + "|" + errorMessage);
            }
        });
        proxy.disconnect("salt-1");

        // Each call's record comes before its two callbacks. The one-way calls still land in this
        // order because the wrapper runs them synchronously.
        assertEquals(Arrays.asList("validate|app|key|hash|game.pkg", "validated|salt-1", "not validated|7|refused",
                "score|app|key|hash|game.pkg|salt-1|player|120|7|3", "scored", "not scored|10|Client id is empty",
                "disconnect|salt-1"), got);
    }
}
