package jp.co.jalnedor.planetarcade.stubs;

import android.text.TextUtils;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the score server (a game's server, not rebuilt here): a JDK HTTP server on
 * 127.0.0.1 with a port of its own that answers POST .../validate and .../submit_score in the
 * shape the SDK reads: {"meta":{"status_code":..,"message":..},"game_play_token":..,"cookies":..}.
 * It checks the form fields and headers it is sent, issues and remembers game play tokens, keeps
 * one cookie for each web id (wid), records the scores it takes, and refuses an unknown token
 * (500) and an empty main score (705).
 */
public class ScoreServer {
    private static final String BASE_PATH = "/api/v1/sdk";

    private final HttpServer mServer;
    private final Set<String> mTokens = Collections.synchronizedSet(new HashSet<>());
    private final Map<String, String> mCookies = new ConcurrentHashMap<>();
    private final List<Map<String, String>> mScores = new CopyOnWriteArrayList<>();

    public ScoreServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext(BASE_PATH + "/validate", exchange -> answer(exchange, true));
        mServer.createContext(BASE_PATH + "/submit_score", exchange -> answer(exchange, false));
        mServer.start();
    }

    /** The URL to give PlanetArcadeSDKConfig.setBaseUrl. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + BASE_PATH;
    }

    /** The form of each score taken so far, oldest first. */
    public List<Map<String, String>> getScores() {
        return mScores;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void answer(HttpExchange exchange, boolean isValidate) throws IOException {
        Map<String, String> form = new TreeMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        JSONObject answer = new JSONObject();
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                meta(answer, 405, "Only POST is answered");
            } else if (isValidate) {
                validate(form, exchange.getRequestHeaders(), answer);
            } else {
                submitScore(form, exchange.getRequestHeaders(), answer);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void validate(Map<String, String> form, Headers headers, JSONObject answer) throws JSONException {
        if (TextUtils.isEmpty(headers.getFirst("Http-Es-Hash-Key"))) {
            meta(answer, 400, "Key hash is empty");
            return;
        }
        for (String field : new String[]{"app_id", "app_key", "imei"}) {
            if (TextUtils.isEmpty(form.get(field))) {
                meta(answer, 400, field + " is empty");
                return;
            }
        }
        String cookie = headers.getFirst("Http-Es-Cookies");
        String webId = form.get("wid");
        if (!TextUtils.isEmpty(webId)) {
            // The first cookie seen for a web id, or a new one, stays that player's cookie.
            answer.put("cookies", mCookies.computeIfAbsent(webId,
                    id -> TextUtils.isEmpty(cookie) ? UUID.randomUUID().toString() : cookie));
        } else if (TextUtils.isEmpty(cookie) || TextUtils.isEmpty(form.get("mac_address"))) {
            meta(answer, 400, "Cookie or mac_address is empty");
            return;
        }
        String token = UUID.randomUUID().toString();
        mTokens.add(token);
        answer.put("game_play_token", token);
        meta(answer, 200, "Validated");
    }

    private void submitScore(Map<String, String> form, Headers headers, JSONObject answer) throws JSONException {
        if (!mTokens.contains(headers.getFirst("Http-Es-Game-Play-Token"))) {
            meta(answer, 500, "Game play token is invalid");
        } else if (TextUtils.isEmpty(form.get("client_id"))) {
            meta(answer, 400, "client_id is empty");
        } else if (TextUtils.isEmpty(form.get("main_score"))) {
            meta(answer, 705, "main_score is empty");
        } else {
            mScores.add(form);
            meta(answer, 200, "Score submitted");
        }
    }

    private static void meta(JSONObject answer, int statusCode, String message) throws JSONException {
        answer.put("meta", new JSONObject().put("status_code", statusCode).put("message", message));
    }
}
