package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the push-message gateway (gw-msg.broker.example):
 * POST /AppGW/PushMsg/QueryData (DType B1/B2/B3 news lists in the asked time window with QFlag=0,
 * one item's detail with QFlag=1 and QID; C1/C2 calendar rows for the asked dates; H1 the stored
 * push setting), POST /AppGW/PushMsg/SetPushOption (stores the bitmask) and POST
 * /AppGW/SetData/SetData. News and calendar rows come from stubs/data/news.txt and calendar.txt,
 * dated relative to now. Replies are {"RCode":"000","Data":[...]}; a wrong user or password
 * gets another RCode with the text in Data. Some bodies start with "<user><md5(password)>" without
 * key names; those are accepted too.
 */
final class PushGatewayStub {
    private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final int DEFAULT_PUSH_SETTING = 4094;

    private final LoginStub login;
    private final List<String[]> news = new ArrayList<>();
    private final List<String[]> calendar = new ArrayList<>();
    final Map<String, Integer> pushSettings = new ConcurrentHashMap<>();
    final List<String> notices = new CopyOnWriteArrayList<>();

    PushGatewayStub(Path dir, LoginStub login) throws IOException {
        this.login = login;
        for (String line : Files.readAllLines(dir.resolve("news.txt"), StandardCharsets.UTF_8))
            if (!line.isBlank() && !line.startsWith("#")) news.add(line.split("\\|", -1));
        for (String line : Files.readAllLines(dir.resolve("calendar.txt"), StandardCharsets.UTF_8))
            if (!line.isBlank() && !line.startsWith("#")) calendar.add(line.split("\\|", -1));
    }

    /** The user of the body, "client" for the logged-out user, or null when the credentials are wrong. */
    private String user(Map<String, String> f, String idKey) {
        if (f.containsKey(idKey)) {
            String id = f.get(idKey), pw = f.get("UPwd");
            if (id.equals("client") && "client".equals(pw)) return "client";
            return login.check(id, pw) ? id : null;
        }
        LoginStub.Account a = login.fromJoined(f.getOrDefault("", ""));
        return a == null ? null : a.id;
    }

    private static void reply(HttpExchange ex, String code, Object data) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("RCode", code);
        if (data instanceof JsonArray) o.add("Data", (JsonArray) data);
        else o.addProperty("Data", String.valueOf(data));
        Http.json(ex, 200, o.toString());
    }

    void queryData(HttpExchange ex, QuoteStub quotes) throws IOException {
        Map<String, String> f = Http.form(Http.body(ex), false);
        String user = user(f, "UID");
        if (user == null) {
            reply(ex, "001", "帳號或密碼錯誤");
            return;
        }
        String type = f.getOrDefault("DType", "");
        JsonArray data = new JsonArray();
        if (type.equals("H1")) {
            JsonObject row = new JsonObject();
            row.addProperty("PUSH_SETTING_VALUE", pushSettings.getOrDefault(user, DEFAULT_PUSH_SETTING));
            data.add(row);
        } else if (type.startsWith("B")) {
            boolean detail = "1".equals(f.get("QFlag"));
            LocalDateTime begin = time(f.get("DTimeBegin"), false), end = time(f.get("DTimeEnd"), true);
            // items are dated back from now, on a 10-minute grid so a list and a detail agree
            LocalDateTime now = LocalDateTime.now().withNano(0).withSecond(0);
            now = now.withMinute(now.getMinute() / 10 * 10);
            for (int i = 0; i < news.size(); i++) {
                String[] n = news.get(i);
                LocalDateTime at = now.minusMinutes(Long.parseLong(n[1]));
                String id = n[0] + String.format("%06d", i + 1);
                if (detail ? !id.equals(f.get("QID")) : !n[0].equals(type) || at.isBefore(begin) || at.isAfter(end)) continue;
                JsonObject row = new JsonObject();
                row.addProperty("MSG_DATE", at.format(TS));
                row.addProperty("EVE_TITLE", n[3]);
                row.addProperty("ID", id);
                if (detail) {
                    row.addProperty("EVE_CONTENT", n[4]);
                } else {
                    row.addProperty("LINK", "");
                    row.addProperty("EVE_IMPORTANCE", n[2]);
                    StringBuilder stock = new StringBuilder();
                    for (String base : n[5].isEmpty() ? new String[0] : n[5].split(",")) {
                        QuoteStub.Product p = quotes.front(base);
                        if (p == null) continue;
                        if (stock.length() > 0) stock.append('#');
                        stock.append(p.exchangeCode).append(';').append(p.base).append(";20")
                                .append(p.fields.get("T127")).append(';').append(p.name);
                    }
                    row.addProperty("STOCK", stock.toString());
                }
                data.add(row);
            }
            // newest first
            List<JsonObject> rows = new ArrayList<>();
            data.forEach(e -> rows.add(e.getAsJsonObject()));
            rows.sort((a, b) -> b.get("MSG_DATE").getAsString().compareTo(a.get("MSG_DATE").getAsString()));
            data = new JsonArray();
            for (JsonObject r : rows) data.add(r);
        } else if (type.equals("C1") || type.equals("C2")) {
            LocalDate begin = time(f.get("DTimeBegin"), false).toLocalDate();
            LocalDate end = time(f.get("DTimeEnd"), false).toLocalDate();
            for (String[] c : calendar) {
                if (!c[0].equals(type)) continue;
                LocalDate day = LocalDate.now().plusDays(Long.parseLong(c[1]));
                // the end date is the first day after the asked range
                if (day.isBefore(begin) || (end.isAfter(begin) ? !day.isBefore(end) : day.isAfter(begin))) continue;
                JsonObject row = new JsonObject();
                row.addProperty("ITEM01", c[3]);
                row.addProperty("ITEM02", day + " " + c[2] + ":00");
                row.addProperty("ITEM03", c[4]);
                row.addProperty("ITEM04", c[5]);
                if (type.equals("C1")) {
                    row.addProperty("ITEM05", c[7]);
                    row.addProperty("ITEM06", c[8]);
                    row.addProperty("ITEM07", c[6]);
                }
                data.add(row);
            }
        } else {
            reply(ex, "002", "DType錯誤:" + type);
            return;
        }
        reply(ex, "000", data);
    }

    void setPushOption(HttpExchange ex) throws IOException {
        Map<String, String> f = Http.form(Http.body(ex), false);
        String user = user(f, "UID");
        if (user == null) {
            reply(ex, "001", "帳號或密碼錯誤");
            return;
        }
        try {
            pushSettings.put(user, Integer.parseInt(f.getOrDefault("DTypeIdCount", "")));
            reply(ex, "000", "");
        } catch (NumberFormatException e) {
            reply(ex, "003", "DTypeIdCount錯誤");
        }
    }

    void setData(HttpExchange ex) throws IOException {
        Map<String, String> f = Http.form(Http.body(ex), true);
        String user = user(f, "UId");
        if (user == null) {
            reply(ex, "001", "帳號或密碼錯誤");
            return;
        }
        notices.add(user + "," + f.get("DType") + "," + f.get("QFlag") + "," + f.get("DUnique"));
        reply(ex, "000", "");
    }

    /** "yyyy-MM-dd[ HH:mm:ss]" (or with 'T'); a bare date is the day's start, or its end when asked. */
    private static LocalDateTime time(String s, boolean endOfDay) {
        if (s == null || s.isEmpty()) return endOfDay ? LocalDateTime.MAX : LocalDateTime.MIN;
        s = s.trim().replace('T', ' ');
        if (s.length() <= 10) {
            LocalDate d = LocalDate.parse(s);
            return endOfDay ? d.atTime(23, 59, 59) : d.atStartOfDay();
        }
        return LocalDateTime.parse(s, TS);
    }
}
