/*
 * Holds a stock product's details on top of Product, filled from one of three sources: a map keyed
 * by field numbers, a ProductData.Data record, or a JSON object through updateStockWhenClear. Each
 * path first lets an inherited apply method fill the common fields, then sets stock-specific ones
 * such as category2 from field 118 and the day-trade type from field 107. For 107, "A" and "B" are
 * the only values recognised; anything else leaves sdtNone. Errors raised inside the try blocks
 * are logged through Timber and not thrown.
 */
package com.velrilio.solacelib.market;

import com.velrilio.solacelib.DayTradeType;
import com.velrilio.solacelib.PriceFlags;
import com.velrilio.solacelib.include.QuoteData.ProductData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import timber.log.Timber;

public class StockDetail extends Product implements Serializable,Cloneable {

    public int getCategory2() {
        return category2;
    }

    private int category2;  //STK商品別 由T118解析
    private DayTradeType dayTradeType = DayTradeType.sdtNone;  //是否可以當沖 由T107解析

    public DayTradeType getDayTradeType() {
        return dayTradeType;
    }

    public StockDetail() {
        // Default category is 1 here, while the parsing constructors yield 0 when field 118 is
        // missing.
        category2 = 1;
        priceFormatPattern = "0.00";
        priceRanges = new HashMap<Integer, Float>();
        this.dayTradeType = DayTradeType.sdtNone;
    }


    public StockDetail(HashMap<String, String> map, String prefix) {
        priceRanges = new HashMap<Integer, Float>();
        // applyMap runs first so symbol and productCode are set before the lines below read them.
        applyMap(map, prefix);
        try {
            // These seed baseCode and name from symbol; baseCode is overwritten below by field
            // "120".
            this.baseCode = this.symbol;
            this.name = this.symbol;
        } catch (Exception ex)
        {
            Timber.tag("Stock錯誤:").d(ex.getMessage());
        }
        this.typeCode = map.get("101");
        this.upLimitText = map.get("102");
        this.downLimitText = map.get("103");

        // This check is outside the try block, so a map without key "107" throws
        // NullPointerException out of the constructor.
        if(map.get("107").equals("A")) {   //是否可以當沖
            this.dayTradeType = DayTradeType.sdtCanDayTrade;
        } else if(map.get("107").equals("B")) {
            this.dayTradeType = DayTradeType.sdtOnlyBuyFirst;
        }

        this.infoText = map.get("111");

        // Parsed through float, so "2.0" gives 2 and a missing value gives 0.
        this.category2 = ValueParser.parseIntFromFloat(map.get("118"));
        this.baseCode = map.get("120");
        this.localName = map.get("121");
        this.sortOrder = ValueParser.parseIntFromFloat(map.get("122"));
        // A single value such as "0.05" sets only defaultRange, through Float.valueOf, which
        // throws on non-numbers. A list such as "10:0.01;50:0.05;0.1" puts 10→0.01 and 50→0.05
        // into priceRanges, and the unpaired "0.1" sets defaultRange.
        if (map.get("123") != null) {
            String[] parts = map.get("123").split(";");
            if (parts.length == 1) {
                this.defaultRange = Float.valueOf(parts[0]);
            } else {
                for (int i = 0; i < parts.length; ++i) {
                    String part =  parts[i];
                    String[] pair = part.split(":");
                    if (pair.length > 1) {
                        // An unparseable key or value becomes 0 rather than being skipped.
                        Integer k = ValueParser.parseIntFromFloat(pair[0]);
                        Float v = ValueParser.parseFloatOrZero(pair[1]);
                        if (k != null && v != null)
                            this.priceRanges.put(k,v);
                        else
                            Timber.tag("solace").d("str => %s",part);
                    } else {
                        Float v = ValueParser.parseFloatOrZero(pair[0]);
                        this.defaultRange = v;
                    }
                }
            }
        }
        this.spread = map.get("134");
        this.priceFlags = PriceFlags.spNone;
        // With prefix "S", productCode "P" and symbol "2330", topic is "MS/P/2330" and kTopic is
        // "MS/K/P/2330".
        this.topic = "M" + prefix + "/" + this.productCode + "/" + this.symbol;
        this.kTopic = "M" + prefix + "/K/" + this.productCode + "/" + this.symbol;
        this.priceFormatPattern = "0.00";
    }

    public StockDetail(ProductData.Data stockDetail,String prefix) {
        priceRanges = new HashMap<Integer, Float>();
        applyProductData(stockDetail,prefix);
        // Everything after applyProductData is inside this try, so a failure part-way leaves the
        // later fields at their defaults.
        try {
            this.baseCode = this.symbol;
            this.name = this.symbol;

            if(stockDetail.T107 != null){
                if(stockDetail.T107.equals("A")) {   //是否可以當沖
                    this.dayTradeType = DayTradeType.sdtCanDayTrade;
                } else if(stockDetail.T107.equals("B")) {
                    this.dayTradeType = DayTradeType.sdtOnlyBuyFirst;
                }
            }
            this.category2 = ValueParser.parseIntFromFloat(stockDetail.T118);
            // Session 1 is always listed, and session 2 is added unless marketId is "4"; a null
            // marketId throws after session 1 is added, leaving only [1].
            this.sessionList = new ArrayList<Integer>();
            this.sessionList.add(1);
            if(!this.marketId.equals("4")) {
                this.sessionList.add(2);
            }
            priceFlags = PriceFlags.spNone;
        } catch (Exception ex)
        {
            Timber.tag("Stock錯誤:").d(ex.getMessage());
        }
    }



    public void setStockDetail(ProductData.Data stockDetail)
    {
        try {
            // applyDetail runs first; if it throws, the rest is skipped and the error is logged.
            applyDetail(stockDetail);

            stockDetail.T104.equals("0");

            stockDetail.T105.equals("0");

            stockDetail.T106.equals("0");

        } catch (Exception ex){
            Timber.tag("setStockDetail錯誤").i(ex.getMessage());

        }

    }

    public void updateStockWhenClear(JSONObject objData)
    {
        try {
            // applyJson fills the common fields before T107 is read from the same object.
            applyJson(objData);

            if (ValueUtils.getJsonString("T107",objData).equals("A")) {   //是否可以當沖
                this.dayTradeType = DayTradeType.sdtCanDayTrade;
            } else if (ValueUtils.getJsonString("T107",objData).equals("B")) {
                this.dayTradeType = DayTradeType.sdtOnlyBuyFirst;
            }

            ValueUtils.getJsonString("T104",objData).equals("0");

            ValueUtils.getJsonString("T105",objData).equals("0");

            ValueUtils.getJsonString("T106",objData).equals("0");

        } catch (Exception ex)
        {
            Timber.tag("updateStockWhenClear錯誤:").i(ex.getMessage());
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
