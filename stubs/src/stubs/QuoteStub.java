package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Stand-in for the quote servers' HTTP side: the precheck (POST sol_check), the query web service
 * {KLine}/Query/WebInfo.aspx (Func=0 exchanges, Func=1 categories, Func=2 products) and the
 * snapshot {sol_gw}/info/Query.aspx, all from stubs/data/markets.json and the stub's current
 * prices. It also holds those prices, moves them, and builds the S_35/S_36 quote frames that
 * QuoteBroker publishes.
 */
final class QuoteStub {
    /** One contract with its price state; prices are integers in units of 10^-decimals. */
    static final class Product {
        String market, symbol, code, base, exchangeCode, name;
        int index, decimals, tick;
        long yday, open, high, low, last, bid, ask, band;
        long totalQty, dealQty, buyQty, sellQty;
        int time;
        /** The last move made a new high or low. */
        boolean newHighLow;
        final Map<String, String> fields = new LinkedHashMap<>();

        String topic() {
            return "M" + market + "/" + code + "/" + symbol;
        }

        String text(long v) {
            return java.math.BigDecimal.valueOf(v, decimals).toPlainString();
        }

        double price() {
            return last / Math.pow(10, decimals);
        }
    }

    final List<JsonObject> exchanges = new ArrayList<>();
    final Map<String, JsonArray> categories = new LinkedHashMap<>();
    /** By market id, in data file order. */
    final Map<String, List<Product>> products = new LinkedHashMap<>();
    private final Random random = new Random(7);
    private final String quoteHost, mqttHost;
    private final LoginStub login;

    QuoteStub(Path file, LoginStub login, String quoteHost, String mqttHost) throws IOException {
        this.login = login;
        this.quoteHost = quoteHost;
        this.mqttHost = mqttHost;
        JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        LocalDate today = LocalDate.now();
        // contracts: the two months from this one (from the next one after the 15th)
        LocalDate first = today.withDayOfMonth(1).plusMonths(today.getDayOfMonth() > 15 ? 1 : 0);
        for (JsonElement e : root.getAsJsonArray("exchanges")) {
            JsonObject ex = e.getAsJsonObject();
            String m = ex.get("T2").getAsString();
            JsonArray cats = new JsonArray();
            List<Product> list = new ArrayList<>();
            int index = 1;
            for (JsonElement pe : ex.getAsJsonArray("products")) {
                JsonObject p = pe.getAsJsonObject();
                for (int k = 0; k < 2; k++) {
                    LocalDate month = first.plusMonths(k);
                    String ym = String.format("%02d%02d", month.getYear() % 100, month.getMonthValue());
                    Product c = new Product();
                    c.market = m;
                    c.base = p.get("base").getAsString();
                    c.code = c.base;
                    c.symbol = c.base + ym;
                    c.exchangeCode = ex.get("T3").getAsString();
                    c.name = p.get("name").getAsString();
                    c.index = index++;
                    c.decimals = p.get("decimals").getAsInt();
                    c.tick = p.get("tick").getAsInt();
                    c.yday = p.get("price").getAsLong() + k * 4L * c.tick;
                    c.band = c.yday / 20;
                    c.open = c.high = c.low = c.last = c.yday;
                    c.bid = c.last - c.tick;
                    c.ask = c.last + c.tick;
                    c.time = now();
                    Map<String, String> f = c.fields;
                    f.put("T1", String.valueOf(c.index));
                    f.put("T2", c.symbol);
                    f.put("T3", c.name + " " + ym);
                    f.put("T4", c.name);
                    f.put("T5", String.valueOf(c.yday));
                    f.put("T6", String.valueOf(c.decimals));
                    f.put("T7", p.get("multiplier").getAsString());
                    f.put("T8", "0600");
                    f.put("T9", "0500");
                    f.put("T10", "1");
                    f.put("T12", c.exchangeCode);
                    f.put("T13", c.code);
                    f.put("T101", "1");
                    f.put("T102", "");
                    f.put("T103", "");
                    f.put("T107", "");
                    f.put("T111", "0");
                    f.put("T120", c.base);
                    f.put("T121", c.name);
                    f.put("T122", String.valueOf(c.index));
                    f.put("T123", c.text(c.tick));
                    f.put("T124", "LMT:1;MKT:1;STP:1;STL:0;MWP:0");
                    f.put("T126", "");
                    f.put("T127", ym);
                    f.put("T128", "");
                    f.put("T129", month.withDayOfMonth(15).toString().replace("-", ""));
                    f.put("T130", p.get("category").getAsString());
                    f.put("T131", "");
                    f.put("T132", c.base);
                    f.put("T133", "0");
                    f.put("T134", c.exchangeCode);
                    f.put("T136", "0");
                    f.put("T140", c.name);
                    f.put("T145", "0");
                    // trade session, a StockCategory index: the quote board's tab (2 index, 7 energy)
                    f.put("T146", p.get("category").getAsString().equals("ENG") ? "7" : "2");
                    f.put("T147", "0");
                    f.put("T148", "");
                    f.put("T150", "1");
                    f.put("T151", "Y");
                    f.put("T152", "N");
                    f.put("T154", "N");
                    f.put("T156", "Y");
                    list.add(c);
                }
            }
            for (JsonElement ce : ex.getAsJsonArray("categories")) {
                JsonObject cat = ce.getAsJsonObject().deepCopy();
                long count = list.stream().filter(c -> c.fields.get("T130").equals(cat.get("T1").getAsString())).count();
                cat.addProperty("T2", String.valueOf(count));
                cats.add(cat);
            }
            JsonObject head = new JsonObject();
            for (String k : Arrays.asList("T1", "T2", "T3", "T4", "T5", "T8")) head.add(k, ex.get(k));
            exchanges.add(head);
            categories.put(m, cats);
            products.put(m, list);
        }
    }

    static int now() {
        LocalTime t = LocalTime.now();
        return t.getHour() * 10000 + t.getMinute() * 100 + t.getSecond();
    }

    Product find(String symbol) {
        for (List<Product> list : products.values())
            for (Product p : list) if (p.symbol.equals(symbol)) return p;
        return null;
    }

    Product byTopic(String topic) {
        for (List<Product> list : products.values())
            for (Product p : list) if (topic.startsWith(p.topic() + "/")) return p;
        return null;
    }

    /** The contract of exchange code, base code and settle month (yyyyMM or yyMM). */
    Product contract(String exchangeCode, String base, String settleMonth) {
        String ym = settleMonth.length() > 4 ? settleMonth.substring(2) : settleMonth;
        for (List<Product> list : products.values())
            for (Product p : list)
                if (p.exchangeCode.equals(exchangeCode) && p.base.equals(base) && p.fields.get("T127").equals(ym)) return p;
        return null;
    }

    /** The nearest contract of a base code. */
    Product front(String base) {
        for (List<Product> list : products.values())
            for (Product p : list) if (p.base.equals(base)) return p;
        return null;
    }

    /** One bounded step for every price: 1 to 3 ticks up or down, kept within the band around yesterday's close. */
    synchronized void move() {
        for (List<Product> list : products.values()) {
            for (Product p : list) {
                int steps = 1 + random.nextInt(3);
                long next = p.last + (random.nextBoolean() ? steps : -steps) * (long) p.tick;
                if (Math.abs(next - p.yday) > p.band) next = p.last - (next - p.last);
                p.last = next;
                p.newHighLow = next > p.high || next < p.low;
                p.high = Math.max(p.high, next);
                p.low = Math.min(p.low, next);
                p.bid = next - p.tick;
                p.ask = next + p.tick;
                p.dealQty = 1 + random.nextInt(20);
                p.totalQty += p.dealQty;
                p.buyQty += random.nextInt(50);
                p.sellQty += random.nextInt(50);
                p.time = now();
            }
        }
    }

    // ---- HTTP ----

    void precheck(HttpExchange ex) throws IOException {
        Map<String, String> f = Http.form(Http.body(ex), true);
        String id = f.get("ClientID");
        JsonObject reply = new JsonObject();
        JsonArray results = new JsonArray();
        if (!"0".equals(f.get("Func"))) {
            reply.addProperty("RCode", "M001");
            reply.addProperty("Status", "Func錯誤");
        } else if (!login.check(id, f.get("ClientPW"))) {
            reply.addProperty("RCode", "M002");
            reply.addProperty("Status", "帳號或密碼錯誤");
        } else {
            JsonObject r = new JsonObject();
            r.addProperty("Host", mqttHost);
            r.addProperty("ClientName", "/" + f.getOrDefault("Source", "CTW") + "/" + id);
            r.addProperty("KLine", quoteHost + ":443");
            r.addProperty("ReplyQuery", quoteHost + ":443");
            results.add(r);
            reply.addProperty("RCode", "M000");
            reply.addProperty("Status", "OK");
        }
        reply.add("Results", results);
        Http.json(ex, 200, reply.toString());
    }

    void webInfo(HttpExchange ex) throws IOException {
        Map<String, String> f = Http.form(Http.body(ex), true);
        JsonObject reply = new JsonObject();
        JsonArray results = new JsonArray();
        String func = f.getOrDefault("Func", "");
        if (func.equals("0")) {
            for (JsonObject e : exchanges) results.add(e);
        } else if (func.equals("1") || func.equals("2")) {
            Set<String> pids = f.containsKey("PID") ? new HashSet<>(Arrays.asList(f.get("PID").split(","))) : null;
            List<String> types = Arrays.asList(f.getOrDefault("Types", "").split(","));
            for (String m : f.getOrDefault("M", "").split(",")) {
                if (!products.containsKey(m)) continue;
                JsonObject r = new JsonObject();
                r.addProperty("M", m);
                JsonArray data = new JsonArray();
                if (func.equals("1")) {
                    data = categories.get(m);
                } else {
                    synchronized (this) {
                        for (Product p : products.get(m)) {
                            if (pids != null && !pids.contains(p.symbol)) continue;
                            JsonObject d = new JsonObject();
                            for (String t : types) if (p.fields.containsKey(t)) d.addProperty(t, p.fields.get(t));
                            data.add(d);
                        }
                    }
                }
                r.addProperty("Count", data.size());
                r.add("Data", data);
                results.add(r);
            }
        }
        if (results.size() == 0 && !func.equals("2")) {
            reply.addProperty("RCode", "M001");
            reply.addProperty("Status", "查無資料");
        } else {
            reply.addProperty("RCode", "M000");
            reply.addProperty("Status", "OK");
        }
        reply.add("Results", results);
        Http.json(ex, 200, reply.toString());
    }

    /** "M000#StockID=A,Buy=..,Sell=..#StockID=B,..." for the asked symbols and types. */
    synchronized void snapshot(HttpExchange ex) throws IOException {
        Map<String, String> q = Http.form(ex.getRequestURI().getRawQuery(), true);
        StringBuilder sb = new StringBuilder();
        for (String s : q.getOrDefault("stocks", "").split(",")) {
            Product p = find(s);
            if (p == null) continue;
            sb.append("#StockID=").append(p.symbol);
            for (String t : q.getOrDefault("types", "").split(",")) {
                String v = snapshotField(p, t);
                if (v != null) sb.append(',').append(t).append('=').append(v);
            }
        }
        Http.text(ex, sb.length() == 0 ? "M001#查無資料" : "M000" + sb);
    }

    private String snapshotField(Product p, String t) {
        switch (t) {
            case "Buy": return p.text(p.bid);
            case "Sell": return p.text(p.ask);
            case "DealNR": return p.text(p.last);
            case "Down": return p.text(p.last - p.yday);
            case "High": return p.text(p.high);
            case "Low": return p.text(p.low);
            case "Open": return p.text(p.open);
            case "YDay": return p.text(p.yday);
            case "Qty": return String.valueOf(p.dealQty);
            case "DQty": return String.valueOf(p.totalQty);
            case "BQty": return String.valueOf(p.buyQty);
            case "SQty": return String.valueOf(p.sellQty);
            case "Sim": return "0";
            default: return null;
        }
    }

    // ---- quote frames (little-endian integers, prices as sign char + u32) ----

    synchronized byte[] s35(Product p) {
        byte[] b = new byte[7 + 5 * 6];
        b[0] = 0x1b;
        b[1] = 0x35;
        b[2] = (byte) Integer.parseInt(p.market);
        le(b, 3, p.index, 2);
        b[5] = (byte) p.decimals;
        b[6] = 5;
        entry(b, 7, 'S', p.yday);
        entry(b, 13, 'L', p.low);
        entry(b, 19, 'H', p.high);
        entry(b, 25, 'T', p.open);
        entry(b, 31, 'D', p.index);
        return b;
    }

    synchronized byte[] s36(Product p) {
        byte[] b = new byte[50];
        b[0] = 0x1b;
        b[1] = 0x36;
        b[2] = (byte) Integer.parseInt(p.market);
        le(b, 3, p.index, 2);
        price(b, 5, p.last);
        le(b, 10, p.totalQty, 4);
        b[14] = '+';
        le(b, 15, p.dealQty, 3);
        price(b, 18, p.bid);
        le(b, 23, 1 + p.index % 7, 3);
        price(b, 26, p.ask);
        le(b, 31, 1 + p.index % 5, 3);
        le(b, 34, p.buyQty, 4);
        le(b, 38, p.sellQty, 4);
        le(b, 42, p.time, 3);
        le(b, 45, 0, 3);
        b[48] = 0;
        b[49] = (byte) p.decimals;
        return b;
    }

    private static void entry(byte[] b, int at, char type, long v) {
        b[at] = (byte) type;
        price(b, at + 1, v);
    }

    private static void price(byte[] b, int at, long v) {
        b[at] = (byte) (v < 0 ? '-' : '+');
        le(b, at + 1, Math.abs(v), 4);
    }

    private static void le(byte[] b, int at, long v, int n) {
        for (int i = 0; i < n; i++) b[at + i] = (byte) (v >>> (8 * i));
    }
}
