/*
 * Models one quoted instrument: its identity, trading hours, limit prices, price formatting rules
 * and the latest quote snapshot that the quote screens read. A product is built from a
 * string-keyed map, from a ProductData record or from a Parcel. It is later refreshed in place by
 * applyMap, applyProductData, applyDetail, applyJson, updateFrom and resetPrices. Prices arrive as
 * integer-scaled text; parsePrice and then scalePrice, which divides by ten to the power of
 * decimals, turn them into doubles, and the cached doubles use -999999.0 as an unset mark that
 * their getters replace on first read. buildQuoteItem combines these values into one PriceCell per
 * display column, and market-level lookups go through the QuoteWarehouse singleton by marketId.
 */
package com.velrilio.solacelib.market;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.velrilio.solacelib.FeatureFlags;
import com.velrilio.solacelib.MarketType;
import com.velrilio.solacelib.PriceFlags;
import com.velrilio.solacelib.QuoteWarehouse;
import com.velrilio.solacelib.StockCategory;
import com.velrilio.solacelib.QuoteColumn;
import com.velrilio.solacelib.include.QuoteData.DepthData;
import com.velrilio.solacelib.include.QuoteData.MarketSnapshot;
import com.velrilio.solacelib.include.QuoteData.ProductData;
import com.velrilio.solacelib.include.QuoteData.QuoteSnapshot;

import java.util.ArrayList;
import java.util.HashMap;

import timber.log.Timber;

import org.json.JSONObject;

public class Product implements Cloneable, Parcelable {
    /**
     * Key for the QuoteWarehouse lookups in getMarket and isRestricted, and the first segment of
     * topic and kTopic.
     */
    protected String marketId;
    protected int category;
    protected String symbol;
    protected String name;
    protected String displayName;
    protected String altName;
    protected String localName;
    protected String note;
    /**
     * The three cached doubles hold -999999.0 while not yet derived. Their getters compute them
     * from the matching text field on first read, and resetPrices, applyDetail and applyMap put
     * the mark back.
     */
    protected double upLimit;
    protected double downLimit;
    protected double lastPrice;
    /**
     * Raw price texts as received. parsePrice reads null, empty, "-999999" and "--" as 0.
     */
    protected String lastPriceText;
    protected String openPriceText;
    protected String highPriceText;
    protected String lowPriceText;
    protected String closeText;
    protected String infoText;
    /**
     * Used both as the power of ten that scalePrice divides by and as the digit count passed to
     * ValueUtils.buildZeroPattern.
     */
    protected short decimals;
    protected short extraShort;
    protected String upLimitText;
    protected String downLimitText;
    /**
     * Divides lastPrice in applyPriceText and getLastPrice, where 0 skips the division. In the
     * spMark price style it is the base of the part after the apostrophe.
     */
    protected int divisor;
    protected int multiplier;
    /**
     * Placeholders that the parsers replace with entries normalised to HH:mm.
     */
    protected String[] openTimes = {"100"};
    protected String[] closeTimes = {"200"};
    /**
     * Built as "M" + marketId + "/" + productCode + "/" + symbol, and kTopic inserts "K/" after
     * the market segment. For example, market 5, code S and symbol 2330 give "M5/S/2330" and
     * "M5/K/S/2330".
     */
    protected String topic;
    protected String kTopic;
    protected String productCode;
    protected String typeCode;
    protected int sortOrder;  //證券排序號
    protected String exchangeCode; //產品所屬交易所
    /**
     * Filled from field 123 with one entry per "price:limit" pair, keyed by the price and holding
     * its limit. It stays null when that field has no pairs.
     */
    protected HashMap<Integer, Float> priceRanges;
    protected float defaultRange;
    protected String baseCode;
    protected int openInterest;
    protected String limitTable;
    protected String priceFormatPattern;
    protected String spread;
    protected String tag1;
    protected String tag2;
    protected boolean stale;
    protected boolean marginable;
    protected DepthData statistics;
    protected QuoteSnapshot flags;
    protected MarketSnapshot quoteDetail;
    protected boolean tradable;
    protected boolean suspended;

    /**
     * In the shown code these are set only by the two non-map constructors; sessionIndex -1 means
     * no index.
     */
    protected ArrayList<Integer> sessionList;
    protected String extraInfo;
    protected int sessionIndex;
    protected StockCategory tradeKind;   //交易商品種類
    /**
     * When this is PriceFlags.spMark, parsePrice and formatPrice use the whole'fraction text form
     * instead of plain decimals.
     */
    protected PriceFlags priceFlags;

    public boolean getTradable() {
        return tradable;
    }

    /**
     * Standard Parcelable factory; each parcel is rebuilt through the Parcel constructor below.
     */
    public final static Creator<Product> CREATOR = new Creator<Product>() {
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };
    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or moving a
     * field on one side without the other shifts every later read.
     */
    protected Product(Parcel in) {
        marketId = in.readString();
        category = in.readInt();
        symbol = in.readString();
        name = in.readString();
        displayName = in.readString();
        altName = in.readString();
        note = in.readString();
        lastPrice = in.readDouble();
        upLimit = in.readDouble();
        downLimit = in.readDouble();
        lastPriceText = in.readString();
        openPriceText = in.readString();
        highPriceText = in.readString();
        lowPriceText = in.readString();
        closeText = in.readString();
        upLimitText = in.readString();
        downLimitText = in.readString();
        infoText = in.readString();
        decimals = (short) in.readInt();
        extraShort = (short) in.readInt();
        divisor = in.readInt();
        multiplier = in.readInt();
        openTimes = in.createStringArray();
        closeTimes = in.createStringArray();
        exchangeCode = in.readString();
        tradable = in.readByte() != 0;
        suspended = in.readByte() != 0;
        topic = in.readString();
        kTopic = in.readString();
        productCode = in.readString();
        typeCode = in.readString();
        priceRanges = (HashMap<Integer, Float>) in.readSerializable();
        defaultRange = in.readFloat();
        // readList appends into an existing list, so an empty one is created before reading.
        sessionList = new ArrayList<Integer>();
        in.readList(sessionList, Integer.class.getClassLoader());
        extraInfo = in.readString();
        sessionIndex = in.readInt();
        baseCode = in.readString();
        localName = in.readString();
        spread = in.readString();
        openInterest = in.readInt();
        sortOrder = in.readInt();
        tradeKind = null;
        // writeToParcel stores -1 for a null enum and the ordinal otherwise, so the constant order
        // of StockCategory and PriceFlags must be the same for writer and reader.
        int tradeKindIndex = in.readInt();
        if (tradeKindIndex != -1) {
            tradeKind = StockCategory.values()[tradeKindIndex];
        }
        priceFlags = null;
        int priceFlagsIndex = in.readInt();
        if (priceFlagsIndex != -1) {
            priceFlags = PriceFlags.values()[priceFlagsIndex];
        }
        limitTable = in.readString();
        priceFormatPattern = in.readString();
        stale = in.readByte() != 0;
        marginable = in.readByte() != 0;
        //statistic
        statistics = (DepthData) in.readSerializable();
        flags = (QuoteSnapshot) in.readSerializable();
        quoteDetail = (MarketSnapshot) in.readSerializable();

        tag1 = in.readString();
        tag2 = in.readString();
    }

    /**
     * Sets the unset state: cached prices at -999999.0, divisor 1, tradable true and sessionIndex
     * -1. The map and ProductData constructors do not call this constructor, so their unset fields
     * keep the Java defaults.
     */
    Product() {
        marketId = null;
        topic = null;
        kTopic = null;
        productCode = null;
        category = 0;
        note = null;
        lastPrice = -999999.0;
        upLimit = -999999.0;
        downLimit = -999999.0;
        lastPriceText = null;
        openPriceText = null;
        highPriceText = null;
        lowPriceText = null;
        closeText = null;
        decimals = 0;
        divisor = 1;
        tradable = true;
        exchangeCode = null;
        upLimitText = null;
        downLimitText = null;
        sortOrder = 0;
        priceRanges = null;
        defaultRange = 0;
        openInterest = 0;
        sessionList = null;
        extraInfo = null;
        sessionIndex = -1;
        spread = null;
        localName = null;
        tradeKind = null;
        priceFlags = null;
        typeCode = null;
        limitTable = null;
        priceFormatPattern = null;
        stale = false;
        marginable = false;
        suspended = false;
    }

    /**
     * The parcel carries no file descriptors, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    /**
     * Parses a map whose keys are field numbers as text. Any exception, such as a missing key "2"
     * or a bad time entry, is only logged, and it ends the parse at that point, so the fields
     * after it keep their defaults.
     */
    public Product(HashMap<String, String> item, String market_id) {
        try {
            String rangeText;
            marketId = market_id;
            category = ValueParser.parseIntFromFloat(item.get("1"));
            // All whitespace is removed, so "23 30" becomes "2330".
            symbol = item.get("2").replaceAll("\\s", "");
            displayName = item.get("3").replaceAll("\\s", "");
            note = item.get("4");
            lastPriceText = item.get("5");

            // decimals and divisor must be set before applyPriceText runs, because scalePrice
            // reads decimals and the division reads divisor.
            decimals = (short) ValueParser.parseIntFromFloat(item.get("6"));
            priceFormatPattern = ValueUtils.buildZeroPattern(decimals);
            divisor = ValueParser.parseIntFromFloat(item.get("10"));
            applyPriceText(lastPriceText);
            multiplier = ValueParser.parseIntFromFloat(item.get("7"));
            // Each entry without a colon is read as HHMM. For example, "0830" gives 830, and 830 /
            // 100 = 8 and 830 % 100 = 30 format to "08:30". An entry that already holds a colon is
            // kept as is, and a non-numeric one throws into the outer catch.
            openTimes = item.get("8").split(";");
            int tmpTime = 0;
            for (int i = 0; i < openTimes.length; i++) {
                if (!openTimes[i].contains(":")) {
                    tmpTime = Integer.parseInt(openTimes[i]);
                    openTimes[i] = String.format("%02d:%02d", tmpTime / 100, tmpTime % 100);
                }
            }
            closeTimes = item.get("9").split(";");
            for (int i = 0; i < closeTimes.length; i++) {
                if (!closeTimes[i].contains(":")) {
                    tmpTime = Integer.parseInt(closeTimes[i]);
                    closeTimes[i] = String.format("%02d:%02d", tmpTime / 100, tmpTime % 100);
                }
            }

            exchangeCode = item.get("12");
            productCode = item.get("13");
            topic = "M" + market_id + "/" + productCode + "/" + symbol;
            kTopic = "M" + market_id + "/K/" + productCode + "/" + symbol;
            String typeText = item.get("101");

            // The type code is stored as the reparsed integer, so "0101" becomes "101". Codes 99
            // and 199 clear tradable, and non-numeric text is ignored.
            if (typeText != null && !typeText.equals("")) {
                try {
                    int tempCode = Integer.parseInt(typeText);
                    typeCode = Integer.toString(tempCode);

                    if ((tempCode == 99 || tempCode == 199)) {
                        tradable = false;
                    }
                } catch (Exception ex) {
                }
            }
            // Limit texts are taken only for markets that isRestricted reports as not simple.
            if (!this.isRestricted()) {
                upLimitText = item.get("102");
                downLimitText = item.get("103");
            }
            // A missing baseCode falls back to the symbol, and a value with a space is cut at the
            // first space, so "2330 A" becomes "2330".
            baseCode = item.get("120");
            if (baseCode == null) {
                baseCode = symbol;
            } else if (baseCode.contains(" ")) {
                baseCode = baseCode.substring(0, baseCode.indexOf(" "));
            }

            localName = item.get("121");
            this.sortOrder = ValueParser.parseIntFromFloat(item.get("122"));
            //priceRanges

            rangeText = item.get("123");
            // A single entry sets only defaultRange. With several entries, each "price:limit" pair
            // goes into priceRanges, and an entry without a colon sets defaultRange. A pair whose
            // price or limit parses to 0 is logged and skipped, which differs from applyDetail.
            if (rangeText != null && !rangeText.equals("")) {
                int price = 0;
                float limit = 0;
                String[] areas = rangeText.split(";");
                if (areas.length <= 1) {
                    defaultRange = ValueParser.parseFloatOrZero(areas[0]);
                } else {
                    for (String entry : areas) {
                        String[] area = entry.split(":");
                        if (area.length > 1) {
                            price = ValueParser.parseIntFromFloat(area[0]);
                            limit = ValueParser.parseFloatOrZero(area[1]);

                            if (price == 0 || limit == 0) {
                                Timber.tag("solace").d("str => " + entry);
                            } else {
                                if (priceRanges == null) {
                                    priceRanges = new HashMap<>();
                                }
                                priceRanges.put(price, limit);
                            }
                        } else {
                            defaultRange = ValueParser.parseFloatOrZero(area[0]);
                        }
                    }
                }
            }

            tag1 = item.get("130");
            tag2 = item.get("131");
            spread = item.get("134");
            this.openInterest = ValueParser.parseIntFromFloat(item.get("T135"));
            this.limitTable = item.get("148");
            // This is true only when ValueParser.equalsTrimmed matches field 154 against "Y".
            this.marginable = ValueParser.equalsTrimmed(item.get("154"),"Y");
            // When field 156 is present, it decides tradable last and can override the false that
            // type codes 99 and 199 set.
            if (item.get("156") != null) {
                this.tradable = ValueParser.equalsTrimmed(item.get("156"),"Y");
            }

        } catch (Exception e) {
            Timber.tag("solace").i("setProduct:" + e.getMessage());
        }
    }

    /**
     * The price is parsed, scaled by decimals and then divided by divisor unless that is 0. For
     * example, "12345" with decimals 2 and divisor 1 gives 123.45.
     */
    private void applyPriceText(String text) {
        double price = scalePrice(parsePrice(text));
        lastPrice = divisor != 0 ? price / divisor : price;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public boolean getSuspended() {
        return suspended;
    }

    /**是否為組合委託商品*/
    public boolean isSpreadSymbol() {
        // A null symbol counts as not a combination symbol; otherwise the check is whether the
        // symbol holds "/".
        if (symbol == null) {
            return false;
        } else {
            return symbol.contains("/");
        }
    }

    public void setFlags(QuoteSnapshot flags) {
        this.flags = flags;
    }
    /**
     * Builds the product from a ProductData record. Unlike the map constructor, it does not set
     * divisor, multiplier or times, and baseCode gets no symbol fallback. A non-numeric T101 is
     * ignored and leaves typeCode unset.
     */
    public Product(ProductData.Data data, String market_id) {
        try {
            marketId = market_id;
            category = Integer.parseInt(data.T1);
            symbol = data.T2;
            displayName = data.T3;
            lastPriceText = data.T5;
            // When FeatureFlags.enabled is set, symbol 1109 is marked suspended, which makes
            // getDisplayName add the suspended suffix.
            if (FeatureFlags.enabled) {
                if (symbol.equals("1109")) {
                    suspended = true;
                }
            }

            // ValueParser.parseShortOrZero is used here instead of the int parse in the map
            // constructor.
            decimals = ValueParser.parseShortOrZero(data.T6);
            priceFormatPattern = ValueUtils.buildZeroPattern(decimals);

            exchangeCode = data.T12;
            productCode = data.T13;

            // Unlike the other parsers, this one keeps the raw text as typeCode, so "0101" stays
            // "0101". The parse only checks that the text is a number and tests for 99 and 199.
            if (data.T101 != null && !data.T101.equals("")) {
                try {
                    int typeNumber = Integer.parseInt(data.T101);
                    typeCode = data.T101;

                    if ((typeNumber == 99 || typeNumber == 199)) {
                        tradable = false;
                    }
                } catch (Exception ex) {
                }
            }

            baseCode = data.T120;
            if (baseCode != null && baseCode.contains(" ")) {
                baseCode = baseCode.substring(0, baseCode.indexOf(" "));
            }
            localName = data.T121;

            tag1 = data.T130;
            tag2 = data.T131;
            spread = data.T134;
            limitTable = data.T148;
            // The topics are built after productCode is assigned, because both include it.
            topic = "M" + market_id + "/" + productCode + "/" + symbol;
            kTopic = "M" + market_id + "/K/" + productCode + "/" + symbol;
        } catch (Exception e) {
            Timber.tag("solace").i("Product:" + e.getMessage());
        }

    }

    public void setHighPriceText(String text){
        this.highPriceText=text;
    }
    public void setLowPriceText(String text){
        this.lowPriceText=text;
    }
    public String[] getCloseTimes() {
        return closeTimes;
    }

    public String getNote() {
        return note;
    }

    public void setOpenPriceText(String text) {
        openPriceText = text;
    }

    public String getExchangeCode(){
        return exchangeCode;
    }

    public void setCloseText(String text) {
        closeText = text;
    }

    public short getDecimals() {
        return decimals;
    }

    public int getDivisor() {
        return divisor;
    }

    /**
     * The limit is derived only when the cache is unset and text exists, so with null text the
     * unset mark -999999.0 is returned. Unlike getLastPrice, no divisor is applied.
     */
    public double getDownLimit() {
        if (downLimit == -999999.0) {
            if (downLimitText != null) {
                downLimit = scalePrice(parsePrice(downLimitText));
                Timber.tag("solace").d("跌停轉換:" + downLimitText + " -> " + downLimit);
            }
        }
        return downLimit;
    }

    /**
     * Unlike the limit getters, this derives the price even from null text: parsePrice turns null
     * into 0, so the result is scalePrice(0).
     */
    public double getLastPrice() {
        if (lastPrice == -999999.0) {
            lastPrice = scalePrice(parsePrice(lastPriceText));
            if (divisor != 0) {
                lastPrice /= divisor;
            }
        }

        return lastPrice;
    }

    /**
     * This mirrors getDownLimit; with null upLimitText it returns -999999.0 until the text
     * arrives.
     */
    public double getUpLimit() {
        if (upLimit == -999999.0) {
            if (upLimitText != null) {
                upLimit = scalePrice(parsePrice(upLimitText));
                Timber.tag("solace").d("漲停轉換:" + upLimitText + " -> " + upLimit);
            }
        }
        return upLimit;
    }

    public String getMarketId() {
        return marketId;
    }

    public String getLocalName() {
        // localName wins when present; otherwise name is returned, which can itself be null.
        return localName == null ? name : localName;
    }

    public String getPriceFormatPattern() {
        return priceFormatPattern;
    }

    public String getSymbol() {
        return symbol;
    }

    /**
     * The price is divided by ten to the power of decimals and rounded by ValueUtils.roundTo to
     * that many places. For example, 12345 with decimals 2 gives 123.45, and with decimals 0 the
     * value stays 12345.
     */
    public double scalePrice(double price) {
        return ValueUtils.roundTo(price / Math.pow(10, decimals), decimals);
    }

    public int getCategory() {
        return category;
    }

    public DepthData getStatistics() {
        return statistics;
    }

    public void setStatistics(DepthData statistics) {
        this.statistics = statistics;
    }

    public MarketType getMarket() {
        // The market type comes from the exchange registered under marketId; an unknown market
        // yields mtNone.
        Exchange market = QuoteWarehouse.getInstance(null).getExchange(marketId);
        if (market != null) {
            return market.getMarketType();
        } else {
            return MarketType.mtNone;
        }
    }

    public String getName() {
        return name;
    }

    public String getBaseCode() {
        return baseCode;
    }

    public String getDisplayName() {
        // A suspended product shows its display name with the "(暫)" suffix; a tradable one shows
        // the bare name.
        if (suspended) {
            return displayName + "(暫)";
        } else {
            return displayName;
        }
    }

    public String[] getOpenTimes(){
       return openTimes;
    }

    public String getTopic() {
        return topic;
    }

    /**
     * 999999.0 prints the market-price word, while -999999.0 and 0 print "--". Any other value
     * uses the decimals pattern, or the spMark form.
     */
    public String formatPrice(double price) {
        String priceText;
        if (price == 999999.0) {
            priceText = "市價";
        } else if (price == -999999.0 || price == 0) {
            priceText = "--";
        } else {
            if (priceFlags == PriceFlags.spMark) {
                // In the spMark form, the whole part is printed, then an apostrophe, then the
                // fraction times divisor, padded to two digits when below 10. For example, 101.25
                // with divisor 32 gives fraction 8, so it prints as 101'08 when the pattern
                // formats 8 as "8".
                int i = (int) price;
                double fraction = (price - i) * divisor;
                String str = ValueParser.getInstance().getFormat(priceFormatPattern).format(Math.abs(fraction));
                if (Math.abs(fraction) < 10) {
                    str = "0" + str;
                }

                // For prices between -1 and 0, the integer part is 0, which carries no sign, so
                // the minus is added explicitly; the fraction always uses its absolute value.
                priceText = (i == 0 && price < 0 ? "-" : "") + i + "'" + str;
            } else {
                priceText = ValueParser.getInstance().getFormat(priceFormatPattern).format(price);
            }
        }
        return priceText;
    }
    /**
     * Text that is not a number, such as "--", comes back unchanged because parseDouble throws.
     * "-999999" parses to -999999.0, which formatPrice shows as "--".
     */
    public String formatPriceText(String str) {
        try {
            str = formatPrice(Double.parseDouble(str));
        } catch (Exception ex) {
        }
        return str;
    }
    /**
     * The empty markers parse to 0, and the market-price word parses to 999999.0, which is the
     * value formatPrice turns back into that word.
     */
    public double parsePrice(String str) {
        if (str == null || str.isEmpty() || str.equals("-999999") || str.equals("--")) {
            return 0;
        } else if (str.equals("市價")) {
            return 999999.0;
        } else {
            double price;
            if (priceFlags == PriceFlags.spMark && str.contains("'")) {
                String integerPart = str.substring(0, str.indexOf("'"));
                String fractionPart = str.substring(str.indexOf("'") + 1, str.length()); //小數前面可以是0
                // The part after the apostrophe counts in units of 1/divisor and takes the sign of
                // the whole part. With divisor 32, "101'08" gives 101.25 and "-5'16" gives -5.5.
                // "-0'16" also gives -0.5, because the sign check reads the text and not the
                // integer.
                price = Integer.parseInt(integerPart) + (integerPart.startsWith("-") ? -1 : 1) * Double.parseDouble(fractionPart) / divisor;
            } else {
                price = Double.parseDouble(str);
            }
            return price;
        }
    }
    public PriceCell buildQuoteItem(QuoteColumn quoteColumn) {
        PriceCell quoteItem = new PriceCell();
        // Reference and limits are set for every column before the switch. Cases that find a
        // usable value return early, and a break falls through to the "--" placeholder.
        quoteItem.setReference(getLastPrice(),suspended);
        quoteItem.setUpperLimit(getUpLimit());
        quoteItem.setLowerLimit(getDownLimit());
        switch (quoteColumn) {
            case qcYDay:
                quoteItem.setValue(getLastPrice());
                quoteItem.setCustomColor(Color.WHITE, true);
                if (lastPriceText != null) {
                    quoteItem.setText(formatPrice(getLastPrice()));
                    return quoteItem;
                }
                break;
            case qcOpen:
                quoteItem.setValue(parsePrice(openPriceText));
                quoteItem.setCustomColor(Color.YELLOW,true);
                // Open also rejects "-999999"; high and low do not need to, because
                // formatPriceText already turns "-999999" into "--".
                if (openPriceText != null && !openPriceText.isEmpty() && !openPriceText.equals("-999999") && !openPriceText.equals("--")) {
                    quoteItem.setText(formatPriceText(openPriceText));
                    return quoteItem;
                }
                break;
            case qcHigh:
                quoteItem.setValue(parsePrice(highPriceText));
                if (highPriceText != null && !highPriceText.isEmpty() && !highPriceText.equals("--")) {
                    quoteItem.setText(formatPriceText(highPriceText));
                    return quoteItem;
                }
                break;
            case qcLow:
                quoteItem.setValue(parsePrice(lowPriceText));
                if (lowPriceText != null && !lowPriceText.isEmpty() && !lowPriceText.equals("--")) {
                    quoteItem.setText(formatPriceText(lowPriceText));
                    return quoteItem;
                }
                break;
            case qcUpPrice:
                quoteItem.setValue(getUpLimit());
                if (upLimitText != null) {
                    quoteItem.setText(formatPrice(getUpLimit()));
                    quoteItem.setCustomColor(Color.WHITE, true);
                    return quoteItem;
                }
                break;
            case qcDownPrice:
                quoteItem.setValue(getDownLimit());
                if (downLimitText != null) {
                    quoteItem.setText(formatPrice(getDownLimit()));
                    quoteItem.setCustomColor(Color.WHITE, true);
                    return quoteItem;
                }
                break;
            case qcTotalQty:
                // The quantity, reference and text come from quoteDetail. When it is null, the
                // item returns without the "--" placeholder.
                if (quoteDetail != null) {
                    quoteItem.setValue(quoteDetail.getField(quoteColumn).getValue());
                    quoteItem.setReference(quoteDetail.getField(quoteColumn).getReference(), suspended);
                    quoteItem.setText(quoteDetail.getField(quoteColumn).getText());
                    quoteItem.setCustomColor(Color.CYAN, true);
                }
                return quoteItem;
            case qcBuyPrice:
            case qcSellPrice:
            case qcDealPrice:
            case qcFluctuation:
            case qcLimit:
            case qcSc:
            case qcBc:
            case qcTickQty:
                if (quoteDetail != null) {
                    quoteItem.setValue(quoteDetail.getField(quoteColumn).getValue());
                    quoteItem.setReference(quoteDetail.getField(quoteColumn).getReference(), suspended);
                    quoteItem.setText(quoteDetail.getField(quoteColumn).getText());
                }
                return quoteItem;
            case qcYOI:
                // An open interest of 0 is treated as no data and falls through to "--".
                quoteItem.setValue(openInterest);
                if (openInterest != 0) {
                    quoteItem.setText(String.valueOf(openInterest));
                    return quoteItem;
                }
                break;
            case qcExNowTime:
                if (quoteDetail != null) {
                    quoteItem.setValue(quoteDetail.getField(quoteColumn).getValue());
                }
                return quoteItem;
            default:
                return quoteItem;
        }
        // no usable value for this column: show a placeholder
        quoteItem.setText("--");
        return quoteItem;
    }

    /**
     * The price texts become "-999999", which parsePrice reads as 0, and the cached doubles go
     * back to unset so the getters derive them again. statistics is cleared in place rather than
     * replaced, while flags is dropped.
     */
    public void resetPrices() {
        if (statistics != null) {
            statistics.clear();
        }
        if (flags != null) {
            flags = null;
        }
        openPriceText = "-999999";
        highPriceText = "-999999";
        lowPriceText = "-999999";
        lastPriceText = "-999999";
        upLimitText = "-999999";
        downLimitText = "-999999";
        lastPrice = -999999.0;
        upLimit = -999999.0;
        downLimit = -999999.0;
    }

    /**
     * Copies listing metadata from a freshly parsed product into this one. This keeps this object
     * and its live quote fields, such as open, high, low, statistics and quoteDetail. An exception
     * is logged and ends the copy midway.
     */
    public void updateFrom(Product newProduct) {
        try {
            lastPriceText = newProduct.lastPriceText;//昨收

            decimals = newProduct.decimals;
            multiplier = newProduct.multiplier;  //單位
            openTimes = newProduct.getOpenTimes();
            closeTimes = newProduct.getCloseTimes();
            divisor = newProduct.divisor;//除數
            tradable = newProduct.tradable;
            exchangeCode = newProduct.exchangeCode;

            Timber.tag("S28").i("舊m_topic : " + topic + " 新m_topic : " + newProduct.topic + " \n舊m_ktopic : " + kTopic + " 新m_ktopic : " + newProduct.kTopic);
            this.kTopic = newProduct.kTopic;
            this.topic = newProduct.topic;

            this.typeCode = newProduct.typeCode;

            Timber.tag("S28").i("舊是否可交易 : " + tradable + " 新是否可交易 : " + newProduct.tradable);
            upLimitText = newProduct.upLimitText;
            downLimitText = newProduct.downLimitText;
            // The restricted check uses newProduct's market. For restricted markets, sort order,
            // ranges, baseCode, open interest and limit table keep their old values.
            if (!newProduct.isRestricted()) {
                sortOrder = newProduct.sortOrder;
                priceRanges = newProduct.priceRanges;
                baseCode = newProduct.baseCode;
                openInterest = newProduct.openInterest;
                limitTable = newProduct.limitTable;
            }
            if (newProduct instanceof ForeignProduct) {
                ((ForeignProduct) this).setQuoteDetail(((ForeignProduct) newProduct));
            }
        } catch (Exception ex) {
            Timber.tag("S28").i("updateWhenClear錯誤:%s", ex.getMessage());
        }
    }

    /**
     * Fills the fields that the ProductData constructor leaves out: note, multiplier, times,
     * limits, sort order, ranges and marginable. A null T8 or T9 throws into the catch and stops
     * the fill there.
     */
    public void applyDetail(ProductData.Data data) {
        try {
            note = data.T4 == null ? "" : data.T4;

            multiplier = ValueParser.parseIntFromFloat(data.T7);  //單位
            //0800 to 08:00
            openTimes = data.T8.split(";");
            if (openTimes != null) {
                int tmpTime = 0;
                for (int i = 0; i < openTimes.length; i++) {
                    if (!openTimes[i].contains(":")) {
                        tmpTime = Integer.parseInt(openTimes[i]);
                        openTimes[i] = String.format("%02d:%02d", tmpTime / 100, tmpTime % 100);
                    }
                }
            }

            closeTimes = data.T9.split(";");
            if (closeTimes != null) {
                int tmpTime = 0;
                for (int i = 0; i < closeTimes.length; i++) {
                    if (!closeTimes[i].contains(":")) {
                        tmpTime = Integer.parseInt(closeTimes[i]);
                        closeTimes[i] = String.format("%02d:%02d", tmpTime / 100, tmpTime % 100);
                    }
                }
            }

            // The cached doubles are reset so the getters recompute them from the new limit texts
            // and the current decimals.
            this.lastPrice = -999999.0;
            upLimit = -999999.0;
            downLimit = -999999.0;

            if (!this.isRestricted()) {
                upLimitText = data.T102;
                downLimitText = data.T103;
            }

            sortOrder = ValueParser.parseIntFromFloat(data.T122);

            //priceRanges
            String rangeText = data.T123;
            // The ranges are parsed as in the map constructor, except that pairs with a zero price
            // or limit are stored here instead of skipped. The map is added to, never cleared, so
            // keys absent from the new text keep their old limits.
            if (rangeText != null && !rangeText.equals("")) {
                int price = 0;
                float limit = 0;
                String[] areas = rangeText.split(";");
                if (areas.length <= 1) {
                    defaultRange = ValueParser.parseFloatOrZero(areas[0]);
                } else {
                    for (String entry : areas) {
                        String[] area = entry.split(":");
                        if (area.length > 1) {
                            price = ValueParser.parseIntFromFloat(area[0]);
                            limit = ValueParser.parseFloatOrZero(area[1]);
                            if (priceRanges == null) {
                                priceRanges = new HashMap<>();
                            }
                            priceRanges.put(price, limit);
                        } else {
                            defaultRange = ValueParser.parseFloatOrZero(area[0]);
                        }
                    }
                }
            }
            this.marginable = ValueParser.equalsTrimmed(data.T154,"Y");
        } catch (Exception e) {
            Timber.tag("solace").i("setProductDetail錯誤:%s", e.getMessage());
        }
    }
    /**
     * Refreshes the last price, limit texts and codes, then rebuilds both topics from the stored
     * marketId and symbol.
     */
    public void applyJson(JSONObject item) {
        try {
            lastPriceText = ValueUtils.getJsonString("T5", item);
            upLimitText = ValueUtils.getJsonString("T102", item);
            downLimitText = ValueUtils.getJsonString("T103", item);
            exchangeCode = ValueUtils.getJsonString("T12", item);
            productCode = ValueUtils.getJsonString("T13", item);
            topic = "M" + marketId + "/" + productCode + "/" + symbol;
            kTopic = "M" + marketId + "/K/" + productCode + "/" + symbol;
        } catch (Exception ex) {
            Timber.tag("solace").i("updateWhenClear錯誤:%s", ex.getMessage());
        }
    }
    /**
     * Re-applies a ProductData record to an existing object. Unlike the ProductData constructor,
     * it also sets divisor, reparses typeCode and falls back to the symbol for baseCode. tradable
     * can only be cleared here, never set back to true.
     */
    protected void applyProductData(ProductData.Data data, String marketId) {
        try {
            this.marketId = marketId;
            this.symbol = data.T2;
            this.displayName = data.T3;
            this.lastPriceText = data.T5;
            this.category = Integer.parseInt(data.T1);
            decimals = ValueParser.parseShortOrZero(data.T6);
            priceFormatPattern = ValueUtils.buildZeroPattern(decimals);

            divisor = ValueParser.parseIntFromFloat(data.T10);

            this.exchangeCode = data.T12;
            this.productCode = data.T13;

            if (data.T101 != null && !data.T101.equals("")) {
                try {
                    int typeNumber = Integer.parseInt(data.T101);
                    typeCode = Integer.toString(typeNumber);

                    if ((typeNumber == 99 || typeNumber == 199)) {
                        tradable = false;
                    }
                } catch (Exception ex) {
                }
            }

            this.baseCode = data.T120;//關聯代號
            if (baseCode == null) {
                baseCode = symbol;
            } else if (baseCode.contains(" ")) {
                baseCode = baseCode.substring(0, baseCode.indexOf(" "));
            }

            this.localName = data.T121;
            this.tag1 = data.T130;
            this.tag2 = data.T131;
            this.spread = data.T134;
            this.limitTable = data.T148;
            topic = "M" + marketId + "/" + productCode + "/" + symbol;
            kTopic = "M" + marketId + "/K/" + productCode + "/" + symbol;
        } catch (Exception e) {
            Timber.tag("solace").i("setProduct:" + e.getMessage());
        }

    }
    public boolean hasDetail() {
        return quoteDetail != null && quoteDetail.isSim();
    }

    public void setQuoteDetail(MarketSnapshot detail) {
        quoteDetail = detail;
    }

    /**
     * Re-parses a map into an existing object with the same field numbers as the map constructor,
     * and resets the cached prices.
     */
    protected void applyMap(HashMap<String, String> item, String marketId) {
        try {
            this.marketId = marketId;
            // category and multiplier use Integer.parseInt here, so a text such as "1.0" throws
            // and the outer catch ends the parse.
            category = Integer.parseInt(item.get("1"));
            symbol = item.get("2").replaceAll("\\s", "");
            displayName = item.get("3").replaceAll("\\s", "");
            note = item.get("4");
            lastPriceText = item.get("5");
            decimals = (short) ValueParser.parseIntFromFloat(item.get("6"));
            multiplier = Integer.parseInt(item.get("7"));
            openTimes = item.get("8").split(";");
            if (openTimes != null) {
                int tmpTime = 0;
                for (int i = 0; i < openTimes.length; i++) {
                    if (!openTimes[i].contains(":")) {
                        tmpTime = Integer.parseInt(openTimes[i]);
                        openTimes[i] = String.format("%02d:%02d", tmpTime / 100, tmpTime % 100);
                    }
                }

            }
            closeTimes = item.get("9").split(";");
            if (closeTimes != null) {
                int tmpTime = 0;
                for (int i = 0; i < closeTimes.length; i++) {
                    if (!closeTimes[i].contains(":")) {
                        tmpTime = Integer.parseInt(closeTimes[i]);
                        closeTimes[i] = String.format("%02d:%02d", tmpTime / 100, tmpTime % 100);
                    }
                }
            }
            divisor = ValueParser.parseIntFromFloat(item.get("10"));
            Timber.tag("S28清可否交易").i(item.get("11"));
            // Field 11 "N" clears tradable and any other present value sets it. The type check
            // below can then still force it to false for codes 99 and 199.
            if (item.get("11") != null) {
                if (item.get("11").equals("N")) {
                    this.tradable = false;
                } else {
                    this.tradable = true;
                }
            }
            priceFormatPattern = ValueUtils.buildZeroPattern(decimals);
            exchangeCode = item.get("12");
            productCode = item.get("13");

            String typeText = item.get("101");
            if (typeText != null && !typeText.equals("")) {
                try {
                    int typeNumber = Integer.parseInt(typeText);
                    typeCode = Integer.toString(typeNumber);

                    if ((typeNumber == 99 || typeNumber == 199)) {
                        tradable = false;
                    }
                } catch (Exception ex) {

                }
            }

            this.lastPrice = -999999.0;
            upLimit = -999999.0;
            downLimit = -999999.0;

            baseCode = item.get("120");//關聯代號
            if (baseCode == null) {
                baseCode = symbol;
            } else if (baseCode.contains(" ")) {
                baseCode = baseCode.substring(0, baseCode.indexOf(" "));
            }

            localName = item.get("121");
            tag1 = item.get("130");
            tag2 = item.get("131");
            spread = item.get("134");
            limitTable = item.get("148");

            topic = "M" + marketId + "/" + productCode + "/" + symbol;
            kTopic = "M" + marketId + "/K/" + productCode + "/" + symbol;
        } catch (Exception e) {
            Timber.tag("solace").i("setProduct:" + e.getMessage());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int parcelFlags) {
        dest.writeString(marketId);
        dest.writeInt(category);
        dest.writeString(symbol);
        dest.writeString(name);
        dest.writeString(displayName);
        dest.writeString(altName);
        dest.writeString(note);
        dest.writeDouble(lastPrice);
        dest.writeDouble(upLimit);
        dest.writeDouble(downLimit);
        dest.writeString(lastPriceText);
        dest.writeString(openPriceText);
        dest.writeString(highPriceText);
        dest.writeString(lowPriceText);
        dest.writeString(closeText);
        dest.writeString(upLimitText);
        dest.writeString(downLimitText);
        dest.writeString(infoText);
        dest.writeInt(decimals);
        dest.writeInt(extraShort);
        dest.writeInt(divisor);
        dest.writeInt(multiplier);
        dest.writeStringArray(openTimes);
        dest.writeStringArray(closeTimes);
        dest.writeString(exchangeCode);
        dest.writeByte(tradable ? (byte) 1 : (byte) 0);
        dest.writeByte(suspended ? (byte) 1 : (byte) 0);
        dest.writeString(topic);
        dest.writeString(kTopic);
        dest.writeString(productCode);
        dest.writeString(typeCode);
        dest.writeSerializable(priceRanges);
        dest.writeFloat(defaultRange);
        dest.writeList(sessionList);
        dest.writeString(extraInfo);
        dest.writeInt(sessionIndex);
        dest.writeString(baseCode);
        dest.writeString(localName);
        dest.writeString(spread);
        dest.writeInt(openInterest);
        dest.writeInt(sortOrder);
        dest.writeInt(tradeKind == null ? -1 : tradeKind.ordinal());
        dest.writeInt(priceFlags != null ? priceFlags.ordinal() : -1);
        dest.writeString(limitTable);
        dest.writeString(priceFormatPattern);
        dest.writeByte(stale ? (byte) 1 : (byte) 0);
        dest.writeByte(marginable ? (byte) 1 : (byte) 0);
        dest.writeSerializable(statistics);
        dest.writeSerializable(flags);
        dest.writeSerializable(quoteDetail);
        dest.writeString(tag1);
        dest.writeString(tag2);
    }

    public boolean getMarginable() {
        return marginable;
    }

    /**
     * The answer comes from whether the exchange registered under marketId is simple. Restricted
     * products skip limit texts in the parsers and keep some metadata in updateFrom.
     */
    public boolean isRestricted() {
        return QuoteWarehouse.getInstance(null).getExchange(marketId).isSimple();
    }

    public String getExchangeLabel() {
        String result;
        // The label is chosen by type code. For example, 98 or 198 gives TW, 90 or 190 gives CB,
        // 95 or 195 gives ETF and 388 gives AU.
        int code = Integer.parseInt(this.typeCode);
        switch (code) {
            case 98:
            case 198:
                result = "TW";
                break;
            case 90:
            case 190:
                result = "CB";
                break;
            case 94:
            case 194:
                // For codes 94 and 194, a symbol holding "T" is labelled ETF and any other symbol
                // is labelled TS.
                if (this.symbol.contains("T")) {
                    result = "ETF";
                    break;
                }
                result = "TS";
                break;
            case 95:
            case 195:
                result = "ETF";
                break;
            case 388:
                result = "AU";
                break;
            default:
                // Any other code above 300 is labelled ES, so 350 gives ES while 120 gives TS.
                result = code > 300 ? "ES" : "TS";
        }
        return result;
    }
}
