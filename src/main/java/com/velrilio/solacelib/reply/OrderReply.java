/*
 * Parses one order reply from a map of numbered string fields into typed values and exposes them
 * through getters. The map constructor reads the fields in order. It maps the coded status, price
 * type and time-in-force onto enums and ints, builds productKey, trims orderSeqNo and reformats
 * the time. It all runs in one try block, so a failure stops parsing and later fields keep their
 * defaults. The price methods combine a whole price with a fraction over a divisor, and
 * findProduct looks up the matching product in the shared QuoteWarehouse for formatting.
 */
package com.velrilio.solacelib.reply;

import android.content.Intent;

import com.velrilio.solacelib.MarketType;
import com.velrilio.solacelib.QuoteWarehouse;
import com.velrilio.solacelib.ReportState;
import com.velrilio.solacelib.StockOrderCondition;
import com.velrilio.solacelib.market.Exchange;
import com.velrilio.solacelib.market.Product;
import com.velrilio.solacelib.market.ProductCatalog;
import com.velrilio.solacelib.market.ValueParser;
import timber.log.Timber;

import java.io.Serializable;
import java.util.HashMap;

public class OrderReply implements Serializable, Cloneable {
    protected String stockName;
    protected String category;
    protected String displayName;
    protected String exchange;
    private String dealPrice;
    private String dealRemainder;
    private String dealDivisor;
    protected String bidPrice;
    protected String askPrice;
    protected String tickCount;

    protected String triggerPrice;
    protected String triggerLimit;
    protected String triggerDivisor;

    protected char side;
    protected String positionEffect;
    protected String productType;

    protected String orderKind;

    protected String orderNo;

    /**
     * Stays rsNone when the status letter is not one of the six handled in the constructor.
     */
    private ReportState status = ReportState.rsNone;
    protected String reason;
    protected int qty = 0;
    private int dealQty = 0;
    /**
     * Read only by getQty, and only for C reductions.
     */
    private int filledQty = 0;
    private int reducedQty = 0;
    protected String note;
    /**
     * Rewritten as HH:mm:ss in the constructor when the raw text has at least 5 characters;
     * OrderChain stores it as lastTime and sorts on it.
     */
    protected String time;
    protected int priceType = 0;
    protected StockOrderCondition timeInForce = StockOrderCondition.socNone;

    protected String stockNo;
    protected String orderSeqNo;
    private String altName;

    protected String optionType;
    protected String strikePrice;
    protected String secondMonth;
    protected String subNo;

    protected String productCode;
    /**
     * For category OF futures, this is built from orderSeqNo, subNo and secondMonth; for
     * everything else it is the stock number.
     */
    protected String productKey;

    /**
     * First half of OrderChain's sort key.
     */
    protected String memo;

    /**
     * A space in the no-arg constructor, which matches neither 'E' nor 'Y' in OrderChain.
     */
    private char orderFlag;

    protected String detail;

    protected String extraTag;

    /**
     * Trimmed during parsing, so text that is only blanks counts as no rule info in hasRuleInfo.
     */
    protected String ruleInfo;


    public String getOrderNo() {
        return orderNo;
    }

    public String getStockName() {
        return stockName;
    }

    /**
     * Sets only orderFlag; every other field keeps its default.
     */
    public OrderReply() {
        super();
        orderFlag = ' ';
    }
    public OrderReply(HashMap<String, String> field) {
        try {
            this.category = field.get("1001");
            this.exchange = field.get("1002");
            this.side = ValueParser.charAtOrZero(field.get("1003"),0);
            this.positionEffect = String.valueOf(ValueParser.charAtOrZero(field.get("1005"),0));
            this.productType = field.get("1006");
            String shortBS = field.get("1063");

            ValueParser.charAtOrZero(field.get("1007"),0);

            this.altName = field.get("1009");
            this.displayName = field.get("1010");
            // A missing or empty display name falls back to altName.
            if(this.displayName==null ||this.displayName.equals("")){
                this.displayName = this.altName;
            }


            String shortStatus =  field.get("1011");
            // A missing status field throws here, and the catch below then ends parsing early.
            if ( shortStatus.equals("N")) {
                this.status = ReportState.rsNormal;
            } else if ( shortStatus.equals("C")) {
                this.status = ReportState.rsCancel;
            } else if ( shortStatus.equals("P")) {
                this.status = ReportState.rsReplace;
            } else if ( shortStatus.equals("U")) {
                this.status = ReportState.rsReduce;
            } else if ( shortStatus.equals("D")) {
                this.status = ReportState.rsDeal;
            } else if ( shortStatus.equals("S")) {
                this.status = ReportState.rsReturn;
            }
            this.productCode = field.get("1012");
            this.orderNo = field.get("1013");
            String market = field.get("1015");
            // Only the first character of the order kind is kept; OrderChain compares it with its
            // exchangeKey.
            this.orderKind = String.valueOf(field.get("1016").charAt(0));
            // Code 1 gives 2, 2 gives 1, 3 gives 4 and 4 gives 8; code 5 keeps the current value,
            // which is 0 from the field initializer; any other code gives 0.
            switch (ValueParser.parseIntFromFloat( field.get("1017"))){
                case 1:this.priceType = 2;break;
                case 2:this.priceType = 1;break;
                case 3:this.priceType = 4;break;
                case 4:this.priceType = 8;break;
                case 5:break;
                case 0:this.priceType = 0;break;
                default:
                    this.priceType = 0;
                    break;
            }


            // Codes 0 to 7 each pick a time-in-force; any other code leaves socNone.
            switch (ValueParser.parseIntFromFloat(field.get("1018"))){
                case 0: this.timeInForce = StockOrderCondition.socRod;break;
                case 1: this.timeInForce = StockOrderCondition.socGoodTillCancel;break;
                case 2: this.timeInForce = StockOrderCondition.socAtTheOpening;break;
                case 3: this.timeInForce = StockOrderCondition.socIOC;break;
                case 4: this.timeInForce = StockOrderCondition.socFOK;break;
                case 5: this.timeInForce = StockOrderCondition.socGoodTillGrossing;break;
                case 6: this.timeInForce = StockOrderCondition.socGoodTillDate;break;
                case 7: this.timeInForce = StockOrderCondition.socAtTheClose;break;
            }
            String etra_cond = String.valueOf(ValueParser.charAtOrZero(field.get("1019"),0));

            this.stockNo = field.get("1020");
            this.orderSeqNo = field.get("1021");
            this.subNo = field.get("1022");
            // Numeric fields are stored as String.valueOf of the parsed number, so the later
            // Double.parseDouble calls read text that the parser produced.
            this.strikePrice = String.valueOf(ValueParser.parseFloatOrZero(field.get("1023")));
            String month = field.get("1024");
            this.secondMonth = field.get("1025");
            String dealPrice = String.valueOf(ValueParser.parseFloatOrZero(field.get("1026")));


            // This runs before orderSeqNo is trimmed below, so the key uses the full sequence
            // text. For example, orderSeqNo "XY", subNo "ab34" and secondMonth "cd56" give
            // "XY34/56". secondMonth is used only when subNo has more than two characters.
            if(category.equals("OF") && productType.equals("FUT")){
                productKey = orderSeqNo;
                if (subNo.length() > 2){
                    productKey = productKey + subNo.substring(2);
                    if (secondMonth.length() > 2){
                        productKey = productKey +"/"+secondMonth.substring(2);
                    }
                }
            }else{
                productKey = stockNo;
            }
            Timber.tag("tamsin").d("回報2 no:"+productKey+ " stock_no:"+stockNo+" order_no:"+orderSeqNo );

            this.stockName = field.get("1027");
            this.bidPrice = String.valueOf(ValueParser.parseFloatOrZero(field.get("1028")));
            this.askPrice = String.valueOf(ValueParser.parseFloatOrZero(field.get("1029")));

            // When the tick count is missing it becomes "1", which formatPrice treats as no
            // fraction.
            this.tickCount =  field.get("1030")==null?"1":field.get("1030");
            this.triggerPrice = String.valueOf(ValueParser.parseFloatOrZero(field.get("1031")));
            this.triggerLimit = String.valueOf(ValueParser.parseFloatOrZero(field.get("1032")));
            this.triggerDivisor = field.get("1033");

            this.optionType = String.valueOf(ValueParser.charAtOrZero(field.get("1035"),0));
            // Option codes C and P drop the last 7 characters and other codes drop 6, only when
            // the text is longer than that; a 10-character non-option sequence keeps its first 4.
            if( this.optionType.equals("C") || this.optionType.equals("P")) {
                if (this.orderSeqNo.length() > 7) {
                    this.orderSeqNo = this.orderSeqNo.substring(0, this.orderSeqNo.length() - 7).trim();
                }
            }else{
                if (this.orderSeqNo.length() > 6) {
                    this.orderSeqNo = this.orderSeqNo.substring(0, this.orderSeqNo.length() - 6).trim();
                }
            }

            this.qty = ValueParser.parseIntFromFloat(field.get("1040"));

            this.dealQty = ValueParser.parseIntFromFloat(field.get("1041"));
            int Qty03 = ValueParser.parseIntFromFloat(field.get("1042"));
            int Qty05 = ValueParser.parseIntFromFloat(field.get("1043"));

            this.memo = field.get("1045");
            this.time = field.get("1046");
            // Lengths 6, 7 and above 8 use the first six digits as HHmmss, so "143015" becomes
            // "14:30:15"; text shorter than 5 characters stays as given.
            if(this.time!=null){
                // 5- and 8-digit times carry a single-digit hour
                if(this.time.length()==5 || this.time.length()==8){
                    this.time = "0"+this.time.substring(0,1)+":"+this.time.substring(1,3) +":"+ this.time.substring(3,5);
                }else if(this.time.length()>=6){
                    this.time = this.time.substring(0,2)+":"+this.time.substring(2,4) +":"+ this.time.substring(4,6);
                }
            }

            this.note = field.get("1047");
            if(this.note==null){
                this.note = "";
            }

             String monthcall = field.get("1048");
             String bastype = field.get("1049");
             String qtyonly = field.get("1050");
             int advisorycall = ValueParser.parseIntFromFloat(field.get("1052"));

            this.reason = field.get("1053");

            this.filledQty = ValueParser.parseIntFromFloat(field.get("1054"));
            this.reducedQty = ValueParser.parseIntFromFloat(field.get("1055"));

            this.dealPrice = String.valueOf(ValueParser.parseFloatOrZero(field.get("1056")));
            this.dealRemainder = String.valueOf(ValueParser.parseFloatOrZero(field.get("1036")));
            this.dealDivisor = field.get("1037");

            String no_in_days = field.get("1060");
            this.detail = field.get("1064")!=null?field.get("1064"):"";

            this.orderFlag = ValueParser.charAtOrZero(field.get("1070"),0);

            this.extraTag  = field.get("1081");

            this.ruleInfo = field.get("1999");
            if(this.ruleInfo !=null){
                this.ruleInfo = this.ruleInfo.trim();

            }
            // A second trim, for options with rule info, removes a trailing C or P that remains
            // after the length-based trim.
            if(this.productType.equals("OPT") && hasRuleInfo() && orderSeqNo!=null && orderSeqNo.length()>1 && ( orderSeqNo.substring(orderSeqNo.length()-1).equals("C") || orderSeqNo.substring(orderSeqNo.length()-1).equals("P"))){
                this.orderSeqNo = this.orderSeqNo.substring(0, orderSeqNo.length() - 1).trim();
            }

            Timber.tag("solace").d("[回報資料]["+time+"]["+stockName+"]["+productKey+"]["+exchange+"]"+ "[qty:"+String.valueOf(qty)+"][Dqty:"+String.valueOf(dealQty)+"]"
                    + "[price:"+bidPrice+","+askPrice+"][deal:"+this.dealPrice+","+dealRemainder+"]"
                    + "[trigger:"+triggerPrice+","+triggerLimit+"]["+memo+"]"+"["+note+"]"+"["+detail+"]");

        } catch (Exception ex) {
            // Any exception, such as one from a missing required field, is logged with its
            // message, and the object keeps the values set so far.
            Timber.tag("solace reply error:").d(ex.getMessage());        }
    }
    // Price plus fraction/divisor when a divisor other than 0 or 1 is given
    protected double averagePrice(String price, String fraction, String divisor){
        // Null gives 0. Price "100", fraction "3" and divisor "4" give 100.75; a divisor such as
        // "00" parses to 0 and returns the price alone.
        if (price ==null) return 0;
        if (divisor==null || divisor.equals("")||divisor.equals("1") || divisor.equals("0")){
            return Double.parseDouble(price);
        }else {
            double priceDec = Double.parseDouble(price);
            double fractionDec = Double.parseDouble(fraction);
            int intDivisor = Integer.parseInt(divisor);
            if (intDivisor == 0){
                return priceDec;
            }else {
                return priceDec+(fractionDec) /intDivisor;
            }
        }
    }
    /**
     * Unlike in averagePrice, divisor here is the fraction's numerator and scale is its
     * denominator. A null or empty price gives "--"; a scale that is empty, unparseable or at most
     * 1 shows the price with no fraction.
     */
    protected String formatPrice(String price, String divisor, String scale) {
        if(price==null || price.isEmpty()){
            return "--";
        }
        int intDivisor = 0;
        if (scale==null || scale.isEmpty()){
            scale = "--";
        }else {
            try {
                intDivisor = Integer.parseInt(scale);
            }catch (NumberFormatException ex){
            }
        }
        double doubleDivisor = 0;
        if(intDivisor>1){
            if (divisor==null || divisor.isEmpty()){
                divisor = "--";
            }else {
                try {
                    doubleDivisor = Double.valueOf(divisor);
                }catch (NumberFormatException ex){
                }
            }
        }

        // Each call to findProduct does a new warehouse lookup and logs on a miss. With a product,
        // "100.0", "3.0" and scale "4" format 100.75; without one they become the text "100.0
        // 3.0/4".
        if (this.findProduct() != null) {
            if (intDivisor > 1)
                return this.findProduct().formatPrice(Double.parseDouble(price) + doubleDivisor/intDivisor);
            return this.findProduct().formatPriceText(price);
        } else {
            if (intDivisor > 1)
                return price + " " + divisor + "/" + scale;
            else
                return price;
        }
    }



    public String formatBidPrice() {
        // askPrice serves as the fraction's numerator and tickCount as its denominator.
        return formatPrice(this.bidPrice, this.askPrice, this.tickCount);
    }

    public String formatTriggerPrice() {
        // A trigger value of 0, including the case of a null trigger price, shows "--" without any
        // product lookup.
        if (this.getTriggerValue() == 0)
            return "--";
        return formatPrice(this.triggerPrice, this.triggerLimit, this.triggerDivisor);
    }

    public char getOrderFlag() {
        return this.orderFlag;
    }

    public MarketType getMarketType() {
        // Any product type other than STO, FUT or OPT maps to mtNone.
        switch (this.productType) {
            case "STO":
                return MarketType.mtStock;
            case "FUT":
                return MarketType.mtFuture;
            case "OPT":
                return MarketType.mtOption;
            default:
                return MarketType.mtNone;
        }
    }

    public String getTime() {
        return time;
    }

    public String getOrderKind() {
        return this.orderKind;
    }

    public char getSide() {
        return this.side;
    }

    public int getQty() {
        // For a reduction with position effect C, the quantity is filled minus reduced, so 5 and 2
        // give 3; every other case returns the order quantity.
        if (this.status == ReportState.rsReduce && this.positionEffect.equals("C"))
            return this.filledQty - this.reducedQty;
        return this.qty;
    }

    public ReportState getStatus() {
        return this.status;
    }

    public String getProductCode() {
        return this.productCode;
    }

    public String getProductType() {
        return this.productType;
    }

    public String getMemo() {
        return this.memo;
    }

    public double getDealPrice1() {
        // Futures and options add the deal remainder divided by the deal divisor; other markets
        // parse dealPrice alone.
        if (getMarketType() == MarketType.mtFuture || getMarketType() == MarketType.mtOption)
            return averagePrice(this.dealPrice, this.dealRemainder, this.dealDivisor);
        else
            return Double.parseDouble(this.dealPrice);
    }

    public double getTriggerValue() {
        return averagePrice(this.triggerPrice, this.triggerLimit, this.triggerDivisor);
    }

    public String getNote() {
        return note;
    }

    /**
     * Category OF non-futures search the option series keyed by orderSeqNo and subNo, at the
     * strike scaled by the series contract, taking a call when optionType is C and a put
     * otherwise. Category OF futures find the exchange by name and market type, then look up
     * productKey inside it. Other categories look up productKey directly. A miss at any step is
     * logged and yields null.
     */
    public Product findProduct() {
        Product result = null;
        QuoteWarehouse qw = QuoteWarehouse.getInstance(null);
        if (category.equals("OF")) {
            if (!this.getProductType().equals("FUT")) {
                String seriesKey = this.orderSeqNo + "_" + this.subNo;
                ProductCatalog series = qw.getSeries(seriesKey);
                if (series != null) {
                    double value = Double.parseDouble(this.strikePrice);
                    String strike = series.getContract().toScaledString(value);
                    if (this.optionType.equals("C")) {
                        result = series.findCall(strike);
                    } else {
                        result = series.findPut(strike);
                    }
                    if (result == null){
                        Timber.tag("solace").d("找不到海選商品:" + this.strikePrice + "," + strike);
                        Intent intent = new Intent("MsgSolaceError");
                        intent.putExtra("TAG", "replyData.getProduct");
                        intent.putExtra("ErrorMsg", "找不到海選商品:" + this.strikePrice + "," + strike);
                    }
                } else {
                    Timber.tag("solace").d("找不到Option:" + this.orderSeqNo + "_" + this.subNo);
                    Intent intent = new Intent("MsgSolaceError");
                    intent.putExtra("TAG", "replyData.getProduct");
                    intent.putExtra("ErrorMsg", "找不到Option:" + this.orderSeqNo + "_" + this.subNo);
                }
            } else {
                Exchange exch = qw.findExchange(this.exchange, this.getMarketType());
                if (exch != null){
                    result = exch.getProduct(this.productKey);
                    if (result == null) {
                        Timber.tag("solace").d("找不到海期商品:" + this.exchange + "," + this.productKey);
                        Intent intent = new Intent("MsgSolaceError");
                        intent.putExtra("TAG", "replyData.getProduct");
                        intent.putExtra("ErrorMsg", "找不到海期商品:" + this.exchange + "," + this.productKey);
                    }
                }else {
                    Timber.tag("solace").d("找不到交易所:" + this.exchange);
                    Intent intent = new Intent("MsgSolaceError");
                    intent.putExtra("TAG", "replyData.getProduct");
                    intent.putExtra("ErrorMsg", "找不到交易所:" + this.exchange);
                }

            }
        } else {
            result = qw.getProductByNo(productKey);
            if (result == null) {
                Timber.tag("solace").d("找不到商品:" + this.productKey);
                Intent intent = new Intent("MsgSolaceError");
                intent.putExtra("TAG", "replyData.getProduct");
                intent.putExtra("ErrorMsg", "找不到商品:" + this.productKey);
            }
        }
        return result;
    }

    public String getDisplayName(){

        return displayName;
    }

    public StockOrderCondition getTimeInForce() {
        return timeInForce;
    }

    public int getPriceType() {
        return this.priceType;
    }

    public String getCategory() {
        return category;
    }

    public int getDealQty() {
        return dealQty;
    }

    public String getReason() {
        // Returns a single space rather than an empty string when there is no reason.
        if(this.reason==null || this.reason.equals(""))
            return " ";
        else
            return this.reason;
    }

    public String getExtraTag(){
        return this.extraTag;
    }

    @Override
    public String toString() {

        return this.category+"/"+this.exchange+"/"+this.positionEffect+"/"+this.displayName+"/"+this.stockName;
    }

    public boolean hasRuleInfo() {
        return this.ruleInfo!=null && !this.ruleInfo.isEmpty();
    }
}
