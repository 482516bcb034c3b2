/*
 * Brokers market data for an Android app by combining HTTP queries with a Solace topic
 * subscription. connectWithPreCheck posts a status check, reads the messaging host and query
 * servers from the reply and connects the client, retrying on a timer when the reply cannot be
 * used. A page then takes a number from nextPageNo, subscribes products with
 * subscribeRealTimeQuote and releases them with unsubscribePage. A per-topic reference count in
 * topicRefCount keeps a topic on the broker while any page still holds it. HTTP callbacks parse
 * JSON or '#'-separated text, pass the rows to QuoteWarehouse and report completion or errors as
 * broadcast Intents.
 */
package com.velrilio.solacelib;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.Keep;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velrilio.solacelib.include.QuoteData.ProductData;
import com.velrilio.solacelib.market.Exchange;
import com.velrilio.solacelib.market.HttpPostTask;
import com.velrilio.solacelib.market.HttpRequest;
import com.velrilio.solacelib.market.Product;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import timber.log.Timber;
import com.squareup.moshi.Moshi;

/**
 * Singleton that owns the Solace client, the topics each page has subscribed, and a reference
 * count per topic. Results go out as Intents handed to broadcaster or to LocalBroadcastManager.getInstance(appContext).
 */
public class request_center {
    /**
     * Created lazily by getInstance and held statically, so every caller shares one set of topic
     * maps, counts and one client.
     */
    private static request_center instance;
    /**
     * Built once in the constructor. Subscribe and unsubscribe paths check isConnected before they
     * touch it.
     */
    private SolaceClient solaceDao = null;
    private Context appContext = null;
    /**
     * Static and written by each connectWithPreCheck. An empty or null value stops the pre-check
     * before any request is sent.
     */
    private static String apiUrl;
    /**
     * Bound to the application context at construction. Some paths instead call
     * LocalBroadcastManager.getInstance(appContext) at send time.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Runs the HttpPostTask requests from downloadMarketProducts and refreshMarketStatus. The pool
     * type depends on the SDK level, as chosen in the constructor.
     */
    private final ExecutorService executor;
    /**
     * Starts at -1 so the first nextPageNo returns 0. -1 is also the value that
     * subscribeRealTimeQuote and unsubscribePage reject as "no page yet".
     */
    private int pageNo = -1;

    /**
     * clientName and host come from the pre-check reply and are sent as ClientName and SolaceHost
     * on the product queries.
     */
    private String clientName = "";
    private String host = "";
    private String klineUrl = "";
    /**
     * Base of the Query.aspx snapshot URL built in subscribeRealTimeQuote, set from appRequestUrl
     * in connectWithPreCheck.
     */
    private String infoUrl = "";
    /**
     * Set from the ReplyQuery field of the pre-check reply, with the same port-to-scheme rule as
     * klineUrl.
     */
    private String replyUrl = "";

    /**
     * Page number to the topics that page holds. Quote maps to "/S_35" topics, depth to "/S_36"
     * and stock to "/S_75". A topic appears once for each time the page subscribed it, so
     * unsubscribePage decrements the count once per subscribe.
     */
    private HashMap<Integer, ArrayList<String>> quoteTopics;
    private HashMap<Integer, ArrayList<String>> depthTopics;
    private HashMap<Integer, ArrayList<String>> tickTopics;
    private HashMap<Integer, ArrayList<String>> buyTopics;
    private HashMap<Integer, ArrayList<String>> optionTopics;
    private HashMap<Integer, ArrayList<String>> stockTopics;

    /**
     * Topic to the number of outstanding subscribe calls. The broker is asked to subscribe only
     * when a topic is first added, and to unsubscribe only when its count falls to zero, at which
     * point the key is removed.
     */
    private HashMap<String, Integer> topicRefCount;
    /**
     * Subscribed topic string, suffix included, to its Product. Filled in requestRealTimeQuote and
     * read by getProduct. Only clearTopics empties it.
     */
    private HashMap<String, Product> productCache;

    /**
     * Topic to completion flag. onSubscribeDone sends MsgSolaceReplyDone only once every entry is
     * true.
     */
    private HashMap<String, Boolean> replyStatus; //回報用
    /**
     * Same all-done rule as replyStatus, applied to "S_1C" topics, ending in
     * MsgSolaceMarketStatusDone.
     */
    private HashMap<String, Boolean> marketStatus; //市場狀態用

    /**
     * Stays true until queryExchangeList is first called.
     */
    private boolean firstLoad = true;

    /**
     * onSubscribeDone compares a finished topic against this value to emit MsgSolaceExchangesDone.
     */
    private String exchangeTopic = "M/S_01"; //S_01

    /**
     * Counts pre-check retries that have fired. connect resets it to 0, and the retry branch in
     * connectWithPreCheck stops scheduling once it reaches 3.
     */
    private int retryCount = 0;

    /**
     * Keeps only the application context, so the singleton never holds an Activity. The maps are
     * created empty here and live as long as the instance does.
     */
    private request_center(Context context) {
        this.appContext = context.getApplicationContext();
        broadcaster = LocalBroadcastManager.getInstance(this.appContext);

        if (solaceDao != null) {
            solaceDao = null;
        }
        solaceDao = new SolaceClient(this.appContext);

        if (topicRefCount != null)
            topicRefCount.clear();

        quoteTopics = new HashMap<>();
        depthTopics = new HashMap<>();
        tickTopics = new HashMap<>();
        buyTopics = new HashMap<>();
        optionTopics = new HashMap<>();
        stockTopics = new HashMap<>();

        topicRefCount = new HashMap<>();

        //回報用==>true表示已完成,false表示未完成
        replyStatus = new HashMap<String, Boolean>();
        Set<String> exchangeList = new HashSet<String>();

        marketStatus = new HashMap<String, Boolean>();  //市場狀態
        productCache = new HashMap<String, Product>();

        // Worked cases: SDK 26 and up get a work-stealing pool, SDK 23 and below get an unbounded
        // cached pool, and SDK 24 or 25 (N, N_MR1) fall through to a single thread that runs the
        // downloads one after another.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            executor = Executors.newWorkStealingPool();
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            executor = Executors.newCachedThreadPool();        // 無限制
        } else {
            executor = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * The first call with a non-null context creates the instance. Later calls with a context only
     * replace appContext. A null context returns the existing instance, or null if none was ever
     * created.
     */
    public static request_center getInstance(Context context) {
        if (instance == null && context != null) {
            Timber.tag("solace").d("request_center new Instance");
            instance = new request_center(context);
        } else if (context != null) {
            instance.appContext = context.getApplicationContext();
        }
        return instance;
    }

    /**
     * Each call hands out the next key for the page maps (0, 1, 2 and so on), so pages never share
     * topic lists by number.
     */
    public int nextPageNo() {
        this.pageNo = this.pageNo + 1;
        return this.pageNo;
    }

    /**
     * Matches on the full topic string including its suffix, for example a key ending in "/S_35".
     * An empty or null topic yields null without a lookup.
     */
    public Product getProduct(String topic) {
        if ((topic != null) && !topic.isEmpty()) {
            return productCache.get(topic);
        }
        return null;
    }

    /**
     * Null gives false. A non-marginable product always passes. A marginable one passes only when
     * the warehouse reports its exchange enabled. The Boolean returned is never null.
     */
    public Boolean isSubscribable(Product product) {
        boolean result = false;
        if (product == null) return result;

        // Passing null relies on QuoteWarehouse having been created earlier with a context.
        QuoteWarehouse warehouse = QuoteWarehouse.getInstance(null);
        Exchange exchange = warehouse.getExchangeByType(product.getMarketId(), MarketType.mtNone);

        if (!product.getMarginable())
            result = true;
        else
            result = warehouse.isEnabled(exchange);

        return result;
    }

    /**
     * Worked case: products A, B and C, with B failing isSubscribable, give "A,C". An empty result
     * tells callers to skip the query.
     */
    public String joinProductCodes(ArrayList<Product> productList) {
        StringBuilder productStr = new StringBuilder();
        for (Product product : productList) {
            if (!isSubscribable(product)) continue;
            if (productStr.length() > 0) productStr.append(",");
            productStr.append(product.getSymbol());
        }
        return productStr.toString();
    }

    /**
     * Collects every topic the page holds from all six maps and releases them in one
     * unsubscribeTopics pass, which lowers each count once per occurrence. It then drops the page
     * from every map.
     */
    public void unsubscribePage(int pageNo) {
        if (pageNo == -1) {
            Timber.tag("solace").d("要報價失敗，請先取得pageno");
            return;
        }

        Timber.tag("solace").d("解除訂閱:%s", pageNo);

        ArrayList<String> list = new ArrayList<>();
        ArrayList<String> quoteList = quoteTopics.get(pageNo);
        ArrayList<String> depthList = depthTopics.get(pageNo);
        ArrayList<String> buyList = buyTopics.get(pageNo);
        ArrayList<String> tickList = tickTopics.get(pageNo);
        ArrayList<String> optionList = optionTopics.get(pageNo);
        ArrayList<String> stockList = stockTopics.get(pageNo);

        if (quoteList != null) list.addAll(quoteList);
        if (depthList != null) list.addAll(depthList);
        if (buyList != null) list.addAll(buyList);
        if (tickList != null) list.addAll(tickList);
        // Each stored option topic stands for two broker topics, the topic itself and the topic
        // plus "/0", so both are released.
        if (optionList != null) {
            for (String item : optionList) {
                list.add(item);
                list.add(item + "/0");
            }
        }
        if (stockList != null) list.addAll(stockList);
        unsubscribeTopics(list);

        // After clearing and removal no map has an entry for this page, so a later subscribe with
        // the same number starts from null lists.
        if (quoteList != null) quoteList.clear();
        if (depthList != null) depthList.clear();
        if (buyList != null) buyList.clear();
        if (tickList != null) tickList.clear();
        if (optionList != null) optionList.clear();
        if (stockList != null) stockList.clear();

        quoteTopics.remove(pageNo);
        depthTopics.remove(pageNo);
        buyTopics.remove(pageNo);
        tickTopics.remove(pageNo);
        optionTopics.remove(pageNo);
        stockTopics.remove(pageNo);
    }

    /**
     * Resets retryCount so that a fresh pre-check cycle gets its full three retries. A missing
     * client throws. A failed connect is reported as MsgSolaceConnectFailed instead of being
     * thrown to the caller.
     */
    public void connect(Context context, String host, String clientID, String password, String vpnName) throws Exception {
        retryCount = 0;
        Timber.tag("solace").d("request center => start connect");

        if (solaceDao == null) {
            Timber.tag("solace").d("dao未初始");
            throw new Exception("連線物件初始化失敗");
        }

        solaceDao.connectWith(host, clientID, password, vpnName);
        try {
            solaceDao.connect();
        } catch (Exception e) {
            e.printStackTrace();
            Intent i = new Intent("MsgSolaceConnectFailed");
            broadcaster.sendBroadcast(i);
        }
    }

    /**
     * Holds pending pre-check retries. It is cancelled and set to null at the start of each
     * connectWithPreCheck, so retries from an earlier attempt do not fire; a cancelled Timer
     * cannot schedule again, which is why a new one is created when needed.
     */
    private Timer retryTimer;

    /**
     * Sends a Func=0 status check, then connects using the Host and ClientName from the reply.
     * Failures are retried through MsgSolaceDisconnect broadcasts until connectCallBack is told
     * the pre-check gave up.
     */
    public void connectWithPreCheck(Context context, String userID, String userPwd, String appVer, String url, String source,
                                    String appRequestUrl, boolean ifSetupIn, boolean ifSetupIn02, boolean ifSetupIn16,
                                    iConnectDao connectCallBack) {

        QuoteWarehouse.getInstance(context).setFilters(ifSetupIn, ifSetupIn02, ifSetupIn16);

        apiUrl = url;
        this.infoUrl = appRequestUrl;
        solaceDao.publishMessage(url);

        if (retryTimer != null) {
            retryTimer.cancel();
            retryTimer.purge();
            retryTimer = null;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("Func", "0"); //設為檢查狀態
        params.put("ClientID", userID);
        params.put("Source", source);
        params.put("Version", appVer);

        Timber.tag("solace").d("preCheck url:%s", apiUrl);
        Timber.tag("solace").d("preCheck data:%s", params.toString());

        Intent j = new Intent("MsgSolaceMessage");
        j.putExtra("TAG", "連線");
        j.putExtra("Msg", "preCheck url:" + apiUrl + " params:" + params.toString());
        broadcaster.sendBroadcast(j);

        // The password is added only after the log lines and the MsgSolaceMessage broadcast, so it
        // does not appear in either.
        params.put("ClientPW", userPwd);

        if (apiUrl == null || apiUrl.equals("")) {
            Timber.tag("solace").d("preCheck url空白");
            Intent i = new Intent("MsgSolaceError");
            i.putExtra("TAG", "連線");
            i.putExtra("ErrorMsg", "preCheck url空白");
            broadcaster.sendBroadcast(i);
            return;
        }

        HttpRequest req = new HttpRequest(appContext, "preCheck");
        req.setRequestMap(apiUrl, params);
        // The raw reply is broadcast as MsgSolaceError before parsing. Only the first element of
        // "Results" is read.
        req.setCallback(new HttpRequest.ResponseCallback() {
            @Override
            public void onResponse(long requestCode, String data) {
                Timber.tag("solace").d("preCheck 回傳:%s", data);
                Intent i = new Intent("MsgSolaceError");
                i.putExtra("TAG", "連線");
                i.putExtra("ErrorMsg", "preCheck 回傳:" + data);
                broadcaster.sendBroadcast(i);

                try {
                    JSONObject jsonObject = new JSONObject(data);
                    JSONArray array = jsonObject.getJSONArray("Results");
                    JSONObject result = array.getJSONObject(0);

                    host = result.getString("Host");  //solace連線資訊
                    clientName = result.getString("ClientName");
                    klineUrl = result.getString("KLine"); //資料查詢之server
                    replyUrl = result.getString("ReplyQuery"); //回報查詢之server

                    String[] sub = klineUrl.split(":");
                    klineUrl = (sub.length > 1 && sub[1].equals("80")) ? "http://" + sub[0] : "https://" + sub[0];
                    sub = replyUrl.split(":");
                    replyUrl = (sub.length > 1 && sub[1].equals("80")) ? "http://" + sub[0] : "https://" + sub[0];

                    Timber.tag("solace").d("json data get host:" + host + " clientName:" + clientName + " kline:" + klineUrl);
                    // connect reports its own connect failures by broadcast, so only the
                    // missing-client exception reaches the catch below.
                    connect(appContext, host, clientName, "password", "capital_mqtt");

                } catch (Exception e) {
                    Timber.tag("solace").d("preCheck Result error:%s", e.toString());
                    if (retryCount < 3) {
                        if (retryTimer == null)
                            retryTimer = new Timer();
                        TimerTask myTimeTask = new TimerTask() {
                            @Override
                            public void run() {
                                retryCount++;
                                // The retry is only announced as a MsgSolaceDisconnect carrying
                                // scsPreCheckError. The pre-check itself is not called again here.
                                Intent i = new Intent("MsgSolaceDisconnect");
                                i.putExtra("SelfDisconnect", ConnectionState.scsPreCheckError);
                                LocalBroadcastManager.getInstance(appContext).sendBroadcast(i);
                            }
                        };
                        retryTimer.schedule(myTimeTask, 1000);
                    } else {
                        connectCallBack.onConnectDaoFailed();
                    }
                }
            }
        });
        req.start();
    }

    /**
     * The status is passed straight to the client. Any exception is printed and swallowed, so
     * callers never see a failure.
     */
    public void disconnect(ConnectionState status) {
        Timber.tag("solace").d("request center => start disconnect");

        if (solaceDao != null) {
            try {
                solaceDao.disconnect(status);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Timber.tag("solace").d("dao未初始");
        }
    }

    /**
     * Splits products by exchange. Non-simple exchanges go to pending and simple ones to
     * downloaded. A product whose exchange is unknown is dropped from both. The two groups
     * download and query independently, so their callbacks may finish in either order. With reset,
     * only the first group to subscribe releases the page's old topics.
     */
    public void subscribeRealTimeQuote(ArrayList<? extends Product> products, int pageNo, boolean reset) {
        if (pageNo == -1) {
            Timber.tag("solace").d("要報價失敗，請先取得pageno");
            return;
        }

        Timber.tag("solace").d("定即時報價:%s", pageNo);

        ArrayList<Product> pending = filterPending(products);
        ArrayList<Product> downloaded = filterDownloaded(products);
        // One AtomicBoolean is captured by both callbacks. With a separate flag each, the second
        // group to finish would unsubscribe the topics the first group had just stored for the
        // page.
        AtomicBoolean resetOnce = new AtomicBoolean(reset);

        if (pending.size() > 0) {
            // The non-simple group is queried without mtype and asks for the Sim field. The simple
            // group below runs checkAgreements first and asks for mtype=1 plus BQty and SQty.
            downloadMissingProducts(pending, new iDownloadQuoteDone() {
                @Override
                public void onDownloadFinish(String errorMsg) {
                    // Codes are joined after the download finishes. When no product in the group
                    // is subscribable, no query is sent and resetOnce is not consumed, so the
                    // other group may still release the page's old topics.
                    String codes = joinProductCodes(pending);
                    if (!codes.isEmpty()) {
                        String url = infoUrl + "/info/Query.aspx?stocks=" + codes
                                + "&types=Buy,Sell,DealNR,Down,High,Low,DQty,Qty,YDay,Open,Sim";
                        requestRealTimeQuote(url, pending, pageNo, resetOnce);
                    }
                }
            });
        }

        if (downloaded.size() > 0) {
            downloadMissingProducts(downloaded, new iDownloadQuoteDone() {
                @Override
                public void onDownloadFinish(String errorMsg) {
                    checkAgreements(downloaded);
                    String codes = joinProductCodes(downloaded);
                    if (!codes.isEmpty()) {
                        String url = infoUrl + "/info/Query.aspx?mtype=1&stocks=" + codes
                                + "&types=Buy,Sell,DealNR,Down,High,Low,DQty,Qty,YDay,Open,BQty,SQty";
                        requestRealTimeQuote(url, downloaded, pageNo, resetOnce);
                    }
                }
            });
        }
    }

    /**
     * Names each exchange whose products fail isSubscribable in one MsgSolaceShowMessage. Products
     * on an unknown exchange are skipped.
     */
    private void checkAgreements(ArrayList<Product> list) {
        if (list == null || list.size() == 0) return;

        ArrayList<String> notSign = new ArrayList<>();
        Set<String> set = null;
        QuoteWarehouse warehouse = QuoteWarehouse.getInstance(null);

        for (Product product : list) {
            Exchange exchange = warehouse.getExchangeByType(product.getMarketId(), MarketType.mtNone);
            if (exchange != null) {
                if (!isSubscribable(product)) {
                    notSign.add(exchange.getName());
                    Timber.tag("solace").d("交易所[" + exchange.getName() + "]未簽同意書");
                }
            }
        }

        // The HashSet collapses repeats. Two products on exchange X and one on Y add ",X" and ",Y"
        // once each, in the set's order rather than the input order.
        set = new HashSet<>(notSign);
        if (set.size() == 0) return;

        Iterator<String> it = set.iterator();
        String message = "此交易所需先簽署同意書後才可觀看行情:";

        while (it.hasNext()) {
            String exchangeName = it.next();
            message += "," + exchangeName;
        }
        Timber.tag("solace").d(message);

        Intent i = new Intent("MsgSolaceShowMessage");
        i.putExtra("Msg", message);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(i);
    }

    /**
     * Looks up the exchange for each product and keeps input order. filterPending is its mirror
     * image, so each product with a known exchange ends up in exactly one list.
     */
    private ArrayList<Product> filterDownloaded(ArrayList<? extends Product> input) {
        ArrayList<Product> result = new ArrayList<>();
        for (Product product : input) {
            Exchange exchange = QuoteWarehouse.getInstance(null).getExchangeByType(product.getMarketId(), MarketType.mtNone);
            if (exchange == null) continue;
            if (exchange.isSimple()) {
                result.add(product);
            }
        }
        return result;
    }

    private ArrayList<Product> filterPending(ArrayList<? extends Product> input) {
        ArrayList<Product> list = new ArrayList<>();
        for (Product item : input) {
            Exchange exchange = QuoteWarehouse.getInstance(null).getExchangeByType(item.getMarketId(), MarketType.mtNone);
            if (exchange == null) continue;
            if (!exchange.isSimple()) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Fetches the snapshot, stores it in the warehouse, broadcasts MsgQuoteCache and then, inside
     * the lock, subscribes the products' topics and merges them into the page maps.
     */
    private void requestRealTimeQuote(String url, final ArrayList<Product> products, int pageNo, AtomicBoolean reset) {
        Timber.tag("solace").d("查價url:%s", url);

        queryQuoteCache("RealTimeQuote", url, new iQueryQuoteDone() {
            @Override
            public void onQueryFailed(String errorMsg) {
                Intent i = new Intent("MsgSolaceShowMessage");
                i.putExtra("TAG", "request_center.requestRealTimeQuote");
                i.putExtra("Msg", "商品初始資料查詢失敗:" + errorMsg);
                broadcaster.sendBroadcast(i);
            }

            @Override
            public void onQuoteData(HashMap<String, HashMap<String, String>> data) {
                // Symbols missing from the reply pass null to updateQuoteCache. An empty map skips
                // the loop entirely.
                if (data.size() > 0) {
                    for (Product product : products) {
                        QuoteWarehouse.getInstance(null).updateQuoteCache(product, data.get(product.getSymbol()));
                    }
                }

                // Sent whether or not the connection is up, and also after a failed query, because
                // queryQuoteCache always calls onQuoteData first.
                Intent i = new Intent("MsgQuoteCache");
                broadcaster.sendBroadcast(i);

                // When disconnected, nothing is subscribed and the page maps stay unchanged. A
                // MsgSolaceDisconnect with scsAbnormal is posted instead.
                // The two groups' callbacks may run at once, so each reads and stores the page's topics
                // in turn.
                synchronized (request_center.this) {
                    if (solaceDao.isConnected()) {
                        try {
                            ArrayList<String> quoteList = quoteTopics.get(pageNo);
                            ArrayList<String> depthList = depthTopics.get(pageNo);
                            ArrayList<String> stockList = stockTopics.get(pageNo);

                            // Only the first callback to reach this line sees true. It
                            // unsubscribes the page's previous lists and empties them in place.
                            if (reset.getAndSet(false)) {
                                if (quoteList != null) {
                                    unsubscribeTopics(quoteList);
                                    quoteList.clear();
                                }
                                if (depthList != null) {
                                    unsubscribeTopics(depthList);
                                    depthList.clear();
                                }
                                if (stockList != null) {
                                    unsubscribeTopics(stockList);
                                    stockList.clear();
                                }
                            }

                            // Worked case: a product whose topic is T gives "T/S_35" and "T/S_36",
                            // plus "T/S_75" when its market is mtStock. Each of these keys maps to
                            // the product in productCache.
                            ArrayList<String> topic = new ArrayList<>();
                            ArrayList<String> depth = new ArrayList<>();
                            ArrayList<String> stock = new ArrayList<>();
                            for (Product product : products) {
                                if (!isSubscribable(product)) {
                                    continue;
                                }
                                String topicS35 = product.getTopic() + "/S_35";
                                String topicS36 = product.getTopic() + "/S_36";
                                topic.add(topicS35);
                                depth.add(topicS36);
                                productCache.put(topicS35, product);
                                productCache.put(topicS36, product);
                                if (product.getMarket() == MarketType.mtStock) {
                                    String topicS75 = product.getTopic() + "/S_75";
                                    stock.add(topicS75);
                                    productCache.put(topicS75, product);
                                }
                            }

                            // New topics are subscribed before the old list is appended, so counts
                            // rise only for this call's entries. The stored list holds new entries
                            // first, then the earlier ones.
                            subscribeTopics(topic, "A");
                            subscribeTopics(depth, "A");
                            if (quoteList != null) topic.addAll(quoteList);
                            if (depthList != null) depth.addAll(depthList);
                            quoteTopics.put(pageNo, topic);
                            depthTopics.put(pageNo, depth);
                            // With no stock topics the method ends here, leaving stockTopics for
                            // the page as it was, which is an emptied list if a reset just ran.
                            if (stock.isEmpty()) return;
                            subscribeTopics(stock, "A");
                            if (stockList != null) stock.addAll(stockList);
                            stockTopics.put(pageNo, stock);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Intent k = new Intent("MsgSolaceDisconnect");
                        k.putExtra("SelfDisconnect", ConnectionState.scsAbnormal);
                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(k);
                    }
                }
            }
        });
    }

    /**
     * Worked case: a topic at count 2 drops to 1 and stays on the broker; at count 1 it is
     * unsubscribed and its key removed. Unknown topics are logged and skipped. When disconnected,
     * an scsAbnormal broadcast is sent and no count changes.
     */
    private void unsubscribeTopics(List<String> list) {
        if (list == null || list.size() == 0) return;

        if (solaceDao == null || !solaceDao.isConnected()) {
            Timber.tag("solace").d("dao未連線");
            Intent i = new Intent("MsgSolaceDisconnect");
            i.putExtra("SelfDisconnect", ConnectionState.scsAbnormal);
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(i);
            return;
        }

        try {
            String topic;
            int refCount;
            for (int index = 0; index < list.size(); index++) {
                topic = list.get(index);

                if (topic == null || !topicRefCount.containsKey(topic)) {
                    Timber.tag("solace").d("Topic:" + topic + " 不曾訂閱過");
                    continue;
                }

                refCount = topicRefCount.get(topic) - 1;

                if (refCount == 0) {
                    Timber.tag("solace").d("Topic:" + topic + " 解定:");
                    solaceDao.unsubscribe(topic);
                    topicRefCount.remove(topic);
                } else {
                    topicRefCount.put(topic, refCount);
                    Timber.tag("solace").d("Topic:" + topic + " 尚有訂閱次數:" + refCount);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Only exceptions whose message contains the subscribe-failure text lead to
            // broadcasts. Others are printed and dropped. Topics handled before the failure keep
            // their lowered counts.
            if (!e.getMessage().contains("訂閱失敗")) {
                return;
            }

            Intent i = new Intent("MsgSolaceMessage");
            i.putExtra("TAG", "連線");
            i.putExtra("Msg", "解訂閱失敗，Exception:" + e.getMessage());
            broadcaster.sendBroadcast(i);

            Intent k = new Intent("MsgSolaceDisconnect");
            k.putExtra("SelfDisconnect", ConnectionState.scsAbnormal);
            broadcaster.sendBroadcast(k);
        }
    }

    /**
     * A new topic gets count 1 and a broker subscription of the given type ("A" for quote topics,
     * "C" for the category topic). A topic already counted only has its count raised, with no
     * broker call.
     */
    private void subscribeTopics(List<String> list, String type) {
        if (list == null || list.size() == 0) return;

        if (solaceDao == null || !solaceDao.isConnected()) {
            Timber.tag("solace").d("dao未連線");
            Intent i = new Intent("MsgSolaceDisconnect");
            i.putExtra("SelfDisconnect", ConnectionState.scsAbnormal);
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(i);
            return;
        }

        try {
            String topic;
            int refCount;
            for (int index = 0; index < list.size(); index++) {
                topic = list.get(index);

                if (topic == null || !topicRefCount.containsKey(topic)) {
                    if (topic != null) {
                        topicRefCount.put(topic, 1);
                        Timber.tag("solace").d("Topic:" + topic + " 首次註冊");
                    }
                    Subscription subscription = new Subscription(topic, type);
                    solaceDao.subscribe(subscription);
                } else {
                    refCount = topicRefCount.get(topic) + 1;
                    topicRefCount.put(topic, refCount);
                    Timber.tag("solace").d("Topic:" + topic + " 已註冊");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Same filter as in unsubscribeTopics: only the subscribe-failure text leads to
            // MsgSolaceError followed by an scsAbnormal disconnect broadcast.
            if (!e.getMessage().contains("訂閱失敗")) {
                return;
            }

            Intent i = new Intent("MsgSolaceError");
            i.putExtra("TAG", "連線");
            i.putExtra("ErrorMsg", "Request 訂閱失敗，Exception:" + e.getMessage());
            broadcaster.sendBroadcast(i);

            Intent k = new Intent("MsgSolaceDisconnect");
            k.putExtra("SelfDisconnect", ConnectionState.scsAbnormal);
            broadcaster.sendBroadcast(k);
        }
    }

    public boolean isFirstLoad() {
        return firstLoad;
    }

    /**
     * Worked case: market X subscribes "MX/S_28" with type "C". Repeated calls raise its count
     * like any other topic. It returns silently when the client is not connected.
     */
    private void subscribeCategory(String market) {
        Timber.tag("solace").d("註冊S_28:" + market);

        if (solaceDao == null || !solaceDao.isConnected()) {
            Timber.tag("solace").d("註冊S_28失敗 未連線");
            return;
        }
        ArrayList<String> list = new ArrayList<>();
        list.add("M" + market + "/S_28");
        subscribeTopics(list, "C");
    }

    /**
     * Drops only local bookkeeping and makes no unsubscribe calls. After it, the next
     * subscribeTopics call treats every topic as new and subscribes it again.
     */
    public void clearTopics() {
        productCache.clear();
        topicRefCount.clear();
        quoteTopics.clear();
        depthTopics.clear();
        buyTopics.clear();
        tickTopics.clear();
        optionTopics.clear();
        stockTopics.clear();

        Timber.tag("solace").d("清除topic");
    }

    /**
     * Posts Func=2 with comma-joined markets in M and comma-joined symbols in PID.
     * parseProductList always ends by invoking the callback, whatever the outcome.
     */
    private void fetchSupplementQuote(String marketFixed, String exchangeFixed, iDownloadQuoteDone callback) {
        String urlStr = klineUrl + "/Query/WebInfo.aspx";

        HashMap<String, String> params = new HashMap<>();
        params.put("Func", "2");
        params.put("M", marketFixed);
        params.put("ClientName", clientName);
        params.put("SolaceHost", host);
        params.put("Types", "T2,T4,T7,T8,T9,T102,T103,T107,T122,T123,T154,T124,T129,T136,T150,T151,T152,T154,T156,T104,T105,T106,T118");
        params.put("PID", exchangeFixed);

        Timber.tag("solace").d("補查S_27:%s", urlStr);
        Timber.tag("solace").d("補查S_27:%s", params.toString());

        HttpRequest req = new HttpRequest(appContext, "查商品");
        req.setRequestMap(urlStr, params);
        req.setCallback(new HttpRequest.ResponseCallback() {
            @Override
            public void onResponse(long requestCode, String data) {
                Timber.tag("solace").d("補查S_27 開始處理");
                parseProductList(data, callback);
                Timber.tag("solace").d("補查S_27 處理結束");
            }
        });
        req.start();
    }

    /**
     * Subscribes the market's category topic first, then posts a full product download on the
     * executor. handleProductQuotes ingests the result and broadcasts MsgSolaceQuoteDone carrying
     * the market.
     */
    public void downloadMarketProducts(final String market) {
        subscribeCategory(market);

        String urlStr = klineUrl + "/Query/WebInfo.aspx";

        Exchange exchange = QuoteWarehouse.getInstance(null).getExchangeByType(market, MarketType.mtNone);
        String types = "T1,T2,T3,T5,T6,T10,T12,T13,T101,T120,T130,T131,T134,T148";

        if (exchange.getMarketType() == MarketType.mtFuture || exchange.getMarketType() == MarketType.mtOption || exchange.getMarketType() == MarketType.mtIndex) {
            types += ",T111,T126,T127,T128,T129,T132,T140,T145,T146,T147";
            // Worked case: a simple future exchange asks for the base types, the
            // future/option/index set and ",T124,T133,T156". A non-simple exchange of the same
            // type gets ",T121" instead.
            if (exchange.isSimple())
                types += ",T124,T133,T156";
            if (!exchange.isSimple())
                types += ",T121";
        } else if (exchange.getMarketType() == MarketType.mtStock) {
            types += ",T107,T118";
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("Func", "2");
        params.put("M", market);
        params.put("ClientName", clientName);
        params.put("SolaceHost", host);
        params.put("Types", types);

        Timber.tag("solace").d("排 S_27 下載 market:%s", market);
        Timber.tag("solace").d("查S_27 params:%s", params.toString());

        HttpPostTask task = new HttpPostTask(urlStr, params, new HttpPostTask.ResponseCallback() {
            @Override
            public void onResponse(String data) {
                Timber.tag("solace").d("查S_27 result back");
                handleProductQuotes(market, data);
            }
        });
        executor.execute(task);
    }

    /**
     * Calls exchange.refresh() before posting a narrower type list. handleQuoteUpdate only logs a
     * failure and sends no broadcast.
     */
    public void refreshMarketStatus(String market) {
        if (market == null) return;

        String urlStr = klineUrl + "/Query/WebInfo.aspx";
        String types = "T1,T2,T3,T5,T12,T13";

        Exchange exchange = QuoteWarehouse.getInstance(null).getExchangeByType(market, MarketType.mtNone);
        exchange.refresh();

        // Worked case: a non-simple stock exchange asks for
        // "T1,T2,T3,T5,T12,T13,T102,T103,T104,T105,T106,T107".
        if (!exchange.isSimple()) types += ",T102,T103"; //國內多加T102,T103

        if (exchange.getMarketType() == MarketType.mtFuture || exchange.getMarketType() == MarketType.mtOption) {
            types += ",T127,T128,T129,T136";
        } else if (exchange.getMarketType() == MarketType.mtStock) {
            types += ",T104,T105,T106,T107";
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("Func", "2");
        params.put("M", market);
        params.put("ClientName", clientName);
        params.put("SolaceHost", host);
        params.put("Types", types);

        Timber.tag("solace").d("清盤S_27 下載 market:%s", market);
        Timber.tag("solace").d("清盤S_27 params:%s", params.toString());

        HttpPostTask task = new HttpPostTask(urlStr, params, new HttpPostTask.ResponseCallback() {
            @Override
            public void onResponse(String data) {
                Timber.tag("solace").d("清盤S_27 result:%s", data);
                handleQuoteUpdate(data);
            }
        });
        executor.execute(task);
    }

    /**
     * Groups products that still lack data by whether their exchange is simple, then sends one
     * supplement query per non-empty group. From subscribeRealTimeQuote each list holds only one
     * kind, so a single query and a single callback result.
     */
    public void downloadMissingProducts(ArrayList<Product> products, iDownloadQuoteDone callback) {
        try {
            ArrayList<String> markets = new ArrayList<>();
            StringBuilder domesticMarkets = new StringBuilder();
            StringBuilder foreignMarkets = new StringBuilder();
            StringBuilder domesticProducts = new StringBuilder();
            StringBuilder foreignProducts = new StringBuilder();

            for (Product product : products) {
                // Products with no market id are skipped, as are null entries.
                if (product == null || product.getMarketId() == null) continue;

                Exchange exchange = QuoteWarehouse.getInstance(null).getExchangeByType(product.getMarketId(), MarketType.mtNone);

                // Only products whose note is null count as not yet downloaded. Others are left
                // out of every list.
                if (product.getNote() == null) {
                    // The markets list removes repeats, so each market id appears once in its
                    // group's M value even when many of its products need data.
                    if (!markets.contains(product.getMarketId())) {
                        if (exchange.isSimple()) {
                            foreignMarkets.append(product.getMarketId()).append(",");
                        } else {
                            domesticMarkets.append(product.getMarketId()).append(",");
                        }
                        markets.add(product.getMarketId());
                    }

                    if (exchange.isSimple()) {
                        foreignProducts.append(product.getSymbol()).append(",");
                    } else {
                        Timber.tag("solace").d("需要補下載的市場(已經要過，不重查):%s", markets.toString());
                        domesticProducts.append(product.getSymbol()).append(",");
                    }
                }
            }

            // With nothing missing the callback runs at once with "", the same value that marks
            // success after a download.
            if ((foreignProducts.length() == 0) && (domesticProducts.length() == 0)) {
                if (callback != null) callback.onDownloadFinish("");
                return;
            }

            // Trailing commas are trimmed. Worked case: "A,B," becomes "A,B".
            if (foreignMarkets.length() > 0)
                foreignMarkets = new StringBuilder(foreignMarkets.substring(0, foreignMarkets.length() - 1));
            if (domesticMarkets.length() > 0)
                domesticMarkets = new StringBuilder(domesticMarkets.substring(0, domesticMarkets.length() - 1));

            if (foreignProducts.length() > 0) {
                foreignProducts = new StringBuilder(foreignProducts.substring(0, foreignProducts.length() - 1));
                Timber.tag("solace").d("需要補下載的商品 海外市場:" + foreignMarkets + " 商品:" + foreignProducts);
                fetchSupplementQuote(foreignMarkets.toString(), foreignProducts.toString(), callback);
            }

            if (domesticProducts.length() > 0) {
                domesticProducts = new StringBuilder(domesticProducts.substring(0, domesticProducts.length() - 1));
                Timber.tag("solace").d("需要補下載的商品 國內市場:" + domesticMarkets + " 商品:" + domesticProducts);
                fetchSupplementQuote(domesticMarkets.toString(), domesticProducts.toString(), callback);
            }

            // When both groups are non-empty, two requests run and the callback is invoked once by
            // each.
            if ((foreignProducts.length() > 0) && (domesticProducts.length() > 0)) {
                Timber.tag("solace").d("同時下載海內外商品！");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the request with an empty body and parses a '#'-separated reply. onQuoteData is always
     * called first, even with an empty map, and onQueryFailed follows only when a message was set.
     */
    private void queryQuoteCache(String requestCode, String url, iQueryQuoteDone callback) {
        Timber.tag("solace").d("查cache:%s", url);

        HttpRequest request = new HttpRequest(appContext, requestCode);
        request.setRequest(url, "");
        request.setCallback(new HttpRequest.ResponseCallback() {
            @Override
            public void onResponse(long requestCode, String data) {
                String message = "";
                HashMap<String, HashMap<String, String>> quotes = new HashMap<>();
                if (data != null && !data.isEmpty()) {
                    // Worked case: "M000#StockID=A,Buy=10,Sell=11" gives {A: {Buy: 10, Sell: 11}}.
                    // Any reply that does not start with M000 or has no record sets the failure
                    // message. An empty reply gives an empty map with no message.
                    String[] subs = data.split("#");
                    if (subs.length > 1 && subs[0].equals("M000")) {
                        String symbol;
                        for (int i = 1; i < subs.length; i++) {
                            String[] pairs = subs[i].split(",");
                            symbol = "";
                            for (String part : pairs) {
                                String[] item = part.split("=");
                                // Parts that split into fewer than two pieces are ignored. Within
                                // a record, fields attach to the symbol named by its StockID
                                // field.
                                if (item.length >= 2) {
                                    if (item[0].equals("StockID")) {
                                        symbol = item[1];
                                        quotes.put(symbol, new HashMap<String, String>());
                                    } else quotes.get(symbol).put(item[0], item[1]);
                                }
                            }
                        }
                    } else {
                        message = "資料查詢連線失敗，請稍候再試。";
                    }
                }
                callback.onQuoteData(quotes);
                if (!message.isEmpty())
                    callback.onQueryFailed(message);
            }
        });
        request.start();
    }

    /**
     * Posts Func=1 for one market with setBig5(false). handleCategoryList stores each category
     * entry and broadcasts the outcome.
     */
    public void queryCategoryList(String market) {
        String urlStr = klineUrl + "/Query/WebInfo.aspx"; //api的ip

        HashMap param = new HashMap<String, String>();
        param.put("Func", "1");
        param.put("M", market);
        param.put("SolaceHost", solaceDao.getHost());

        Timber.tag("solace").d("查S_06 url:%s", urlStr);
        Timber.tag("solace").d("查S_06 param:%s", param.toString());

        HttpRequest req = new HttpRequest(appContext, "");
        req.setRequestMap(urlStr, param);
        req.setBig5(false);
        req.setCallback(new HttpRequest.ResponseCallback() {
            @Override
            public void onResponse(long requestCode, String data) {
                Timber.tag("solace").d("查S_06 result:%s", data);
                handleCategoryList(data);
            }
        });
        req.start();
    }

    /**
     * firstLoad is cleared before the request, so isFirstLoad reports false even if this query
     * later fails.
     */
    public void queryExchangeList() {
        firstLoad = false;
        String urlStr = klineUrl + "/Query/WebInfo.aspx"; //api的ip

        HashMap param = new HashMap<String, String>();
        param.put("Func", "0"); //查詢交易所資料
        param.put("SolaceHost", solaceDao.getHost());

        Timber.tag("solace").d("查S_01 url:%s", urlStr);
        Timber.tag("solace").d("查S_01 params:%s", param.toString());

        HttpRequest req = new HttpRequest(appContext, "");
        req.setRequestMap(urlStr, param);
        req.setBig5(false);
        req.setCallback(new HttpRequest.ResponseCallback() {
            @Override
            public void onResponse(long requestCode, String data) {
                Timber.tag("solace").d("查S_01 Result:%s", data);
                handleExchangeList(data);
            }
        });
        req.start();
    }

    /**
     * The raw topic is broadcast first. After trimming, the checks run in a fixed order (reply
     * map, exchange topic, S_06, S_27, S_1C), so a reply-map topic never reaches the later checks.
     * Unmatched topics send nothing.
     */
    public void onSubscribeDone(String topic) {
        Timber.tag("solace").d("set Done:%s", topic);

        Intent i = new Intent("MsgSolaceError");
        i.putExtra("TAG", "連線");
        i.putExtra("ErrorMsg", "Done:" + topic);
        broadcaster.sendBroadcast(i);

        topic = topic.trim();
        LocalBroadcastManager b = LocalBroadcastManager.getInstance(appContext);
        int count = 0;
        Intent j;
        // A reply topic is marked done, and the broadcast waits until every entry is done. Worked
        // case: with 3 entries and 2 true, it returns without sending.
        if (replyStatus.containsKey(topic)) {
            replyStatus.put(topic, true);
            Iterator<String> iter = replyStatus.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                if (replyStatus.get(key)) {
                    count++;
                }
            }
            if (count != replyStatus.size())
                return;

            j = new Intent("MsgSolaceReplyDone");
        } else if (topic.equals(exchangeTopic)) {
            j = new Intent("MsgSolaceExchangesDone");
        } else if (topic.contains("S_06")) {
            j = new Intent("MsgSolaceCategoryDone");
        } else if (topic.contains("S_27")) {
            j = new Intent("MsgSolaceQuoteDone");
            b.sendBroadcast(j);
            ArrayList<String> list = new ArrayList<>();
            list.add(topic);
            unsubscribeTopics(list);
            return;
        } else if (topic.contains("S_1C")) {
            if (marketStatus.containsKey(topic)) {
                marketStatus.put(topic, true);
                Iterator<String> iter1 = marketStatus.keySet().iterator();
                while (iter1.hasNext()) {
                    String key = iter1.next();
                    if (marketStatus.get(key)) {
                        count++;
                    }
                }

                if (count != marketStatus.size())
                    return;

                j = new Intent("MsgSolaceMarketStatusDone");
            } else
                return;
        } else return;

        b.sendBroadcast(j);
    }

    /**
     * Every row of every market goes to ingestCommodityAttr. Empty input, a non-M000 RCode or a
     * parse error each produce one MsgSolaceError. Otherwise MsgSolaceCategoryDone is sent, the
     * same action onSubscribeDone uses for S_06.
     */
    private void handleCategoryList(String result) {
        String errorMsg = null;
        if (result == null || result.isEmpty()) {
            errorMsg = "類別清單連線失敗，請稍後再試";
        } else {
            try {
                Intent k = new Intent("MsgSolaceMessage");
                k.putExtra("TAG", "request_center.requestCategoryListFinish");
                k.putExtra("Msg", "類別清單:" + result);
                broadcaster.sendBroadcast(k);

                JSONObject jsonObject = new JSONObject(result);
                String RCode = jsonObject.getString("RCode");
                String Status = jsonObject.getString("Status");

                if (RCode.equals("M000")) {
                    JSONArray array = jsonObject.getJSONArray("Results");

                    for (int index = 0; index < array.length(); index++) {
                        JSONObject dataObject = array.getJSONObject(index);
                        String marketId = dataObject.getString("M");
                        int count = dataObject.getInt("Count");
                        JSONArray products = dataObject.getJSONArray("Data");
                        for (int sub = 0; sub < products.length(); sub++) {
                            JSONObject productObject = products.getJSONObject(sub);
                            QuoteWarehouse.getInstance(appContext).ingestCommodityAttr(marketId, productObject);
                        }
                    }
                } else {
                    errorMsg = "類別清單查詢失敗，請稍後再試:" + RCode;
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorMsg = "類別清單解析失敗，請稍後再試";
            }
        }

        if (errorMsg != null) {
            Intent i = new Intent("MsgSolaceError");
            i.putExtra("TAG", "request_center.requestCategoryListFinish");
            i.putExtra("ErrorMsg", "類別清單處理失敗，Exception:" + errorMsg);
            broadcaster.sendBroadcast(i);
        } else {
            Intent i = new Intent("MsgSolaceCategoryDone");
            broadcaster.sendBroadcast(i);
        }
    }

    /**
     * Each result object goes to ingestExchangeJson. Errors follow the same single-MsgSolaceError
     * rule as handleCategoryList. Success sends MsgSolaceExchangesDone.
     */
    private void handleExchangeList(String result) {
        String errorMsg = null;
        if (result == null || result.isEmpty()) {
            errorMsg = "交易所清單連線失敗，請稍後再試";
        } else {
            try {
                Intent k = new Intent("MsgSolaceMessage");
                k.putExtra("TAG", "request_center.requestExchangeListFinish");
                k.putExtra("Msg", "交易所清單:" + result);
                broadcaster.sendBroadcast(k);

                JSONObject jsonObject = new JSONObject(result);
                String RCode = jsonObject.getString("RCode");
                String Status = jsonObject.getString("Status");

                if (RCode.equals("M000")) {
                    JSONArray array = jsonObject.getJSONArray("Results");

                    for (int index = 0; index < array.length(); index++) {
                        JSONObject dataObject = array.getJSONObject(index);
                        QuoteWarehouse.getInstance(appContext).ingestExchangeJson(dataObject);
                    }
                } else {
                    errorMsg = "交易所清單查詢失敗，請稍後再試:" + RCode;
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorMsg = "交易所清單解析失敗，請稍後再試";
            }
        }

        if (errorMsg != null) {
            Intent i = new Intent("MsgSolaceError");
            i.putExtra("TAG", "request_center.requestExchangeListFinish");
            i.putExtra("ErrorMsg", "交易所清單處理失敗，Exception:" + errorMsg);
            broadcaster.sendBroadcast(i);
        } else {
            Intent i = new Intent("MsgSolaceExchangesDone");
            broadcaster.sendBroadcast(i);
        }
    }

    /**
     * Binds the reply with Moshi and refreshes each product in the warehouse. Errors are only
     * logged, so the caller learns of them solely through the string passed to onDownloadFinish,
     * where "" means success.
     */
    private void parseProductList(String result, iDownloadQuoteDone callback) {
        String errorMsg = "";

        if (result == null || result.isEmpty()) {
            errorMsg = "商品清單連線失敗，請稍後再試";
        } else {
            try {
                ProductData productData = new Moshi.Builder().build().adapter(ProductData.class).fromJson(result);

                if (productData.RCode.equals("M000")) {
                    for (ProductData.Result item : productData.Results) {
                        for (ProductData.Data product : item.Data) {
                            QuoteWarehouse.getInstance(appContext).refreshProductData(item.M, product);
                        }
                    }
                } else
                    errorMsg = productData.Status;
            } catch (Exception e) {
                e.printStackTrace();
                errorMsg = "商品清單解析失敗，請稍後再試";
            }
        }
        if (!errorMsg.equals("")) {
            Timber.tag("solace").d("productCheckFinish錯誤:%s", errorMsg);
        }

        if (callback != null)
            callback.onDownloadFinish(errorMsg);
    }

    /**
     * Ingests the full product list into the warehouse. Any non-empty reply, including one that
     * fails to parse, still broadcasts MsgSolaceQuoteDone with the market from the finally block.
     * An empty reply sends only MsgSolaceError.
     */
    private void handleProductQuotes(final String market, String result) {
        String errorMsg = null;
        if (result == null || result.isEmpty()) {
            errorMsg = "商品清單連線失敗，請稍後再試";
        } else {
            try {
                //解析資料,並把資料給QuoteWarehouse處理
                ProductData productData = new Moshi.Builder().build().adapter(ProductData.class).fromJson(result);

                if (productData.RCode.equals("M000")) {
                    for (ProductData.Result item : productData.Results) {
                        Timber.tag("solace").d("商品拆解開始 市場:" + item.M + " size:" + item.Data.size());

                        for (ProductData.Data product : item.Data) {
                            QuoteWarehouse.getInstance(appContext).ingestProductData(item.M, product);
                        }

                        Timber.tag("solace").d("商品拆解結束 市場:" + item.M + " size:" + item.Data.size());
                    }
                } else
                    errorMsg = productData.Status;
            } catch (Exception e) {
                e.printStackTrace();
                Timber.tag("solace").i("拆資料失敗2:%s", e.getMessage());
                errorMsg = "商品清單解析失敗，請稍後再試";
            } finally {
                Intent lb = new Intent("MsgSolaceQuoteDone");
                lb.putExtra("market", market);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(lb);
            }
        }

        if (errorMsg != null) {
            Timber.tag("solace").d("requestProductsFinish:%s", errorMsg);
            Intent i = new Intent("MsgSolaceError");
            i.putExtra("TAG", "request_center.requestProductsFinish");
            i.putExtra("ErrorMsg", errorMsg);
            broadcaster.sendBroadcast(i);
        }
    }

    /**
     * errorMsg holds the reply's Status until the M000 loop completes. A non-M000 reply therefore
     * logs its Status, and a failure part-way through logs the parse message.
     */
    private void handleQuoteUpdate(String result) {
        String errorMsg = null;
        if (result == null || result.isEmpty()) {
            errorMsg = "*商品清單連線失敗，請稍後再試";
        } else {
            try {
                JSONObject jsonObject = new JSONObject(result);

                String RCode = jsonObject.getString("RCode");
                errorMsg = jsonObject.getString("Status");
                if (RCode.equals("M000")) {
                    JSONArray array = jsonObject.getJSONArray("Results");
                    for (int index = 0; index < array.length(); index++) {
                        final JSONObject marketObject = array.getJSONObject(index);
                        String marketId = marketObject.getString("M");
                        int count = marketObject.getInt("Count");

                        final JSONArray products = marketObject.getJSONArray("Data");

                        Timber.tag("solace").d("(更新)商品拆解開始 市場:" + marketId + " size:" + products.length());

                        for (int sub = 0; sub < products.length(); sub++) {
                            JSONObject productObject = products.getJSONObject(sub);
                            QuoteWarehouse.getInstance(appContext).refreshProductJson(marketId, productObject);
                        }

                        Timber.tag("solace").d("(更新)商品拆解結束 市場:" + marketId + " size:" + products.length());
                    }
                    errorMsg = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Timber.tag("solace").i("拆資料失敗2:%s", e.getMessage());
                errorMsg = "*商品清單解析失敗，請稍後再試";
            }
        }

        if (errorMsg != null) {
            Timber.tag("solace").d("requestUpdateFinish:%s", errorMsg);
        }
    }

    /**
     * errorMsg is "" on success, both from the nothing-to-download path and from parseProductList.
     */
    private interface iDownloadQuoteDone {
        void onDownloadFinish(String errorMsg);
    }

    /**
     * Called once a pre-check fails after retryCount has reached 3.
     */
    public interface iConnectDao {
        void onConnectDaoFailed();
    }

    /**
     * onQuoteData always runs, with a possibly empty map, and onQueryFailed runs after it only on
     * a bad reply.
     */
    public interface iQueryQuoteDone {
        void onQueryFailed(String errorMsg);

        void onQuoteData(HashMap<String, HashMap<String, String>> data);
    }

    @Keep
    static class S2dS2eS2fJson {
        public String RCode;
        public String Status;
        public List<Result> Results;

        @Keep
        static class Result {
            /**
             * Count is a String here, whereas the JSON handlers above read the same key with
             * getInt.
             */
            public String M;
            public List<Data> Data;
            public String Count;
        }

        @Keep
        static class Data {
            public String T1;
            public String T2;
            public String T3;
            public String T4;
            public String T5;
            public String T6;
            public String T7;
            public String T8;
            public String T9;
            public String T10;
        }
    }
}
