/*
 * Holds the market reference data and live quote state of the quote feed and reports changes to
 * the app as local broadcasts. Binary frames enter through dispatchMessage, which picks a handler
 * by the set code in byte 1. Handlers read fixed offsets or key=value records, build exchanges,
 * products, categories and option series, and file them in the lookup maps kept as fields. The
 * ingest and refresh methods feed the same maps from JSON and ProductData records. Quotes and
 * K-line bars are cached per market id and symbol, and clearing frames reset them. Exchanges have
 * to be loaded before their categories and products, because those are looked up by market index.
 */
package com.velrilio.solacelib;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velrilio.solacelib.include.QuoteData.DepthData;
import com.velrilio.solacelib.include.QuoteData.MarketSnapshot;
import com.velrilio.solacelib.include.QuoteData.ProductData;
import com.velrilio.solacelib.include.QuoteData.QuoteSnapshot;
import com.velrilio.solacelib.include.QuoteData.TradeData;
import com.velrilio.solacelib.market.ContractEntry;
import com.velrilio.solacelib.market.Exchange;
import com.velrilio.solacelib.market.ForeignProduct;
import com.velrilio.solacelib.market.Product;
import com.velrilio.solacelib.market.ProductCatalog;
import com.velrilio.solacelib.market.ProductCategory;
import com.velrilio.solacelib.market.StockDetail;
import com.velrilio.solacelib.market.ValueParser;
import com.velrilio.solacelib.market.ValueUtils;
import com.velrilio.solacelib.stock.listener.DailyLimitCount;
import com.velrilio.solacelib.stock.listener.PriceListener;
import com.velrilio.solacelib.stock.listener.TradeListener;

import org.eclipse.paho.client.mqttv3.MqttMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import timber.log.Timber;

/**
 * Apart from one synchronized block around sortedCategories in ingestProductData, the maps below
 * are plain collections with no locking.
 */
public class QuoteWarehouse {

    /**
     * Shared instance, created lazily by getInstance. The constructor is public too, so a
     * warehouse built directly is a separate object from this one.
     */
    private static QuoteWarehouse instance = null;
    /**
     * Enable flags keyed by exchange number and read by isEnabled. A null map or a missing number
     * reads as false.
     */
    private HashMap<String, Boolean> enabledByKey;
    /**
     * Default Timber tag for this class's log lines; several handlers log under their own tags
     * instead.
     */
    private String tag = "solace";
    private Context context;
    /**
     * Local broadcaster used for most Intents sent here. handleServerTime and the error path of
     * handleMarketStatus fetch a broadcaster again from the context.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Exchange lists by market type. The futures list also holds simple index exchanges, as routed
     * by handleMarketList and ingestExchangeJson, and the stock list is re-sorted by keyComparator
     * on each add.
     */
    private ArrayList<Exchange> futureExchanges;
    private ArrayList<Exchange> optionExchanges;
    private ArrayList<Exchange> stockExchanges;
    /**
     * Filter flags read by ingestExchangeJson when it decides which JSON exchanges to keep. The
     * constructor enables only the first group, and setFilters changes the flags for later calls.
     */
    private boolean indexEnabled;
    private boolean secondGroupEnabled;
    private boolean firstGroupEnabled;
    // Exchange cache
    private HashMap<String, Exchange> futureByKey;
    /**
     * Together with futureByKey above, these map an exchange's index string, which is the market
     * index carried in frames, to the exchange. getExchangeByType searches them.
     */
    private HashMap<String, Exchange> optionByKey;
    private HashMap<String, Exchange> stockByKey;
    /**
     * Exchanges keyed by exchange number. Product extra codes are added to the future and option
     * maps as well, so one exchange can sit under several codes. findExchange and
     * getCommodityByExchange read these maps.
     */
    private HashMap<String, Exchange> futureByCode;
    private HashMap<String, Exchange> optionByCode;
    private HashMap<String, Exchange> stockByCode;
    /**
     * Holds an exchange for an extra code that the primary map already gives to an exchange with a
     * different number. findExchange falls back here when the primary lookup misses.
     */
    private HashMap<String, Exchange> futureAltByCode;
    private HashMap<String, Exchange> optionAltByCode;
    // Derivative contract cache
    private TreeMap<String, ProductCategory> sortedCategories;
    private HashMap<String, ProductCategory> categoryCache;
    /**
     * Option series catalogs keyed by name_yearCode, plus a baseCode_yearCode alias pointing at
     * the same catalog. getOrCreateSeries fills this map.
     */
    private HashMap<String, ProductCatalog> seriesByKey;

    /**
     * Quote snapshots keyed by marketId + "_" + symbol. The K-line maps and the handlers build the
     * same key.
     */
    private HashMap<String, MarketSnapshot> quoteDataByKey;
    private HashMap<String, TreeMap<Long, TradeData>> klineCache;
    /**
     * K-line bars per product, keyed like quoteDataByKey and ordered by bar time in milliseconds.
     * removeKlineCache drops a product's entry from both K-line maps.
     */
    private HashMap<String, TreeMap<Long, TradeData>> klineSeries;

    // Commodity cache
    private HashMap<String, HashMap<String, Product>> productsByMarket;      // key: marketId -> (symbol -> product)
    private HashMap<String, HashMap<Integer, Product>> productsByMarketIndex;// key: marketId -> (index -> product)
    /**
     * Products of non-simple exchanges keyed by symbol, plus local-name and "baseCode contractKey"
     * aliases for futures. getProductByNo reads this map.
     */
    private HashMap<String, Product> productsByNo;
    /**
     * Row tables with an outer key "exchangeName,productName,name" and an inner key of display
     * name. Each value is "index,categoryCode,symbol,symbol", with the last field -1 when the
     * product is not tradable. Insertion order is kept.
     */
    private LinkedHashMap<String, LinkedHashMap<String, String>> stockRows;
    private LinkedHashMap<String, LinkedHashMap<String, String>> futureRows;
    private LinkedHashMap<String, LinkedHashMap<String, String>> optionRows;
    /**
     * Sorts stockExchanges by index string with String.compareTo, so the order is lexical: "10"
     * comes before "9".
     */
    private Comparator<Exchange> keyComparator = (a, b) -> a.getIndex().compareTo(b.getIndex());
    /**
     * Tradable simple-exchange futures keyed by market id, each in a TreeMap ordered by the
     * comparator built in ingestProductData.
     */
    private LinkedHashMap<String, TreeMap<String, Product>> spreadsByUnderlying;

    /**
     * Allocates the caches empty and keeps the context for broadcasting. Nothing is loaded until
     * feed frames or ingest calls arrive.
     */
    public QuoteWarehouse(Context context) {
        this.context = context;
        broadcaster = LocalBroadcastManager.getInstance(context);
        firstGroupEnabled = true;
        secondGroupEnabled = false;
        indexEnabled = false;

        futureExchanges = new ArrayList<>();
        optionExchanges = new ArrayList<>();
        stockExchanges = new ArrayList<>();

        futureByKey = new HashMap<>();
        optionByKey = new HashMap<>();
        stockByKey = new HashMap<>();
        futureByCode = new HashMap<>();
        optionByCode = new HashMap<>();
        stockByCode = new HashMap<>();
        futureAltByCode = new HashMap<>();
        optionAltByCode = new HashMap<>();

        // Trade-session codes compare as integers, so "9" sorts before "10". If either key fails
        // to parse, compare returns 1, which places the key being inserted or sought after the key
        // it is compared with.
        sortedCategories = new TreeMap<>(new Comparator<String>() {
            @Override
            public int compare(String key1, String key2) {
                int num1 = 0, num2 = 0;
                try {
                    num1 = Integer.parseInt(key1);
                    num2 = Integer.parseInt(key2);
                } catch (Exception ignore) {
                    return 1;
                }
                return num1 - num2;
            }
        });

        categoryCache = new HashMap<>();
        seriesByKey = new HashMap<>();

        quoteDataByKey = new HashMap<>();
        klineCache = new HashMap<>();
        klineSeries = new HashMap<>();

        // Commodity cache
        productsByMarket = new HashMap<>();
        productsByMarketIndex = new HashMap<>();
        productsByNo = new HashMap<>();
        stockRows = new LinkedHashMap<>();
        futureRows = new LinkedHashMap<>();
        optionRows = new LinkedHashMap<>();
        spreadsByUnderlying = new LinkedHashMap<>();
    }

    /**
     * Returns the option series for a contract, creating it on first use, and adds the contract on
     * every call. For name "AB", year code "Y1" and base code "CD", both "AB_Y1" and "CD_Y1" point
     * at the same catalog. The alias is skipped when the base code is empty or gives the same key.
     */
    private ProductCatalog getOrCreateSeries(ForeignProduct foreign) {
        if (foreign == null) return null;
        String key = foreign.getName() + "_" + foreign.getYearCode();
        ProductCatalog series = seriesByKey.get(key);
        if (series == null) {
            series = new ProductCatalog();
            series.setContract(foreign, key);
        }
        series.addContract(foreign);
        seriesByKey.put(key, series);
        if (!(foreign.getBaseCode() == null) && !foreign.getBaseCode().equals("")) {
            String key2 = foreign.getBaseCode() + "_" + foreign.getYearCode();
            if (!key2.equals(key)) {
                seriesByKey.put(key2, series);
            }
        }
        return series;
    }

    /**
     * Builds the warehouse on the first call only. Later calls return that warehouse and ignore
     * the context argument, which is why other code here can pass null. Creation is not locked.
     */
    public static QuoteWarehouse getInstance(Context context) {
        if (instance == null) {
            Timber.tag("solace").d("quote_warehouse new Instance");
            instance = new QuoteWarehouse(context);
        }
        return instance;
    }

    /**
     * Files a futures row in futureRows under exchange name, product name and getDisplayName2.
     * Simple exchanges leave the category code empty, giving rows like "5,,S1,S1"; others look the
     * category up by type code. A later product with the same display name under the same key
     * replaces the earlier row.
     */
    private void recordFutureRow(ForeignProduct p, Exchange ex) {
        String key = ex.getName() + "," + p.getName() + "," + p.getDisplayName2();
        String hashKey = p.getDisplayName();
        String categoryCode = "";
        if (!ex.isSimple()) {
            categoryCode = ex.getCategory(p.getTypeCode()).getCode();
        }
        String row = "";
        if (p.getTradable()) {
            row = ex.getIndex() + "," + categoryCode + "," + p.getSymbol() + "," + p.getSymbol();
        } else {
            row = ex.getIndex() + "," + categoryCode + "," + p.getSymbol() + "," + "-1";
        }
        LinkedHashMap<String, String> item;
        if (futureRows.get(key) == null) {
            item = new LinkedHashMap<String, String>();
        } else {
            item = futureRows.get(key);
        }
        item.put(hashKey, row);
        futureRows.put(key, item);
    }

    /**
     * Builds the same row shape as recordFutureRow, but groups rows by the series group name and
     * uses the series code as the second field. It needs a non-null series; ingestProductData
     * ensures this by returning when getOrCreateSeries gives null.
     */
    private void recordOptionRow(ForeignProduct p, ProductCatalog series, Exchange ex) {
        String key = ex.getName() + "," + p.getName() + "," + series.getGroupName();
        String hashKey = p.getDisplayName();
        String row = "";
        if (p.getTradable()) {
            row = ex.getIndex() + "," + series.getCode() + "," + p.getSymbol() + "," + p.getSymbol();
        } else {
            row = ex.getIndex() + "," + series.getCode() + "," + p.getSymbol() + "," + "-1";
        }
        LinkedHashMap<String, String> item;
        if (optionRows.get(key) == null) {
            item = new LinkedHashMap<String, String>();
        } else {
            item = optionRows.get(key);
        }
        item.put(hashKey, row);
        optionRows.put(key, item);
    }

    /**
     * Stock row builder that leaves type codes "98" and "198" out of stockRows. The outer key
     * already contains the display name used as the inner key, so each outer entry holds a single
     * row, which is replaced if the same key comes again.
     */
    private void recordStockRow(Product p, Exchange exchange) {
        if (p == null || exchange == null) return;
        if (p.getTypeCode().equals("98") || p.getTypeCode().equals("198")) return;
        String key = exchange.getName() + "," + p.getName() + "," + p.getDisplayName();
        String hashKey = p.getDisplayName();
        ProductCategory category = exchange.getCategory(p.getTypeCode());
        String row = "";
        if (p.getTradable()) {
            row = exchange.getIndex() + "," + category.getCode() + "," + p
                    .getSymbol() + "," + p.getSymbol();
        } else {
            row = exchange.getIndex() + "," + category.getCode() + "," + p
                    .getSymbol() + "," + "-1";
        }
        LinkedHashMap<String, String> item;
        if (stockRows.get(key) == null) {
            item = new LinkedHashMap<>();
        } else {
            item = stockRows.get(key);
        }
        item.put(hashKey, row);
        stockRows.put(key, item);
    }

    /**
     * Inflates a GZIP payload. It refuses a declared length of zero or less and stops once the
     * running total passes that length. With a declared length of 100 the buffer is 100 bytes, and
     * if the stream yields 120 bytes, the read that lifts the total past 100 throws. The buffer
     * never exceeds 8192 bytes.
     */
    private static byte[] gunzip(byte[] contents, int newLength) throws IOException {
        if (newLength <= 0) {
            throw new IOException("Invalid decompressed length: " + newLength);
        }
        ByteArrayInputStream bis = new ByteArrayInputStream(contents);
        GZIPInputStream gis = new GZIPInputStream(bis);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[Math.min(newLength, 8192)];
        int len;
        long total = 0;
        while ((len = gis.read(buffer)) != -1) {
            total += len;
            if (total > newLength) {
                gis.close();
                bis.close();
                throw new IOException("Decompressed data exceeds declared length: " + newLength);
            }
            bos.write(buffer, 0, len);
        }
        gis.close();
        bis.close();
        return bos.toByteArray();
    }

    /**
     * Resets the per-product state of one exchange after clearing ends. Each product's snapshot is
     * cleared in place, so code holding that object sees it empty, and its K-line entries are
     * removed; then the exchange refreshes itself. Products with no snapshot still lose their
     * K-line data.
     */
    private void clearExchange(Exchange exchange) {
        if (exchange == null) return;
        // Get all products in this exchange
        ArrayList<Product> products = exchange.getProducts();
        for (Product product : products) {
            // Clear the cached quote data of the product
            String dataKey = product.getMarketId() + "_" + product.getSymbol();
            MarketSnapshot q = quoteDataByKey.get(dataKey);
            if (q != null) q.clear();
            // Drop the cached K-line data of the product
            removeKlineCache(product);
        }
        exchange.refresh();
    }

    /**
     * Registers a futures exchange, deduplicated by exchange number. A second exchange with the
     * same number replaces the first only when the stored route is sqsReuter and the new route is
     * sqsDMA: list slots matching both number and name are overwritten and both maps are
     * repointed. Any other duplicate returns before the maps are touched.
     */
    private void addFutureExchange(Exchange exchange) {
        if (exchange == null) return;
        // Deduplication check
        if (futureByCode.get(exchange.getNumber()) != null) {
            QuoteSource oldType = futureByCode.get(exchange.getNumber()).getRoute();
            QuoteSource newType = exchange.getRoute();
            if (oldType == QuoteSource.sqsReuter && newType == QuoteSource.sqsDMA) {
                Timber.tag(tag).d("取代");
                for (int i = 0; i < futureExchanges.size(); i++) {
                    Exchange excg = futureExchanges.get(i);
                    if (excg.getNumber().equals(exchange.getNumber()) && excg
                            .getName().equals(exchange.getName())) {
                        futureExchanges.set(i, exchange);
                    }
                }
            } else {
                return;
            }
        } else {
            futureExchanges.add(exchange);
        }
        futureByKey.put(exchange.getIndex(), exchange);
        futureByCode.put(exchange.getNumber(), exchange);
    }

    /**
     * Parses set 01. Byte 2 holds a record count that is used only for logging, and records of
     * key=value fields run from byte 3 to the end of the payload. Each record becomes an Exchange
     * routed by market type; index "79" is skipped, and market types not listed are left
     * unregistered.
     */
    private void handleMarketList(MqttMessage packet) {
        try {
            byte[] barray = packet.getPayload();
            int count = ValueParser.bytesToInt(new byte[]{barray[2]});
            Timber.tag(tag).d("[S_01]市場清單處理開始： " + "[count" + ":" + count + "]");
            int index = 3;
            // Records are split by separator bytes, not by the count. Fields end with 0x01 and a
            // record ends with 0x1e. The inner loop leaves index just past the 0x1e, so the next
            // outer pass starts at the next record.
            while (index < barray.length) {
                Byte value = barray[index];
                HashMap<String, String> dict = new HashMap<>();
                while (value != 0x1e) {
                    value = barray[index];
                    int next = index + 1;
                    int length = 0;
                    // length counts the field's bytes and next ends one past its separator. For
                    // k=v at offset 10 followed by 0x01, the field covers offsets 10 to 12 and the
                    // next field starts at 14.
                    while (value != 0x01 && value != 0x1e) {
                        value = barray[next];
                        length += 1;
                        next += 1;
                    }
                    byte[] fieldBytes = Arrays.copyOfRange(barray, index, index + length);
                    String text = new String(fieldBytes, StandardCharsets.UTF_8);
                    // Text without '=' is dropped, and only the first '=' splits the field, so
                    // "a=b=c" stores key a with value b=c.
                    if (text.contains("=")) {
                        int j = text.indexOf("=");
                        dict.put(text.substring(0, j), text.substring(j + 1));
                    }
                    index = next;
                }
                Exchange exchange = new Exchange(dict);
                String key = exchange.getIndex();
                Timber.tag(tag).d("[S_01][key:" + key + "][" + exchange.getTypeName() + "]");
                if (exchange.getIndex().equals("79")) {
                    continue;
                }
                // Simple index exchanges are filed with futures; non-simple index exchanges match
                // no branch and are not registered.
                if (exchange.getMarketType() == MarketType.mtFuture || (exchange.getMarketType() == MarketType.mtIndex && exchange.isSimple())) {
                    addFutureExchange(exchange);
                } else if (exchange.getMarketType() == MarketType.mtOption) {
                    addOptionExchange(exchange);
                } else if (exchange.getMarketType() == MarketType.mtStock) {
                    addStockExchange(exchange);
                }
            }
            Timber.tag(tag).d("[S_01]市場清單處理結束");
        } catch (Exception e) {
            Timber.tag(tag).d("[S_01]Error:" + e.getMessage());
            Intent intent = new Intent("MsgSolaceError");
            intent.putExtra("TAG", "quote_warehouse.Set01");
            intent.putExtra("ErrorMsg", "交易所清單處理失敗，Exception:" + e.getMessage());
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Applies set 35 initial prices to the product that request_center returns for the topic key.
     * Byte 5 is the decimal count and byte 6 the number of 6-byte entries. For example, 1234 with
     * two decimals becomes 12.34, and a product divisor of 10 turns that into 1.234; a '-' sign
     * negates the value first, giving -12.34. Type D keeps the integer and sets the sort index of
     * foreign products.
     */
    private void handleCommodityInit(MqttMessage packet, String key) {
        String value = null;
        try {
            byte[] barray = packet.getPayload();
            int marketIndex = ValueParser.bytesToInt(new byte[]{barray[2]});
            // The market and product indexes are read only for the log line; the product itself
            // comes from the key.
            int commodityIndex = ValueParser.bytesToInt(new byte[]{barray[4], barray[3]});
            int decLen = barray[5];
            int count = ValueParser.bytesToInt(new byte[]{barray[6]});
            Product commodity = request_center.getInstance(null).getProduct(key);
            if (commodity == null) {
                Timber.tag(tag).d("Set35 commodity not found market:" + String.valueOf(marketIndex) + " index:" + String
                        .valueOf(commodityIndex));
                return;
            }
            for (int i = 0; i < count; i++) {
                // Each entry is 6 bytes starting at offset + 1: a type char, a sign char, then a
                // 4-byte magnitude. Entry 0 covers offsets 7 to 12 and entry 1 covers offsets 13
                // to 18.
                int offset = 6 + i * 6;
                char type = (char) barray[offset + 1];
                char sign = (char) barray[offset + 2];
                // The four magnitude bytes are passed to bytesToInt highest offset first, offset +
                // 6 down to offset + 3, the same reversed order used for every multi-byte field in
                // this class.
                int val = ValueParser.bytesToInt(new byte[]{barray[offset + 6], barray[offset + 5], barray[offset + 4], barray[offset + 3]});
                // A negative 999999 marks an empty value
                if (!(sign == '-' && val == 999999)) {
                    if (type != 'D') {
                        if (sign == '-') {
                            // Two's complement negation, equal to val = -val.
                            val = ~val + 1;
                        }
                        double dVal = val;
                        // Zero stays 0.0 without division, and decLen counts decimal places, so a
                        // decLen of 3 divides by 1000.
                        if (decLen != 0 && dVal != 0) {
                            dVal /= Math.pow(10, decLen);
                        }
                        // A divisor of 1 or less leaves the value unchanged.
                        if (commodity.getDivisor() > 1) {
                            dVal /= commodity.getDivisor();
                        }
                        value = String.valueOf(dVal);
                    } else {
                        value = String.valueOf(val);
                    }
                }
                // Assign a value
                if (value != null) {
                    if (type == 'S') {  // yesterday's closing price
                        commodity.setCloseText(value);
                    } else if (type == 'L') {  // lowest price
                        commodity.setLowPriceText(value);
                    } else if (type == 'H') {  // highest price
                        commodity.setHighPriceText(value);
                    } else if (type == 'T') {  // open price
                        commodity.setOpenPriceText(value);
                    } else if (type == 'D') {
                        if (commodity instanceof ForeignProduct) {
                            ForeignProduct
                                    foreign = (ForeignProduct) commodity;
                            foreign.setSortIndex(val);
                        }
                    }
                }
                // Reset so that an empty entry, marked by -999999, does not reuse the previous
                // entry's text.
                value = null;
            }
            // Creates and binds a snapshot on first sight so the broadcast always carries one.
            // PriceUpdate true marks this as a price load, while clearing and refresh send false.
            String dataKey = commodity.getMarketId() + "_" + commodity.getSymbol();
            MarketSnapshot q = quoteDataByKey.get(dataKey);
            if (q == null) {
                q = new MarketSnapshot();
                q.bindProduct(commodity);
                quoteDataByKey.put(dataKey, q);
            }
            Intent intent = new Intent("MsgInitialQuote");
            intent.putExtra("Product", commodity);
            intent.putExtra("QuoteData", q);
            intent.putExtra("PriceUpdate", true);
            broadcaster.sendBroadcast(intent);
        } catch (Exception e) {
            Timber.tag(tag).d("[S_35]Error:" + e.getMessage());
            Intent intent = new Intent("MsgSolaceError");
            intent.putExtra("TAG", "quote_warehouse.Set35");
            intent.putExtra("ErrorMsg", "商品初始資料處理失敗，Exception:" + e.getMessage());
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Option counterpart of addFutureExchange, with the same replace-or-drop rule applied to
     * optionExchanges and the option maps.
     */
    private void addOptionExchange(Exchange exchange) {
        if (optionByCode.get(exchange.getNumber()) != null) {
            QuoteSource oldType = optionByCode.get(exchange.getNumber()).getRoute();
            QuoteSource newType = exchange.getRoute();
            if (oldType == QuoteSource.sqsReuter && newType == QuoteSource.sqsDMA) {
                Timber.tag(tag).d("取代");
                for (int i = 0; i < optionExchanges.size(); i++) {
                    Exchange excg = optionExchanges.get(i);
                    if (excg.getNumber().equals(exchange.getNumber()) && excg
                            .getName().equals(exchange.getName())) {
                        optionExchanges.set(i, exchange);
                    }
                }
            } else {
                return;
            }
        } else {
            optionExchanges.add(exchange);
        }
        optionByKey.put(exchange.getIndex(), exchange);
        optionByCode.put(exchange.getNumber(), exchange);
    }

    /**
     * Reads hour, minute and second from bytes 2 to 4, logs them, and broadcasts
     * MsgSolaceServerTimeDone without the time. An exception is printed and suppresses the
     * broadcast.
     */
    private void handleServerTime(MqttMessage packet) {
        try {
            byte[] barray = packet.getPayload();
            int hour = ValueParser.bytesToInt(new byte[]{barray[2]});
            int minute = ValueParser.bytesToInt(new byte[]{barray[3]});
            int second = ValueParser.bytesToInt(new byte[]{barray[4]});
            Timber.tag("記錄主機時間").d("主機時間 " + hour + ":" + minute + ":" + second);
            String timeStamp = hour + ":" + minute + ":" + second;
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            sdf.parse(timeStamp);
            Intent intent = new Intent("MsgSolaceServerTimeDone");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges a set 36 quote into the product's cached snapshot, creating one when absent, and
     * attaches the snapshot to the product. MsgSimStatus goes first, only when hasDetail changes,
     * then MsgRealtimeQuote whenever parsing succeeds. The snapshot is stored after parsing, so
     * when parsing fails a newly created snapshot is not stored.
     */
    private void handleRealtimeQuote(MqttMessage packet, String key) {
        try {
            byte[] barray = packet.getPayload();
            int marketIndex = ValueParser.bytesToInt(new byte[]{barray[2]});
            int commodityIndex = ValueParser.bytesToInt(new byte[]{barray[4], barray[3]});
            Product commodity = request_center.getInstance(null).getProduct(key);
            if (commodity == null) {
                Timber.tag(tag).d("Set36 commodity not found market:" + marketIndex + " index:" + commodityIndex);
                return;
            }
            boolean oldState = commodity.hasDetail();
            String dataKey = commodity.getMarketId() + "_" + commodity.getSymbol();
            MarketSnapshot q = quoteDataByKey.get(dataKey);
            if (q == null) {
                q = new MarketSnapshot();
            }
            q.parse(packet, commodity);
            commodity.setQuoteDetail(q);
            if (oldState != commodity.hasDetail()) {
                Intent intent = new Intent("MsgSimStatus");
                intent.putExtra("Product", commodity);
                broadcaster.sendBroadcast(intent);
            }
            quoteDataByKey.put(dataKey, q);
            Intent intent = new Intent("MsgRealtimeQuote");
            intent.putExtra("Product", commodity);
            intent.putExtra("QuoteData", q);
            broadcaster.sendBroadcast(intent);
        } catch (Exception e) {
            Timber.tag("S_36").d("Error:%s", e.getMessage());
            Intent intent = new Intent("MsgSolaceError");
            intent.putExtra("TAG", "quote_warehouse.Set36");
            intent.putExtra("ErrorMsg", "商品即時報價處理失敗，Exception:" + e.getMessage());
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Stock exchanges are not deduplicated. A repeated number overwrites the map entries while
     * both copies stay in the list, and the list is re-sorted on each add.
     */
    private void addStockExchange(Exchange exchange) {
        stockExchanges.add(exchange);
        stockByKey.put(exchange.getIndex(), exchange);
        stockByCode.put(exchange.getNumber(), exchange);
        Collections.sort(stockExchanges, keyComparator);
    }

    /**
     * Parses set 06 into categories of the exchange whose index is byte 2. Byte 3 is the count,
     * and each record is 23 bytes starting after offset 3 + 23i. Record 1 reads its sort number
     * from bytes 27-28, its real type from 29-30, an option byte from 31 and an 18-byte name from
     * 32 to 49.
     */
    private void handleCategoryList(MqttMessage packet) {
        Timber.tag(tag).d("類別清單拆解開始");
        try {
            byte[] barray = packet.getPayload();
            int marketIndex = ValueParser.bytesToInt(new byte[]{barray[2]});
            int count = ValueParser.bytesToInt(new byte[]{barray[3]});
            Timber.tag(tag).d("[S_06][市場M" + marketIndex + "][資料筆數:+" + count + "]");
            int nameLen = 18;
            int length = 5 + nameLen; // dataLength : 5 = 2+1+2 ; nameLen
            Exchange exchange = getExchangeByType(Integer.toString(marketIndex), MarketType.mtNone);
            for (int i = 0; i < count; i++) {
                int offset = 3 + i * length;
                int sortNo = ValueParser.bytesToInt(new byte[]{barray[offset + 2], barray[offset + 1]});
                int realType = ValueParser.bytesToInt(new byte[]{barray[offset + 4], barray[offset + 3]});
                int option = ValueParser.bytesToInt(new byte[]{barray[offset + 5]});
                byte[] nameAry = new byte[nameLen];
                for (int j = 0; j < nameAry.length; j++) {
                    nameAry[j] = barray[j + offset + 6];
                }
                // Whitespace anywhere in the name is removed, both padding and inner spaces.
                String label = new String(nameAry, StandardCharsets.UTF_8).replaceAll("\\s", "");
                String code = "";
                // Sort numbers under 10 get a leading zero, so 7 becomes "07" and 12 stays "12";
                // the real type is padded the same way.
                if (sortNo < 10) {
                    code = "0";
                }
                code += sortNo;
                ProductCategory category = new ProductCategory(code);
                category.name = (realType < 10 ? "0" : "") + realType;
                category.count = option;
                category.shortName = label;
                category.longName = exchange.getIndex();
                exchange.addCategory(category);
            }
        } catch (Exception e) {
            // An unknown market leaves exchange null, so the first record throws and ends up here.
            // Categories added before an error stay.
            Timber.tag(tag).d("類別清單失敗" + e.getMessage());
        }
        Timber.tag(tag).d("類別清單拆解結束");
    }

    /**
     * Parses set 43 into a new QuoteSnapshot, passes it to the product's setFlags and broadcasts
     * it as MsgTick. Ticks are not cached by this method.
     */
    private void handleTick(MqttMessage packet, String key) {
        try {
            byte[] barray = packet.getPayload();
            int marketIndex = ValueParser.bytesToInt(new byte[]{barray[2]});
            int commodityIndex = ValueParser.bytesToInt(new byte[]{barray[4], barray[3]});
            Product commodity = request_center.getInstance(null).getProduct(key);
            if (commodity == null) {
                Timber.tag(tag).d("Set43 commodity not found market:" + marketIndex + " index:" + commodityIndex);
                return;
            }
            QuoteSnapshot tick = new QuoteSnapshot();
            tick.parse(packet, commodity);
            commodity.setFlags(tick);
            Intent intent = new Intent("MsgTick");
            intent.putExtra("Product", commodity);
            intent.putExtra("Tick", tick);
            broadcaster.sendBroadcast(intent);
        } catch (Exception e) {
            Timber.tag("Set43").d("Error:" + e.getMessage());
            Intent intent = new Intent("MsgSolaceError");
            intent.putExtra("TAG", "quote_warehouse.Set43");
            intent.putExtra("ErrorMsg", "tick資料處理失敗，Exception:" + e.getMessage());
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Passes the packet on to the request center when its last byte is 1.
     *
     * @param packet the received message
     */
    private void handleErrorFrame(MqttMessage packet) {
        byte[] barray = packet.getPayload();
        if (barray[barray.length - 1] != 0x00) {
            if (barray[barray.length - 1] == 0x01) {
                request_center center = request_center.getInstance(context);
                center.onSubscribeDone(packet.toString());
            }
        }
    }

    /**
     * Parses set 44 depth into a new DepthData, stores it as the product's statistics and
     * broadcasts MsgBest10. handleClearingNotice later clears that same object in place.
     */
    private void handleBest10(MqttMessage packet, String key) {
        try {
            byte[] barray = packet.getPayload();
            int marketIndex = ValueParser.bytesToInt(new byte[]{barray[2]});
            int commodityIndex = ValueParser.bytesToInt(new byte[]{barray[4], barray[3]});
            Product commodity = request_center.getInstance(null).getProduct(key);
            if (commodity == null) {
                Timber.tag(tag).d("Set44 commodity not found market:" + String.valueOf(marketIndex) + " index:" + String
                        .valueOf(commodityIndex));
                return;
            }
            DepthData depth = new DepthData();
            depth.parse(packet, commodity);
            commodity.setStatistics(depth);
            Intent intent = new Intent("MsgBest10");
            intent.putExtra("Product", commodity);
            intent.putExtra("Best10", depth);
            broadcaster.sendBroadcast(intent);
        } catch (Exception e) {
            Timber.tag("S_44").d("Error:" + e.getMessage());
            Intent intent = new Intent("MsgSolaceError");
            intent.putExtra("TAG", "quote_warehouse.Set44");
            intent.putExtra("ErrorMsg", "十檔資料處理失敗，Exception:" + e.getMessage());
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Reads set 19: length from bytes 2-3, market from byte 4, sort index from 5-6 and count from
     * byte 7, then 8-byte records. Record i spans offsets 8i+8 to 8i+15: a 4-byte type, a 2-byte
     * real type and a 2-byte option value, collected into a table local to this call and keyed by
     * type.
     */
    private void handleOptionSelectTable(MqttMessage packet) {
        try {
            HashMap<Integer, List<String>> dict = new HashMap<>();
            byte[] barray = packet.getPayload();
            int length = ValueParser.bytesToInt(new byte[]{barray[3], barray[2]});
            int marketIndex = ValueParser.bytesToInt(new byte[]{barray[4]});
            int sortIndex = ValueParser.bytesToInt(new byte[]{barray[6], barray[5]});
            int count = ValueParser.bytesToInt(new byte[]{barray[7]});
            Timber.tag(tag).d("[S_19][選擇權][市場M" + marketIndex + "][資料筆數:+" + count + "資料長度" + length + "]" + "分類索引:" + sortIndex);
            for (int i = 0; i < count; i++) {
                int offset = 8 * i + 7;
                int fakeType = ValueParser.bytesToInt(new byte[]{barray[offset + 4], barray[offset + 3], barray[offset + 2], barray[offset + 1]});
                int realType = ValueParser.bytesToInt(new byte[]{barray[offset + 6], barray[offset + 5]});
                int option = ValueParser.bytesToInt(new byte[]{barray[offset + 8], barray[offset + 7]});
                List<String> strary = new ArrayList<>();
                strary.add("類別代號:" + fakeType);
                strary.add("真實類別代號:" + realType);
                strary.add("可否交易:" + option);
                dict.put(fakeType, strary);
            }
        } catch (Exception e) {
            Timber.tag("選擇權對應表失敗").d(e.getMessage());
        }
    }

    /**
     * Handles set 53 bars. Byte 2 is a flag, so the market and product indexes sit one byte later
     * than in other sets. Flag 0 broadcasts MsgKLineClear and returns without touching
     * klineSeries. Otherwise the bar is stored under its time, replacing any bar with the same
     * time, and MsgKLine goes out only for tradable bars.
     */
    private void handleKLine(MqttMessage packet, String key) {
        try {
            byte[] barray = packet.getPayload();
            int marketIndex = ValueParser.bytesToInt(new byte[]{barray[3]});
            int commodityIndex = ValueParser.bytesToInt(new byte[]{barray[5], barray[4]});
            Product commodity = request_center.getInstance(null).getProduct(key);
            if (commodity == null) {
                Timber.tag(tag).d("Set53 commodity not found market:" + String.valueOf(marketIndex) + " index:" + String
                        .valueOf(commodityIndex));
                return;
            }
            String dataKey = commodity.getMarketId() + "_" + commodity.getSymbol();
            TreeMap<Long, TradeData> ser = klineSeries.get(dataKey);
            if (ser == null) ser = new TreeMap<>();
            TradeData kdata = new TradeData();
            kdata.parse(packet, commodity);
            // Stock products of the ES exchange: scale the volume down
            if (commodity.getMarket().equals(MarketType.mtStock) && commodity.getExchangeLabel().equals("ES")) {
                kdata.setVolume(kdata.getVolume() / ((StockDetail) commodity).getCategory2());
            }
            // A flag of 0 tells listeners to clear their K-line data
            if (barray[2] == 0x00) {
                Intent intent = new Intent("MsgKLineClear");
                intent.putExtra("Product", commodity);
                broadcaster.sendBroadcast(intent);
                return;
            }
            long barTime;
            if (barray[2] == 0x01) {
                barTime = kdata.getTimeMillis();
            } else {
                if (ser.size() > 0) {
                    barTime = kdata.getTimeMillis();
                } else {
                    barTime = kdata.getTimeMillis();
                }
            }
            ser.put(barTime, kdata);
            klineSeries.put(dataKey, ser);
            Timber.tag(tag).d("[Set53][" + commodity.getSymbol() + "][" + kdata.getField(QuoteColumn.qcKDataTime)
                    .getValue() + "][open:" + kdata.getField(QuoteColumn.qcOpen).getValue() + "][high:" + kdata
                    .getField(QuoteColumn.qcHigh).getValue() + "][low:" + kdata.getField(QuoteColumn
                    .qcLow).getValue() + "][close:" + kdata.getField(QuoteColumn.qcDealPrice).getValue() + "][qty:" + kdata
                    .getField(QuoteColumn.qcTotalQty).getValue() + "][" + kdata.isTradable() + "]");
            if (kdata.isTradable()) {
                Intent intent = new Intent("MsgKLine");
                intent.putExtra("Product", commodity);
                intent.putExtra("KData", kdata);
                broadcaster.sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Timber.tag("S_53").d("Error:" + e.getMessage());
            Intent intent = new Intent("MsgSolaceError");
            intent.putExtra("TAG", "quote_warehouse.Set53");
            intent.putExtra("ErrorMsg", "即時k線資料處理失敗，Exception:" + e.getMessage());
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Records the new mode of the exchange named by byte 2 and reacts to clearing. Status 5
     * announces the start; a move from 5 to 1 clears the exchange's cached quotes and K-lines and
     * then announces the end. A move from 3 to 1 only updates the mode. MsgSolaceMarketStatus then
     * carries the old and new values, and an unknown market reports old status 0.
     */
    private void handleMarketStatus(MqttMessage packet) {
        try {
            HashMap<Integer, List<String>> dict = new HashMap<>();
            byte[] barray = packet.getPayload();
            int marketIndex = ValueParser.bytesToInt(new byte[]{barray[2]});
            int status = ValueParser.bytesToInt(new byte[]{barray[3]});
            Exchange exchange = getExchangeByType(Integer.toString(marketIndex), MarketType.mtNone);
            // The old mode has to be read before setMode, or the 5-to-1 check below could never
            // match.
            int oldMode = exchange != null ? exchange.getMode() : 0;
            if (exchange != null) exchange.setMode(status);
            Timber.tag(tag).d("[S_1C][市場M" + marketIndex + "]狀態:" + status);
            if (status == 5) { // clearing started
                Timber.tag("solace").d("開始清盤:M%s", marketIndex);
                Intent i = new Intent("MsgSolaceMessage");
                i.putExtra("TAG", "連線");
                i.putExtra("Msg", "開始清盤:M" + marketIndex);
                broadcaster.sendBroadcast(i);
            } else if (oldMode == 5 && status == 1) { // clearing finished
                Timber.tag("solace").d("清盤結束:M" + marketIndex);
                clearExchange(exchange);
                Intent i = new Intent("MsgSolaceMessage");
                i.putExtra("TAG", "連線");
                i.putExtra("Msg", "清盤結束:M" + marketIndex);
                broadcaster.sendBroadcast(i);
            }
            Intent intent = new Intent("MsgSolaceMarketStatus");
            intent.putExtra("old_status", Integer.toString(oldMode));
            intent.putExtra("status", Integer.toString(status));
            intent.putExtra("exchange", Integer.toString(marketIndex));
            broadcaster.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent("MsgSolaceError");
            intent.putExtra("TAG", "quote_warehouse.Set1C");
            intent.putExtra("ErrorMsg", "交易所狀態處理失敗，Exception:" + e.getMessage());
            if (context != null) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
    }

    /**
     * Loads a set 27 product list. Bytes 2-4 give the inflated size, and the compressed body
     * starts at byte 5 and leaves out the last two bytes, so a 107-byte payload hands bytes 5 to
     * 104 to gunzip. In the inflated data, byte 4 is the market, bytes 5-6 the count, and
     * key=value records start at byte 7.
     */
    private void handleBasicInfo(MqttMessage packet) {
        try {
            Timber.tag(tag).d("[S_27]商品基本資料 解壓縮開始");
            byte[] barray = packet.getPayload();
            int decompressLength = ValueParser.bytesToInt(new byte[]{barray[4], barray[3], barray[2]});
            byte[] gunzipBary = new byte[barray.length - 7];
            System.arraycopy(barray, 5, gunzipBary, 0, barray.length - 7);
            byte[] gzipBary = gunzip(gunzipBary, decompressLength);
            int marketIndex = ValueParser.bytesToInt(new byte[]{gzipBary[4]});
            int count = ValueParser.bytesToInt(new byte[]{gzipBary[6], gzipBary[5]});
            Timber.tag(tag).d("[S_27]商品基本資料處理開始： " + "[market:" + marketIndex + "]" + "[count:" + count + "]");
            int index = 7;
            String mid = Integer.toString(marketIndex);
            Exchange exchange = getExchangeByType(mid, MarketType.mtNone);
            // Existing per-market maps are edited in place. New maps are registered only at the
            // end, so an error midway leaves a new market without them.
            HashMap<String, Product> keysDict = productsByMarket.get(mid);
            if (keysDict == null) keysDict = new HashMap<>();
            HashMap<Integer, Product> indexDict = productsByMarketIndex.get(mid);
            if (indexDict == null) indexDict = new HashMap<>();
            while (index < gzipBary.length) {
                Byte value = gzipBary[index];
                HashMap<String, String> dict = new HashMap<>();
                while (value != 0x1e) {
                    value = gzipBary[index];
                    int next = index + 1;
                    int length = 0;
                    while (value != 0x01 && value != 0x1e) {
                        value = gzipBary[next];
                        length += 1;
                        next += 1;
                    }
                    byte[] fieldBytes = Arrays.copyOfRange(gzipBary, index, index + length);
                    String text = new String(fieldBytes, StandardCharsets.UTF_8);
                    if (text.contains("=")) {
                        int j = text.indexOf("=");
                        dict.put(text.substring(0, j), text.substring(j + 1));
                    }
                    index = next;
                }
                if (!(dict.size() == 0)) {
                    String type = dict.get("148");
                    // Option target records join an existing series as a ContractEntry and skip
                    // product creation. If no series has that code and month yet, the record falls
                    // through and becomes a product. A missing or non-numeric field 1, 135 or 136
                    // throws and ends the rest of the list.
                    if (type != null && type.equals("O")) { // Option Targets
                        String code = dict.get("132");
                        String month = dict.get("127");
                        String sym = dict.get("2");
                        String key = code + "_" + month;
                        String option = dict.get("111");
                        String pos = dict.get("126");
                        int solaceNo = Integer.parseInt(dict.get("1"));
                        String name = dict.get("5");
                        Integer.parseInt(dict.get("135"));
                        int decLength = Integer.parseInt(dict.get("136"));
                        if (getSeries(key) != null) {
                            ProductCatalog series = getSeries(key);
                            ContractEntry entry = new ContractEntry();
                            entry.solaceNo = solaceNo;
                            entry.symbol = sym;
                            entry.position = pos;
                            entry.option = option;
                            entry.decimalLength = decLength;
                            entry.name = name;
                            series.addEntry(entry);
                            continue;
                        }
                    }
                    ProductCategory category;
                    Product c = null;
                    ForeignProduct foreignMark = null;
                    // Futures and options exchanges give a ForeignProduct; stock and mtNone
                    // exchanges give a StockDetail, added to its category before the duplicate
                    // check. Other market types leave c null, and the record is skipped.
                    if (exchange.getMarketType() == MarketType.mtFuture || exchange.getMarketType() == MarketType.mtOption) {
                        foreignMark = new ForeignProduct(dict, mid);
                        c = foreignMark;
                    } else if (exchange.getMarketType() == MarketType.mtStock || exchange.getMarketType() == MarketType
                            .mtNone) {
                        c = new StockDetail(dict, mid);
                        exchange.addToCategory(c);
                    }
                    // Check if the commodity exists
                    if (c != null) {
                        if (keysDict.get(c.getSymbol()) == null) {
                            keysDict.put(c.getSymbol(), c);
                            // Futures also get an alias made from the base code and the year and
                            // month codes without their first two characters. Base "AB", year
                            // "XY12" and month "XY34" give "AB12/34", and a month code of two
                            // characters or fewer gives "AB12".
                            if (c.getMarket() == MarketType.mtFuture) {
                                String baseCode = foreignMark.getBaseCode();
                                if (baseCode != null && baseCode.length() > 0 && foreignMark.getYearCode() != null && foreignMark
                                        .getYearCode().length() > 2) {
                                    String pKey = baseCode + foreignMark.getYearCode().substring(2);
                                    if (foreignMark.getMonthCode() != null && foreignMark.getMonthCode()
                                            .length() > 2) {
                                        pKey += "/" + foreignMark.getMonthCode().substring(2);
                                    }
                                    keysDict.put(pKey, foreignMark);
                                }
                            }
                            if (!exchange.isSimple()) {
                                productsByNo.put(c.getSymbol(), c);
                            }
                            // The category value doubles as the position key read by
                            // getProductByPosition; a later product with the same value replaces
                            // the earlier one there.
                            indexDict.put(c.getCategory(), c);
                            if (c.getMarket() == MarketType.mtOption) {
                                ProductCatalog series = getOrCreateSeries(foreignMark);
                                if (series != null) {
                                    series.handleUpdate(dict.get("130"), dict.get("131"));
                                    if (exchange != null) {
                                        exchange.addQuote(series);
                                        // An extra code goes to optionByCode the first time it is
                                        // seen. When an exchange with another number already holds
                                        // it, this exchange goes to optionAltByCode instead; the
                                        // same number leaves things unchanged.
                                        if (foreignMark.getExtraCode() != null && !foreignMark.getExtraCode().isEmpty()) {
                                            if (optionByCode.get(foreignMark.getExtraCode()) == null) {
                                                optionByCode.put(foreignMark.getExtraCode(), exchange);
                                                Timber.tag(tag).d("下單交易所1: %s", foreignMark.getExtraCode());
                                            } else {
                                                if (!optionByCode.get(foreignMark.getExtraCode()).getNumber()
                                                        .equals(exchange.getNumber())) {
                                                    optionAltByCode.put(foreignMark.getExtraCode(), exchange);
                                                    Timber.tag(tag).d("下單交易所1_2: %s", foreignMark
                                                            .getExtraCode());
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                exchange.addProduct(c);
                                // store category to sortedCategories.
                                if (c.getMarket() == MarketType.mtFuture) {
                                    if (foreignMark.getExtraCode() != null && !foreignMark.getExtraCode
                                            ().isEmpty()) {
                                        Exchange otherExch = futureByCode.get(foreignMark.getExtraCode());
                                        if (otherExch == null) {
                                            futureByCode.put(foreignMark.getExtraCode(), exchange);
                                            Timber.tag(tag).d("下單交易所2: " + foreignMark.getExtraCode());
                                        } else {
                                            if (!otherExch.getNumber().equals(exchange.getNumber())) {
                                                futureAltByCode.put(foreignMark.getExtraCode(), exchange);
                                                Timber.tag(tag).d("下單交易所2_2: " + foreignMark
                                                        .getExtraCode());
                                            }
                                        }
                                    }
                                    String contractKey = dict.get("129");
                                    String code = foreignMark.getName();
                                    String matCode = "";
                                    if (dict.get("159") != null) {
                                        matCode = dict.get("159");
                                    }
                                    // Futures are grouped into sortedCategories by field 146, and
                                    // the category is created on first use. category.longName is
                                    // overwritten with the index of the latest exchange.
                                    String tradeSession = dict.get("146");
                                    if (sortedCategories.containsKey(tradeSession)) {
                                        category = sortedCategories.get(tradeSession);
                                    } else {
                                        category = new ProductCategory(tradeSession);
                                    }
                                    category.longName = exchange.getIndex();
                                    category.addContract(foreignMark);
                                    sortedCategories.put(tradeSession, category);
                                }
                            }
                        } else {
                            // A repeated symbol keeps the first product and is only logged.
                            Timber.tag("solace Set27").d("商品重複:%s", c.getSymbol());
                        }
                    }
                }
            }
            Timber.tag(mid).d("[S_27]商品基本資料處理結束 [market:" + mid + "]");
            productsByMarket.put(mid, keysDict);
            productsByMarketIndex.put(mid, indexDict);
        } catch (Exception e) {
            Timber.tag(tag).d("Error:" + e.getMessage());
            Intent intent = new Intent("MsgSolaceError");
            intent.putExtra("TAG", "quote_warehouse.Set27");
            intent.putExtra("ErrorMsg", "商品基本資料處理失敗，Exception:" + e.getMessage());
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Applies set 28 updates with bytes: market 2, flag 3, count 4-5, and key=value records from
     * byte 6 as in set 27. A summary message goes out first; an unknown market sends
     * MsgSolaceError and stops. Each record builds a fresh product, but changes apply only when
     * the flag is 1 and a product with the symbol in field 2 already exists.
     */
    private void handleClearingNotice(MqttMessage packet) {
        try {
            Timber.tag("S28清盤通知").i("開始清盤");
            byte[] barray = packet.getPayload();
            int marketIndex = ValueParser.bytesToInt(new byte[]{barray[2]});
            int flag = ValueParser.bytesToInt(new byte[]{barray[3]});
            int count = ValueParser.bytesToInt(new byte[]{barray[5], barray[4]});
            Timber.tag("S28清盤").d("[S_28]商品基本資料處理開始： " + "[market:" + marketIndex + "]" + "[count:" + count + "][code:" + flag + "]");
            Intent i = new Intent("MsgSolaceMessage");
            i.putExtra("TAG", "quote_warehouse.Set28");
            i.putExtra("Msg", "[市場:" + marketIndex + "][商品數量:" + count + "][code:" + flag + "]");
            broadcaster.sendBroadcast(i);
            String mid = Integer.toString(marketIndex);
            Exchange exchange = getExchangeByType(mid, MarketType.mtNone);
            if (exchange == null) {
                Timber.tag("S28清盤").d("[S_28]找不到交易所");
                i = new Intent("MsgSolaceError");
                i.putExtra("TAG", "quote_warehouse.Set28");
                i.putExtra("Msg", "取得交易所失敗:" + mid);
                broadcaster.sendBroadcast(i);
                return;
            }
            int index = 6;
            while (index < barray.length) {
                Byte value = barray[index];
                HashMap<String, String> dict = new HashMap<>();
                while (value != 0x1e) {
                    value = barray[index];
                    int next = index + 1;
                    int length = 0;
                    while (value != 0x01 && value != 0x1e) {
                        value = barray[next];
                        length += 1;
                        next += 1;
                    }
                    byte[] fieldBytes = Arrays.copyOfRange(barray, index, index + length);
                    String text = new String(fieldBytes, StandardCharsets.UTF_8);
                    Timber.tag("S28清盤").d("[S_28]%s", text);
                    if (text.contains("=")) {
                        int j = text.indexOf("=");
                        dict.put(text.substring(0, j), text.substring(j + 1));
                    }
                    index = next;
                }
                if (!(dict.size() == 0)) {
                    String no = dict.get("2");
                    Product c = null;
                    if (exchange.getMarketType() == MarketType.mtFuture || exchange.getMarketType() == MarketType.mtOption) {
                        c = new ForeignProduct(dict, mid);
                    } else if (exchange.getMarketType() == MarketType.mtStock)
                    {
                        c = new StockDetail(dict, mid);
                        exchange.addToCategory(c);
                    }
                    else {
                        c = new Product(dict, mid);
                    }
                    Timber.tag("S28清盤").d("[S_28][" + c.getDisplayName() + "," + c
                            .getSymbol() + "][狀態:" + flag + "]");
                    // If the commodity exists, update the commodity
                    if (!(getProductByKey(mid, no) == null)) {
                        if (flag == 0x01) {
                            Product tmpProduct = getProductByKey(mid, no);
                            if (tmpProduct == null) {
                                Timber.tag("S28清盤").d("欲修改商品不存在,忽視");
                                i = new Intent("MsgSolaceError");
                                i.putExtra("TAG", "quote_warehouse.Set28");
                                i.putExtra("Msg", "取得商品失敗:[marketIndex:" + mid + "][no:" + no + "]");
                                broadcaster.sendBroadcast(i);
                            } else {
                                // getQuoteData creates and stores a snapshot if none exists, so q
                                // is not null below.
                                MarketSnapshot q = getQuoteData(tmpProduct);
                                // The incoming record's type decides this branch: the stored
                                // product's tick is cleared in place and resent as MsgTick.
                                if (c instanceof ForeignProduct) {
                                    ForeignProduct storedForeign = (ForeignProduct) tmpProduct;
                                    if (storedForeign.getQuote() != null) {
                                        QuoteSnapshot t = storedForeign.getQuote();
                                        t.clear();
                                        Intent innerIntent = new Intent("MsgTick");
                                        innerIntent.putExtra("Product", tmpProduct);
                                        innerIntent.putExtra("Tick", t);
                                        broadcaster.sendBroadcast(innerIntent);
                                    }
                                }
                                Timber.tag("S28清盤").i("舊交易日: " + tmpProduct.getExchangeCode() + " 新交易日: " + c.getExchangeCode());
                                // Clear the old quote data before updating the product
                                tmpProduct.resetPrices();
                                q.clear();
                                // Depth is cleared in place and re-broadcast. After that,
                                // updateFrom copies the new record onto the stored product, so the
                                // object already in the maps stays the same, and MsgInitialQuote
                                // goes out with PriceUpdate false.
                                if (tmpProduct.getStatistics() != null) {
                                    DepthData depth = tmpProduct.getStatistics();
                                    depth.clear();
                                    tmpProduct.setStatistics(depth);
                                    Intent innerIntent = new Intent("MsgBest10");
                                    innerIntent.putExtra("Product", tmpProduct);
                                    innerIntent.putExtra("Best10", depth);
                                    broadcaster.sendBroadcast(innerIntent);
                                }
                                Timber.tag("S28清盤").i("開始更新商品: " + tmpProduct.getSymbol() + " " + tmpProduct
                                        .getDisplayName());
                                tmpProduct.updateFrom(c);
                                Intent innerIntent = new Intent("MsgInitialQuote");
                                innerIntent.putExtra("Product", tmpProduct);
                                innerIntent.putExtra("QuoteData", q);
                                innerIntent.putExtra("PriceUpdate", false);
                                broadcaster.sendBroadcast(innerIntent);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Timber.tag("S28清盤").d("Error:%s", e.getMessage());
            Intent intent = new Intent("MsgSolaceError");
            intent.putExtra("TAG", "quote_warehouse.Set28");
            intent.putExtra("ErrorMsg", "28商品基本資料處理失敗，Exception:" + e.getMessage());
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Set 2D market totals: length in bytes 2-3, market in byte 4, sequence in 5-6 and a 3-byte
     * time in 7-9, then 4-byte deal value, quantity and count at 10, 14 and 18. They are handed to
     * a new PriceListener, which travels in the MsgSolaceMarketDeal broadcast.
     */
    private void handleDealCount(MqttMessage packet) {
        try {
            byte[] barray = packet.getPayload();
            int length = ValueParser.bytesToInt(new byte[]{barray[3], barray[2]});
            int marketIndex = ValueParser.bytesToInt(new byte[]{barray[4]});
            int flowNo = ValueParser.bytesToInt(new byte[]{barray[6], barray[5]});
            int time = ValueParser.bytesToInt(new byte[]{barray[9], barray[8], barray[7]});
            int dealValue = ValueParser.bytesToInt(new byte[]{barray[13], barray[12], barray[11], barray[10]});
            int dealQty = ValueParser.bytesToInt(new byte[]{barray[17], barray[16], barray[15], barray[14]});
            int dealStks = ValueParser.bytesToInt(new byte[]{barray[21], barray[20], barray[19], barray[18]});
            String summary = "[S_2D][市場M" + marketIndex + "][資料筆數: " + length + "]流水號:" + flowNo + "資料時間" + time + "成交值" +
                    dealValue + "成交張數" + dealQty + "成交筆數" + dealStks;
            PriceListener li = new PriceListener();
            li.onPrice(marketIndex, flowNo, time, dealValue, dealQty, dealStks);
            Intent intent = new Intent("MsgSolaceMarketDeal");
            intent.putExtra("DealCount", li);
            broadcaster.sendBroadcast(intent);
        } catch (Exception e) {
            Timber.tag("大盤成交數拆解失敗").d(e.getMessage());
            Intent intent = new Intent("MsgSolaceError");
            intent.putExtra("TAG", "quote_warehouse.Set2D");
            intent.putExtra("ErrorMsg", "大盤成交數拆解失敗," + e.getMessage());
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Set 2E has the same header as set 2D, followed by four 4-byte fields at 10, 14, 18 and 22:
     * buy and sell counts, then buy and sell volumes. They are sent in a TradeListener as
     * MsgSolaceMarketBuySell.
     */
    private void handleBuySellCount(MqttMessage packet) {
        try {
            byte[] barray = packet.getPayload();
            int length = ValueParser.bytesToInt(new byte[]{barray[3], barray[2]});
            int marketIndex = ValueParser.bytesToInt(new byte[]{barray[4]});
            int flowNo = ValueParser.bytesToInt(new byte[]{barray[6], barray[5]});
            int time = ValueParser.bytesToInt(new byte[]{barray[9], barray[8], barray[7]});
            int buyCount = ValueParser.bytesToInt(new byte[]{barray[13], barray[12], barray[11], barray[10]});
            int sellCount = ValueParser.bytesToInt(new byte[]{barray[17], barray[16], barray[15], barray[14]});
            int buyVolume = ValueParser.bytesToInt(new byte[]{barray[21], barray[20], barray[19], barray[18]});
            int sellVolume = ValueParser.bytesToInt(new byte[]{barray[25], barray[24], barray[23], barray[22]});
            String summary = "[S_2E][市場M" + marketIndex + "][資料筆數: " + length + "]流水號:" + flowNo + "資料時間" + time + "買進筆數" +
                    buyCount + "賣出筆數" + sellCount + "買進張數" + buyVolume + "賣出張數" + sellVolume;
            TradeListener li = new TradeListener();
            li.onUpdate(marketIndex, flowNo, time, buyCount, sellCount, buyVolume, sellVolume);
            Intent intent = new Intent("MsgSolaceMarketBuySell");
            intent.putExtra("BuySellCount", li);
            broadcaster.sendBroadcast(intent);
        } catch (Exception e) {
            Timber.tag("大盤買賣數拆解失敗").d(e.getMessage());
            Intent intent = new Intent("MsgSolaceError");
            intent.putExtra("TAG", "quote_warehouse.Set2E");
            intent.putExtra("ErrorMsg", "大盤買賣數拆解失敗," + e.getMessage());
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Set 2F has the same header, then ten 2-byte counters from byte 10 to byte 29. They are
     * passed to DailyLimitCount.update in payload order and broadcast as
     * MsgSolaceMarketDailyLimit.
     */
    private void handleDailyLimitCount(MqttMessage packet) {
        try {
            byte[] barray = packet.getPayload();
            int length = ValueParser.bytesToInt(new byte[]{barray[3], barray[2]});
            int marketIndex = ValueParser.bytesToInt(new byte[]{barray[4]});
            int flowNo = ValueParser.bytesToInt(new byte[]{barray[6], barray[5]});
            int time = ValueParser.bytesToInt(new byte[]{barray[9], barray[8], barray[7]});
            int limitUp = ValueParser.bytesToInt(new byte[]{barray[11], barray[10]});
            int limitDown = ValueParser.bytesToInt(new byte[]{barray[13], barray[12]});
            int up = ValueParser.bytesToInt(new byte[]{barray[15], barray[14]});
            int down = ValueParser.bytesToInt(new byte[]{barray[17], barray[16]});
            int flat = ValueParser.bytesToInt(new byte[]{barray[19], barray[18]});
            int limitUpExWarrant = ValueParser.bytesToInt(new byte[]{barray[21], barray[20]});
            int limitDownExWarrant = ValueParser.bytesToInt(new byte[]{barray[23], barray[22]});
            int upExWarrant = ValueParser.bytesToInt(new byte[]{barray[25], barray[24]});
            int downExWarrant = ValueParser.bytesToInt(new byte[]{barray[27], barray[26]});
            int flatExWarrant = ValueParser.bytesToInt(new byte[]{barray[29], barray[28]});
            String summary = "[S_2F][市場M" + marketIndex + "][資料筆數: " + length + "]流水號:" + flowNo + "資料時間" + time + "\n" +
                    "漲停家數" + limitUp + "\n" + "跌停家數" + limitDown + "\n" + "上漲家數" + up + "\n" + "下跌家數" + down + "\n" +
                    "平盤家數" + flat + "\n" + "漲停家數(不含權證)" + limitUpExWarrant + "\n" + "跌停家數(不含權證" + limitDownExWarrant + "\n" +
                    "上漲家數(不含權證" + upExWarrant + "\n" + "下跌家數(不含權證" + downExWarrant + "\n" + "平盤家數(不含權證" + flatExWarrant;
            DailyLimitCount li = new DailyLimitCount();
            li.update(marketIndex, flowNo, time, limitUp, limitDown, up, down, flat, limitUpExWarrant, limitDownExWarrant, upExWarrant, downExWarrant, flatExWarrant);
            Intent intent = new Intent("MsgSolaceMarketDailyLimit");
            intent.putExtra("DailyLimitCount", li);
            broadcaster.sendBroadcast(intent);
        } catch (Exception e) {
            Timber.tag("大盤漲跌停家數拆解失敗").d(e.getMessage());
            Intent intent = new Intent("MsgSolaceError");
            intent.putExtra("TAG", "quote_warehouse.Set2F");
            intent.putExtra("ErrorMsg", "大盤漲跌停家數拆解失敗," + e.getMessage());
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Looks up by index across all market types.
     */
    public Exchange getExchange(String code) {
        return getExchangeByType(code, MarketType.mtNone);
    }

    /**
     * Futures, options and stocks each read their own map. Any other type, mtIndex included,
     * searches futures, then options, then stocks and takes the first hit, returning null when
     * none has the index.
     */
    public Exchange getExchangeByType(String code, MarketType type) {
        HashMap<String, Exchange> dict = null;
        if (type == MarketType.mtFuture) {
            dict = futureByKey;
        } else if (type == MarketType.mtOption) {
            dict = optionByKey;
        } else if (type == MarketType.mtStock) {
            dict = stockByKey;
        } else {
            if (futureByKey.get(code) != null) dict = futureByKey;
            else if (optionByKey.get(code) != null) dict = optionByKey;
            else if (stockByKey.get(code) != null) dict = stockByKey;
            else return null;
        }
        return dict.get(code);
    }

    /**
     * Returns the foreign product for an option entry, building it from the entry and base product
     * when the symbol is not yet known in the base product's market. It returns null when either
     * argument is null, the market has no maps, or the symbol belongs to a product that is not a
     * ForeignProduct. A new product goes into the symbol and position maps but not into an
     * exchange or series.
     */
    public ForeignProduct getOrCreateCallPut(ContractEntry found, ForeignProduct baseProd) {
        ForeignProduct commodity = null;
        try {
            if (found == null || baseProd == null) return null;
            HashMap<String, Product> keysDict;
            HashMap<Integer, Product> indexDict;
            Product c;
            keysDict = productsByMarket.get(baseProd.getMarketId());
            if (keysDict == null) return null;
            c = keysDict.get(found.symbol);
            if (c == null) { // Check if the commodity exists
                indexDict = productsByMarketIndex.get(baseProd.getMarketId());
                if (indexDict == null) return null;
                ForeignProduct item = new ForeignProduct(found, baseProd);
                keysDict.put(item.getSymbol(), item);
                indexDict.put(item.getCategory(), item);
                productsByMarket.put(item.getMarketId(), keysDict);
                productsByMarketIndex.put(item.getMarketId(), indexDict);

                commodity = item;
                Timber.tag(tag).d("getCallPutCommodity: return " + commodity.getSymbol());
            } else {
                if (c instanceof ForeignProduct) {
                    commodity = (ForeignProduct) c;
                    Timber.tag(tag).d("getCallPutCommodity: return " + commodity.getSymbol());
                }
            }
        } catch (Exception e) {
            Timber.tag(tag).d("Error:" + e.getMessage());
        }
        return commodity;
    }

    /**
     * Resolves the exchange from the primary option or futures code map, without consulting the
     * alternates, then finds the symbol in that exchange's market. Other market types give null.
     */
    public ForeignProduct getCommodityByExchange(MarketType type, String key, String symbol) {
        if (key == null || symbol == null) return null;
        Exchange excg = null;
        if (type == MarketType.mtOption) {
            excg = optionByCode.get(key);
        } else if (type == MarketType.mtFuture) {
            excg = futureByCode.get(key);
        }
        if (excg == null) return null;
        return getFutureOption(excg.getIndex(), symbol);
    }

    /**
     * An unknown market, or a plain product stored under the symbol, gives null.
     */
    public ForeignProduct getFutureOption(String mid, String sym) {
        if (mid == null || sym == null) return null;
        HashMap<String, Product> keysDict = productsByMarket.get(mid);
        if (keysDict != null) {
            Product c = keysDict.get(sym);
            if ((c != null) && (c instanceof ForeignProduct)) return (ForeignProduct) c;
            else return null;
        }
        return null;
    }

    /**
     * Finds a product by its market id and index.
     *
     */
    public Product getProductByPosition(String mid, Integer position) {
        if (mid == null) return null;
        HashMap<Integer, Product> indexDict = productsByMarketIndex.get(mid);
        return ((indexDict != null) ? indexDict.get(position) : null);
    }

    /**
     * Returns the stored flag for the exchange's number. A null exchange, an absent map or an
     * unknown number gives false.
     */
    public Boolean isEnabled(Exchange excg) {
        Boolean enabled = false;
        if (excg == null) return enabled;
        if ((enabledByKey != null) && (enabledByKey.get(excg.getNumber()) != null)) {
            return enabledByKey.get(excg.getNumber());
        }
        return enabled;
    }

    /**
     * Filters futureExchanges, which also holds simple index exchanges, by isSimple; options and
     * stocks are never included.
     */
    public ArrayList<Exchange> getExchangesByFlag(boolean simple) {
        ArrayList<Exchange> list = new ArrayList<>();
        for (Exchange excg : futureExchanges) {
            if (excg.isSimple() == simple) {
                list.add(excg);
            }
        }
        return list;
    }

    /**
     * Announces the wipe first, then empties the lists and maps. The filter flags and enabledByKey
     * are kept, and the Exchange and Product objects themselves are not cleared, so any still held
     * elsewhere keep their data.
     */
    public void clearAll() {
        Intent i = new Intent("MsgSolaceMessage");
        i.putExtra("TAG", "連線");
        i.putExtra("Msg", "warehouse清空商品基本資料");
        broadcaster.sendBroadcast(i);
        if (futureExchanges != null) futureExchanges.clear();
        if (optionExchanges != null) optionExchanges.clear();
        if (stockExchanges != null) stockExchanges.clear();
        if (futureByKey != null) futureByKey.clear();
        if (optionByKey != null) optionByKey.clear();
        if (stockByKey != null) stockByKey.clear();
        if (futureByCode != null) futureByCode.clear();
        if (optionByCode != null) optionByCode.clear();
        if (stockByCode != null) stockByCode.clear();
        if (futureAltByCode != null) futureAltByCode.clear();
        if (optionAltByCode != null) optionAltByCode.clear();
        if (sortedCategories != null) sortedCategories.clear();
        if (categoryCache != null) categoryCache.clear();
        if (seriesByKey != null) seriesByKey.clear();
        if (quoteDataByKey != null) quoteDataByKey.clear();
        if (klineCache != null) klineCache.clear();
        if (klineSeries != null) klineSeries.clear();
        if (productsByMarket != null) productsByMarket.clear();
        if (productsByMarketIndex != null) productsByMarketIndex.clear();
        if (productsByNo != null) productsByNo.clear();
        if (stockRows != null) stockRows.clear();
        if (futureRows != null) futureRows.clear();
        if (optionRows != null) optionRows.clear();
        if (spreadsByUnderlying != null) spreadsByUnderlying.clear();
    }

    /**
     * Removes the cached K-line data of a product.
     */
    public void removeKlineCache(Product c) {
        // Uses the same market_symbol key as quoteDataByKey; a key with no entry is simply not
        // removed.
        String key = c.getMarketId() + "_" + c.getSymbol();
        klineCache.remove(key);
        klineSeries.remove(key);
    }

    /**
     * Applies a queried quote map with keys Open, High, Low and YDay to the product, then to its
     * snapshot through setFromMap, and broadcasts MsgRealtimeQuote. A missing key passes null to
     * the matching setter, and a null or empty map changes nothing.
     */
    public void updateQuoteCache(Product c, HashMap<String, String> dict) {
        if (c == null) {
            Timber.tag(tag).d("setQuoteCache commodity not found ");
            return;
        }
        if (dict == null || dict.size() == 0) return;
        Timber.tag("solace").d("查價資料:%s", dict.toString());
        // Copy the prices into the product
        c.setOpenPriceText(dict.get("Open"));
        c.setHighPriceText(dict.get("High"));
        c.setLowPriceText(dict.get("Low"));
        c.setCloseText(dict.get("YDay"));
        // Use Map data to assign the quote of the specified product
        String key = c.getMarketId() + "_" + c.getSymbol();
        MarketSnapshot q = quoteDataByKey.get(key);
        if (q == null) q = new MarketSnapshot();
        q.setFromMap(c, dict);
        c.setQuoteDetail(q);
        quoteDataByKey.put(key, q);
        Intent i = new Intent("MsgRealtimeQuote");
        i.putExtra("Product", c);
        i.putExtra("QuoteData", q);
        broadcaster.sendBroadcast(i);
    }

    /**
     * Set 76 lists two-byte product indexes after a 2-byte count in bytes 3-4. Entry i reads byte
     * 2i+6 then byte 2i+5, so entry 0 uses 6 and 5 and entry 1 uses 8 and 7. Each pair is turned
     * into a UTF-8 string and logged.
     */
    public void handleDelayedOpen(MqttMessage packet) {
        byte[] barray = packet.getPayload();
        try {
            int marketIndex = ValueParser.bytesToInt(new byte[]{barray[2]});
            int count = ValueParser.bytesToInt(new byte[]{barray[4], barray[3]});
            List<String> commodityLs = new ArrayList<String>();
            Timber.tag(tag).d("[S_76][延後交易][市場]" + marketIndex);
            for (int i = 0; i < count; i++) {
                int offset = i * 2 + 4;
                byte[] ba = new byte[]{barray[offset + 2], barray[offset + 1]};
                commodityLs.add(new String(ba, StandardCharsets.UTF_8));
                Timber.tag(tag).d("商品索引" + commodityLs.get(i));
            }
        } catch (Exception e) {
            Timber.tag(tag).d(e.getMessage());
        }
    }

    /**
     * Set 75: start and end times in bytes 5-7 and 8-10 are logged, and byte 11 sets the suspended
     * flag, with any nonzero value meaning suspended. MsgStop goes out only when the flag changes.
     * This handler has no catch block, so a missing product or a short payload throws to the
     * caller of dispatchMessage.
     */
    public void handleTradingHalt(MqttMessage packet, String key) {
        byte[] barray = packet.getPayload();
        int marketIndex = ValueParser.bytesToInt(new byte[]{barray[2]});
        int commodityIndex = ValueParser.bytesToInt(new byte[]{barray[4], barray[3]});
        Product commodity = request_center.getInstance(null).getProduct(key);
        int startTime = ValueParser.bytesToInt(new byte[]{barray[7], barray[6], barray[5]});
        int endTime = ValueParser.bytesToInt(new byte[]{barray[10], barray[9], barray[8]});
        Boolean newSuspended = ((ValueParser.bytesToInt(new byte[]{barray[11]}) == 0) ? false : true);
        Boolean oldSuspended = commodity.getSuspended();
        commodity.setSuspended(newSuspended);
        Timber.tag(tag).d("[S_75][暫停交易][市場]" + marketIndex + "[商品索引]" + commodityIndex + "開始時間" + startTime + "結束時間" +
                endTime + "[狀態:" + ((oldSuspended ? "恢復" : "暫停") + " => " + (newSuspended ? "恢復" : "暫停")) + "]");
        if (oldSuspended != newSuspended) {
            Intent intent = new Intent("MsgStop");
            intent.putExtra("Product", commodity);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Adds one product from a ProductData record to the maps of market mid. Options with an empty
     * or "0" T111 are dropped before anything is stored, and option records join an existing
     * series as entries but still go on to become products. A null or already known symbol stops
     * here after any restricted-contract grouping. Each kept product is indexed by symbol, aliases
     * and position, added to its exchange or series, and recorded in the row tables.
     */
    public void ingestProductData(String mid, ProductData.Data raw) {
        try {
            HashMap<String, Product> keysDict;
            HashMap<Integer, Product> indexDict;
            Product c = null;
            Exchange exchange = getExchangeByType(mid, MarketType.mtNone);
            keysDict = productsByMarket.get(mid);
            if (keysDict == null) keysDict = new HashMap<>();
            indexDict = productsByMarketIndex.get(mid);
            if (indexDict == null) indexDict = new HashMap<>();
            String code = raw.T132;
            String month = raw.T127;
            String sym = raw.T2;
            if (exchange.getMarketType() == MarketType.mtOption) {
                String key = code + "_" + month;
                String option = raw.T111;
                if (option == null || option.isEmpty() || option.equals("0")) return;
                String pos = raw.T126;
                int solaceNo = Integer.parseInt(raw.T1);
                String name = raw.T5;
                if (getSeries(key) != null) {
                    ProductCatalog series = getSeries(key);
                    ContractEntry entry = new ContractEntry();
                    entry.solaceNo = solaceNo;
                    entry.symbol = sym;
                    entry.position = pos;
                    entry.option = option;
                    entry.name = name;
                    series.addEntry(entry);
                }
            }
            ForeignProduct t = null;
            // Futures, options and simple index exchanges produce a ForeignProduct; non-simple
            // futures are counted by checkContract once, in Exchange.addProduct. Stocks produce a
            // StockDetail; everything else produces a plain Product.
            if ((exchange.getMarketType() == MarketType.mtFuture && exchange.isSimple()) || exchange.getMarketType() == MarketType.mtOption || (exchange.getMarketType() == MarketType.mtIndex && exchange.isSimple())) {
                t = new ForeignProduct(raw, mid);
                c = t;
            } else if (exchange.getMarketType() == MarketType.mtFuture && !exchange.isSimple()) {
                t = new ForeignProduct(raw, mid);
                c = t;
            } else if (exchange.getMarketType() == MarketType.mtStock) {
                c = new StockDetail(raw, mid);
                exchange.addToCategory(c);
            } else {
                c = new Product(raw, mid);
            }
            // Group restricted contracts by trade session
            if (((exchange.getMarketType() == MarketType.mtFuture) || (exchange.getMarketType() == MarketType.mtOption) || (exchange.getMarketType() == MarketType.mtIndex)) && c instanceof ForeignProduct) {
                if (t != null) {
                    if (t.isRestricted()) {
                        ProductCategory category;
                        String tradeSession = StockCategory.toCode(t.getTradeSession());
                        synchronized (sortedCategories) {
                            if (sortedCategories.containsKey(tradeSession)) {
                                category = sortedCategories.get(tradeSession);
                            } else {
                                category = new ProductCategory(tradeSession);
                            }
                            category.longName = exchange.getIndex();
                            category.addContract(t);
                            sortedCategories.put(tradeSession, category);
                        }
                    }
                }
            }
            if (c.getSymbol() == null) return;
            if (keysDict.get(c.getSymbol()) != null) {
                Timber.tag("solace").d("商品重複:" + c.getSymbol());
                return;
            }
            keysDict.put(c.getSymbol(), c);

            // Simple exchanges get one alias. Futures use the base code plus the year code without
            // its first two characters and, if long enough, "/" plus the month code shortened the
            // same way. Options use the base code plus the symbol from its fourth character, so
            // base "AB" with symbol "XYZ123" gives "AB123". Other types use the base code alone.
            // The alias is stored only when it differs from the symbol.
            if (exchange.isSimple()) {
                String pKey = c.getBaseCode();

                if (exchange.getMarketType() == MarketType.mtFuture) {
                    if (t.getYearCode() != null && t.getYearCode().length() > 2) {
                        pKey += t.getYearCode().substring(2);
                        if (t.getMonthCode() != null && t.getMonthCode().length() > 2) {
                            pKey += "/" + t.getMonthCode().substring(2);
                        }
                    }
                } else if (exchange.getMarketType() == MarketType.mtOption) {
                    if (t.getSymbol().length() > 3) {
                        pKey += t.getSymbol().substring(3);
                    }
                }

                if (t != null && pKey != null && !pKey.equals(t.getSymbol())) {
                    keysDict.put(pKey, t);
                    exchange.addProductByKey(t, pKey);
                }

            } else {
                // Non-simple exchanges index the product by symbol in productsByNo. Futures also
                // get a local-name alias and, when the year code is longer than one character and
                // the month code is absent or one character long, a "baseCode contractKey" alias
                // joined by a space.
                productsByNo.put(c.getSymbol(), c);

                if (exchange.getMarketType() == MarketType.mtFuture) {
                    if (c.getLocalName() != null) {
                        keysDict.put(c.getLocalName(), c);
                        productsByNo.put(c.getLocalName(), c);
                    }

                    String baseCode = ((t != null) ? t.getBaseCode() : null);
                    String yearCode = ((t != null) ? t.getYearCode() : null);
                    String secondYearCode = ((t != null) ? t.getMonthCode() : null);
                    if (baseCode != null && baseCode.length() > 0 && yearCode != null && yearCode.length() > 1 && (secondYearCode == null || secondYearCode.length() == 1)) {
                        keysDict.put(baseCode + " " + t.getContractKey(), c);
                        productsByNo.put(baseCode + " " + t.getContractKey(), c);
                    }
                }
            }

            indexDict.put(c.getCategory(), c);

            // Options are kept in their series rather than in the exchange's product list.
            // Returning on a null series also skips the row record and the final map store.
            ProductCatalog series = null;
            if (exchange.getMarketType() == MarketType.mtOption) {
                series = getOrCreateSeries(t);
                if (series == null) return;
                series.handleUpdate(raw.T130, raw.T131);
                if (exchange != null) {
                    exchange.addQuote(series);
                    if (t.getExtraCode() != null && !t.getExtraCode().isEmpty()) {
                        if (optionByCode.get(t.getExtraCode()) == null) {
                            optionByCode.put(t.getExtraCode(), exchange);
                            Timber.tag(tag).d("下單交易所1: %s", t.getExtraCode());
                        } else {
                            if (!optionByCode.get(t.getExtraCode()).getNumber()
                                    .equals(exchange.getNumber())) {
                                optionAltByCode.put(t.getExtraCode(), exchange);
                                Timber.tag(tag).d("下單交易所1_2: %s", t.getExtraCode());
                            }
                        }
                    }
                }
            } else {
                exchange.addProduct(c);
                if (exchange.getMarketType() == MarketType.mtFuture) {
                    if (t.getExtraCode() != null && !t.getExtraCode().isEmpty()) {
                        Exchange otherExch = futureByCode.get(t.getExtraCode());
                        if (otherExch == null) {
                            futureByCode.put(t.getExtraCode(), exchange);
                            Timber.tag(tag).d("下單交易所2: %s", t.getExtraCode());
                        } else {
                            if (!otherExch.getNumber().equals(exchange.getNumber())) {
                                futureAltByCode.put(t.getExtraCode(), exchange);
                                Timber.tag(tag).d("下單交易所2_2: %s", t.getExtraCode());
                            }
                        }
                    }
                    // Tradable contracts of simple exchanges, sorted by lot, contract, name and code
                    if (exchange.isSimple() && t.getTradable() && (!t.getOrderTypes().contains(8)
                            || !t.getOrderTypes().contains(4) && t.getOrderTypes().contains(2))) {
                        TreeMap<String, Product> spDict;
                        if (spreadsByUnderlying.get(t.getMarketId()) != null)
                            spDict = spreadsByUnderlying.get(t.getMarketId());
                        else {
                            // Keys are lot_contract_name_extra. Up to three leading fields are
                            // compared in turn; at the first field that differs, the comparison is
                            // numeric if both sides parse as non-negative integers, otherwise
                            // textual. The second field runs descending when the left key's fourth
                            // field is TCE, so 1_7_A_TCE comes before 1_5_A_TCE. If the leading
                            // fields are equal, the whole strings are compared.
                            spDict = new TreeMap<>(new Comparator<String>() {
                                @Override
                                public int compare(String o1, String o2) {
                                    String[] oneArr = o1.split("_");
                                    String[] twoArr = o2.split("_");
                                    for (int i = 0; i < oneArr.length && i < twoArr.length && i < 3; i++) {
                                        if (!oneArr[i].equals(twoArr[i])) {
                                            int num1 = -1, num2 = -1;
                                            try {
                                                num1 = Integer.parseInt(oneArr[i]);
                                            } catch (Exception ignore) {
                                            }
                                            try {
                                                num2 = Integer.parseInt(twoArr[i]);
                                            } catch (Exception ignore) {
                                            }
                                            if (num1 < 0 || num2 < 0) {
                                                return oneArr[i].compareTo(twoArr[i]);
                                            } else {
                                                // descending order on the second field when the fourth field is TCE
                                                if (i == 1 && oneArr.length > 3 && oneArr[3].equals("TCE")) {
                                                    return Integer.compare(num2, num1);
                                                } else
                                                    return Integer.compare(num1, num2);
                                            }
                                        }
                                    }
                                    return o1.compareTo(o2);
                                }
                            });
                        }
                        String keyStr = t.getLotMultiplier() + "_" + t.getContractKey() + "_" + t.getName() + "_" + t
                                .getExtraCode();
                        spDict.put(keyStr, t);
                        spreadsByUnderlying.put(t.getMarketId(), spDict);
                    }
                }
            }
            // Row tables are written for stock, futures and option markets; index-type products
            // get none.
            if (exchange.getMarketType() == MarketType.mtStock) {
                recordStockRow(c, exchange);
            } else if (exchange.getMarketType() == MarketType.mtFuture) {
                recordFutureRow(t, exchange);
            } else if (exchange.getMarketType() == MarketType.mtOption) {
                recordOptionRow(t, series, exchange);
            }
            productsByMarket.put(mid, keysDict);
            productsByMarketIndex.put(mid, indexDict);
        } catch (Exception e) {
            e.printStackTrace();
            Timber.tag("solace").i("拆資料失敗:" + e.getMessage());
        }
    }

    /**
     * Adds a category from JSON fields T1 (code and name), T2 (count, parsed as int) and T3 (short
     * name) to the exchange of mid. An unknown mid throws, because the exchange is null.
     */
    public void ingestCommodityAttr(String mid, JSONObject obj) {
        Exchange excg = getExchangeByType(mid, MarketType.mtNone);
        String key = ValueUtils.getJsonString("T1", obj);
        ProductCategory category = new ProductCategory(key);
        category.name = ValueUtils.getJsonString("T1", obj);
        category.count = Integer.parseInt(ValueUtils.getJsonString("T2", obj));
        category.shortName = ValueUtils.getJsonString("T3", obj);
        category.longName = excg.getIndex();
        excg.addCategory(category);
    }

    /**
     * Builds an Exchange from JSON and registers it unless a filter below rejects it. The filters
     * read the current flags, so setFilters affects only exchanges loaded after it.
     */
    public void ingestExchangeJson(JSONObject json) {
        Exchange excg = new Exchange(json);
        String key = excg.getIndex();
        // Exchange 79 is skipped
        if (excg.getIndex().equals("79")) return;
        // Exchanges 2 and 3 are skipped
        if (excg.getIndex().equals("2") || excg.getIndex().equals("3")) return;
        // Exchanges 0, 1 and 4 depend on the first filter
        if (!firstGroupEnabled && (excg.getIndex().equals("0") || excg.getIndex().equals("1") || excg.getIndex().equals("4")))
            return;
        // Exchanges 7 and 8 depend on the second filter
        if (!secondGroupEnabled && (excg.getIndex().equals("7") || excg.getIndex().equals("8"))) return;
        // Simple exchanges depend on the third filter
        if (!indexEnabled && excg.isSimple()) return;
        Timber.tag(tag).d("[setExchangeData][key:" + key + "][" + excg.getTypeName() + "]");
        // Routing matches handleMarketList, except that simple stock exchanges are not added and
        // other types return unregistered.
        if (excg.getMarketType() == MarketType.mtFuture || (excg.getMarketType() == MarketType.mtIndex && excg.isSimple())) {
            addFutureExchange(excg);
        } else if (excg.getMarketType() == MarketType.mtOption) {
            addOptionExchange(excg);
        } else if (excg.getMarketType() == MarketType.mtStock) {
            if (!excg.isSimple()) addStockExchange(excg);
        } else {
            return;
        }
    }

    /**
     * Package-private. The flags apply only to later ingestExchangeJson calls and do not remove
     * exchanges already registered.
     */
    void setFilters(boolean first, boolean second, boolean third) {
        firstGroupEnabled = first;
        secondGroupEnabled = second;
        indexEnabled = third;
    }

    /**
     * Looks an exchange up by number or product extra code. Options and futures try the primary
     * map, then the alternate. mtNone tries futures, futures alternates, options and stocks in
     * that order, without option alternates.
     */
    public Exchange findExchange(String code, MarketType type) {
        Exchange excg;
        if (type == MarketType.mtOption) {
            excg = optionByCode.get(code);
            if (excg != null) {
                return excg;
            } else {
                return optionAltByCode.get(code);
            }
        } else if (type == MarketType.mtFuture) {
            excg = futureByCode.get(code);
            if (excg != null) {
                return excg;
            } else {
                return futureAltByCode.get(code);
            }
        } else if (type == MarketType.mtStock) {
            return stockByCode.get(code);
        } else {
            if (futureByCode.get(code) != null) {
                return futureByCode.get(code);
            } else if (futureAltByCode.get(code) != null) {
                return futureAltByCode.get(code);
            } else if (optionByCode.get(code) != null) {
                return optionByCode.get(code);
            } else if (stockByCode.get(code) != null) {
                return stockByCode.get(code);
            } else {
                return null;
            }
        }
    }

    /**
     * Keys are name_yearCode or baseCode_yearCode as filed by getOrCreateSeries; set 27 and
     * ingestProductData look up code_month keys here.
     */
    public ProductCatalog getSeries(String key) {
        if (seriesByKey != null) {
            return seriesByKey.get(key);
        }
        return null;
    }

    /**
     * Accepts any key filed in the market's map: symbols and the alias keys built while loading.
     */
    public Product getProductByKey(String marketId, String sym) {
        if (marketId == null || sym == null) return null;
        HashMap<String, Product> map = productsByMarket.get(marketId);
        if (map != null) {
            if (map.get(sym) != null) return map.get(sym);
        }
        return null;
    }

    /**
     * Unlike the handlers' own lookups, this method creates, binds and stores a snapshot when none
     * exists, so it never returns null.
     */
    public MarketSnapshot getQuoteData(Product c) {
        String key = c.getMarketId() + "_" + c.getSymbol();
        MarketSnapshot q = quoteDataByKey.get(key);
        if (q == null) {
            q = new MarketSnapshot();
            q.bindProduct(c);
            quoteDataByKey.put(key, q);
        }
        return q;
    }

    /**
     * Returns a new list in session order, so callers can change the list without affecting the
     * cache; the category objects inside are shared.
     */
    public ArrayList<ProductCategory> getCategories() {
        return new ArrayList<>(sortedCategories.values());
    }

    /**
     * Logs the product indexes of a delayed-close notice.
     *
     * @param packet the received message
     */
    public void handleDelayedClose(MqttMessage packet) {
        // Same layout as handleDelayedOpen: the count is in bytes 3-4, and entry i uses bytes 2i+6
        // and 2i+5.
        byte[] barray = packet.getPayload();
        try {
            int marketIndex = ValueParser.bytesToInt(new byte[]{barray[2]});
            int count = ValueParser.bytesToInt(new byte[]{barray[4], barray[3]});
            List<String> commodityLs = new ArrayList<String>();
            Timber.tag(tag).d("[S_79][延後收盤][市場]" + marketIndex);
            for (int i = 0; i < count; i++) {
                int offset = i * 2 + 4;
                byte[] ba = new byte[]{barray[offset + 2], barray[offset + 1]};
                commodityLs.add(new String(ba, StandardCharsets.UTF_8));
                Timber.tag(tag).d("商品索引" + commodityLs.get(i));
            }
        } catch (Exception e) {
            Timber.tag(tag).d(e.getMessage());
        }
    }

    /**
     * Dispatches a message to its handler by the set number in byte 1.
     *
     * @param packet         the received message
     * @param topic          the topic the message arrived on, the key of its product
     */
    public void dispatchMessage(MqttMessage packet, String topic) {
        byte[] barray = packet.getPayload();
        // Set codes that are not listed fall to default and the message is dropped. The topic is
        // forwarded only to handlers that resolve a product.
        switch (barray[1]) {
            case 0x01:
                handleMarketList(packet);
                break;
            case 0x19:
                handleOptionSelectTable(packet);
                break;
            case 0x1c:
                handleMarketStatus(packet);
                break;
            case 0x53:
                handleKLine(packet, topic);
                break;
            case 0x79:
                handleDelayedClose(packet);
                break;
            case 0x05:
                handleServerTime(packet);
                break;
            case 0x06:
                handleCategoryList(packet);
                break;
            case 0x07:
                handleErrorFrame(packet);
                break;
            case 0x27:
                handleBasicInfo(packet);
                break;
            case 0x28:
                handleClearingNotice(packet);
                break;
            case 0x35:
                handleCommodityInit(packet, topic);
                break;
            case 0x36:
                handleRealtimeQuote(packet, topic);
                break;
            case 0x43:
                handleTick(packet, topic);
                break;
            case 0x44:
                handleBest10(packet, topic);
                break;
            case 0x75:
                handleTradingHalt(packet, topic);
                break;
            case 0x76:
                handleDelayedOpen(packet);
                break;
            case 0x2d:
                handleDealCount(packet);
                break;
            case 0x2e:
                handleBuySellCount(packet);
                break;
            case 0x2f:
                handleDailyLimitCount(packet);
                break;
            default:
                break;
        }
    }

    /**
     * Update quote data
     * Pass ProductData.Data to the quote warehouse and update
     *
     * @param mid The exchange number to which the product belongs
     * @param raw The underlying data of the product to be updated
     */
    public void refreshProductData(String mid, ProductData.Data raw) {
        // Updates an already loaded product from a ProductData record and broadcasts
        // MsgInitialQuote with PriceUpdate false. An unknown market, symbol or exchange returns
        // silently. The update method is picked by exchange type; a product of the wrong class is
        // logged and left unchanged, but the broadcast still goes out.
        try {
            if (raw == null || mid == null) return;
            String sym = raw.T2;
            if (sym == null) return;
            HashMap<String, Product> keysDict = productsByMarket.get(mid);
            if (keysDict == null || keysDict.size() == 0) return;
            Product c = keysDict.get(sym);
            if (c == null) return;
            // The exchange is looked up through the shared instance, which is this object when the
            // warehouse came from getInstance.
            QuoteWarehouse wh = QuoteWarehouse.getInstance(null);
            Exchange exchange = wh.getExchangeByType(c.getMarketId(), MarketType.mtNone);
            if (exchange == null) return;
            if (exchange.getMarketType() == MarketType.mtStock) {
                if (c instanceof StockDetail) {
                    ((StockDetail) c).setStockDetail(raw);
                } else {
                    Timber.tag("solace").i("補查S_27 更新資料 error : product no:" + c.getSymbol() + " cannot cast" +
                            " to Stock");
                }
            } else if (exchange.getMarketType() == MarketType.mtFuture || exchange.getMarketType() == MarketType.mtOption || exchange.getMarketType() == MarketType.mtIndex) {
                if (c instanceof ForeignProduct) {
                    ((ForeignProduct) c).setForeignDetail(raw);
                } else {
                    Timber.tag("solace").i("補查S_27 更新資料 error : product no:" + c.getSymbol() + " cannot cast" +
                            " to Foreign");
                }
            } else {
                c.applyDetail(raw);
            }
            // Broadcast the updated product with its quote data
            String dataKey = c.getMarketId() + "_" + c.getSymbol();
            MarketSnapshot q = quoteDataByKey.get(dataKey);
            if (q == null) {
                q = new MarketSnapshot();
                q.bindProduct(c);
                quoteDataByKey.put(dataKey, q);
            }
            Intent intent = new Intent("MsgInitialQuote");
            intent.putExtra("Product", c);
            intent.putExtra("QuoteData", q);
            intent.putExtra("PriceUpdate", false);
            broadcaster.sendBroadcast(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Update quote data
     * Pass JSON to the quote warehouse and update
     *
     * @param mid  The exchange number to which the product belongs
     * @param json The underlying data of the product to be updated
     */
    public void refreshProductJson(String mid, JSONObject json) {
        // JSON counterpart of refreshProductData, with the same type checks and MsgInitialQuote
        // broadcast. An unknown symbol is logged before returning.
        try {
            if (json == null || mid == null) return;
            String sym = ValueUtils.getJsonString("T2", json);
            if (sym == null) return;
            HashMap<String, Product> keysDict = productsByMarket.get(mid);
            if (keysDict.size() == 0) return;
            Product c = keysDict.get(sym);
            if (c == null) {
                Timber.tag("solace").d("(更新)找不到商品:" + sym);
                return;
            }
            QuoteWarehouse wh = QuoteWarehouse.getInstance(null);
            Exchange exchange = wh.getExchangeByType(c.getMarketId(), MarketType.mtNone);
            if (exchange == null) return;
            if (exchange.getMarketType() == MarketType.mtStock) {
                if (c instanceof StockDetail) {
                    ((StockDetail) c).updateStockWhenClear(json);
                } else {
                    Timber.tag(tag).i("清盤S_27 更新資料 error : product no:" + c.getSymbol() + " cannot cast" +
                            " to Stock");
                }
            } else if (exchange.getMarketType() == MarketType.mtFuture || exchange.getMarketType() == MarketType.mtOption || exchange.getMarketType() == MarketType.mtIndex) {
                if (c instanceof ForeignProduct) {
                    ((ForeignProduct) c).applyJsonUpdate(json);
                } else {
                    Timber.tag(tag).i("清盤S_27 更新資料 error : product no:" + c.getSymbol() + " cannot cast" +
                            " to Foreign");
                }
            } else {
                c.applyJson(json);
            }
            // Broadcast the updated product with its quote data
            String dataKey = c.getMarketId() + "_" + c.getSymbol();
            MarketSnapshot q = quoteDataByKey.get(dataKey);
            if (q == null) {
                q = new MarketSnapshot();
                q.bindProduct(c);
                quoteDataByKey.put(dataKey, q);
            }
            Intent intent = new Intent("MsgInitialQuote");
            intent.putExtra("Product", c);
            intent.putExtra("QuoteData", q);
            intent.putExtra("PriceUpdate", false);
            broadcaster.sendBroadcast(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get product by its number
     *
     * @param no the product number
     */
    public Product getProductByNo(String no) {
        // productsByNo is filled only for non-simple exchanges, so products of simple exchanges
        // give null here; alias keys filed while loading also work.
        if (no == null) return null;
        return productsByNo.get(no);
    }
}
