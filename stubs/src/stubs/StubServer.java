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

    /** The server started by another Robolectric sandbox's copy of this class, or null. */
    private final Object running;

    /** A handle on the server another class loader (Robolectric sandbox) started: calls go to it. */
    private StubServer(Object running) {
        this.running = running;
        login = null;
        quotes = null;
        broker = null;
        push = null;
        gateway = null;
        timer.shutdown();
    }

    private Object forward(String name, Object... args) {
        try {
            for (java.lang.reflect.Method m : running.getClass().getMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length) return m.invoke(running, args);
            throw new NoSuchMethodException(name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private StubServer() throws Exception {
        running = null;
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

    /** Starts the server once per JVM and returns it (in another Robolectric sandbox, a handle on it). */
    public static StubServer start() {
        synchronized (System.class) {
            if (instance == null) {
                Object other = System.getProperties().get(StubServer.class.getName());
                try {
                    instance = other != null ? new StubServer(other) : new StubServer();
                } catch (Exception e) {
                    throw new IllegalStateException("stub server did not start (ports 443, 80 or 1884 busy? give another"
                            + " loopback address with -Dstubs.hosts, see README \"Stubs\")", e);
                }
                if (other == null) System.getProperties().put(StubServer.class.getName(), instance);
            }
            return instance;
        }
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
        if (running != null) {
            forward("movePrices");
            return;
        }
        quotes.move();
        gateway.check();
        broker.pushQuotes();
    }

    /** Current price of a contract symbol (e.g. "ES" + yyMM), NaN when unknown. */
    public double price(String symbol) {
        if (running != null) return (Double) forward("price", symbol);
        synchronized (quotes) {
            QuoteStub.Product p = quotes.find(symbol);
            return p == null ? Double.NaN : p.price();
        }
    }

    /** Symbols of every contract the quote feed serves, in data-file order. */
    @SuppressWarnings("unchecked")
    public List<String> symbols() {
        if (running != null) return (List<String>) forward("symbols");
        List<String> list = new ArrayList<>();
        for (List<QuoteStub.Product> l : quotes.products.values()) for (QuoteStub.Product p : l) list.add(p.symbol);
        return list;
    }

    /** The price alerts of a user, each a copy of its list fields (SeqNo, TriggerPrice, TouchTime, ...). */
    @SuppressWarnings("unchecked")
    public List<Map<String, String>> priceAlerts(String user) {
        if (running != null) return (List<Map<String, String>>) forward("priceAlerts", user);
        List<Map<String, String>> list = new ArrayList<>();
        synchronized (gateway) {
            for (Map<String, String> a : gateway.alerts) if (a.get("UserID").equals(user)) list.add(new java.util.LinkedHashMap<>(a));
        }
        return list;
    }

    /** Push bitmask stored through SetPushOption, null when never set. */
    public Integer pushOption(String user) {
        if (running != null) return (Integer) forward("pushOption", user);
        return push.pushSettings.get(user);
    }

    /** Notices stored through SetData, each "user,DType,QFlag,DUnique". */
    @SuppressWarnings("unchecked")
    public List<String> notices() {
        if (running != null) return (List<String>) forward("notices");
        return new ArrayList<>(push.notices);
    }

    /** Events stored through the Google calendar endpoint, each the JSON text returned. */
    @SuppressWarnings("unchecked")
    public List<String> googleEvents() {
        if (running != null) return (List<String>) forward("googleEvents");
        return new ArrayList<>(google.events);
    }

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }
}
