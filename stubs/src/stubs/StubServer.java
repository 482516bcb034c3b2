package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The stand-in for the broker's servers, one program: HTTPS on 443 and HTTP on 80 (login, quote
 * precheck/query/snapshot, push-message gateway, message gateway, Google sign-in and calendar) and
 * the MQTT quote feed over TLS on 1884. It listens on the address the host names resolve to
 * (stubs/hosts via -Djdk.net.hosts.file), with the one certificate of stubs/tls/server.p12.
 * Data files are read from stubs/data (or -Dstubs.dir=<dir>/data's parent). Tests call start();
 * `main` runs it alone.
 */
public final class StubServer {
    /** The demo account of stubs/data/accounts.txt. */
    public static final String DEMO_ID = "demo01";
    public static final String DEMO_PW = "demo1234";

    static final String QUOTE_HOST = "quote.broker.example";
    static final String MQTT_HOST = "mq.broker.example";
    private static final String STORE_PASSWORD = "changeit";

    private static StubServer instance;

    private final LoginStub login;
    private final QuoteStub quotes;
    private final QuoteBroker broker;
    private final PushGatewayStub push;
    private final MessageGatewayStub gateway;
    private final GoogleStub google = new GoogleStub();
    private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(1, r -> {
        Thread t = new Thread(r, "stub-timer");
        t.setDaemon(true);
        return t;
    });

    private StubServer() throws Exception {
        Path dir = Paths.get(System.getProperty("stubs.dir", "stubs"));
        Path data = dir.resolve("data");
        login = new LoginStub(data.resolve("accounts.txt"));
        quotes = new QuoteStub(data.resolve("markets.json"), login, QUOTE_HOST, MQTT_HOST);
        push = new PushGatewayStub(data, login);
        gateway = new MessageGatewayStub(login, quotes);
        broker = new QuoteBroker(quotes, timer);

        InetAddress address;
        try {
            address = InetAddress.getByName(MQTT_HOST);
        } catch (Exception e) {
            address = InetAddress.getByName("127.0.0.1");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("tls/server.p12"))) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 50);
        for (HttpServer s : new HttpServer[]{https, http}) {
            s.createContext("/", this::route);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-http");
                t.setDaemon(true);
                return t;
            }));
            s.start();
        }
        broker.start(address.getHostAddress(), 1884, kmf);
        long every = Long.getLong("stubs.move.ms", 5000);
        timer.scheduleWithFixedDelay(this::movePrices, every, every, TimeUnit.MILLISECONDS);
        System.out.println("stub server on " + address.getHostAddress() + " (443, 80, MQTT/TLS 1884)");
    }

    /** Starts the server once per JVM (class loader) and returns it. */
    public static synchronized StubServer start() {
        if (instance == null) {
            try {
                instance = new StubServer();
            } catch (Exception e) {
                throw new IllegalStateException("stub server did not start", e);
            }
        }
        return instance;
    }

    private void route(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            HttpHandler h;
            switch (path) {
                case "/ap2005/ca_login.php": h = e -> login.handle(e, QUOTE_HOST); break;
                case "/SubManagerPreCheck/":
                case "/SubManagerPreCheck": h = quotes::precheck; break;
                case "/Query/WebInfo.aspx": h = quotes::webInfo; break;
                case "/info/Query.aspx": h = quotes::snapshot; break;
                case "/AppGW/PushMsg/QueryData": h = e -> push.queryData(e, quotes); break;
                case "/AppGW/PushMsg/SetPushOption": h = push::setPushOption; break;
                case "/AppGW/SetData/SetData": h = push::setData; break;
                case "/GatewayASHX.ashx": h = gateway::handle; break;
                case "/o/oauth2/v2/auth": h = google::authorize; break;
                case "/oauth2/v4/token": h = google::token; break;
                case "/calendar/v3/calendars/primary/events": h = google::events; break;
                default: h = e -> Http.reply(e, 404, "text/plain", "not found: " + path, java.nio.charset.StandardCharsets.UTF_8);
            }
            h.handle(ex);
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                Http.reply(ex, 500, "text/plain", String.valueOf(t), java.nio.charset.StandardCharsets.UTF_8);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    /** Moves every price one bounded step now, marks crossed price alerts and pushes S_36 to subscribers. */
    public void movePrices() {
        quotes.move();
        gateway.check();
        broker.pushQuotes();
    }

    /** Current price of a contract symbol (e.g. "ES" + yyMM), NaN when unknown. */
    public double price(String symbol) {
        synchronized (quotes) {
            QuoteStub.Product p = quotes.find(symbol);
            return p == null ? Double.NaN : p.price();
        }
    }

    /** Symbols of every contract the quote feed serves, in data-file order. */
    public List<String> symbols() {
        List<String> list = new ArrayList<>();
        for (List<QuoteStub.Product> l : quotes.products.values()) for (QuoteStub.Product p : l) list.add(p.symbol);
        return list;
    }

    /** The price alerts of a user, each a copy of its list fields (SeqNo, TriggerPrice, TouchTime, ...). */
    public List<Map<String, String>> priceAlerts(String user) {
        List<Map<String, String>> list = new ArrayList<>();
        synchronized (gateway) {
            for (Map<String, String> a : gateway.alerts) if (a.get("UserID").equals(user)) list.add(new java.util.LinkedHashMap<>(a));
        }
        return list;
    }

    /** Push bitmask stored through SetPushOption, null when never set. */
    public Integer pushOption(String user) {
        return push.pushSettings.get(user);
    }

    /** Notices stored through SetData, each "user,DType,QFlag,DUnique". */
    public List<String> notices() {
        return new ArrayList<>(push.notices);
    }

    /** Events stored through the Google calendar endpoint, each the JSON text returned. */
    public List<String> googleEvents() {
        return new ArrayList<>(google.events);
    }

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }
}
