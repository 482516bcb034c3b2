/*
 * Robolectric tests of QuoteWarehouse, request_center and ReplyWarehouse that use no network. JSON
 * replies are passed by reflection to the center's private handlers, and binary frames built by
 * s35, s36 and head go to dispatchMessage; outcomes are read from local broadcasts collected in
 * received or from private fields. setUp nulls the singletons and the LocalBroadcastManager
 * instance so each test starts with fresh objects. Products can only be filed after the exchange
 * list has been handled, so loadProducts does both in that order, then seeds productCache so
 * frames on a product's S_35 and S_36 topics resolve to it. After each step, idle runs the
 * main-thread work where broadcasts are delivered.
 */
package com.velrilio.solacelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velrilio.solacelib.include.QuoteData.MarketSnapshot;
import com.velrilio.solacelib.include.QuoteData.ProductData;
import com.velrilio.solacelib.market.Exchange;
import com.velrilio.solacelib.market.ForeignProduct;
import com.velrilio.solacelib.market.Product;
import com.velrilio.solacelib.market.StockDetail;
import com.velrilio.solacelib.reply.OrderChain;
import com.velrilio.solacelib.reply.OrderReply;
import com.velrilio.solacelib.reply.OrderReplySnapshot;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AppHost;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

/**
 * The quote library without a server: WebInfo replies go through request_center's own reply
 * handlers, MQTT frames through QuoteWarehouse.dispatchMessage, results arrive as local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class QuoteWarehouseTest {

    /**
     * Four exchange records: the tests expect 5 to be kept as a simple future exchange, 79 and 6
     * to be absent, and 11 to accept a product download.
     */
    private static final String EXCHANGES = "{\"RCode\":\"M000\",\"Status\":\"\",\"Results\":["
            + "{\"T1\":\"1\",\"T2\":\"5\",\"T3\":\"CME\",\"T4\":\"1\",\"T5\":\"CME\",\"T8\":\"0\"},"
            + "{\"T1\":\"1\",\"T2\":\"11\",\"T3\":\"TW\",\"T4\":\"1\",\"T5\":\"TW\",\"T8\":\"0\"},"
            + "{\"T1\":\"1\",\"T2\":\"79\",\"T3\":\"X\",\"T4\":\"1\",\"T5\":\"X\",\"T8\":\"0\"},"
            + "{\"T1\":\"1\",\"T2\":\"6\",\"T3\":\"SGX\",\"T4\":\"0\",\"T5\":\"SGX\",\"T8\":\"1\"}]}";
    // ESZ6: 2 decimals, divisor 1. ZBZ6: 0 decimals, divisor 32, fraction display (T147 1).
    private static final String PRODUCTS = "{\"RCode\":\"M000\",\"Status\":\"\",\"Results\":[{\"M\":\"5\",\"Count\":2,\"Data\":["
            + "{\"T1\":\"12\",\"T2\":\"ESZ6\",\"T3\":\"ES2612\",\"T5\":\"450000\",\"T6\":\"2\",\"T10\":\"1\",\"T12\":\"CME\","
            + "\"T13\":\"ES\",\"T101\":\"1\",\"T120\":\"ES\",\"T127\":\"202612\",\"T132\":\"ES\",\"T146\":\"3\",\"T147\":\"0\"},"
            + "{\"T1\":\"13\",\"T2\":\"ZBZ6\",\"T3\":\"ZB2612\",\"T5\":\"3200\",\"T6\":\"0\",\"T10\":\"32\",\"T12\":\"CBT\","
            + "\"T13\":\"ZB\",\"T101\":\"1\",\"T120\":\"ZB\",\"T127\":\"202612\",\"T132\":\"ZB\",\"T146\":\"3\",\"T147\":\"1\"}]}]}";

    /**
     * Broadcasts in arrival order; count and last both scan the whole list.
     */
    private final List<Intent> received = new ArrayList<>();
    private QuoteWarehouse warehouse;
    private request_center center;

    @Before
    public void setUp() throws Exception {
        // With the static instances nulled, getInstance builds new objects, and receivers from
        // earlier tests no longer get this test's broadcasts.
        setStatic(QuoteWarehouse.class, "instance");
        setStatic(request_center.class, "instance");
        setStatic(LocalBroadcastManager.class, "mInstance");
        Application app = RuntimeEnvironment.getApplication();
        warehouse = QuoteWarehouse.getInstance(app);
        center = request_center.getInstance(app);
        IntentFilter filter = new IntentFilter();
        // Every action that any test counts or reads.
        for (String a : new String[]{"MsgSolaceExchangesDone", "MsgSolaceQuoteDone", "MsgSolaceError",
                "MsgInitialQuote", "MsgRealtimeQuote", "MsgSolaceReplyMarketReady"}) filter.addAction(a);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // As connectWithPreCheck sets them for the app (Centers): only simple exchanges.
        warehouse.setFilters(false, false, true);
    }

    @Test
    public void exchangeListReplyFillsExchanges() throws Exception {
        // The handler's broadcasts are delivered by the idle inside reply, so the count below sees
        // them.
        reply("handleExchangeList", EXCHANGES);
        Exchange cme = warehouse.getExchange("5");
        assertNotNull(cme);
        assertTrue(cme.isSimple());
        assertEquals(MarketType.mtFuture, cme.getMarketType());
        assertNull(warehouse.getExchange("79"));   // always skipped
        assertNull(warehouse.getExchange("6"));    // simple stock exchanges are not kept
        // Exactly one done broadcast and no error for a single reply.
        assertEquals(1, count("MsgSolaceExchangesDone"));
        assertEquals(0, count("MsgSolaceError"));
    }

    @Test
    public void productListReplyFillsProducts() throws Exception {
        // The exchange list must be handled first so that market 5 exists to take the products.
        loadProducts();
        Product es = warehouse.getProductByKey("5", "ESZ6");
        assertNotNull(es);
        assertEquals("M5/ES/ESZ6", es.getTopic());
        assertEquals(2, es.getDecimals());
        // The same object is returned by symbol and by its T1 position, 12.
        assertSame(es, warehouse.getProductByPosition("5", 12));
        assertSame(es, warehouse.getProductByKey("5", "ES2612")); // base code + year code tail
        assertTrue(warehouse.getExchange("5").getProducts().contains(es));
        // ZBZ6 carries T10 32, which becomes its divisor.
        assertEquals(32, warehouse.getProductByKey("5", "ZBZ6").getDivisor());
        Intent done = last("MsgSolaceQuoteDone");
        assertEquals("5", done.getStringExtra("market"));
        assertEquals(0, count("MsgSolaceError"));
    }

    @Test
    public void parallelMarketDownloadsFileEveryRestrictedContract() throws Exception {
        // Exchanges first, so both market 5 and market 11 exist.
        reply("handleExchangeList", EXCHANGES);
        // the two downloads check for the session's category at the same time, as parallel
        // downloads can, until one check is made to wait alone (a filing that keeps the other out)
        Field filing = QuoteWarehouse.class.getDeclaredField("sortedCategories");
        filing.setAccessible(true);
        // The swapped-in TreeMap makes containsKey wait at a two-party barrier for up to a second;
        // if both threads check at once they meet and both see the key as missing. When one thread
        // waits alone the barrier times out and breaks, after which isBroken is true and every
        // later call passes straight through.
        filing.set(warehouse, new TreeMap<String, Object>() {
            final CyclicBarrier meet = new CyclicBarrier(2);

            @Override
            public boolean containsKey(Object key) {
                boolean found = super.containsKey(key);
                try {
                    if (!meet.isBroken()) meet.await(1, TimeUnit.SECONDS);
                } catch (Exception alone) {
                    // the other download is kept out: no more meetings
                }
                return found;
            }
        });
        // handleProductQuotes takes the market id and the JSON body.
        Method handle = request_center.class.getDeclaredMethod("handleProductQuotes", String.class, String.class);
        handle.setAccessible(true);
        List<Thread> downloads = new ArrayList<>();
        // Ten products per market, codes P5X0 to P5X9 and P11X0 to P11X9, all with T146 2.
        for (String market : new String[]{"5", "11"}) {
            StringBuilder data = new StringBuilder();
            for (int i = 0; i < 10; i++) {
                String code = "P" + market + "X" + i;
                // The first record has no leading comma, so the Data array stays valid JSON.
                data.append(i == 0 ? "" : ",").append("{\"T1\":\"").append(i).append("\",\"T2\":\"").append(code)
                        .append("Z6\",\"T5\":\"100\",\"T6\":\"0\",\"T10\":\"1\",\"T13\":\"").append(code)
                        .append("\",\"T101\":\"1\",\"T127\":\"202612\",\"T132\":\"").append(code).append("\",\"T146\":\"2\"}");
            }
            String json = "{\"RCode\":\"M000\",\"Status\":\"\",\"Results\":[{\"M\":\"" + market + "\",\"Data\":[" + data + "]}]}";
            // Each market is handled on its own thread so the two filings can overlap.
            Thread t = new Thread(() -> {
                try {
                    handle.invoke(center, market, json);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            t.start();
            downloads.add(t);
        }
        // Joining both threads before idle ensures their broadcasts are queued before the main
        // looper runs.
        for (Thread t : downloads) t.join();
        idle();
        assertEquals(2, count("MsgSolaceQuoteDone"));
        // One shared category holding all 20 contracts means neither download lost its products to
        // the other.
        assertEquals(1, warehouse.getCategories().size());
        assertEquals(20, warehouse.getCategories().get(0).getContracts().size());
    }

    @Test
    public void s35FrameGivesInitialQuote() throws Exception {
        // With decimals 2, H +452050 is 4520.50, L -1250 is -12.50, and T -999999 is the empty
        // value.
        Product es = loadProducts().get("ESZ6");
        dispatch(s35(2, 'H', '+', 452050, 'L', '-', 1250, 'T', '-', 999999), es.getTopic() + "/S_35");
        Intent i = last("MsgInitialQuote");
        assertSame(es, i.getParcelableExtra("Product"));
        assertTrue(i.getBooleanExtra("PriceUpdate", false));
        assertNotNull(i.getSerializableExtra("QuoteData"));
        // 452050 / 10^2 = 4520.50.
        assertEquals("4520.50", es.buildQuoteItem(QuoteColumn.qcHigh).getText());
        assertEquals("-12.50", es.buildQuoteItem(QuoteColumn.qcLow).getText());   // '-' sign
        assertEquals("--", es.buildQuoteItem(QuoteColumn.qcOpen).getText());       // '-' 999999 = empty
    }

    @Test
    public void s36FrameGivesRealtimeQuote() throws Exception {
        Product es = loadProducts().get("ESZ6");
        String topic = es.getTopic() + "/S_36";
        // Deal +452075 is 4520.75, the bid 'M' shows as market price, and ask +452100 is 4521.00,
        // all divided by 10^2.
        dispatch(s36(2, '+', 452075, 'M', 0, '+', 452100), topic);
        Intent i = last("MsgRealtimeQuote");
        assertSame(es, i.getParcelableExtra("Product"));
        MarketSnapshot q = (MarketSnapshot) i.getSerializableExtra("QuoteData");
        assertEquals(4520.75, q.getField(QuoteColumn.qcDealPrice).getValue(), 1e-9);
        assertEquals("市價", q.getField(QuoteColumn.qcBuyPrice).getText());            // 'M' = market price
        assertEquals("4521.00", q.getField(QuoteColumn.qcSellPrice).getText());
        // A later empty (999999) ask keeps the last real one; a negative deal keeps its sign.
        dispatch(s36(2, '-', 125, '+', 452000, '-', 999999), topic);
        // q is the snapshot from the first broadcast, so the test expects the warehouse to update
        // that same object in place: -125 / 100 = -1.25.
        assertEquals(-1.25, q.getField(QuoteColumn.qcDealPrice).getValue(), 1e-9);
        // The ask stays 4521.0 from the first frame.
        assertEquals(4521.0, q.getField(QuoteColumn.qcSellPrice).getValue(), 1e-9);
        assertEquals(2, count("MsgRealtimeQuote"));
        assertEquals(0, count("MsgSolaceError"));
    }

    @Test
    public void subscribeDoneFrameGivesExchangesDone() {
        // The frame is the two leading bytes, the topic text, and one trailing flag byte.
        byte[] topic = "M/S_01".getBytes(StandardCharsets.US_ASCII);
        byte[] frame = new byte[topic.length + 3];
        frame[0] = 0x1b;
        frame[1] = 0x07;
        System.arraycopy(topic, 0, frame, 2, topic.length);
        frame[frame.length - 1] = 0x00;       // not done yet: ignored
        // The topic argument is empty; only the frame's own bytes are used.
        dispatch(frame, "");
        assertEquals(0, count("MsgSolaceExchangesDone"));
        // The same frame with the last byte set to 1 now produces the broadcast.
        frame[frame.length - 1] = 0x01;
        dispatch(frame, "");
        assertEquals(1, count("MsgSolaceExchangesDone"));
    }

    @Test
    public void divisorAndFractionRules() throws Exception {
        HashMap<String, Product> p = loadProducts();
        Product zb = p.get("ZBZ6");
        // S_35 divides by 10^decimals, then by the divisor; fraction display in 1/32.
        dispatch(s35(0, 'H', '+', 3240), zb.getTopic() + "/S_35");
        assertEquals("101'08", zb.buildQuoteItem(QuoteColumn.qcHigh).getText());
        // S_36 divides by a divisor of 4 or more.
        dispatch(s36(0, '+', 3240, '+', 3232, '+', 3248), zb.getTopic() + "/S_36");
        MarketSnapshot q = warehouse.getQuoteData(zb);
        assertEquals("101'08", q.getField(QuoteColumn.qcDealPrice).getText());
        assertEquals(101.0, q.getField(QuoteColumn.qcBuyPrice).getValue(), 1e-9);
        // Formatting and parsing agree, with the special values.
        assertEquals(101.25, zb.parsePrice("101'08"), 1e-9);
        // 999999 round-trips through the market-price text.
        assertEquals("市價", zb.formatPrice(999999));
        assertEquals(999999, zb.parsePrice("市價"), 0);
        Product es = p.get("ESZ6");
        // Zero and -999999 both format as the empty marker.
        assertEquals("--", es.formatPrice(0));
        assertEquals("--", es.formatPrice(-999999));
        // T5 450000 with 2 decimals is 4500.00.
        assertEquals("4500.00", es.formatPrice(es.getLastPrice()));   // T5 in raw units
    }

    @Test
    public void pricesQuantitiesAndProductsComeOutWhole() throws Exception {
        HashMap<String, Product> p = loadProducts();
        Product zb = p.get("ZBZ6");
        // negative fraction prices parse back to what formatPrice gave
        assertEquals(-101.25, zb.parsePrice(zb.formatPrice(-101.25)), 1e-9);
        assertEquals(-0.25, zb.parsePrice(zb.formatPrice(-0.25)), 1e-9);
        // a stock quantity over a unit of 3
        StockDetail stock = new StockDetail();
        set(stock, Product.class, "marketId", "4");
        set(stock, StockDetail.class, "category2", 3);
        MarketSnapshot q = new MarketSnapshot();
        q.bindProduct(stock);
        set(q, MarketSnapshot.class, "buyQty", 10);
        set(q, MarketSnapshot.class, "sellQty", 20);
        assertEquals(10 / 3.0, q.getField(QuoteColumn.qcBuyQty).getValue(), 1e-9);
        assertEquals(20 / 3.0, q.getField(QuoteColumn.qcSellQty).getValue(), 1e-9);
        // scaling 1.15 by 10^2
        ForeignProduct option = new ForeignProduct();
        set(option, Product.class, "extraShort", (short) 2);
        // 1.15 * 100 in double arithmetic is 114.99999999999999, yet the expected string is
        // exactly 115.
        assertEquals("115", option.toScaledString(1.15));
        // a map-built product divides its last price by tag 10
        HashMap<String, String> map = new HashMap<>();
        // Tag 5 is 3200 and tag 10 is 32, so the last price is 3200 / 32 = 100.
        String[] tags = {"2", "ZB", "3", "ZB", "5", "3200", "6", "0", "8", "0830", "9", "1300", "10", "32"};
        for (int i = 0; i < tags.length; i += 2) map.put(tags[i], tags[i + 1]);
        assertEquals(100, new Product(map, "5").getLastPrice(), 1e-9);
        // a non-numeric type code still leaves the rest of the record
        ProductData.Data data = new ProductData.Data();
        data.T1 = "1";
        data.T2 = "X1";
        data.T13 = "X";
        // T101 is not a number; topic and base code must still come from the other tags.
        data.T101 = "A";
        data.T120 = "XB";
        Product x = new Product(data, "5");
        assertEquals("M5/X/X1", x.getTopic());
        assertEquals("XB", x.getBaseCode());
    }

    @Test
    public void spreadsWithAnEmptyExtraCodeAreAllFiled() throws Exception {
        reply("handleExchangeList", EXCHANGES);
        // Spread template with an empty T134; the two records differ only in T1, codes and T127.
        String spread = "{\"T1\":\"%s\",\"T2\":\"SP%s\",\"T3\":\"SP%s\",\"T5\":\"100\",\"T6\":\"0\",\"T10\":\"1\",\"T13\":\"SP\","
                + "\"T101\":\"1\",\"T127\":\"%s\",\"T132\":\"SP\",\"T133\":\"1\",\"T134\":\"\",\"T146\":\"3\"}";
        Method m = request_center.class.getDeclaredMethod("handleProductQuotes", String.class, String.class);
        m.setAccessible(true);
        m.invoke(center, "5", "{\"RCode\":\"M000\",\"Status\":\"\",\"Results\":[{\"M\":\"5\",\"Data\":["
                + String.format(spread, "1", "A", "A", "202612") + "," + String.format(spread, "2", "B", "B", "202703") + "]}]}");
        idle();
        // spreadsByUnderlying maps a market to an inner map, and market 5 must end with both
        // spreads.
        assertEquals(2, ((Map<?, ?>) ((Map<?, ?>) get(warehouse, "spreadsByUnderlying")).get("5")).size());
    }

    @Test
    public void replyMarketsAndOrderChains() throws Exception {
        // A fresh ReplyWarehouse on the application, fed frames directly.
        ReplyWarehouse replies = new ReplyWarehouse(RuntimeEnvironment.getApplication());
        // R5 done without a status 1 first, then R1-R3 done and R4 running, then done
        int[][] statuses = {{5, 2}, {1, 2}, {2, 2}, {3, 2}, {4, 1}, {4, 2}};
        // Each pair is written into byte 4 and byte 7 of an otherwise fixed 8-byte frame; only one
        // ready broadcast may result from the whole sequence.
        for (int[] st : statuses) replies.dispatch(new MqttMessage(new byte[]{0x1b, 0x03, 0, 0, (byte) st[0], 0, 0, (byte) st[1]}));
        idle();
        assertEquals(1, count("MsgSolaceReplyMarketReady"));

        assertNotNull(String.valueOf(new OrderReplySnapshot()));
        // 5 ordered, 2 filled, the other 3 reduced: finished
        OrderChain chain = new OrderChain();
        chain.addReply(orderReply("N", 5, 0));
        chain.addReply(orderReply("D", 0, 2));
        // The clone gets the next reply, and the unchanged toString of the original shows the two
        // do not share reply state.
        OrderChain copy = (OrderChain) chain.clone();
        String before = chain.toString();
        copy.addReply(orderReply("U", 3, 0));
        assertEquals(before, chain.toString());
        // The finished field is read by reflection from the copy after N 5, D 2 and U 3.
        assertEquals(true, get(copy, "finished"));
    }

    @Test
    public void pageTopicsAreCountedOnceAndReleasedWithThePage() throws Exception {
        // Loads ESZ6 under market 5, then handles a second exchange list that adds stock exchange
        // 13.
        Product es = loadProducts().get("ESZ6");
        reply("handleExchangeList", "{\"RCode\":\"M000\",\"Status\":\"\",\"Results\":["
                + "{\"T1\":\"0\",\"T2\":\"13\",\"T3\":\"TSE\",\"T4\":\"0\",\"T5\":\"TSE\",\"T8\":\"0\"}]}");
        // Commodity attributes for market 13, handled before its products are filed.
        warehouse.ingestCommodityAttr("13", new org.json.JSONObject("{\"T1\":\"1\",\"T2\":\"2\",\"T3\":\"S\"}"));
        Method m = request_center.class.getDeclaredMethod("handleProductQuotes", String.class, String.class);
        m.setAccessible(true);
        // Two stock products, 1101 and 1102, in market 13.
        m.invoke(center, "13", "{\"RCode\":\"M000\",\"Status\":\"\",\"Results\":[{\"M\":\"13\",\"Data\":["
                + "{\"T1\":\"1\",\"T2\":\"1101\",\"T3\":\"A\",\"T5\":\"100\",\"T6\":\"2\",\"T13\":\"S\",\"T101\":\"1\"},"
                + "{\"T1\":\"2\",\"T2\":\"1102\",\"T3\":\"B\",\"T5\":\"100\",\"T6\":\"2\",\"T13\":\"S\",\"T101\":\"1\"}]}]}");
        idle();
        // a connected client whose first subscribe waits for a second one, so the two quote threads
        // would update the page at the same time unless the center lets them in one by one
        CountDownLatch both = new CountDownLatch(2);
        set(center, request_center.class, "solaceDao", new SolaceClient(RuntimeEnvironment.getApplication()) {
            @Override
            public boolean isConnected() {
                return true;
            }

            @Override
            public void subscribe(Subscription subscription) {
                try {
                    both.countDown();
                    both.await(500, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            @Override
            void unsubscribe(String topic) {
            }
        });
        // topicRefCount maps topics to their counts; stockTopics maps page numbers to lists.
        Map<?, ?> refs = (Map<?, ?>) get(center, "topicRefCount");
        Map<?, ?> stocks = (Map<?, ?>) get(center, "stockTopics");
        int page = center.nextPageNo();
        ArrayList<Product> list = new ArrayList<>();
        list.add(es);
        list.add(warehouse.getProductByKey("13", "1101"));
        center.subscribeRealTimeQuote(list, page, true);    // a simple and a non-simple group
        // The subscription runs on other threads, so the map is polled for up to 5 s before the
        // exact assertion.
        AppHost.waitFor(() -> refs.size() == 5, 5000);
        assertEquals(5, refs.size());
        list.clear();
        list.add(warehouse.getProductByKey("13", "1102"));
        // A second call on the same page with false as the third argument; the page's stock list
        // must end with both stocks.
        center.subscribeRealTimeQuote(list, page, false);
        AppHost.waitFor(() -> stocks.get(page) != null && ((List<?>) stocks.get(page)).size() == 2, 5000);
        assertEquals(2, ((List<?>) stocks.get(page)).size());
        center.unsubscribePage(page);
        // Releasing the page must drop every topic count; the map's text is the failure message.
        assertTrue(refs.toString(), refs.isEmpty());
    }

    /**
     * Builds an order reply from tag/value pairs, with status at 1011, ordered quantity at 1040
     * and dealt quantity at 1041.
     */
    private static OrderReply orderReply(String status, int qty, int dealQty) {
        HashMap<String, String> f = new HashMap<>();
        String[] tags = {"1001", "TS", "1006", "STO", "1011", status, "1016", "0", "1021", "1",
                "1040", "" + qty, "1041", "" + dealQty, "1046", "093000", "1056", "10"};
        for (int i = 0; i < tags.length; i += 2) f.put(tags[i], tags[i + 1]);
        return new OrderReply(f);
    }

    // --- helpers ---

    private HashMap<String, Product> loadProducts() throws Exception {
        // Exchange list first, then market 5's products, then idle so the done broadcast is
        // delivered.
        reply("handleExchangeList", EXCHANGES);
        Method m = request_center.class.getDeclaredMethod("handleProductQuotes", String.class, String.class);
        m.setAccessible(true);
        m.invoke(center, "5", PRODUCTS);
        idle();
        // What subscribeRealTimeQuote records for a page once subscribed (needs a broker).
        Field f = request_center.class.getDeclaredField("productCache");
        f.setAccessible(true);
        @SuppressWarnings("unchecked")
        HashMap<String, Product> cache = (HashMap<String, Product>) f.get(center);
        HashMap<String, Product> bySymbol = new HashMap<>();
        for (String sym : new String[]{"ESZ6", "ZBZ6"}) {
            Product p = warehouse.getProductByKey("5", sym);
            // Both suffixes map to the same product, so frames on either topic reach it.
            cache.put(p.getTopic() + "/S_35", p);
            cache.put(p.getTopic() + "/S_36", p);
            bySymbol.put(sym, p);
        }
        return bySymbol;
    }

    /**
     * Invokes a one-argument private handler on the center, then runs queued broadcasts.
     */
    private void reply(String handler, String json) throws Exception {
        Method m = request_center.class.getDeclaredMethod(handler, String.class);
        m.setAccessible(true);
        m.invoke(center, json);
        idle();
    }

    /**
     * Wraps the frame as an MqttMessage, then delivers resulting broadcasts.
     */
    private void dispatch(byte[] frame, String topic) {
        warehouse.dispatchMessage(new MqttMessage(frame), topic);
        idle();
    }

    /** S_35: [5] decimals, [6] count, then 6-byte entries (type, sign, u32 LE) from 7. */
    private static byte[] s35(int decimals, Object... entries) {
        // Three arguments per entry: s35(2, 'H', '+', 452050) gives n = 1 and a 13-byte frame.
        int n = entries.length / 3;
        byte[] b = head(0x35, 7 + 6 * n);
        b[5] = (byte) decimals;
        b[6] = (byte) n;
        for (int i = 0; i < n; i++) {
            // Each entry argument is unboxed as a Character, then narrowed to one byte.
            b[7 + 6 * i] = (byte) (char) (Character) entries[3 * i];
            b[8 + 6 * i] = (byte) (char) (Character) entries[3 * i + 1];
            le(b, 9 + 6 * i, (Integer) entries[3 * i + 2], 4);
        }
        return b;
    }

    /** S_36: deal at 5, bid at 18, ask at 26 (direction + u32 LE), decimals at 49. */
    private static byte[] s36(int decimals, char dealDir, int deal, char bidDir, int bid, char askDir, int ask) {
        // A 50-byte frame, so index 49 for the decimals is its last byte.
        byte[] b = head(0x36, 50);
        b[5] = (byte) dealDir;
        le(b, 6, deal, 4);
        b[18] = (byte) bidDir;
        le(b, 19, bid, 4);
        b[26] = (byte) askDir;
        le(b, 27, ask, 4);
        // A fixed 3-byte value written at 42, the same in every frame.
        le(b, 42, 93005, 3);
        b[49] = (byte) decimals;
        return b;
    }

    /**
     * Allocates size bytes and fills the first five: 0x1b, the set byte, 5, and 12 as two
     * little-endian bytes at 3.
     */
    private static byte[] head(int set, int size) {
        byte[] b = new byte[size];
        b[0] = 0x1b;
        b[1] = (byte) set;
        b[2] = 5;
        le(b, 3, 12, 2);
        return b;
    }

    /**
     * Writes the low n bytes of v, least significant first: 452050 is 0x0006E5D2, so D2 E5 06 00.
     */
    private static void le(byte[] b, int off, long v, int n) {
        for (int i = 0; i < n; i++) b[off + i] = (byte) (v >> (8 * i));
    }

    private int count(String action) {
        int n = 0;
        for (Intent i : received) if (action.equals(i.getAction())) n++;
        return n;
    }

    /**
     * Returns the latest broadcast with the action and fails the test when none arrived.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent i : received) if (action.equals(i.getAction())) found = i;
        assertNotNull(action, found);
        return found;
    }

    /**
     * Runs everything queued on the main looper, which is where local broadcasts are delivered.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The declaring class is passed explicitly so fields declared on a superclass, such as
     * Product's on StockDetail, can be set.
     */
    private static void set(Object o, Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /**
     * Looks only at fields declared on the object's own runtime class, not on its superclasses.
     */
    private static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Sets a static field to null, used to drop a cached singleton.
     */
    private static void setStatic(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }
}
