package jp.co.jalnedor.planetarcade.example;

import android.app.Activity;
import android.os.Bundle;

import jp.co.jalnedor.planetarcade.PlanetArcadeSDK;
import jp.co.jalnedor.planetarcade.sdk.OnScoreCallback;
import jp.co.jalnedor.planetarcade.sdk.OnValidateCallback;
import jp.co.jalnedor.planetarcade.sdk.modules.PlanetArcadeSDKHelper;

/**
 * A game's screen, written as a game would write it: when it opens it starts the static SDK and
 * validates the player with both helpers (browser-supported and through the base app); when a
 * round ends it sends the score through all three; when it closes it lets the helpers go. Each
 * helper callback's outcome is printed.
 */
public class GameActivity extends Activity {
    private PlanetArcadeSDKHelper mBrowserHelper;
    private PlanetArcadeSDKHelper mBaseAppHelper;
    /**
     * Each helper callback adds one here, so two validations and two score submissions bring it to
     * 4.
     */
    private int mOutcomes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PlanetArcadeSDK.sdkInitialize(this);
        // true picks the browser-supported helper and false the one that goes through the base
        // app, as the class comment describes.
        mBrowserHelper = new PlanetArcadeSDKHelper(this, true);
        mBaseAppHelper = new PlanetArcadeSDKHelper(this, false);
        mBrowserHelper.validateRemote(new Printer("browser helper, validation"));
        mBaseAppHelper.validateRemote(new Printer("base-app helper, validation"));
    }

    /** Sends the score of a finished round. */
    public void onRoundEnd(String playerId, int mainScore, int subScore, int level) {
        // The static SDK takes the three numbers as decimal strings, e.g. 1000 becomes "1000"; the
        // helpers below take the ints directly.
        PlanetArcadeSDK.submitScore(this, playerId, String.valueOf(mainScore), String.valueOf(subScore),
                String.valueOf(level));
        mBrowserHelper.submitScoreWithLevel(playerId, mainScore, subScore, level, new Printer("browser helper, score"));
        mBaseAppHelper.submitScoreWithLevel(playerId, mainScore, subScore, level, new Printer("base-app helper, score"));
    }

    /** How many helper callbacks have come back so far. */
    public int getOutcomes() {
        return mOutcomes;
    }

    @Override
    protected void onDestroy() {
        // Both helpers made in onCreate are released here, before the activity itself is torn
        // down.
        mBrowserHelper.destroy();
        mBaseAppHelper.destroy();
        super.onDestroy();
    }

    /**
     * One class serves both callback kinds, and each call bumps the shared counter exactly once,
     * whether success or failure.
     */
    private class Printer implements OnValidateCallback, OnScoreCallback {
        private final String mWhat;

        Printer(String what) {
            mWhat = what;
        }

        @Override
        public void onSuccess() {
            mOutcomes++;
            System.out.println(mWhat + ": success");
        }

        @Override
        public void onFailure(int errorCode, String errorMessage) {
            mOutcomes++;
            System.out.println(mWhat + ": failure " + errorCode + " (" + errorMessage + ")");
        }
    }
}
