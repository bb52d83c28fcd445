/*
 * Builds two kinds of form POST, validate and submit_score, from maps of headers and fields, and
 * runs each in a PostTask. The task encodes the fields, sends them to the base URL plus the path,
 * and reads the whole answer as UTF-8 text. If an IOException occurs at any step, the task keeps
 * it and hands it to onFailure instead. validate takes its cookie header from AppSettings.COOKIE
 * at call time, so that field must be set before the call for the cookie to be sent.
 */
package jp.co.jalnedor.planetarcade.sdk.modules;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.jalnedor.planetarcade.PlanetArcadeSDKConfig;

/**
 * Calls the score server, whose base URL is PlanetArcadeSDKConfig's, with the fields and headers
 * the static SDK's NetworkController uses. Answers arrive on the main thread.
 */
class NetworkUtil {

    interface NetworkCallback {
        void onSuccess(String responseData);

        void onFailure(Throwable error);
    }

    /**
     * LinkedHashMap keeps insertion order, so the body always lists app_id, app_key, imei, wid,
     * ad_id in that order, minus any null values.
     */
    static void validate(String hashKey, String imei, String appId, String appKey, String webId, String adId,
                         NetworkCallback callback) {
        Map<String, String> header = new LinkedHashMap<String, String>();
        // Read now, not when the task runs; a null cookie means this header is not set at all.
        header.put("Http-Es-Cookies", AppSettings.COOKIE);
        header.put("Http-Es-Hash-Key", hashKey);

        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("app_id", appId);
        params.put("app_key", appKey);
        params.put("imei", imei);
        params.put("wid", webId);
        params.put("ad_id", adId);

        new PostTask("/validate", header, params, callback).execute();
    }

    /**
     * The three scores go out as decimal strings: for example, 900, 12 and 3 become
     * main_score=900&sub_score=12&entry_level=3. A null scoreAt drops the score_at field.
     */
    static void submitScore(String token, String clientId, int mainScore, int subScore, int entryLevel,
                            String scoreAt, NetworkCallback callback) {
        Map<String, String> header = new LinkedHashMap<String, String>();
        header.put("Http-Es-Game-Play-Token", token);

        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("client_id", clientId);
        params.put("main_score", String.valueOf(mainScore));
        params.put("sub_score", String.valueOf(subScore));
        params.put("entry_level", String.valueOf(entryLevel));
        params.put("score_at", scoreAt);

        new PostTask("/submit_score", header, params, callback).execute();
    }

    /**
     * POSTs a form off the main thread; a value that is null is left out.
     */
    private static class PostTask extends AsyncTask<Void, Void, String> {
        private final String mPath;
        private final Map<String, String> mHeader;
        private final Map<String, String> mParams;
        private final NetworkCallback mCallback;
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it. It
         * is what tells a failure apart from a successful empty answer.
         */
        private IOException mError;

        PostTask(String path, Map<String, String> header, Map<String, String> params, NetworkCallback callback) {
            mPath = path;
            mHeader = header;
            mParams = params;
            mCallback = callback;
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                StringBuilder body = new StringBuilder();
                for (Map.Entry<String, String> param : mParams.entrySet()) {
                    // Null values are skipped before the separator is added. With app_id "a b",
                    // wid null and ad_id "x", the body is app_id=a+b&ad_id=x, with no doubled &.
                    if (param.getValue() == null) continue;
                    if (body.length() > 0) body.append('&');
                    body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(param.getValue(), "UTF-8"));
                }
                // The base URL is read here, on the worker thread, so a setBaseUrl made before
                // execute is the one used.
                HttpURLConnection connection = (HttpURLConnection) new URL(PlanetArcadeSDKConfig.getBaseUrl() + mPath).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                for (Map.Entry<String, String> header : mHeader.entrySet()) {
                    if (header.getValue() != null) connection.setRequestProperty(header.getKey(), header.getValue());
                }
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                // For an HTTP error status, HttpURLConnection throws IOException here, so such
                // answers reach onFailure, not onSuccess.
                try (InputStream in = connection.getInputStream()) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                // Only IOException is caught here; the null result then goes together with mError
                // being set.
                mError = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(String responseData) {
            // An empty body still counts as success and is passed on as "".
            if (mError != null) {
                mCallback.onFailure(mError);
            } else {
                mCallback.onSuccess(responseData);
            }
        }
    }
}
