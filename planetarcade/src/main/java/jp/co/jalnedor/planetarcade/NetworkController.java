/*
 * Builds and sends the SDK's two POST requests, client validation and score submission, through a
 * shared Volley RequestQueue. validateClient gathers permissions, manifest values, device
 * identifiers, the stored cookie and the signing key hash. On a successful reply, parseResponse
 * stores the returned game play token in the static accessToken. submitScore later sends that
 * token as a header, so a validation must have succeeded before any score can go out. Each map
 * builder logs the specific reason and returns null at the first missing value, and callers then
 * skip the request.
 */
package jp.co.jalnedor.planetarcade;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONException;
import org.json.JSONObject;

class NetworkController {
    /**
     * Per-attempt timeout in milliseconds for DefaultRetryPolicy: 5 * 10000 = 50000 ms.
     */
    private static final int TIMEOUT = 5 * 10000;
    /**
     * Retry count passed to DefaultRetryPolicy; with the default backoff multiplier, each retry
     * lengthens the timeout.
     */
    private static final int TIME_RETRY = 4;
    /**
     * Written only by parseResponse after a successful validate reply. It is static, so it is
     * shared by every later submitScore call and stays null until then.
     */
    private static String accessToken;

    /**
     * Params are built before the header, and the header is built even when params failed, so one
     * call can log problems from both.
     */
    public static void validateClient(Context context, RequestQueue requestQueue) {
        Map<String, String> params = getParamsValidate(context);
        Map<String, String> header = getHeaderValidate(context);

        if (params == null || header == null) {
            //the specific error was already logged while building header or params
            PlanetArcadeSDKLog.e("Validate client error!");
        } else {
            requestFactory(context, requestQueue, "/validate", header, params, "Validating...", true);
        }
    }

    /**
     * Passes a null entry level, which getParamScore treats as absent and leaves out of the
     * request.
     */
    public static void submitScore(Context context, RequestQueue requestQueue, String clientId, String mainScore, String subScore) {
        submitScore(context, requestQueue, clientId, mainScore, subScore, null);

    }

    /**
     * A null queue means sdkInitialize has not run yet. Nothing is queued when the token or a
     * required score value is missing.
     */
    public static void submitScore(Context context, RequestQueue requestQueue, String clientId, String mainScore, String subScore, String entryLevel) {
        if (requestQueue == null) {
            PlanetArcadeSDKLog.e(PlanetArcadeResponse.APP_NOT_INITIAL.getMessage());
            return;
        }
        Map<String, String> header = getHeaderScore();
        Map<String, String> params = getParamScore(clientId, mainScore, subScore, entryLevel);

        if (header != null && params != null) {
            requestFactory(context, requestQueue, "/submit_score", header, params, "Sending core...", false);
        }
    }

    private static Map<String, String> getParamScore(String clientId, String mainScore, String subScore, String entryLevel) {
        Map<String, String> map = new HashMap<String, String>();
        // Stops at the first empty required value and returns null, so only that one error is
        // logged.
        if (isParamEmpty(map, "client_id", clientId, PlanetArcadeResponse.CLIENT_ID_EMPTY)) return null;
        if (isParamEmpty(map, "main_score", mainScore, PlanetArcadeResponse.MAIN_SCORE_EMPTY)) return null;
        // sub_score is not checked, so a null or empty value goes into the map as given.
        map.put("sub_score", subScore);
        // The timestamp is taken when the params are built, not when Volley actually sends the
        // request.
        map.put("score_at", getTimeStamp());
        if (!TextUtils.isEmpty(entryLevel)) {
            map.put("entry_level", entryLevel);
        }

        return map;
    }

    /**
     * Needs accessToken from an earlier successful validation; otherwise it logs and returns null.
     */
    private static Map<String, String> getHeaderScore() {
        if (TextUtils.isEmpty(accessToken)) {
            PlanetArcadeSDKLog.e(PlanetArcadeResponse.ACCESS_TOKEN_EMPTY.getMessage());
            return null;
        }
        Map<String, String> header = new HashMap<String, String>();
        header.put("Http-Es-Game-Play-Token", accessToken);
        return header;
    }

    /**
     * The cookie comes from the file on external storage. The key hash is the trimmed Base64 SHA-1
     * of the app's first signing certificate.
     */
    private static Map<String, String> getHeaderValidate(Context context) {
        String cookie = getCookie(context);
        String keyHash = getApplicationSignature(context);
        Map<String, String> header = new HashMap<String, String>();

        if (isParamEmpty(header, "Http-Es-Cookies", cookie, PlanetArcadeResponse.COOKIE_EMPTY))
            return null;
        if (isParamEmpty(header, "Http-Es-Hash-Key", keyHash, PlanetArcadeResponse.KEY_HASH_INVALID))
            return null;

        return header;
    }

    /**
     * Reports whether the permission is held and logs the given message when it is not.
     */
    private static boolean hasPermissionWithMessage(Context context, String permission, PlanetArcadeResponse permissionResponseError) {
        if (!checkPermission(context, permission)) {
            PlanetArcadeSDKLog.e(permissionResponseError.getMessage());
            return false;
        }
        return true;
    }

    /**
     * The four permissions are checked in a fixed order and the method stops at the first one
     * missing. Device and manifest values are read only after all four pass.
     */
    private static Map<String, String> getParamsValidate(Context context) {
        if (!hasPermissionWithMessage(context, "android.permission.INTERNET", PlanetArcadeResponse.INTERNET_PERMISSION_NOT_GRANTED)) {
            return null;
        }
        if (!hasPermissionWithMessage(context, "android.permission.ACCESS_NETWORK_STATE", PlanetArcadeResponse.ACCESS_NETWORK_STATE_NOT_GRANTED)) {
            return null;
        }
        if (!hasPermissionWithMessage(context, "android.permission.ACCESS_WIFI_STATE", PlanetArcadeResponse.ACCESS_WIFI_STATE_NOT_GRANTED)) {
            return null;
        }
        if (!hasPermissionWithMessage(context, "android.permission.READ_PHONE_STATE", PlanetArcadeResponse.INTERNET_READ_PHONE_STATE_NOT_GRANTED)) {
            return null;
        }

        String appId = getAppId(context);
        String appKey = getAppKey(context);
        String imei = getImei(context);
        String macAddres = getMacAddress(context);
        Map<String, String> params = new HashMap<String, String>();

        if (isParamEmpty(params, "app_id", appId, PlanetArcadeResponse.APP_ID_NOT_EXIST))
            return null;
        if (isParamEmpty(params, "app_key", appKey, PlanetArcadeResponse.APP_KEY_NOT_EXIST))
            return null;
        if (isParamEmpty(params, "imei", imei, PlanetArcadeResponse.IMEI_INVALID))
            return null;
        if (isParamEmpty(params, "mac_address", macAddres, PlanetArcadeResponse.MAC_ADDRESS_INVALID))
            return null;

        return params;
    }

    /**
     * Returns true and logs for a null or empty value. Otherwise it stores the pair in the map as
     * a side effect and returns false; callers rely on that side effect to fill their maps.
     */
    private static boolean isParamEmpty(Map<String, String> maps, String key, String value, PlanetArcadeResponse errorCode) {
        if (TextUtils.isEmpty(value)) {
            PlanetArcadeSDKLog.e(errorCode.getMessage());
            return true;
        }
        maps.put(key, value);
        return false;
    }


    /**
     * Only enqueues the request; the outcome arrives later through the Volley listeners. Without
     * an active connection nothing is queued, and the INTERNET permission message is what gets
     * logged.
     */
    public static void requestFactory(Context context, RequestQueue requestQueue,
                                      String url, final Map<String, String> header, final Map<String, String> params,
                                      final String logMessage, final boolean isValidate) {
        if (isNetworkConnection(context)) {
            StringRequest request = new StringRequest(Request.Method.POST,
                    PlanetArcadeSDKConfig.getBaseUrl() + url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            //handle response
                            parseResponse(response, isValidate, logMessage);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            //handle error
                            if (volleyError.networkResponse != null) {
                                // An HTTP error status can still carry a body, so it is decoded
                                // with the platform default charset and parsed like a normal
                                // reply. This lets the server's meta message reach the log.
                                String response = new String(volleyError.networkResponse.data);
                                parseResponse(response, isValidate, logMessage);
                            } else {
                                PlanetArcadeSDKLog.e("Server Error!");
                            }
                        }
                    }) {
                // Volley calls these overrides while sending. They return the maps captured when
                // the request was built, used as the form body and the headers.
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return header;
                }
            };
            request.setRetryPolicy(getPolicy());
            requestQueue.add(request);
            PlanetArcadeSDKLog.d(logMessage);
        } else {
            PlanetArcadeSDKLog.e(PlanetArcadeResponse.INTERNET_PERMISSION_NOT_GRANTED.getMessage());
        }
    }

    private static DefaultRetryPolicy getPolicy() {
        return new DefaultRetryPolicy(TIMEOUT, TIME_RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    }

    /**
     * Uses the device's default time zone and locale, with a space between the date part and the
     * time part.
     */
    private static String getTimeStamp() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss"); // Just the date/time
        return df.format(new Date());
    }

    /**
     * Expects a "meta" object holding "message" and "status_code". On success the message is still
     * logged at error level. For a validate call, the token is read from the top-level
     * "game_play_token" key, not from meta. Missing keys or non-JSON text land in the
     * JSONException handler, and accessToken keeps its previous value.
     */
    private static void parseResponse(String responseMessage, boolean isValid, String logMessage) {
        try {
            JSONObject jsonObject = new JSONObject(responseMessage).getJSONObject("meta");
            String message = jsonObject.getString("message");
            int statusCode = jsonObject.getInt("status_code");

            if (statusCode != PlanetArcadeSDKConfig.ServerResponseCode.SUCCESS.getCode()) {
                PlanetArcadeSDKLog.e(" Error " + statusCode + ": " + message);
            } else {
                PlanetArcadeSDKLog.e(message);
                if (isValid) {
                    accessToken = new JSONObject(responseMessage).getString("game_play_token");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            PlanetArcadeSDKLog.e("Response from server is not json fomat");
        }
    }

    /**
     * res starts at 0, the value of PERMISSION_GRANTED, so if the check throws, the method still
     * returns true.
     */
    private static boolean checkPermission(final Context context, final String permission) {
        int res = 0;
        try {
            res = context.checkCallingOrSelfPermission(permission);
        } catch (Exception ex) {
            PlanetArcadeSDKLog.e(ex.toString());
        }
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    //get app key from meta data
    public static String getAppKey(final Context context) {
        return getMetaData(context, "app_key");
    }

    public static String getAppId(final Context context) {
        return getMetaData(context, "app_id");
    }


    /**
     * Reads a string from the app's manifest meta-data. It returns null when the bundle lacks the
     * key, and "" when the package lookup fails or there is no meta-data bundle (the
     * NullPointerException branch). isParamEmpty treats both results as empty.
     */
    private static String getMetaData(final Context context, final String key) {
        String value = "";
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            value = bundle.getString(key);

        } catch (PackageManager.NameNotFoundException e) {
            PlanetArcadeSDKLog.e("Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            PlanetArcadeSDKLog.e("Failed to load meta-data, NullPointer: " + e.getMessage());
        } catch (Exception e) {
            PlanetArcadeSDKLog.e(e.getMessage());
        }
        return value;
    }

    private static String getCookie(Context context) {
        return CookieUtils.getCookieFromCache();
    }

    /**
     * Returns true only when an active network exists and reports both connected and available.
     */
    private static boolean isNetworkConnection(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
        // There are no active networks.
        if (networkInfo == null) return false;
        // not connected
        if (networkInfo.isConnected() == false) return false;
        // not available
        if (networkInfo.isAvailable() == false) return false;

        return true;
    }

    /**
     * On API 23 and later, reads the wlan0 hardware address through NetworkInterface; earlier
     * versions ask WifiManager. The older path can return null and the newer one "", and both fail
     * the isParamEmpty check.
     */
    private static String getMacAddress(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getMACAddress("wlan0");
        }

        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String macAddress = wm.getConnectionInfo().getMacAddress();
        if (macAddress == null) {
            Log.d("PlanetArcadeSDK", "Device don't have mac address or wi-fi is disabled");
        }
        return macAddress;
    }

    /**
     * With a null name, the first enumerated interface is used. Each byte becomes two uppercase
     * hex digits joined by colons: bytes 0x0A and 0x1B give "0A:1B". A matching interface without
     * a hardware address, no match at all, or any exception returns "".
     */
    public static String getMACAddress(String interfaceName) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (interfaceName != null) {
                    if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
                }
                byte[] mac = intf.getHardwareAddress();
                if (mac == null) return "";
                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) buf.append(String.format("%02X:", aMac));
                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception ignored) {
        } // for now eat exceptions
        return "";
    }

    /**
     * Tries the telephony device ID first. If that is null or throws SecurityException, it falls
     * back to Settings.Secure.ANDROID_ID, then to "". Any other exception returns whatever value
     * was set so far.
     */
    private static String getImei(final Context context) {

        String deviceId = "";
        try {

            //Get imei
            TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                deviceId = telMgr.getDeviceId();
            } catch (SecurityException e) {
                deviceId = null;
                e.printStackTrace();
            }

            //fall back to the Android ID
            if (deviceId == null) {
                deviceId = Settings.Secure.getString(
                        context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);

            }

            if (deviceId == null) {
                deviceId = "";
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return deviceId;
    }

    /**
     * Returns null at each failure point and hashes only the first signature. trim removes the
     * trailing newline that Base64.DEFAULT appends.
     */
    public static String getApplicationSignature(Context context) {
        if (context == null) {
            return null;
        }

        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            return null;
        }

        String packageName = context.getPackageName();
        PackageInfo pInfo;

        try {
            pInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException ignored) {
            return null;
        }

        if (pInfo.signatures == null || pInfo.signatures.length == 0) {
            return null;
        }

        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        md.update(pInfo.signatures[0].toByteArray());
        return Base64.encodeToString(md.digest(), Base64.DEFAULT).trim();
    }

}
