/*
 * Drives PlanetArcadeSDKHelper in both modes. With true it talks to a local ScoreServer, whose
 * recorded scores the tests read back; with false it binds to a PlanetArcadeService installed as a
 * base app. Every outcome of either callback kind lands in one list, as "ok" or a failure code,
 * and next() waits for those outcomes and hands them out one at a time. Some state outlives a
 * single helper: AppSettings and the QueryDeepLink instance are static. That is why setUp clears
 * the cookie, and why later steps in nativeHelperRefusals depend on what earlier steps left
 * behind.
 */
package jp.co.jalnedor.planetarcade.sdk.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.jalnedor.planetarcade.PlanetArcadeSDK;
import jp.co.jalnedor.planetarcade.PlanetArcadeSDKConfig;
import jp.co.jalnedor.planetarcade.data.remote.IRemoteService;
import jp.co.jalnedor.planetarcade.data.remote.PlanetArcadeService;
import jp.co.jalnedor.planetarcade.sdk.OnScoreCallback;
import jp.co.jalnedor.planetarcade.sdk.OnValidateCallback;
import jp.co.jalnedor.planetarcade.stubs.Device;
import jp.co.jalnedor.planetarcade.stubs.ScoreServer;

@RunWith(RobolectricTestRunner.class)
public class PlanetArcadeSDKHelperTest {
    private final List<String> outcomes = new ArrayList<>();
    private final List<String> disconnected = new ArrayList<>();
    /**
     * Subclassed to record each salt passed to disconnect before the normal handling runs, so the
     * effect of destroy can be counted.
     */
    private final PlanetArcadeService baseApp = new PlanetArcadeService() {
        @Override
        public void disconnect(String salt) {
            disconnected.add(salt);
            super.disconnect(salt);
        }
    };
    private ScoreServer server;
    private Application app;
    /**
     * Index of the first outcome next() has not yet returned.
     */
    private int seen;

    /** Records each outcome as "ok" or the failure's code. */
    private final Callbacks callbacks = new Callbacks();

    private class Callbacks implements OnValidateCallback, OnScoreCallback {
        @Override
        public void onSuccess() {
            outcomes.add("ok");
        }

        @Override
        public void onFailure(int errorCode, String errorMessage) {
            outcomes.add(String.valueOf(errorCode));
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new ScoreServer();
        PlanetArcadeSDKConfig.setBaseUrl(server.getBaseUrl());
        app = RuntimeEnvironment.getApplication();
        Device.setUp(app, "356938035643809");
        // AppSettings is static, so without this a cookie left by another test would go out in the
        // validation header.
        AppSettings.COOKIE = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private PlanetArcadeSDKHelper nativeHelper(String webId) {
        Intent deepLink = new Intent(Intent.ACTION_VIEW,
                Uri.parse("planetarcade://play?wid=" + webId + "&package_name=com.example.game&uid=user-1"));
        // Built through an activity, so the deep link becomes the activity's intent; true selects
        // the mode that reaches the ScoreServer.
        return new PlanetArcadeSDKHelper(Robolectric.buildActivity(Activity.class, deepLink).setup().get(), true);
    }

    private PlanetArcadeSDKHelper remoteHelper() {
        // No deep link here; false selects the mode that binds to the base app.
        return new PlanetArcadeSDKHelper(Robolectric.buildActivity(Activity.class).setup().get(), false);
    }

    /** Waits for the next outcome not yet looked at and returns it. */
    private String next() throws InterruptedException {
        Device.runUntil(() -> outcomes.size() > seen);
        // If the wait ends with nothing new, "none" is returned, so the assertion reports it
        // rather than an index error being thrown.
        return outcomes.size() > seen ? outcomes.get(seen++) : "none";
    }

    @Test
    public void nativeHelperValidatesAndSubmitsScore() throws Exception {
        Device.leaveCookieFile(PlanetArcadeSDKConfig.PATH_FOLDERS[0], PlanetArcadeSDKConfig.FILE_COOKIE_PATH, "cookie-1");
        PlanetArcadeSDKHelper helper = nativeHelper("web-1");
        helper.validateRemote(callbacks);
        assertEquals("ok", next());
        assertTrue(helper.isValidated());

        helper.submitScoreWithLevel("player-1", 900, 12, 3, callbacks);
        assertEquals("ok", next());
        Map<String, String> score = server.getScores().get(0);
        // Joined so that one comparison checks all four fields; the expected string is player-1
        // 900 12 3.
        assertEquals("player-1 900 12 3", score.get("client_id") + " " + score.get("main_score") + " "
                + score.get("sub_score") + " " + score.get("entry_level"));
    }

    @Test
    public void nativeHelperRefusals() throws Exception {
        PlanetArcadeSDKHelper helper = nativeHelper("web-2");
        // No validateRemote has run on this helper yet, and the submission fails with 8.
        helper.submitScore("player-1", 900, 12, callbacks);
        assertEquals("8", next());
        // Phone-state permission is turned off in telephony and a fixed ANDROID_ID is set;
        // validation still succeeds.
        shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        helper.validateRemote(callbacks);
        assertEquals("ok", next());

        // Overwrites the token kept by the earlier validation, and the next submission then fails
        // with 9.
        AppSettings.GAME_PLAY_TOKEN = "expired-token";
        helper.submitScore("player-1", 900, 12, callbacks);
        assertEquals("9", next());

        // A different cached cookie makes validation fail with 7. That failure also undoes the
        // earlier validated state, as isValidated shows.
        KeyHashUtils.saveCookie(app, "someone-elses-cookie");
        helper.validateRemote(callbacks);
        assertEquals("7", next());
        assertFalse(helper.isValidated());

        // The singleton is shared with the first helper. Clearing its web id and building a helper
        // from an activity with no deep link makes validation fail with 7.
        QueryDeepLink.getInstance().setWebId(null);
        new PlanetArcadeSDKHelper(Robolectric.buildActivity(Activity.class).setup().get(), true).validateRemote(callbacks);
        assertEquals("7", next());

        // Unlike the telephony setting above, denying the permission to the app makes validation
        // fail with 14.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        helper.validateRemote(callbacks);
        assertEquals("14", next());
    }

    @Test
    public void remoteHelperValidatesSubmitsAndDestroys() throws Exception {
        // Installed under net.planetarcade.sandbox; validation through it still succeeds below.
        Device.installBaseApp(app, "net.planetarcade.sandbox", baseApp);
        PlanetArcadeSDKHelper helper = remoteHelper();
        helper.validateRemote(callbacks);
        assertEquals("ok", next());
        assertTrue(helper.isValidated());

        helper.submitScore("player-2", 500, 6, callbacks);
        assertEquals("ok", next());
        // Plain submitScore, without a level, reaches the base app with entry_level 0.
        assertEquals("player-2", baseApp.getScores().get(0).get("client_id"));
        assertEquals("0", baseApp.getScores().get(0).get("entry_level"));

        // destroy disconnects from the base app once and unbinds exactly one service connection.
        helper.destroy();
        assertEquals(1, disconnected.size());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void remoteHelperReconnectsToSubmitHeldScore() throws Exception {
        Device.installBaseApp(app, "net.planetarcade", baseApp);
        // No validateRemote comes first, yet the score is expected to reach the base app, and the
        // outcome still comes back "ok".
        remoteHelper().submitScoreWithLevel("player-3", 700, 8, 2, callbacks);
        assertEquals("ok", next());
        assertEquals("700", baseApp.getScores().get(0).get("main_score"));
    }

    @Test
    public void remoteHelperConnectionFailures() throws Exception {
        PlanetArcadeSDKHelper helper = remoteHelper();
        helper.validateRemote(callbacks);
        // No base app is installed, so validation fails with 13.
        assertEquals("13", next());
        helper.submitScore("player-4", 100, 1, callbacks);
        helper.submitScore("player-4", 100, 1, callbacks);
        // Both submissions also fail with 13, and the exact list shows that each call answers
        // exactly once.
        assertEquals("[13, 13, 13]", outcomes.toString());

        Device.installBaseApp(app, "net.planetarcade", baseApp);
        // The base app is now present but binding is refused, which gives 6 instead of 13.
        shadowOf(app).declareActionUnbindable(IRemoteService.class.getName());
        remoteHelper().validateRemote(callbacks);
        // Read by index with no wait, so this failure must arrive during validateRemote.
        assertEquals("6", outcomes.get(3));
    }

    @Test
    public void hashKeyAndDebugMode() {
        PlanetArcadeSDKHelper helper = nativeHelper("web-3");
        // The helper's hash key equals the static SDK's, with surrounding whitespace trimmed.
        assertEquals(PlanetArcadeSDK.getHashKey(app).trim(), helper.getHashKey(app));

        helper.setDebugMode(false);
        SDKLog.d("hidden");
        helper.setDebugMode(true);
        SDKLog.d("shown");
        assertTrue(helper.isDebugMode());
        // Filtered to these two messages because other logs share the tag; only the message
        // written with debug mode on should appear.
        assertEquals("[shown]", ShadowLog.getLogsForTag("PlanetArcadeSDK").stream()
                .filter(item -> item.msg.equals("hidden") || item.msg.equals("shown")).map(item -> item.msg)
                .toList().toString());
    }
}
