/*
 * Redirects at once with no sign-in or consent page, accepts any non-empty authorization code
 * without checking client, redirect or code verifier, and issues access tokens that never expire
 * although expires_in says 3599 seconds.
 */
package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Google sign-in and Calendar as AppAuth and CalendarSync use them:
 * GET /o/oauth2/v2/auth (accounts.google.com) redirects to the redirect_uri with a new code;
 * POST /oauth2/v4/token (www.googleapis.com) exchanges an issued (or any) authorization code, or a
 * refresh token, for a bearer token; POST /calendar/v3/calendars/primary/events needs that bearer
 * token, stores the event and returns it with an id (otherwise an "error" reply).
 */
final class GoogleStub {
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    final List<String> events = new CopyOnWriteArrayList<>();

    void authorize(HttpExchange ex) throws IOException {
        Map<String, String> q = Http.form(ex.getRequestURI().getRawQuery(), true);
        String redirect = q.getOrDefault("redirect_uri", "");
        String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + UUID.randomUUID()
                + (q.containsKey("state") ? "&state=" + URLEncoder.encode(q.get("state"), StandardCharsets.UTF_8) : "");
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    void token(HttpExchange ex) throws IOException {
        Map<String, String> f = Http.form(Http.body(ex), true);
        String grant = f.getOrDefault("grant_type", "");
        boolean ok = grant.equals("authorization_code") ? !f.getOrDefault("code", "").isEmpty()
                : grant.equals("refresh_token") && !f.getOrDefault("refresh_token", "").isEmpty();
        JsonObject o = new JsonObject();
        if (!ok) {
            o.addProperty("error", "invalid_grant");
            o.addProperty("error_description", "grant_type " + grant + " without code");
            Http.json(ex, 400, o.toString());
            return;
        }
        String token = "ya29." + UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        o.addProperty("access_token", token);
        o.addProperty("token_type", "Bearer");
        o.addProperty("expires_in", 3599);
        o.addProperty("scope", "https://www.googleapis.com/auth/calendar");
        // A refresh grant gets its own refresh token echoed back, whereas Google usually leaves
        // refresh_token out of refresh replies.
        o.addProperty("refresh_token", f.containsKey("refresh_token") ? f.get("refresh_token") : "1//" + UUID.randomUUID());
        Http.json(ex, 200, o.toString());
    }

    void events(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        JsonObject o;
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            o = error(401, "Invalid Credentials");
            Http.json(ex, 401, o.toString());
            return;
        }
        // Only inserting is served here; listing events with GET gets 405, unlike the Calendar
        // API.
        if (!ex.getRequestMethod().equals("POST")) {
            Http.json(ex, 405, error(405, "Method not allowed").toString());
            return;
        }
        try {
            o = JsonParser.parseString(Http.body(ex)).getAsJsonObject();
            if (!o.has("start") || !o.has("end")) throw new IllegalArgumentException("Missing start or end");
        } catch (Exception e) {
            Http.json(ex, 400, error(400, "Bad Request: " + e.getMessage()).toString());
            return;
        }
        o.addProperty("kind", "calendar#event");
        o.addProperty("id", UUID.randomUUID().toString().replace("-", ""));
        o.addProperty("status", "confirmed");
        o.addProperty("created", Instant.now().toString());
        events.add(o.toString());
        Http.json(ex, 200, o.toString());
    }

    private static JsonObject error(int code, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.add("error", e);
        return o;
    }
}
