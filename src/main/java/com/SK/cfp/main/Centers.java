/*
 * Drives the quote connection's life cycle by reacting to local broadcasts about each connection
 * stage. startPrecheck opens a connection with the credentials and URLs held by ClientSession. On
 * a connect event the receiver either reloads the exchange list or only broadcasts a reconnect. An
 * exchanges-done event requests one product download per flagged exchange, and quote-done events
 * are counted against that total until an all-done broadcast is sent. Disconnects, screen on/off
 * and market status changes restart or refresh parts of this chain, and all these branches share
 * the counters and the static lastAction through a single receiver.
 */
package com.SK.cfp.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDexApplication;

import com.SK.cfp.R;
import com.velrilio.solacelib.ConnectionState;
import com.velrilio.solacelib.QuoteWarehouse;
import com.velrilio.solacelib.market.Exchange;
import com.velrilio.solacelib.request_center;

import java.util.ArrayList;

import timber.log.Timber;

public class Centers extends MultiDexApplication {
    private LocalBroadcastManager broadcaster;
    private BroadcastReceiver eventReceiver;
    private AppLogger logger;
    /**
     * Number of flagged exchanges whose product download was requested in the current round; it is
     * reset on each exchanges-done event and compared with quotesReceived.
     */
    private int exchangeTotal;
    /**
     * Holds the action of the latest connect, exchanges-done, quote-done or disconnect event, so
     * other code can read the current stage through getLastAction without an instance.
     */
    private static String lastAction="";
    private int pendingCount;
    /**
     * Count of quote-done events since the last exchanges-done reset.
     */
    private int quotesReceived;

    public Centers() {
        quotesReceived = 0;
        lastAction = "";
    }

    public static String getLastAction() {
        return lastAction;
    }

    /**
     * Takes the login id, password, precheck URL and gateway URL from the ClientSession singleton,
     * so those values must be set before this is called; the three boolean flags are passed
     * through unchanged.
     */
    public static void startPrecheck(final Context context) {

        final ClientSession clientSession = ClientSession.getInstance();
        final request_center mc = request_center.getInstance(context);

        mc.connectWithPreCheck(context,
                clientSession.getLoginId(),
                clientSession.getLoginPw(),
                AppConfig.getInstance().getAppVersion(),
                clientSession.getPrecheckUrl(),
                "CTW",
                ClientSession.getInstance().getGwUrl(),
                false,
                false,
                true,
                new request_center.iConnectDao() {
                    @Override
                    public void onConnectDaoFailed() {
                        // Failure is reported only as this local broadcast; no exception or return
                        // value carries it back to the caller.
                        Intent intent = new Intent("MsgPrecheckError");
                        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
                    }
                });

    }


    @Override
    public void onCreate() {
        super.onCreate();

        logger = AppLogger.getInstance();
        // The returned instance is not kept; the call is made only so request_center is set up
        // with the application context before the handlers below use it.
        request_center.getInstance(getApplicationContext());


        broadcaster = LocalBroadcastManager.getInstance(getApplicationContext());
        // One receiver handles every registered action by comparing action strings in turn; a
        // registered action with no branch here, such as MsgSolaceCategoryDone, passes through
        // with no effect.
        eventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("MsgSolaceConnect")) {
                    AppConfig.getInstance().showToast(Centers.this, getResources().getString(R.string.reconnect_message));
                    lastAction = intent.getAction();
                    try {
                        request_center mc = request_center.getInstance(getApplicationContext());
                        // Topics are cleared before the branch below, so both paths start with no
                        // subscriptions.
                        mc.clearTopics();
                        // When isFirstLoad is true, the stored quote data is wiped and the
                        // exchange list is queried again, which leads to the exchanges-done
                        // branch; otherwise only MsgSolaceReconnect is sent.
                        if(mc.isFirstLoad()){
                            // 主機變更，要重新下載交易所資料
                            Timber.d("主機改變，重要交易所資料");
                            logger.logInfo(AppConfig.getInstance().getAppCode(),"連線","主機改變，重要交易所資料");
                            // Clearing the warehouse before the new query keeps exchanges from the
                            // previous host from mixing with the new list.
                            QuoteWarehouse.getInstance(getApplicationContext()).clearAll();
                            mc.queryExchangeList();
                        }
                        else{
                            // 同一台主機，不需要重新下載交易所資料
                            Timber.d("主機未改變，不重新要交易所資料");
                            logger.logInfo(AppConfig.getInstance().getAppCode(),"連線","主機未改變，不重新要交易所資料");
                            // the cleared subscriptions are taken again by the open screens
                            broadcaster.sendBroadcast(new Intent("MsgSolaceReconnect"));
                        }
                    } catch (Exception err) {
                        // Exceptions are only printed, so connect handling stops at the failing
                        // step without a retry.
                        err.printStackTrace();
                    }
                } else if (intent.getAction().equals("MsgSolaceExchangesDone")) {
                    lastAction = intent.getAction();
                    logger.logInfo(AppConfig.getInstance().getAppCode(),"連線","交易所下載完畢");
                    // The counters restart for each round. For example, if a previous round left
                    // quotesReceived at 3 and the new list also has 3 exchanges, then without this
                    // reset the next quote-done would make it 4, and the equality check below
                    // would never match.
                    exchangeTotal = 0;
                    quotesReceived = 0;
                    pendingCount=0;
                    try {
                        QuoteWarehouse warehouse = QuoteWarehouse.getInstance(getApplicationContext());
                        request_center mc = request_center.getInstance(getApplicationContext());

                        // Only exchanges flagged true are downloaded. exchangeTotal is set from
                        // this list before any download is requested, so quote-done events are
                        // compared against the total for this round.
                        ArrayList<Exchange> exchanges =  warehouse.getExchangesByFlag(true);
                        exchangeTotal = exchanges.size();

                        for (Exchange e : exchanges) {

                                // One download is requested per exchange index; the quote-done
                                // branch counts one completion per exchange.
                                mc.downloadMarketProducts(e.getIndex());
                        }
                    } catch (Exception err) {
                        err.printStackTrace();
                    }

                } else if (intent.getAction().equals("MsgSolaceQuoteDone")) {
                    lastAction = intent.getAction();
                    // The counter is incremented before the comparison. With 3 flagged exchanges,
                    // the third quote-done makes quotesReceived 3, which equals exchangeTotal and
                    // sends MsgSolaceQuoteAllDone once; a fourth would give 4 and send nothing.
                    quotesReceived++;
                    AppLogger.getInstance().logInfo(AppConfig.getInstance().getAppCode(),"連線","--> 商品下載中 已下載:" + String.valueOf(quotesReceived) + " 總共:" + String.valueOf(exchangeTotal));

                    Timber.d("商品 收到:" + String.valueOf(quotesReceived) + " 總共:" + String.valueOf(exchangeTotal));
                    if (quotesReceived == exchangeTotal) {
                        Timber.d("商品下載完成");
                        try {

                            Intent i = new Intent("MsgSolaceQuoteAllDone");
                            broadcaster.sendBroadcast(i);
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                } else if (intent.getAction().equals("MsgSolaceMarketStatusDone")) {
                    try {
                        // The market code comes from the "market" extra; when it is absent nothing
                        // happens, otherwise the category list for that market is queried.
                        String marketCode = (String)intent.getSerializableExtra("market");
                        if (marketCode != null) {
                            Timber.d("市場狀態完成:" + marketCode);
                            request_center mc = request_center.getInstance(getApplicationContext());
                            mc.queryCategoryList(marketCode);
                        }
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                } else if (intent.getAction().equals("MsgSolaceMarketStatus")) {
                    try {
                        String marketCode = (String)intent.getSerializableExtra("exchange");
                        String oldStatus = (String)intent.getSerializableExtra("old_status");
                        String newStatus = (String)intent.getSerializableExtra("status");
                        // A refresh happens only when the status changes from "5" to any other
                        // value; every other change is ignored. The statuses are compared as
                        // strings.
                        if (oldStatus.equals("5") && !newStatus.equals("5")) {
                            Timber.d("清盤(" + marketCode + ") old狀態:" + oldStatus + " 目前狀態:" + newStatus);
                            request_center mc = request_center.getInstance(getApplicationContext());
                            mc.refreshMarketStatus(marketCode);


                        }
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                } else if (intent.getAction().equals("MsgSolaceDisconnect")) {
                        lastAction = intent.getAction();

                        AppLogger aLogger = AppLogger.getInstance();
                        // The SelfDisconnect extra decides the outcome: a user disconnect is never
                        // reconnected, a precheck error shows a toast and restarts the precheck,
                        // and any other state is only logged.
                        ConnectionState selfDisconnect = (ConnectionState)intent.getSerializableExtra("SelfDisconnect");
                        if (selfDisconnect != ConnectionState.scsUserDisconnect) { //is self disconnect?
                            if (selfDisconnect == ConnectionState.scsPreCheckError) {
                                AppConfig.getInstance().showToast(Centers.this, getResources().getString(R.string.dissconnect_message));
                                Timber.d("收到斷線通知，啟動重新連線");
                                aLogger.logInfo(AppConfig.getInstance().getAppCode(),"連線","收到斷線通知，啟動重新連線");
                                startPrecheck(getApplicationContext());
                            } else {
                                Timber.d("收到斷線通知，但前面連線未完成，暫不動作");
                                aLogger.logInfo(AppConfig.getInstance().getAppCode(),"連線","收到斷線通知，但前面連線未完成，暫不動作");
                            }
                        } else {
                            Timber.d("收到斷線通知，自行斷線不重新連線");
                            aLogger.logInfo(AppConfig.getInstance().getAppCode(),"連線","收到斷線通知，自行斷線不重新連線");
                        }
                } else if (intent.getAction().equals("MsgSolaceError")) {
                    String tag = intent.getStringExtra("TAG");
                    String msg = intent.getStringExtra("ErrorMsg");
                    // Error events are only logged under the app code, using the TAG and ErrorMsg
                    // extras.
                    AppLogger.getInstance().logInfo(AppConfig.getInstance().getAppCode(), tag, msg);
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                      // Screen off drops the subscriptions and disconnects with scsUserDisconnect,
                      // which the disconnect branch above treats as not to be reconnected.
                      request_center mc = request_center.getInstance(getApplicationContext());

                      mc.clearTopics();
                      mc.disconnect(ConnectionState.scsUserDisconnect);
                  } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

                     // Screen on always starts a full precheck again, using the current session
                     // credentials.
                     startPrecheck(getApplicationContext());
                  } else if (intent.getAction().equals("MsgSolaceMessage")) {
                    String tag = intent.getStringExtra("TAG");
                    String msg = intent.getStringExtra("Msg");
                    // These messages are logged as errors under the fixed code "CTW" rather than
                    // the app code; MsgSolaceShowMessage below also shows the text as a toast.
                    AppLogger.getInstance().logError("CTW", tag, msg);
                } else if (intent.getAction().equals("MsgSolaceShowMessage")) {
                  String msg = intent.getStringExtra("Msg");
                  AppLogger.getInstance().logError("CTW", "Solace", msg);
                  AppConfig.getInstance().showToast(Centers.this, msg);
                }
            }
        };
        LocalBroadcastManager.getInstance(this).unregisterReceiver(eventReceiver);
        // Each action gets its own filter, and all of them are served by the same receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver, new IntentFilter("MsgSolaceConnect"));
        LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver, new IntentFilter("MsgSolaceExchangesDone"));
        LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver, new IntentFilter("MsgSolaceCategoryDone"));
        LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver, new IntentFilter("MsgSolaceQuoteDone"));
        LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver, new IntentFilter("MsgSolaceDisconnect"));
        LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver, new IntentFilter("MsgSolaceError"));
        LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver, new IntentFilter("MsgSolaceMarketStatusDone"));
        LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver, new IntentFilter("MsgSolaceMarketStatus"));
        LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver, new IntentFilter("MsgSolaceMessage"));
        LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver, new IntentFilter("MsgSolaceShowMessage"));


        // Screen on/off are system broadcasts that LocalBroadcastManager does not deliver, so the
        // same receiver is also registered with the context for them.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(eventReceiver, filter);


    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(eventReceiver);
    }
}
