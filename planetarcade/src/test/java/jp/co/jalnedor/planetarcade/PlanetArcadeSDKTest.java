/*
 * Exercises the SDK on a Robolectric phone against a loopback HTTP score server, judging outcomes
 * by the SDK's log lines and the scores the server recorded. Before each test, a new server starts
 * on a free port and the SDK is pointed at it. The phone is also given permissions, a signature
 * and a device id, and the SDK's static request queue is cleared. initialiseOnWifi leaves the
 * cookie file and offers a wlan0 with a MAC while the SDK starts, then pumps the main looper until
 * validation is logged.
 */
package jp.co.jalnedor.planetarcade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Map;

import jp.co.jalnedor.planetarcade.stubs.Device;
import jp.co.jalnedor.planetarcade.stubs.ScoreServer;

@RunWith(RobolectricTestRunner.class)
public class PlanetArcadeSDKTest {
    private ScoreServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new ScoreServer();
        // The server binds port 0, so its URL differs in every test and must be set again each
        // time.
        PlanetArcadeSDKConfig.setBaseUrl(server.getBaseUrl());
        app = RuntimeEnvironment.getApplication();
        Device.setUp(app, "356938035643809");
        PlanetArcadeSDK.requestQueue = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("PlanetArcadeSDK").stream().anyMatch(item -> item.msg.equals(message));
    }

    /** Starts the SDK on a phone whose wlan0 has a MAC, and waits for it to validate. */
    private void initialiseOnWifi() throws Exception {
        Device.leaveCookieFile(PlanetArcadeSDKConfig.PATH_FOLDERS[0], PlanetArcadeSDKConfig.FILE_COOKIE_PATH, "cookie-1");
        // The static mock is closed when the try block ends, so only network interface lookups
        // made during sdkInitialize see wlan0.
        try (MockedStatic<NetworkInterface> interfaces = mockStatic(NetworkInterface.class)) {
            NetworkInterface wlan0 = mock(NetworkInterface.class);
            when(wlan0.getName()).thenReturn("wlan0");
            when(wlan0.getHardwareAddress()).thenReturn(new byte[]{2, 0, 0, 10, 11, 12});
            interfaces.when(NetworkInterface::getNetworkInterfaces).thenReturn(Collections.enumeration(Collections.singleton(wlan0)));
            PlanetArcadeSDK.sdkInitialize(app);
        }
        // runUntil returns silently after ten seconds, so a validation that never arrives is
        // caught by the assertions that follow.
        Device.runUntil(() -> logged("Validated"));
    }

    @Test
    public void validatesThenSubmitsScore() throws Exception {
        initialiseOnWifi();
        assertTrue(logged("Validated"));

        // This is checked right after the call with no looper pumping, so the empty client id is
        // reported at once.
        PlanetArcadeSDK.submitScore(app, "", "1200", "30");
        assertTrue(logged(PlanetArcadeResponse.CLIENT_ID_EMPTY.getMessage()));
        PlanetArcadeSDK.submitScore(app, "player-1", "1200", "30", "4");
        Device.runUntil(() -> logged("Score submitted"));
        // The server records only accepted forms, so exactly one entry means the empty client id
        // call added nothing.
        assertEquals(1, server.getScores().size());
        Map<String, String> score = server.getScores().get(0);
        assertEquals("player-1", score.get("client_id"));
        assertEquals("1200", score.get("main_score"));
        assertEquals("30", score.get("sub_score"));
        assertEquals("4", score.get("entry_level"));
        // The submission time must be sent as yyyy-MM-dd HH:mm:ss, for example 2024-01-31
        // 09:05:00.
        assertTrue(score.get("score_at").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void refusedDeviceIdFallsBackToTheAndroidId() throws Exception {
        // With the phone-state permission refused, the server still rejects an empty imei field,
        // so reaching Validated shows that some other non-empty id was sent.
        shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        initialiseOnWifi();
        assertTrue(logged("Validated"));
    }

    @Test
    public void submitScoreBeforeInitialisationSendsNothing() {
        PlanetArcadeSDK.submitScore(app, "player-1", "1200", "30");
        assertTrue(logged(PlanetArcadeResponse.APP_NOT_INITIAL.getMessage()));
        assertTrue(server.getScores().isEmpty());
    }

    @Test
    public void initialisationWithoutCookieFileSendsNothing() {
        PlanetArcadeSDK.sdkInitialize(app);
        assertTrue(logged(PlanetArcadeResponse.COOKIE_EMPTY.getMessage()));
        assertFalse(logged("Validating..."));
    }

    @Test
    public void debugModeGatesTheLogAndHashKeyIsTheCertificatesSha1() throws Exception {
        PlanetArcadeSDK.setDebugMode(false);
        PlanetArcadeSDK.submitScore(app, "player-1", "1200", "30");
        assertFalse(PlanetArcadeSDK.isDebugMode());
        PlanetArcadeSDK.setDebugMode(true);
        // The message stays absent after debug mode is switched back on, because the call made
        // with debug mode off logged nothing.
        assertFalse(logged(PlanetArcadeResponse.APP_NOT_INITIAL.getMessage()));

        // Device.setUp signed the app with its package name bytes; the hash key must be the Base64
        // of that certificate's SHA-1, compared with surrounding whitespace trimmed.
        byte[] certificate = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SIGNATURES).signatures[0].toByteArray();
        assertEquals(java.util.Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(certificate)),
                PlanetArcadeSDK.getHashKey(app).trim());
    }
}
