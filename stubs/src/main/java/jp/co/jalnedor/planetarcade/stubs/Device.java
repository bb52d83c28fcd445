package jp.co.jalnedor.planetarcade.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import jp.co.jalnedor.planetarcade.data.remote.IRemoteService;
import jp.co.jalnedor.planetarcade.data.remote.PlanetArcadeService;

/**
 * Stand-in for the phone (a device, not rebuilt here): what a phone with the base app installed
 * would hold, set through Robolectric's shadows and nothing more. Runs inside Robolectric.
 */
public class Device {

    /**
     * Grants the runtime permissions the SDK checks, signs the app with a certificate and gives the
     * phone a device id.
     */
    public static void setUp(Application app, String deviceId) {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(app.getPackageName().getBytes(StandardCharsets.UTF_8))};
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(deviceId);
    }

    /** Leaves the cookie file that the base app writes in a folder of external storage. */
    public static void leaveCookieFile(String folder, String fileName, String cookie) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        Files.write(new File(dir, fileName).toPath(), cookie.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Installs the base app under packageName with a launcher activity, and hands its service's
     * binder to whoever binds to it.
     */
    public static void installBaseApp(Application app, String packageName, PlanetArcadeService service)
            throws PackageManager.NameNotFoundException {
        ComponentName launcher = new ComponentName(packageName, packageName + ".MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        ComponentName serviceName = new ComponentName(packageName, PlanetArcadeService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(IRemoteService.class.getName()).setComponent(serviceName), serviceName, service);
    }

    /**
     * Runs the phone's main looper, where answers and callbacks arrive, until done says so or ten
     * seconds pass.
     */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
