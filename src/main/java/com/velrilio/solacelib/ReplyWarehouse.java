/*
 * Reply messages are decoded here, with the second payload byte selecting a handler, and their
 * state is kept in memory: per-order reply chains, chains grouped by market key, smart-order
 * replies and per-market readiness. dispatch is the entry point, and MessageWaiter calls it
 * through the singleton from getInstance. Each handler updates the shared maps and then announces
 * the change with a LocalBroadcastManager broadcast such as MsgReply, MsgDealReply, MsgSmartReply
 * or MsgSolaceReplyMarketReady. No method here clears the maps.
 */
package com.velrilio.solacelib;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velrilio.solacelib.reply.OrderChain;
import com.velrilio.solacelib.reply.OrderReply;
import com.velrilio.solacelib.reply.SmartOrderReply;

import timber.log.Timber;

import org.eclipse.paho.client.mqttv3.MqttMessage;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

//即時回報分類儲存
public class ReplyWarehouse {
    /**
     * Order chains by reply key, in insertion order. handleS05 may move a chain from its base key
     * to a longer alias key.
     */
    private LinkedHashMap<String, OrderChain> replyGroups;
    /**
     * Smart-order replies, keyed first by marketType_account_orderTypeName and then by each
     * reply's smart key.
     */
    private HashMap<String, LinkedHashMap<String, SmartOrderReply>> smartReplies;
    /**
     * Chains grouped by category_productCode_orderNo. The inner map holds the same OrderChain
     * objects as replyGroups, under the same reply keys.
     */
    private HashMap<String, LinkedHashMap<String, OrderChain>> marketGroups;
    /**
     * Last status byte per market name. R1 to R4 are seeded at 0, so readiness needs all four at
     * 2. Any other market that reports is added and then counts too.
     */
    private HashMap<String, Integer> marketStatus;
    /**
     * Maps a base key (sKey) to the alias key it was renamed to, so later side-B replies find the
     * renamed chain.
     */
    private LinkedHashMap<String, String> keyAliases;
    private Context context;
    private static ReplyWarehouse instance;

    private LocalBroadcastManager broadcastManager;
    //即時回報存放類別 以委託單為 Key值儲存

    public ReplyWarehouse(Context context) {
        this.context = context;
        keyAliases = new LinkedHashMap<>();
        replyGroups = new LinkedHashMap<>();
        smartReplies = new HashMap<>();
        marketGroups = new HashMap<>();
        marketStatus = new HashMap<>();
        // Seeding these four makes them part of every readiness count even before they report.
        marketStatus.put("R1", 0);
        marketStatus.put("R2", 0);
        marketStatus.put("R3", 0);
        marketStatus.put("R4", 0);

        broadcastManager = LocalBroadcastManager.getInstance(this.context);
    }

    /**
     * Lazily creates the one instance. Only the first caller's Context is kept; later arguments
     * are ignored.
     */
    public static ReplyWarehouse getInstance(Context context) {

        if (instance == null) {
            Timber.tag("solace").d("reply_warehouse new Instance");
            instance = new ReplyWarehouse(context);
        }
        return instance;
    }

    /**
     * Function code 0x02 is only logged.
     */
    private void logR02(MqttMessage oMessage) {
        Timber.tag("solace_reply").d("R_02:%s", oMessage.toString());
    }

    private void handleR03(MqttMessage oMessage) {
        Timber.tag("solace_reply").d("R_03:%s", oMessage.toString());
        byte[] topicbyte = oMessage.getPayload();
        String marketName = "";
        // Byte 4 selects the market: codes 1 to 6 map to R1 to R6, 7 to 9 map to R20 to R22, and
        // 23 maps to R23. Any other code leaves the name empty, so a status below is stored under
        // the empty key, which then also counts toward the total. A payload shorter than eight
        // bytes throws out of this method.
        switch (topicbyte[4]) {
            case 1:
                marketName = "R1";
                break;
            case 2:
                marketName = "R2";
                break;
            case 3:
                marketName = "R3";
                break;
            case 4:
                marketName = "R4";
                break;
            case 5:
                marketName = "R5";
                break;
            case 6:
                marketName = "R6";
                break;
            case 7:
                marketName = "R20";
                break;
            case 8:
                marketName = "R21";
                break;
            case 9:
                marketName = "R22";
                break;
            case 23:
                marketName = "R23";
                break;
        }

        // Byte 7 is the status. 0x01 is stored as is. 0x02 on a market not yet at 2 triggers a
        // count of the entries equal to 2. Example: with R1-R4 all at 2 the total is 4, which
        // equals the size, so MsgSolaceReplyMarketReady is sent.
        switch (topicbyte[7]) {
            // Status 0x01 is stored without a readiness check. Status values other than 0x01 and
            // 0x02 are ignored.
            case 0x01:
                marketStatus.put(marketName, (int) topicbyte[7]);
                break;
            case 0x02:
                Integer marketVal = marketStatus.get(marketName);
                // A market with no entry yet counts as not done, which is how markets beyond R1 to
                // R4 join the map.
                if (marketVal == null || marketVal.intValue() != 2) {
                    marketStatus.put(marketName, (int) topicbyte[7]);
                    //檢查全市場
                    Integer total = 0;
                    Set<String> keys = marketStatus.keySet();
                    Iterator<String> keysIterator = keys.iterator();
                    String key = "";

                    while (keysIterator.hasNext()) {
                        key = keysIterator.next();
                        marketVal = marketStatus.get(key);
                        if (marketVal.intValue() == 2) {
                            total++;
                        }
                    }
                    // Example: if R5 earlier stored 0x01, the size is 5, so R1 to R4 at 2 give a
                    // total of 4 and no broadcast is sent until R5 also reaches 2.
                    if (total == marketStatus.size()) {
                        //全市場完成，廣播通知
                        Intent xmitBroadcast = new Intent("MsgSolaceReplyMarketReady");
                        broadcastManager.sendBroadcast(xmitBroadcast);
                    }
                    Timber.tag("solace_reply").d(
                            "R_03 total market:" + marketStatus.size() + " done:" + total);
                } else {
                    // A 0x02 on a market already at 2 only updates its value and sends no
                    // broadcast.
                    marketStatus.put(marketName, (int) topicbyte[7]);
                }
                break;
        }


    }

    /**
     * Handles order reply code 0x05. It parses fields from byte 2 on, files the reply under an
     * order key in replyGroups and marketGroups, and broadcasts MsgReply, plus MsgDealReply for
     * deals.
     */
    private void handleS05(MqttMessage oMessage) {
        Timber.tag("solace_reply").d("R_05:%s", oMessage.toString());
        byte[] tb = oMessage.getPayload();
        byte[] barr = Arrays.copyOfRange(tb, 2, oMessage.getPayload().length);
        OrderChain chain = null;
        try {
            // This UTF-8 text is only logged. The fields below are decoded from the raw bytes with
            // the platform default charset.
            String oContent = new String(barr, "UTF-8");
            Timber.tag("solace_reply").d(oContent);
            //處理回報格式 key=value
            HashMap<String, String> replyMap = new HashMap<String, String>();
            String msgValue = "";
            byte[] decodeSrc = oMessage.getPayload();

            int msgLength = decodeSrc.length;
            int hit = 0;
            int i = 2;
            // Fields end at byte 0x01 or 0x1e. Example: bytes from index 2 of A=1, 0x01, B=2, 0x1e
            // give {A=1, B=2}. The payload must end with a separator; otherwise the inner loop
            // reads past the end, and the ArrayIndexOutOfBoundsException is not caught in this
            // method.
            while (i < msgLength) {
                hit = 0;
                byte tmpByte = decodeSrc[i++];
                while (!(tmpByte == 0x01 || tmpByte == 0x1e)) {
                    tmpByte = decodeSrc[i++];
                    hit++;
                }
                // Offset i-hit-1 is the field's first byte, since i already points past the
                // separator. Two separators in a row give an empty field.
                msgValue = new String(decodeSrc, i - hit - 1, hit);
                // Fields without '=' are dropped. The split is at the first '=', so a value may
                // contain '=', and a repeated name keeps its last value.
                if (msgValue.indexOf("=") != -1) {
                    int equalsAt = msgValue.indexOf("=");
                    replyMap.put(msgValue.substring(0, equalsAt),
                            msgValue.substring(equalsAt + 1, msgValue.length()));
                }
            }
            OrderReply oItem = new OrderReply(replyMap);
            //得到key值 之後產生hashmap
            String sKey = oItem.getCategory() + "_" + oItem.getNote() + "_" +
                    oItem.getDisplayName() + "_" + oItem.getOrderNo();
            String saKey = "";
            // With an empty display name or one of thirteen zeros, the reply time is inserted
            // after the category.
            if (oItem.getDisplayName().equals("0000000000000") || oItem.getDisplayName().isEmpty()) {
                sKey = oItem.getCategory() + "_" + oItem.getTime() + "_" + oItem.getNote() + "_" +
                        oItem.getDisplayName() + "_" + oItem.getOrderNo();
            }
            // Side A picks the final key saKey. It uses the base key when stockName is 00000 or
            // 0000; otherwise it builds an alias from productCode and stockName. A chain already
            // under the base key is moved to the alias, and the alias is recorded in keyAliases.
            if (oItem.getSide() == 'A') {
                if (oItem.getStockName().equals("00000") || oItem.getStockName().equals("0000")) {
                    Timber.tag("solace_reply").d("S_05 ===> 一般:%s", sKey);
                    saKey = sKey;
                } else {
                    saKey = oItem.getCategory() + "_" + oItem.getNote() + "_" + oItem.getProductCode() + "_" + oItem.getStockName() + "_" + oItem.getOrderNo();
                    chain = replyGroups.get(sKey);
                    if (chain != null) {
                        replyGroups.put(saKey, chain);
                        replyGroups.remove(sKey);
                        Timber.tag("solace_reply").d("S_05 ===> 一般移除:%s", sKey);
                        Timber.tag("solace_reply").d("S_05 ===> 一般加入:%s", saKey);
                    }
                    keyAliases.put(sKey, saKey);
                }
                // For category OF with reason D, memo and note are parsed as integers, and a
                // non-numeric value throws NumberFormatException, which is not caught here. If
                // memo is below note, the key becomes
                // category_memo_note_productCode_stockName_orderNo. That key is not recorded in
                // keyAliases, and no chain is moved to it.
                if (oItem.getCategory().equals("OF") && oItem.getReason().equals("D")) {
                    //檢查是否ETF回報
                    int priceLimit = Integer.parseInt(oItem.getMemo());
                    int priceOrder = Integer.parseInt(oItem.getNote());
                    if (priceLimit < priceOrder) {
                        saKey = oItem.getCategory() + "_" + oItem.getMemo() + "_" + oItem.getNote() +
                                "_" + oItem.getProductCode() + "_" + oItem.getStockName() +
                                "_" + oItem.getOrderNo();
                        Timber.tag("solace_reply").d("S_05 ===> ETF回報:%s", saKey);
                    }
                }

            } else if (oItem.getSide() == 'B') {

                // Side B reuses the alias recorded by an earlier side-A reply, so both land on one
                // chain. Replies with any other side keep saKey empty and all share one chain.
                String aliasKey = keyAliases.get(sKey);
                if (aliasKey != null) {
                    saKey = aliasKey;
                } else {
                    saKey = sKey;
                }
                Timber.tag("solace_reply").d("S_05 ===> 預約單key:%s", saKey);
            }
            Timber.tag("reply_trace").d("即時回報key:%s", saKey);
            // A chain is created the first time a key is seen. The reply is appended before the
            // chain is stored under the key.
            chain = replyGroups.get(saKey);
            if (chain == null) {
                chain = new OrderChain();
                chain.setOrderKey(saKey);
            }
            //直接加入chain
            chain.addReply(oItem);
            //再加入 replyGroups  key:委託單號
            replyGroups.put(saKey, chain);
            //這裡加入市場分類 key值:商品權證別_商品別_委託單號(統編)
            String marketKey = oItem.getCategory() + "_" + oItem.getProductCode() + "_" + oItem.getOrderNo();
            LinkedHashMap<String, OrderChain> marketGroup = marketGroups.get(marketKey);
            if (marketGroup == null) {
                marketGroup = new LinkedHashMap<String, OrderChain>();
            } else {
                // When the base key's chain was moved to an alias, the group's old base-key entry
                // is dropped, so the chain is not listed twice. A newly created group skips this
                // check.
                if (replyGroups.get(sKey) == null && keyAliases.get(sKey) != null) {
                    if (marketGroup.get(sKey) != null) {
                        Timber.tag("solace_reply").d("S_05 ===> 預約轉盤中 刪除預約單key:%s", sKey);
                        marketGroup.remove(sKey);
                    }
                }
            }

            marketGroup.put(saKey, chain);
            // Stored back even when the group already existed, so that a newly created group is
            // kept.
            marketGroups.put(marketKey, marketGroup);
            // 廣播回報更新
            Intent xmitBroadcast = new Intent("MsgReply");
            try {
                // Receivers get a clone of the chain, or the chain itself when clone throws
                // CloneNotSupportedException.
                xmitBroadcast.putExtra("replyGroup", (OrderChain) chain.clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                xmitBroadcast.putExtra("replyGroup", chain);
            }
            xmitBroadcast.putExtra("replyKey", saKey);
            xmitBroadcast.putExtra("reply", oItem);
            broadcastManager.sendBroadcast(xmitBroadcast);

            // Deals are broadcast a second time under MsgDealReply, with the same extras.
            if (oItem.getStatus() == ReportState.rsDeal) {//傳回成交回報廣播
                xmitBroadcast = new Intent("MsgDealReply");
                try {
                    xmitBroadcast.putExtra("replyGroup", (OrderChain) chain.clone());
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                    xmitBroadcast.putExtra("replyGroup", chain);
                }
                xmitBroadcast.putExtra("replyKey", saKey);
                xmitBroadcast.putExtra("reply", oItem);
                broadcastManager.sendBroadcast(xmitBroadcast);
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Intent xmitBroadcast = new Intent("MsgSolaceError");
            xmitBroadcast.putExtra("TAG", "solace_reply.Set05");
            xmitBroadcast.putExtra("ErrorMsg", "回報處理失敗，Exception:" + e.getMessage());
            if (context != null) LocalBroadcastManager.getInstance(context).sendBroadcast(xmitBroadcast);
        }

    }

    //主題訂閱即時回報通知
    private void handleR07(MqttMessage oMessage) {
        // The last payload byte is the result. A value of 1 forwards the message string to
        // request_center.onSubscribeDone; 0 or any other value does nothing.
        byte[] tb = oMessage.getPayload();
        if (tb[tb.length - 1] == 0x0) { //訂閱失敗
        } else if (tb[tb.length - 1] == 0x1) { //訂閱成功
            request_center.getInstance(context).onSubscribeDone(oMessage.toString());
        }
    }

    //智慧單回報
    private void handleSmartReply(MqttMessage oMessage) {
        // Handles smart-order code 0x2a. It decodes the text from byte 2 as UTF-8, parses it with
        // SmartOrderReply, and then stores and broadcasts it.
        Timber.tag("智慧單回報").d("R_2A:%s", oMessage.toString());
        byte[] barr = Arrays.copyOfRange(oMessage.getPayload(), 2, oMessage.getPayload().length);
        try {
            String oContent = new String(barr, "UTF-8");
            Timber.tag("智慧單回報").d(oContent);
            SmartOrderReply smartOrderReply = new SmartOrderReply(oContent, 2);
            // A reply missing any of the four key parts is logged and dropped without a broadcast.
            if (smartOrderReply.getSmartKey() == null ||
                    smartOrderReply.getAccount() == null ||
                    smartOrderReply.getMarketType() == null ||
                    smartOrderReply.getOrderTypeName() == null) {
                Timber.tag("智慧單").d("即時回報解析失敗:%s", oContent);
                return;
            }
            String sKey = smartOrderReply.getMarketType() + "_" + smartOrderReply.getAccount() + "_" + smartOrderReply.getOrderTypeName();
            LinkedHashMap<String, SmartOrderReply> smartOrderMap = smartReplies.get(sKey);
            if (smartOrderMap == null) {
                smartOrderMap = new LinkedHashMap<String, SmartOrderReply>();
            }
            SmartOrderReply mapSmartOrder;
            Intent xmitBroadcast = new Intent("MsgSmartReply");
            try {
                mapSmartOrder = smartOrderMap.get(smartOrderReply.getSmartKey());
                // The first reply for a smart key is stored as is. Later ones are copied into the
                // stored object, so that one object stays in the map and is the one broadcast.
                if (mapSmartOrder == null) {
                    smartOrderMap.put(smartOrderReply.getSmartKey(), smartOrderReply);
                    xmitBroadcast.putExtra("smartReply", smartOrderReply);
                    Timber.tag("智慧單").d("(*新)%s", smartOrderReply.describe());
                } else {
                    mapSmartOrder.copyFrom(smartOrderReply);
                    smartOrderMap.put(smartOrderReply.getSmartKey(), mapSmartOrder);
                    xmitBroadcast.putExtra("smartReply", mapSmartOrder);
                    Timber.tag("智慧單").d("(*更新)%s", mapSmartOrder.describe());
                }
                smartReplies.put(sKey, smartOrderMap);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Sent even when the block above threw, in which case the intent may carry no
            // smartReply extra.
            broadcastManager.sendBroadcast(xmitBroadcast);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void handleSmartReplyAlt(MqttMessage oMessage) {
        // Handles code 0x2b. The same key=value field parsing as in handleS05 builds a
        // SmartOrderReply from a map, which is then stored and broadcast as in handleSmartReply.
        // The UTF-8 text is only used in the failure log.
        Timber.tag("solace_reply").d("R_2B:%s", oMessage.toString());
        byte[] tb = oMessage.getPayload();
        byte[] barr = Arrays.copyOfRange(tb, 2, oMessage.getPayload().length);

        try {
            String oContent = new String(barr, "UTF-8");
            //處理回報格式 key=value
            HashMap<String, String> replyMap = new HashMap<String, String>();
            String msgValue = "";
            byte[] decodeSrc = oMessage.getPayload();
            int msgLength = decodeSrc.length;
            int hit = 0;
            int i = 2;

            // Same separator rules as in handleS05: the payload must end with 0x01 or 0x1e.
            while (i < msgLength) {
                hit = 0;
                byte tmpByte = decodeSrc[i++];
                while (!(tmpByte == 0x01 || tmpByte == 0x1e)) {
                    tmpByte = decodeSrc[i++];
                    hit++;
                }
                msgValue = new String(decodeSrc, i - hit - 1, hit);
                if (msgValue.contains("=")) {
                    int equalsAt = msgValue.indexOf("=");
                    replyMap.put(msgValue.substring(0, equalsAt), msgValue.substring(equalsAt + 1, msgValue.length()));
                }
            }
            SmartOrderReply smartOrderReply = new SmartOrderReply(replyMap);
            if (smartOrderReply.getSmartKey() == null ||
                    smartOrderReply.getAccount() == null ||
                    smartOrderReply.getMarketType() == null ||
                    smartOrderReply.getOrderTypeName() == null) {
                Timber.tag("智慧單").d("即時回報解析失敗:%s", oContent);
                return;
            }
            String sKey = smartOrderReply.getMarketType() + "_" + smartOrderReply.getAccount() + "_" + smartOrderReply.getOrderTypeName();
            LinkedHashMap<String, SmartOrderReply> smartOrderMap = smartReplies.get(sKey);
            if (smartOrderMap == null) {
                smartOrderMap = new LinkedHashMap<String, SmartOrderReply>();
            }
            SmartOrderReply mapSmartOrder;
            Intent xmitBroadcast = new Intent("MsgSmartReply");
            try {
                mapSmartOrder = smartOrderMap.get(smartOrderReply.getSmartKey());
                if (mapSmartOrder == null) {
                    smartOrderMap.put(smartOrderReply.getSmartKey(), smartOrderReply);
                    xmitBroadcast.putExtra("smartReply", smartOrderReply);
                    Timber.tag("智慧單").d("(*新)%s", smartOrderReply.describe());
                } else {
                    mapSmartOrder.copyFrom(smartOrderReply);
                    smartOrderMap.put(smartOrderReply.getSmartKey(), mapSmartOrder);
                    xmitBroadcast.putExtra("smartReply", mapSmartOrder);
                    Timber.tag("智慧單").d("(*更新)%s", mapSmartOrder.describe());
                }
                smartReplies.put(sKey, smartOrderMap);
            } catch (Exception e) {
                e.printStackTrace();
            }
            broadcastManager.sendBroadcast(xmitBroadcast);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Intent xmitBroadcast = new Intent("MsgSolaceError");
            xmitBroadcast.putExtra("TAG", "solace_reply.Set2B");
            xmitBroadcast.putExtra("ErrorMsg", "智慧單回報處理失敗，Exception:" + e.getMessage());
            if (context != null) LocalBroadcastManager.getInstance(context).sendBroadcast(xmitBroadcast);

        }
    }

    public void dispatch(MqttMessage oMessage) {
        // Routes by the function code in byte 1, and unknown codes are ignored. When the call
        // comes from MessageWaiter, byte 1 has already been read, so the payload reaches at least
        // that far.
        byte[] tb = oMessage.getPayload();
        switch (tb[1]) { //功能代碼
            case 0x02:
                logR02(oMessage);
                break;
            case 0x03:
                handleR03(oMessage);
                break;
            case 0x05:
                handleS05(oMessage);
                break;
            case 0x07:
                handleR07(oMessage);
                break;
            case 0x2a:
                handleSmartReply(oMessage);
                break;
            case 0x2b:
                handleSmartReplyAlt(oMessage);
                break;
        }
    }

}
