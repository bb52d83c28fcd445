/*
 * Checks that the remote helper reports a connection error when the base app is found but refuses
 * to bind. The package manager is given a launcher activity for net.planetarcade. Any bind whose
 * action is the IRemoteService class name is declared unbindable, so bindService returns false.
 */
package jp.co.jalnedor.planetarcade.sdk.modules;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.jalnedor.planetarcade.data.remote.IRemoteService;
import jp.co.jalnedor.planetarcade.sdk.OnValidateCallback;

@RunWith(RobolectricTestRunner.class)
public class PlanetArcadeRemoteSDKHelperTest {

    @Test
    public void refusedBindFails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName launcher = new ComponentName("net.planetarcade", "net.planetarcade.MainActivity");
        // Registers the activity, and below it its MAIN/LAUNCHER filter, so a launcher query finds
        // the package.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        final List<Integer> failures = new ArrayList<>();
        shadowOf(app).declareActionUnbindable(IRemoteService.class.getName());
        new PlanetArcadeRemoteSDKHelper(app).validateRemote(new OnValidateCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                failures.add(errorCode);
            }
        });
        // Checked right after the call with no waiting, so the single FAILURE_CONNECT_ERROR must
        // arrive before validateRemote returns; a second callback would fail the singleton
        // comparison.
        assertEquals(Collections.singletonList(PlanetArcadeRemoteSDKHelper.FAILURE_CONNECT_ERROR), failures);
    }
}
