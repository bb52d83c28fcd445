/*
 * Feeds the command-line arguments through a system property into a JUnit run of playOneRound, and
 * that run's result sets the exit status. The test points the SDK at a local ScoreServer, gives
 * the device a cookie file and an installed base app, then opens GameActivity through a deep link.
 * It waits twice: after creation, until both helpers' validations and the static SDK's "Validated"
 * log have come back; after onRoundEnd, until both score outcomes and the "Score submitted" log
 * have. Only then does it close the activity and print the logs and recorded scores.
 */
package jp.co.jalnedor.planetarcade.example;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import jp.co.jalnedor.planetarcade.PlanetArcadeSDKConfig;
import jp.co.jalnedor.planetarcade.data.remote.PlanetArcadeService;
import jp.co.jalnedor.planetarcade.stubs.Device;
import jp.co.jalnedor.planetarcade.stubs.ScoreServer;

/**
 * The example's start: runs GameActivity under Robolectric, which stands in for the phone, with
 * the score server and the base app's service as stand-ins, plays one round and prints what the
 * stand-ins recorded.
 * Arguments: [player_id] [main_score] [sub_score] [level], defaults player-1 1000 10 1.
 */
@RunWith(RobolectricTestRunner.class)
public class Main {

    public static void main(String[] args) {
        // Robolectric loads this class again in its own class loader, so the arguments go by property.
        System.setProperty("example.args", String.join(" ", args));
        // JUnitCore honours the @RunWith on Main, so playOneRound runs inside Robolectric rather
        // than directly on this JVM thread.
        Result result = new JUnitCore().run(Main.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Any test failure gives exit status 1, after its trace is printed; a clean run gives 0.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void playOneRound() throws Exception {
        String[] round = {"player-1", "1000", "10", "1"};
        // With no arguments the property is "", and "".split gives one empty element, so the check
        // below keeps every default. With "p2 500" only the first two entries are replaced, giving
        // p2 500 10 1, and Math.min drops any fifth argument.
        String[] given = System.getProperty("example.args", "").trim().split("\\s+");
        if (!given[0].isEmpty()) {
            System.arraycopy(given, 0, round, 0, Math.min(given.length, round.length));
        }
        String playerId = round[0];

        ScoreServer server = new ScoreServer();
        // Set before the activity is built, because validation starts in onCreate and the helpers'
        // requests go to PlanetArcadeSDKConfig's base URL.
        PlanetArcadeSDKConfig.setBaseUrl(server.getBaseUrl());
        PlanetArcadeService baseApp = new PlanetArcadeService();
        Application app = RuntimeEnvironment.getApplication();
        Device.setUp(app, "356938035643809");
        Device.leaveCookieFile(PlanetArcadeSDKConfig.PATH_FOLDERS[0], PlanetArcadeSDKConfig.FILE_COOKIE_PATH,
                "cookie-of-" + playerId);
        Device.installBaseApp(app, "net.planetarcade", baseApp);
        // Becomes the activity's intent; its wid, package_name and uid carry the player id into
        // the deep-link parameters.
        Intent deepLink = new Intent(Intent.ACTION_VIEW, Uri.parse("planetarcade://play?wid=web-" + playerId
                + "&package_name=" + app.getPackageName() + "&uid=" + playerId));

        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, deepLink).setup();
        GameActivity game = controller.get();
        // Two outcomes mean both helper validations have answered; the static SDK reports only
        // through its log, hence the second check.
        Device.runUntil(() -> game.getOutcomes() == 2 && staticSdkLogged("Validated"));
        game.onRoundEnd(playerId, Integer.parseInt(round[1]), Integer.parseInt(round[2]), Integer.parseInt(round[3]));
        // Four outcomes: the two validations plus the two helper score submissions.
        Device.runUntil(() -> game.getOutcomes() == 4 && staticSdkLogged("Score submitted"));
        // destroy runs GameActivity.onDestroy, which releases both helpers before the results are
        // printed.
        controller.pause().stop().destroy();

        ShadowLog.getLogsForTag("PlanetArcadeSDK").forEach(item -> System.out.println("static SDK logged: " + item.msg));
        server.getScores().forEach(score -> System.out.println("score server recorded: " + score));
        baseApp.getScores().forEach(score -> System.out.println("base app recorded: " + score));
        server.stop();
    }

    /**
     * Compares whole messages, so a longer log text that merely contains the message does not
     * match.
     */
    private static boolean staticSdkLogged(String message) {
        return ShadowLog.getLogsForTag("PlanetArcadeSDK").stream().anyMatch(item -> item.msg.equals(message));
    }
}
