package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Small HTTP helpers shared by the stubs: reading bodies (chunked or not), splitting the app's
 * unencoded "k=v&k=v" bodies, and writing replies.
 */
final class Http {
    private Http() {}

    static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /** Pairs in order; a segment without '=' is kept with key "" (the app's key-less fields). */
    static List<String[]> pairs(String text, boolean decode) {
        List<String[]> list = new ArrayList<>();
        if (text == null || text.isEmpty()) return list;
        for (String part : text.split("&")) {
            int eq = part.indexOf('=');
            String k = eq < 0 ? "" : part.substring(0, eq);
            String v = eq < 0 ? part : part.substring(eq + 1);
            if (decode) {
                k = URLDecoder.decode(k, StandardCharsets.UTF_8);
                v = URLDecoder.decode(v, StandardCharsets.UTF_8);
            }
            list.add(new String[]{k, v});
        }
        return list;
    }

    static Map<String, String> form(String text, boolean decode) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String[] p : pairs(text, decode)) map.putIfAbsent(p[0], p[1]);
        return map;
    }

    static void reply(HttpExchange ex, int code, String type, String text, Charset cs) throws IOException {
        byte[] bytes = text.getBytes(cs);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=" + cs.name());
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void json(HttpExchange ex, int code, String json) throws IOException {
        reply(ex, code, "application/json", json, StandardCharsets.UTF_8);
    }

    static void text(HttpExchange ex, String text) throws IOException {
        reply(ex, 200, "text/plain", text, StandardCharsets.UTF_8);
    }
}
