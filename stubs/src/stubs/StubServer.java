package stubs;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the broker's servers (skeleton; being filled in).
 */
public final class StubServer {
    public static final String DEMO_ID = "A123456789";
    public static final String DEMO_PW = "demo1234";

    private static StubServer instance;

    public static synchronized StubServer start() {
        if (instance == null) instance = new StubServer();
        return instance;
    }

    /** Moves every price one bounded step now and pushes S_36 to subscribers. */
    public void movePrices() {
    }

    /** Current price of a product symbol (T13 code), NaN when unknown. */
    public double price(String symbol) {
        return Double.NaN;
    }

    /** Price alerts of an account (each a map of the stored fields). */
    public List<Map<String, String>> priceAlerts(String user) {
        return Collections.emptyList();
    }

    /** Stored push bitmask of an account, null when never set. */
    public String pushOption(String user) {
        return null;
    }

    /** Events stored through the Google calendar endpoint (each the JSON text returned). */
    public List<String> googleEvents() {
        return Collections.emptyList();
    }

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }
}
