/*
 * Turns one smart-order reply, in any of four input forms, into a single Serializable record of
 * that order. The forms are a "##"-delimited string, a "!%"/"!$" tagged string, a JSON object, or
 * a map keyed by numeric codes. Every parser fills the same private fields and sets sourceType.
 * sourceType then decides whether getOrderTypeName returns the parsed order-type text or a name
 * looked up from tradeKind. When a commodity id is found, the parsers also ask the QuoteWarehouse
 * singleton for that product. describe, toString and the getters only read the fields. copyFrom
 * lets a later reply update the status and trigger fields of an existing record.
 */
package com.velrilio.solacelib.reply;

import com.velrilio.solacelib.market.ValueParser;
import com.velrilio.solacelib.market.ValueUtils;
import com.velrilio.solacelib.QuoteWarehouse;

import java.io.Serializable;
import java.util.HashMap;

import timber.log.Timber;

import org.json.JSONObject;

public class SmartOrderReply implements Serializable, Cloneable
{
    /**
     * 0 when the record came from a delimited or tagged string, 1 when it came from JSON or the
     * code map; getOrderTypeName branches on this value, and any other value makes it return "".
     */
    private int sourceType;
    private String smartKey ;
    private String status ;
    private String message ;
    private String marketType ;
    private String orderType ;
    private String account ;
    private String exchangeId ;
    private String commodityId ;
    private String createTime ;
    /**
     * Numeric kind code; with sourceType 1, getOrderTypeName maps it to a name (for example 8
     * gives "MIT" and 17 gives "ClearOut").
     */
    private int    tradeKind ;
    private String qty  ;
    private String orderPrice ;
    private String orderPriceType ;
    private String triggerCondition ;
    private String triggerPrice ;
    private String triggerTime ;
    private String entrustNo ;

    /**
     * Set from a "1"/"0" flag; resetFields sets it to true, so a reply with no such flag keeps
     * true, while a fresh object that skips resetFields keeps false.
     */
    private boolean triggerStop ;

    /**
     * Stays false unless a "1" flag arrives; isReOrder returns it, and describe adds the
     * reserved-order section only when it is true.
     */
    private boolean reOrderFlag ;
    private int reOrderKey ;
    private String tradeDay ;

    /**
     * isLongAction treats null and "0" as no long-acting order; any other value, even "", counts
     * as one.
     */
    private String longActionKey ;
    private String longEndDate ;
    private int    laType ;
    private int    laQty ;
    private int    laDeal ;

    /**
     * The type code picks the parser. Any code other than 1, 2 or 3 parses nothing, so every field
     * keeps its Java default (null, 0 or false) and sourceType stays 0.
     */
    public SmartOrderReply(String reply, int type)
    {
        Timber.tag("智慧單").d("建構子(" + type + "):" + reply);

        //type: 1=分隔字元, 2=標籤格式, 3=Json
        if (type == 1)
            parseHashReply(reply);
        else if (type == 2)
            parseTaggedReply(reply);
        else if (type == 3)
            parseJsonReply(reply);
    }

    // 即時回報
    public SmartOrderReply(HashMap<String, String> hash) {
        // A null or empty map returns before resetFields, so the object keeps Java defaults and
        // sourceType 0 rather than 1.
        if (hash == null || hash.isEmpty()) {
            return;
        }

        // Reset first so that fields the map lacks read as "" (or the resetFields defaults)
        // instead of null.
        resetFields();
        // Marks JSON-style data, so getOrderTypeName derives the name from tradeKind instead of
        // orderType.
        sourceType = 1;

        try {
            String brokerID = hash.get("1001");
            smartKey = hash.get("1002");
            String ibNO = hash.get("1003");
            String account = hash.get("1004");
            String subAccount = hash.get("1005");

            status = hash.get("1006");
            marketType = hash.get("1007");
                // Code 1008 is read as a number through parseIntFromFloat, so a text value such as
                // "8.0" can also become the integer 8.
                tradeKind = ValueParser.parseIntFromFloat(hash.get("1008"));
            exchangeId = hash.get("1009");
            commodityId = hash.get("1010");
            String settlementMonth = hash.get("1011");
            String strikePrice = hash.get("1012");
            String buySell = hash.get("1013");
            String orderTypeCode = hash.get("1014");
            String exchangeCode = hash.get("1015");
            String orderPriceMark = hash.get("1016");
            String priceTypeCode = hash.get("1017");
            String orderCond = hash.get("1018");
            qty = hash.get("1019");
            orderPrice = hash.get("1020");
            // Code 1027 is read out of numeric order, between 1020 and 1021; keep each key paired
            // with the field it fills if you reorder these lines.
            triggerPrice = hash.get("1027");
            String priceCompareDirection = hash.get("1021");
            String updateTime = hash.get("1022");
            String userDef = hash.get("1023");
            orderPriceType = hash.get("1024");
            String newTime = hash.get("1025");
            String total = hash.get("1026");
            triggerTime = hash.get("1028");
            String entrustNumber = hash.get("1029");
            String orderNo = hash.get("1030");
            String seqno = hash.get("1031");
            String originalSeqno = hash.get("1032");
            String customizable = hash.get("1034");
            // this.account is needed because a local variable named account, holding code 1004,
            // shadows the field; the field receives code 1038.
            this.account = hash.get("1038");
            createTime = hash.get("1052");
            // With a timestamp of at least 23 characters laid out as yyyy-MM-dd HH:mm:ss.SSS,
            // characters 11 to 18 give HH:mm:ss. Shorter values are kept whole.
            if (createTime != null && createTime.length() >= 23) {
                createTime = createTime.substring(11, 19);
            }
            message = hash.get("1059");
            String serialNo = hash.get("1060");
            String ioFlag = hash.get("1061");
            String netFlag = hash.get("1062");
            String marketFlag = hash.get("1063");
            if (marketFlag != null) {
                if (marketFlag.equals("1"));
                else if (marketFlag.equals("0"));
            }
            longActionKey = hash.get("1064");
            longEndDate = hash.get("1065");

            String ts = hash.get("1066"); //觸價
            // Only an exact "1" or "0" changes the flag; a missing or other value keeps the true
            // set by resetFields.
            if (ts != null) {
                if (ts.equals("1"))
                    triggerStop = true;
                else if (ts.equals("0"))
                    triggerStop = false;
            }

            String ro = hash.get("1067"); //重組單
            if (ro != null) {
                if (ro.equals("1"))
                    reOrderFlag = true;
                else if (ro.equals("0"))
                    reOrderFlag = false;
            }

            reOrderKey = ValueParser.parseIntFromFloat(hash.get("1068"));
            tradeDay = hash.get("1069"); //重組交易日

            laType    = ValueParser.parseIntFromFloat(hash.get("1070"));  //長效條件
            laQty     = ValueParser.parseIntFromFloat(hash.get("1071"));  //長效股數
            laDeal    = ValueParser.parseIntFromFloat(hash.get("1072"));  //長效成交價

            //取得商品基本資訊
            if (marketType.contains("TS") || marketType.contains("TF")) {
                QuoteWarehouse.getInstance(null).getProductByNo(commodityId);
            }
            Timber.tag("solace").d(
                "[智慧單即時回報資料][" + createTime + "][" + smartKey +
                        "][" + commodityId + "][" + exchangeId + "][qty:" + qty + "]"
                        + "[price:" + orderPrice + "][price type:" + orderPriceType + "]"
                        + "[trigger:" + triggerPrice + "][" + message + "]");
        } catch (Exception e) {
            Timber.tag("solace reply err:").d(e.getMessage());
        }
    }

    /**
     * Expects at least 8 "##" tokens: account, key, an unused token, status, message, order type,
     * a comma list of market info, and a comma list of labelled details. Most detail values are
     * taken by fixed substring offsets that strip a label of known length. If a value is shorter
     * than its offset, the exception is caught and its stack trace printed, leaving a partly
     * filled record. Unlike the JSON and map paths, this one does not call resetFields, so unset
     * fields stay null.
     */
    private void parseHashReply(String reply)
    {
        if (reply == null || reply.length() == 0) {
            return;
        }
        sourceType = 0;  //分隔字元解析建構者, 1是Json解析建構者

        try {
            String[] tokenList = reply.split("##");
            if (tokenList.length > 7) {
                account = tokenList[0];
                smartKey = tokenList[1];
                String ibno = tokenList[2];
                status = tokenList[3];
                message = tokenList[4];
                orderType = tokenList[5];
                // Market info is "market,id" for stocks, or "market,x,id" for futures and options,
                // which carry one more field; that is why TF/TO needs at least 3 parts and reads
                // index 2.
                String[] info = tokenList[6].split(",");
                if (info.length > 1) {
                    marketType = info[0]; //A:TS(股票),TF(期貨),TO(選擇權)
                    if (marketType.contains("TS")) {
                        commodityId = info[1];
                    } else if (info.length > 2) {
                        if (marketType.contains("TF") || marketType.contains("TO")) {
                            commodityId = info[2]; //期貨多會多一個欄位.
                        }
                    }
                    //取得商品基本資訊
                    QuoteWarehouse.getInstance(null).getProductByNo(commodityId);
                }

                // The details list needs more than 5 entries. Entry 0 holds the receive time at
                // characters 16 to 23, and entry 2 holds the order type after a 3-character label,
                // which overwrites the orderType taken from token 5.
                String[] list = tokenList[7].split(",");
                if (list.length > 5) {
                    createTime = list[0].substring(16, 24);
                    orderType = list[2].substring(3);
                    String bs = list[4].substring(4);
                    if(bs.equals("買")) {
                    }
                    // Stock MIT replies come in exactly 10 or 12 details. The eleventh entry,
                    // list[10], is read only in the branch where a trigger price is present, so
                    // that branch relies on the 12-entry layout.
                    if (marketType.equals("TS") && orderType.equals("MIT") &&
                            (list.length == 10 || list.length == 12)) {
                        qty = list[3].substring(3);

                        triggerCondition = list[5].substring(5);
                        if (triggerCondition.contains("<=")) {
                            triggerCondition.substring(3);
                        } else if (triggerCondition.contains(">=")) {
                            triggerCondition.substring(3);
                        }
                        orderPrice = list[6].substring(5);
                        list[6].substring(4);
                        list[6].substring(5);

                        String orderNoToken = list[9];
                        // The tenth detail is "label:value". When the label is the entrust-number
                        // label, the order has not triggered, so the trigger fields get "-".
                        // Otherwise the value is the trigger price and list[10] supplies the
                        // trigger time.
                        String[] divindedToken = orderNoToken.split(":");
                        if (divindedToken.length > 1) {
                            if (divindedToken[0].equals("委託書號")) {
                                // The regex "![$]" matches the literal two characters "!$", since
                                // "$" inside brackets is not an anchor; only the part before the
                                // first "!$" is kept as the number.
                                entrustNo = divindedToken[1].split("![$]")[0];
                                triggerPrice = "-";
                                triggerTime = "-";
                            } else {
                                triggerPrice = divindedToken[1];
                                triggerTime = list[10].substring(16, 24);
                            }
                        }
                    } else if (marketType.equals("TF") &&
                            (orderType.equals("MIT") || orderType.equals("STP"))) {
                        qty = list[3].substring(4);

                        orderPrice = list[8].substring(5);
                        triggerCondition = list[9].substring(5);
                        if (triggerCondition.contains("<=")) {
                            triggerCondition.substring(3);
                        } else if (triggerCondition.contains(">=")) {
                            triggerCondition.substring(3);
                        }

                        // Thirteen entries mean the order has triggered: trigger price at 10,
                        // trigger time at 11, entrust number at 12. Eleven entries mean it has
                        // not, so the trigger fields get "-" and the entrust number sits at 10.
                        if (list.length == 13) {
                            triggerPrice = list[10].substring(5);
                            triggerTime = list[11].substring(5);
                            String[] divindedToken = list[12].split(":");
                            if (divindedToken.length > 1) {
                                entrustNo = divindedToken[1].split("![$]")[0];
                            }
                        } else if (list.length == 11) {
                            triggerPrice = "-";
                            triggerTime = "-";
                            String[] divindedToken = list[10].split(":");
                            if (divindedToken.length > 1) {
                                entrustNo = divindedToken[1].split("![$]")[0];
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This path has no try/catch, so a short segment or field that breaks substring throws out of
     * the constructor to its caller. It also skips resetFields, leaving unmatched fields null.
     */
    private void parseTaggedReply(String reply) {
        if (reply == null || reply.length() == 0) {
            return;
        }
        sourceType = 0;  //分隔字元解析建構者, 1是Json解析建構者

        //以 "!%" 分段, 第 5 段再以 "!$" 分為各標籤欄位
        String[] tokenList = reply.split("!%");
        // Only a reply of 6 or 7 "!%" segments whose text contains one of the three market/order
        // markers is parsed; any other reply leaves the object unparsed apart from sourceType 0.
        if (tokenList.length == 6 || tokenList.length == 7) {
            if (reply.contains("6=TS,MIT") ||
                    reply.contains("6=TF,MIT") ||
                    reply.contains("6=TF,STP")) {
                smartKey = tokenList[0];
                // Segments 3 and 5 start with a 2-character tag such as "x=", and substring(2)
                // drops it to leave the status and message values.
                status = tokenList[3].substring(2);
                message = tokenList[5].substring(2);

                // Segment 4, after its own 2-character tag, holds several "n=value" leaves joined
                // by "!$". Each leaf is matched with contains, not startsWith, so the first
                // matching test in this chain wins. Keep the order of the tests if you add new
                // tags.
                String[] subList = tokenList[4].substring(2).split("![$]");
                for (int i = 0; i < subList.length; i++) {
                    String leaf = subList[i];
                    if (leaf.contains("1=")) {
                        String[] list = leaf.substring(2).split(",");
                        if (list.length > 1) {
                            String market = list[0];
                            if (market.contains("TS")) {
                                commodityId = list[1];
                            } else if (list.length > 2) {
                                if (market.contains("TF") || market.contains("TO")) {
                                    commodityId = list[2];
                                }
                            }

                            // The lookup runs even when a TF/TO market had fewer than 3 parts, so
                            // commodityId may still be null or hold an earlier value at this
                            // point.
                            if (market.contains("TS") ||
                                    market.contains("TF") ||
                                    market.contains("TO")) {
                                QuoteWarehouse.getInstance(null).getProductByNo(commodityId);
                            }
                        }
                    } else if (leaf.contains("2=")) {
                        String[] list = leaf.substring(2).split(",");
                        // Order-detail items can appear in any order because each one is matched
                        // by its label. Both the sheet-count and total-lot labels write qty, so
                        // whichever comes last wins.
                        for (int j = 0; j < list.length; j++) {
                            if (list[j].contains("收單時間:")) {
                                // As in the delimited form, characters 16 to 23 of the
                                // receive-time item hold the time.
                                createTime = list[j].substring(16, 24);
                                continue;
                            }
                            if (list[j].contains("張數:")) {
                                qty = list[j].substring(3);
                                continue;
                            }
                            if (list[j].contains("總口數:")) {
                                qty = list[j].substring(4);
                                continue;
                            }
                            if (list[j].contains("買賣別:")) {
                                String bs = list[j].substring(4);
                                if(bs.equals("買")) {
                                }
                                continue;
                            }
                            if (list[j].contains("觸發條件:")) {
                                triggerCondition = list[j].substring(5);
                                if (triggerCondition.contains("<=") || triggerCondition.contains(">=")) {
                                    triggerCondition.substring(3);
                                }
                                continue;
                            }
                            if (list[j].contains("委託價格:")) {
                                orderPrice = list[j].substring(5);
                                continue;
                            }
                            if (list[j].contains("委託別:")) {
                                list[j].substring(4);
                                continue;
                            }
                            if (list[j].contains("委託時效:")) {
                                list[j].substring(5);
                            }
                        }
                    } else if (leaf.contains("4=")) {
                        String[] fields = leaf.substring(2).split(",");
                        for (int j = 0; j < fields.length; j++) {
                            if (fields[j].contains("觸發價格：")) {
                                triggerPrice = fields[j].substring(5);
                            } else if (fields[j].contains("觸發時間：")) {
                                triggerTime = fields[j].substring(5);
                            }
                        }
                    } else if (leaf.contains("5=委託書號:")) {
                        // "5=" plus the four-character label and its colon make 7 characters, so
                        // substring(7) leaves just the entrust number.
                        entrustNo = leaf.substring(7);
                    } else if (leaf.contains("6=")) {
                        // The "6=" leaf supplies marketType and orderType. With sourceType 0,
                        // getOrderTypeName returns that orderType text as it is.
                        String[] fields = leaf.substring(2).split(",");
                        if (fields.length > 1) {
                            marketType = fields[0];
                            orderType = fields[1];
                        }
                    } else if (leaf.contains("7=")) {
                        // 7= 欄位不使用
                    } else if (leaf.contains("8=")) {
                        // The account is everything after the 2-character "8=" tag.
                        account = leaf.substring(2);
                    } else if (leaf.contains("9=")) {
                        String[] fields = leaf.substring(2).split(",");
                        if (fields.length > 1) {
                            String action = fields[0];
                            String direction = fields[1];
                        }
                    }
                }
            }
        }
    }

    /**
     * Resets only the key, time, commodity, quantity, price and trigger-price strings, plus
     * tradeKind and two flags. Status, message, account, market type and the other fields keep any
     * earlier value when parseJsonReply runs again on the same object.
     */
    private void resetFields() {

        smartKey = "";
        createTime = "";
        commodityId = "";
        qty = ""; 
        orderPrice = "";
        triggerPrice = "";

        tradeKind = 0;
        // Defaults to true, so a reply whose trigger flag is absent reads as true.
        triggerStop = true;
        reOrderFlag = false;

    }

    /**
     * Builds a one-line log summary. The reserved-order and long-acting sections are added only
     * when isReOrder or isLongAction holds.
     */
    public String describe() {
        String text = "智慧單回報[" + this.sourceType + "][" + this.smartKey + "][類別:" + this.tradeKind +
                      "][商品:" + this.commodityId + "][狀態:" + this.status + "][訊息:" + this.message +
                      "][帳號:" + this.account + "][時間:" + this.createTime  + "][委託:" + this.orderPrice + "," + this.qty +
                      "][進場:" + this.triggerTime + "," + this.triggerPrice + "," + this.triggerCondition + "]";

        if (isReOrder()) {
            text += "[預約單:" + this.reOrderKey + "," + this.tradeDay +  "]";
        }

        if (isLongAction()) {
            text += "[長效單:" + this.longActionKey + "," + this.longEndDate + "," + this.laType + "," + this.laQty
                  + "," + this.laDeal + "," + this.triggerStop + "]";
        }

        return text;
    }

    /**
     * Overwrites only status, message, trigger price, trigger time and entrust number, leaving
     * key, commodity, quantity and prices as they were. A null argument does nothing.
     */
    public void copyFrom(SmartOrderReply other)
    {
        if (other == null) return;
        status = other.status;
        message = other.message;
        triggerPrice = other.triggerPrice;
        triggerTime = other.triggerTime;
        entrustNo = other.entrustNo;
    }

    /**
     * Being public, this can re-parse into an existing object. resetFields clears only part of the
     * state first, so fields the JSON does not overwrite can survive from the last parse.
     * Exceptions, such as bad JSON, are logged and leave the fields already set.
     */
    public void parseJsonReply(String reply) {
        if (reply == null || reply.length() == 0) {
            return;
        }

        resetFields();
        sourceType = 1;

        try {
            JSONObject jsonObject = new JSONObject(reply);

            marketType = ValueUtils.getJsonString("MarketType", jsonObject);
            exchangeId = ValueUtils.getJsonString("ExchangeID", jsonObject);
            String brokerID = ValueUtils.getJsonString("BrokerID", jsonObject);
            String ibNO = ValueUtils.getJsonString("IBNO", jsonObject);
            account = ValueUtils.getJsonString("Account", jsonObject);
            String subAccount = ValueUtils.getJsonString("SubAccount", jsonObject);
            String orderNo = ValueUtils.getJsonString("OrderNo", jsonObject);
            String seqno = ValueUtils.getJsonString("Seqno", jsonObject);
            String originalSeqno = ValueUtils.getJsonString("OriginalSeqno", jsonObject);

            smartKey = ValueUtils.getJsonString("SmartKey", jsonObject);
            tradeKind = ValueParser.parseIntFromFloat(ValueUtils.getJsonString("TradeKind", jsonObject));
            status = ValueUtils.getJsonString("Status", jsonObject);
            String tradeYmd = ValueUtils.getJsonString("TradeYMD", jsonObject);
            createTime = ValueUtils.getJsonString("CreateTime",jsonObject);
            // Same trimming as the code-map constructor: a timestamp of at least 23 characters
            // keeps characters 11 to 18, the HH:mm:ss part.
            if (createTime != null && createTime.length() >= 23) {
                createTime = createTime.substring(11, 19);
            }
            commodityId = ValueUtils.getJsonString("CommondityID",jsonObject);
            String settlementMonth = ValueUtils.getJsonString("SettlementMonth",jsonObject);
            String strikePrice = ValueUtils.getJsonString("StrikePrice",jsonObject);
            String buySell = ValueUtils.getJsonString("BuySell",jsonObject);
            String orderTypeCode = ValueUtils.getJsonString("Order_Type", jsonObject);
            String exchangeCode = ValueUtils.getJsonString("Exchange_Code", jsonObject);

            String orderPriceMark = ValueUtils.getJsonString("OrderPrice_Mark", jsonObject);
            orderPriceType = ValueUtils.getJsonString("OrderPriceType", jsonObject);
            String orderCond = ValueUtils.getJsonString("OrderCond", jsonObject);
            orderPrice = ValueUtils.getJsonString("OrderPrice", jsonObject);
            qty = ValueUtils.getJsonString("Qty", jsonObject);

            triggerPrice = ValueUtils.getJsonString("TriggerPrice", jsonObject);
            triggerTime = ValueUtils.getJsonString("TriggerTime", jsonObject);
            message = ValueUtils.getJsonString("Message", jsonObject);

            String replyStatus = ValueUtils.getJsonString("ReplyStatus", jsonObject);
            String priceCompareDirection = ValueUtils.getJsonString("PriceCompareDirection", jsonObject);
            String updateTime = ValueUtils.getJsonString("UpdateTime", jsonObject);

            //長效單欄位
            String longActionFlag = ValueUtils.getJsonString("LongActionFlag", jsonObject);
            if (longActionFlag != null) {
                if (longActionFlag.equals("1"));
                else if (longActionFlag.equals("0"));
            }
            longActionKey = ValueUtils.getJsonString("LongActionKey", jsonObject);
            longEndDate = ValueUtils.getJsonString("LongEndDate", jsonObject);

            // The local String triggerStop shadows the boolean field, so the field must be written
            // as this.triggerStop below.
            String triggerStop = ValueUtils.getJsonString("TriggerStop", jsonObject);//觸價供參
            if (triggerStop != null) {
                if (triggerStop.equals("1"))
                    this.triggerStop = true;
                else if (triggerStop.equals("0"))
                    this.triggerStop = false;
            }

            String reOrder = ValueUtils.getJsonString("ReOrderFlag", jsonObject); //重組單
            if (reOrder != null) {
                if (reOrder.equals("1"))
                    reOrderFlag = true;
                else if (reOrder.equals("0"))
                    reOrderFlag = false;
            }
            reOrderKey = ValueParser.parseIntFromFloat(ValueUtils.getJsonString("ReOrderKey", jsonObject));
            tradeDay = ValueUtils.getJsonString("TradeDay", jsonObject); //重組交易日

            laType    = ValueParser.parseIntFromFloat(ValueUtils.getJsonString("LAType", jsonObject));  //長效條件
            laQty     = ValueParser.parseIntFromFloat(ValueUtils.getJsonString("LAQty", jsonObject));  //長效股數
            laDeal    = ValueParser.parseIntFromFloat(ValueUtils.getJsonString("LADeal", jsonObject));  //長效成交價

            //取得商品基本資訊
            if (marketType.contains("TS") || marketType.contains("TF")) {
                QuoteWarehouse.getInstance(null).getProductByNo(commodityId);
            }
            // Logged after all fields are set, so getOrderTypeName already sees tradeKind and
            // sourceType 1.
            Timber.tag("solace").d(
                "[智慧單被動回報][" + sourceType + "][" + getOrderTypeName() + "][" + createTime + "][" + smartKey +
                        "][" + commodityId + "][" + exchangeId + "][qty:" + qty + "]"
                        + "[price:" + orderPrice + "][price type:" + orderPriceType + "]"
                        + "[trigger:" + triggerPrice + "][" + message + "]");
        } catch (Exception e) {
            Timber.tag("solace reply err:").d(e.getMessage());
        }
    }

    public String getAccount() {
        return account;
    }

    public String getMarketType() {
        return marketType;
    }

    /**
     * Object.clone gives a shallow copy: the clone shares the same String instances, and its
     * primitive fields are copied.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public boolean isReOrder() {
        return reOrderFlag;
    }

    public String getSmartKey() {
        return smartKey;
    }
    /**
     * For sourceType 0 this returns the orderType text found by the string parsers, which may be
     * null. For sourceType 1 it maps tradeKind codes, so 3 gives "OCO" and 29 gives "MIOC", while
     * a code outside the six listed gives "".
     */
    public String getOrderTypeName() {
        if(this.sourceType == 0)
        {
            return orderType;
        }
        else if(this.sourceType == 1)
        {
            String ordName = "";
            if(this.tradeKind == 17)
                ordName = "ClearOut";
            else if(this.tradeKind == 3)
                ordName = "OCO";
            else if(this.tradeKind == 8)
                ordName = "MIT";
            else if(this.tradeKind == 9)
                ordName = "MST";
            else if(this.tradeKind == 27)
                ordName = "CB";
            else if(this.tradeKind == 29)
                ordName = "MIOC";
            return ordName;
        }
        return "";
    }

    public boolean isLongAction() {
        // For example, "0" or null gives false, while "12" or an empty string gives true.
        return (longActionKey != null && !longActionKey.equals("0"));
    }

    @Override
    public String toString() {
        // Short identity line: smart key, entrust number and create time. Any of them may print as
        // "null" when the parser that ran did not set it.
        return "智慧單回報:" + smartKey + ", " + entrustNo + ", " + createTime;
    }
}
