/*
 * End-to-end Robolectric tests that start a StubServer and drive request_center through the
 * precheck connection, the exchange query, a product download and a realtime subscription. Results
 * are only observed through local broadcasts that the receiver registered in setUp appends to
 * received. Each step waits with AppHost.waitFor for its broadcast before the next call, because
 * every lookup needs data the previous step filled: the exchange needs MsgSolaceExchangesDone and
 * the product needs MsgSolaceQuoteDone. Streamed prices are compared with the stub's current price
 * both before and after movePrices.
 */
package com.velrilio.solacelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velrilio.solacelib.include.QuoteData.MarketSnapshot;
import com.velrilio.solacelib.market.Exchange;
import com.velrilio.solacelib.market.Product;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.AppHost;
import stubs.StubServer;

/** The quote library end to end against the stub quote servers: precheck, MQTT, queries, quotes. */
@RunWith(RobolectricTestRunner.class)
public class QuoteServerTest {
    /**
     * Intents in arrival order; count scans all of them and lastQuote scans from the end.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        // The host is prepared before the receiver is registered with the application.
        AppHost.setUp();
        // One filter covers the four actions the tests wait on.
        IntentFilter filter = new IntentFilter("MsgSolaceConnect");
        filter.addAction("MsgSolaceExchangesDone");
        filter.addAction("MsgSolaceQuoteDone");
        filter.addAction("MsgRealtimeQuote");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /**
     * Counts every received broadcast with the given action, however many arrive for the same
     * event.
     */
    private int count(String action) {
        int n = 0;
        for (Intent i : received) if (i.getAction().equals(action)) n++;
        return n;
    }

    /** The deal price of the latest MsgRealtimeQuote for the symbol, NaN when none came. */
    private double lastQuote(String symbol) {
        // A backward scan makes the most recent matching quote win.
        for (int k = received.size() - 1; k >= 0; k--) {
            Intent i = received.get(k);
            Product p = i.getParcelableExtra("Product");
            // Both the action and a non-null Product with the same symbol must match before the
            // QuoteData extra is read.
            if (i.getAction().equals("MsgRealtimeQuote") && p != null && symbol.equals(p.getSymbol())) {
                MarketSnapshot q = (MarketSnapshot) i.getSerializableExtra("QuoteData");
                return q.getField(QuoteColumn.qcDealPrice).getValue();
            }
        }
        // NaN compares unequal to every value, so the waitFor conditions using == stay false until
        // a matching quote has arrived.
        return Double.NaN;
    }

    @Test
    public void connectsQueriesAndStreamsTheServersPrices() {
        Context app = RuntimeEnvironment.getApplication();
        StubServer server = StubServer.start();
        QuoteWarehouse.getInstance(app);
        request_center center = request_center.getInstance(app);
        // The failure callback fails the test, so a rejected precheck shows up at once rather than
        // as a 30 s timeout.
        center.connectWithPreCheck(app, StubServer.DEMO_ID, StubServer.DEMO_PW, "1.0",
                "https://quote.broker.example/SubManagerPreCheck/", "CTW", "https://quote.broker.example",
                false, false, true, () -> fail("precheck failed"));
        assertTrue(AppHost.waitFor(() -> count("MsgSolaceConnect") > 0, 30000));

        center.queryExchangeList();
        assertTrue(AppHost.waitFor(() -> count("MsgSolaceExchangesDone") > 0, 20000));
        // getInstance is passed null here, after the earlier getInstance(app) call, and the result
        // is expected to hold the exchange listed by the stub.
        Exchange exchange = QuoteWarehouse.getInstance(null).getExchangeByType("11", MarketType.mtNone);
        assertNotNull(exchange);

        center.downloadMarketProducts("11");
        assertTrue(AppHost.waitFor(() -> count("MsgSolaceQuoteDone") > 0, 20000));
        // The first symbol the stub serves.
        String symbol = server.symbols().get(0);
        Product product = exchange.getProduct(symbol);
        assertNotNull(product);

        ArrayList<Product> list = new ArrayList<>();
        list.add(product);
        // A fresh page number from the center is passed with the subscription.
        center.subscribeRealTimeQuote(list, center.nextPageNo(), true);
        // Waits until a streamed deal price equals the stub's price exactly.
        assertTrue(AppHost.waitFor(() -> lastQuote(symbol) == server.price(symbol), 30000));

        double before = lastQuote(symbol);
        // The stub changes its prices, so the next quotes must carry new values.
        server.movePrices();
        assertTrue(AppHost.waitFor(() -> lastQuote(symbol) == server.price(symbol), 20000));
        // With delta 0 both checks are exact: the price changed, and it now matches the stub.
        assertNotEquals(before, lastQuote(symbol), 0);
        assertEquals(server.price(symbol), lastQuote(symbol), 0);
    }

    /** Form characters in a password reach the precheck whole, so the quotes connect. */
    @Test
    public void precheckSendsAPasswordWithFormCharactersWhole() {
        Context app = RuntimeEnvironment.getApplication();
        StubServer.start();
        QuoteWarehouse.getInstance(app);
        // The password holds +, &, =, a space and %, each of which means something in a
        // form-encoded body; the test only passes if the connect broadcast still arrives.
        request_center.getInstance(app).connectWithPreCheck(app, "demo03", "pw+1&2=3 x%", "1.0",
                "https://quote.broker.example/SubManagerPreCheck/", "CTW", "https://quote.broker.example",
                false, false, true, () -> fail("precheck failed"));
        assertTrue(AppHost.waitFor(() -> count("MsgSolaceConnect") > 0, 30000));
    }
}
