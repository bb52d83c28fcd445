/*
 * Public entry point of the SDK. sdkInitialize creates the shared Volley queue once and starts
 * client validation. The submitScore overloads forward to NetworkController with that same queue,
 * so they must come after sdkInitialize. The debug flag here controls all SDK logging.
 */
package jp.co.jalnedor.planetarcade;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.EmptyStackException;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class PlanetArcadeSDK
{

    /**
     * Public and static. It is created on the first sdkInitialize and reused by every later call;
     * it is null before that, and NetworkController then refuses to send scores.
     */
    public static RequestQueue requestQueue;
    /**
     * Defaults to true, so logging stays on until setDebugMode(false) is called.
     */
    private static boolean mDebugMode = true;

    /**
     * Every call repeats validation, and a successful reply replaces the stored token.
     */
    public static void sdkInitialize(Context context)
    {
        if (requestQueue == null)
        {
            requestQueue = Volley.newRequestQueue(context);
        }
        NetworkController.validateClient(context, requestQueue);
    }

    /**
     * Hashes the first signing certificate the same way as getApplicationSignature but does not
     * trim, so the result keeps the trailing newline from Base64.DEFAULT. Returns null on any of
     * the caught exceptions.
     */
    public static String getHashKey(Context context)
    {
        try
        {
            PackageManager manager = context.getPackageManager();
            String packageName = context.getPackageName();
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            PackageInfo info = manager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            md.update(info.signatures[0].toByteArray());
            return Base64.encodeToString(md.digest(), Base64.DEFAULT);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
        catch (EmptyStackException emptyStackException)
        {
            emptyStackException.printStackTrace();
        }
        return null;
    }

    public static void setDebugMode(boolean debugMode)
    {
        PlanetArcadeSDK.mDebugMode = debugMode;
    }

    public static boolean isDebugMode()
    {
        return mDebugMode;
    }

    public static void submitScore(Context context, String clientId, String mainScore, String subScore)
    {
        NetworkController.submitScore(context, requestQueue, clientId, mainScore, subScore);
    }

    public static void submitScore(Context context, String clientId, String mainScore, String subScore, String entryLevel)
    {
        NetworkController.submitScore(context, requestQueue, clientId, mainScore, subScore, entryLevel);
    }
}
