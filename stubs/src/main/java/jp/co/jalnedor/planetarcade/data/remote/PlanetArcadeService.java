package jp.co.jalnedor.planetarcade.data.remote;

import android.os.RemoteException;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the base app's service (another program, not rebuilt here): the binder that the
 * remote helper binds to. It checks what it is sent, issues a salt on validate, takes a score
 * only with a salt that it issued and forgets the salt on disconnect. The codes are the ones the
 * remote helper names.
 */
public class PlanetArcadeService extends IRemoteService.Stub {
    private final Set<String> mSalts = Collections.synchronizedSet(new HashSet<>());
    private final List<Map<String, String>> mScores = new CopyOnWriteArrayList<>();

    @Override
    public void validate(String appId, String appKey, String hashKey, String packageName,
            IRemoteValidateCallBack callBack) throws RemoteException {
        int error = check(appId, appKey, hashKey, packageName);
        if (error != 0) {
            callBack.onFailure(error, message(error));
            return;
        }
        String salt = UUID.randomUUID().toString();
        mSalts.add(salt);
        callBack.onSuccess(salt);
    }

    @Override
    public void disconnect(String salt) {
        mSalts.remove(salt);
    }

    @Override
    public void submitScore(String appId, String appKey, String hashKey, String packageName, String token,
            String clientId, int mainScore, int subScore, int levelPK, IRemoteScoreCallback callBack)
            throws RemoteException {
        int error = check(appId, appKey, hashKey, packageName);
        if (error == 0 && !mSalts.contains(token)) {
            error = 8;
        } else if (error == 0 && TextUtils.isEmpty(clientId)) {
            error = 10;
        }
        if (error != 0) {
            if (callBack != null) callBack.onFailure(error, message(error));
            return;
        }
        Map<String, String> score = new TreeMap<>();
        score.put("client_id", clientId);
        score.put("main_score", String.valueOf(mainScore));
        score.put("sub_score", String.valueOf(subScore));
        score.put("entry_level", String.valueOf(levelPK));
        mScores.add(score);
        if (callBack != null) callBack.onSuccess();
    }

    /** The scores taken so far, oldest first. */
    public List<Map<String, String>> getScores() {
        return mScores;
    }

    private static int check(String appId, String appKey, String hashKey, String packageName) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) return 1;
        if (TextUtils.isEmpty(hashKey)) return 2;
        if (TextUtils.isEmpty(packageName)) return 4;
        return 0;
    }

    private static String message(int error) {
        switch (error) {
            case 1: return "APP ID or App key is empty";
            case 2: return "Key hash is empty";
            case 4: return "Package name is empty";
            case 8: return "Token is invalid";
            default: return "Client id is empty";
        }
    }
}
