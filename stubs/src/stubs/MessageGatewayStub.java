package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the message gateway, POST /GatewayASHX.ashx on msg.broker.example (https and
 * http). A JSON body with AppTouchCategory is a price alert request: 0 creates an alert, 1 deletes
 * one (SeqNo), 2 lists the user's alerts (QFlag 0 pending, 1 triggered). An alert turns triggered
 * when the stub's price of its contract crosses it (GT: at or above, LT: at or below; the N-day
 * kind: a new high or low since it was set), with TouchPrice and TouchTime. A JSON body with IDNO
 * and AgreeType is the agreement status check, answered from stubs/data/accounts.txt.
 */
final class MessageGatewayStub {
    private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

    private final LoginStub login;
    private final QuoteStub quotes;
    /** All alerts in creation order; each holds the list fields plus "symbol", "high", "low". */
    final List<Map<String, String>> alerts = new ArrayList<>();
    private int nextSeq = 1;

    MessageGatewayStub(LoginStub login, QuoteStub quotes) {
        this.login = login;
        this.quotes = quotes;
    }

    void handle(HttpExchange ex) throws IOException {
        JsonObject req;
        try {
            req = JsonParser.parseString(Http.body(ex)).getAsJsonObject();
        } catch (Exception e) {
            reply(ex, "999", "格式錯誤", null);
            return;
        }
        if (req.has("IDNO") && req.has("AgreeType")) {
            LoginStub.Account a = login.byIdno(req.get("IDNO").getAsString());
            if (a == null || !a.agreed) {
                reply(ex, "000", "查無資料", null);
            } else {
                JsonArray signed = new JsonArray();
                JsonObject r = new JsonObject();
                r.addProperty("CustID", a.idno);
                r.addProperty("ConsentType", "Y");
                signed.add(r);
                reply(ex, "000", signed.toString(), null);
            }
            return;
        }
        String cat = req.has("AppTouchCategory") ? req.get("AppTouchCategory").getAsString() : "";
        Map<String, String> p = Http.form(req.has("AppTouchParameter") ? req.get("AppTouchParameter").getAsString() : "", false);
        synchronized (this) {
            switch (cat) {
                case "0": create(ex, p); break;
                case "1": delete(ex, p); break;
                case "2": list(ex, p); break;
                default: reply(ex, "999", "AppTouchCategory錯誤", null);
            }
        }
    }

    private void create(HttpExchange ex, Map<String, String> p) throws IOException {
        QuoteStub.Product c = quotes.contract(p.getOrDefault("ExchangeID", ""), p.getOrDefault("CommondityID", ""),
                p.getOrDefault("SettleMonth", ""));
        String kind = p.getOrDefault("NotifyKind", "");
        String dir = p.getOrDefault("PriceCompareDirection", "");
        if (p.getOrDefault("UserID", "").isEmpty() || login.account(p.get("UserID")) == null) {
            reply(ex, "901", "查無此帳號", null);
            return;
        }
        if (c == null) {
            reply(ex, "902", "查無此商品", null);
            return;
        }
        if (kind.equals("GT_LT") && !(dir.equals("GT") || dir.equals("LT"))) {
            reply(ex, "903", "比較方向錯誤", null);
            return;
        }
        if (kind.equals("GT_LT")) {
            try {
                Double.parseDouble(p.getOrDefault("TriggerPrice", ""));
            } catch (NumberFormatException e) {
                reply(ex, "904", "觸發價錯誤", null);
                return;
            }
        } else if (!kind.equals("N_GT_LT")) {
            reply(ex, "905", "通知類別錯誤", null);
            return;
        }
        Map<String, String> a = new LinkedHashMap<>();
        a.put("SeqNo", String.valueOf(nextSeq++));
        a.put("MarketType", p.getOrDefault("MarketType", ""));
        a.put("UserID", p.get("UserID"));
        a.put("ExchangeID", c.exchangeCode);
        a.put("CommondityID", c.base);
        a.put("SettleMonth", "20" + c.fields.get("T127"));
        a.put("CallPut", p.getOrDefault("CallPut", "N"));
        a.put("StrikePrice", p.getOrDefault("StrikePrice", "0"));
        a.put("NotifyKind", kind);
        a.put("PriceCompareDirection", dir + "E");
        a.put("TriggerPrice", p.getOrDefault("TriggerPrice", ""));
        a.put("LimitPrice_StartDate", p.getOrDefault("LimitPrice_StartDate", ""));
        a.put("TouchPrice", "");
        a.put("TouchTime", "");
        a.put("CreateTime", LocalDateTime.now().format(TS));
        a.put("symbol", c.symbol);
        a.put("high", String.valueOf(c.high));
        a.put("low", String.valueOf(c.low));
        alerts.add(a);
        check();
        reply(ex, "000", "設定成功", null);
    }

    private void delete(HttpExchange ex, Map<String, String> p) throws IOException {
        if (alerts.removeIf(a -> a.get("SeqNo").equals(p.get("SeqNo")))) reply(ex, "000", "刪除成功", null);
        else reply(ex, "999", "查無此筆設定", null);
    }

    private void list(HttpExchange ex, Map<String, String> p) throws IOException {
        check();
        boolean touched = "1".equals(p.get("QFlag"));
        JsonArray list = new JsonArray();
        for (Map<String, String> a : alerts) {
            if (!a.get("UserID").equals(p.get("UserID")) || a.get("TouchTime").isEmpty() == touched) continue;
            JsonObject o = new JsonObject();
            for (Map.Entry<String, String> e : a.entrySet())
                if (!e.getKey().equals("UserID") && !e.getKey().equals("symbol") && !e.getKey().equals("high")
                        && !e.getKey().equals("low")) o.addProperty(e.getKey(), e.getValue());
            list.add(o);
        }
        if (list.size() == 0) reply(ex, "917", "查無資料", null);
        else reply(ex, "000", "查詢成功", list);
    }

    /** Marks the alerts whose contract's current price crosses them. */
    synchronized void check() {
        for (Map<String, String> a : alerts) {
            if (!a.get("TouchTime").isEmpty()) continue;
            QuoteStub.Product c = quotes.find(a.get("symbol"));
            if (c == null) continue;
            boolean hit;
            if (a.get("NotifyKind").equals("N_GT_LT")) {
                hit = c.last > Long.parseLong(a.get("high")) || c.last < Long.parseLong(a.get("low"));
            } else {
                double trigger = Double.parseDouble(a.get("TriggerPrice"));
                hit = a.get("PriceCompareDirection").startsWith("GT") ? c.price() >= trigger : c.price() <= trigger;
            }
            if (hit) {
                a.put("TouchPrice", c.text(c.last));
                a.put("TouchTime", LocalDateTime.now().format(TS));
            }
        }
    }

    private static void reply(HttpExchange ex, String code, String message, JsonArray list) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("Code", code);
        o.addProperty("Message", message);
        if (list != null) o.add("OrderList", list);
        Http.json(ex, 200, o.toString());
    }
}
