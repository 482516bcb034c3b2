/*
 * Holds one futures or option contract on top of Product, adding year, month and settle date
 * codes, display and group codes, the minLot and splitDisabled values, an American-style flag and
 * the list of enabled order-type codes. Instances are built from a Parcel, from a ProductData
 * record, from a map of numbered field codes, or as an option leg that copies most fields from its
 * series contract. After loading base fields, the ProductData and map constructors look up the
 * market's Exchange in QuoteWarehouse. Option markets get the formatted strike appended to
 * displayName, and futures markets without a display code get one cut from displayName. Later
 * feeds update an existing instance through setQuoteDetail, setForeignDetail or applyJsonUpdate.
 */
package com.velrilio.solacelib.market;

import android.os.Parcel;
import android.os.Parcelable;

import com.velrilio.solacelib.MarketType;
import com.velrilio.solacelib.PriceFlags;
import com.velrilio.solacelib.QuoteWarehouse;
import com.velrilio.solacelib.StockCategory;
import com.velrilio.solacelib.include.QuoteData.ProductData;
import com.velrilio.solacelib.include.QuoteData.QuoteSnapshot;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONObject;
import timber.log.Timber;

public class ForeignProduct extends Product implements Cloneable {
    private boolean splitDisabled;
    private String yearCode;
    private String monthCode;
    private String settleDate;
    private int minLot;
    private int sortIndex;
    /**
     * Returned by getDisplayName2 when non-empty. For futures markets where the feed gives none,
     * it is cut from the end of displayName.
     */
    private String displayCode;
    private String groupName;
    private String groupCode;
    private String exchangeCode2;
    private String tradeCategory;
    private String productType;
    /**
     * Set when field 107 equals "A". setForeignDetail can only turn it on, never back off, while
     * setQuoteDetail and setAmericanStyle can clear it.
     */
    private boolean americanStyle;
    /**
     * Pairs with writeToParcel. The protected Parcel constructor must read fields in exactly the
     * order they are written.
     */
    public static final Parcelable.Creator<ForeignProduct> CREATOR = new Parcelable.Creator<ForeignProduct>() {
        @Override
        public ForeignProduct createFromParcel(Parcel in) {
            return new ForeignProduct(in);
        }

        @Override
        public ForeignProduct[] newArray(int size) {
            return new ForeignProduct[size];
        }
    };

    /**
     * priceFormatPattern "0.00###" prints at least two and at most five decimals. sessionList is
     * not created here.
     */
    public ForeignProduct() {
        this.statistics = null;
        this.flags = null;
        this.americanStyle = false;
        this.priceFormatPattern = "0.00###";
        this.priceRanges = new HashMap();
        super.openInterest = 0;
    }

    /**
     * Reads the subclass fields after super(in) in the same order writeToParcel writes them.
     * Reordering either side misaligns every later field.
     */
    protected ForeignProduct(Parcel in) {
        super(in);
        this.tradeCategory = in.readString();
        this.exchangeCode2 = in.readString();
        this.displayCode = in.readString();
        this.groupCode = in.readString();
        this.groupName = in.readString();
        this.minLot = in.readInt();
        this.splitDisabled = in.readByte() != 0;
        this.productType = in.readString();
        this.sortIndex = in.readInt();
        this.americanStyle = in.readByte() != 0;
        this.yearCode = in.readString();
        this.monthCode = in.readString();
        this.settleDate = in.readString();
    }

    /**
     * Builds one option leg from a catalog entry and its underlying contract. The entry's symbol
     * becomes the symbol, solaceNo the category, position the product type (C or P), and option the
     * raw strike text. Its name becomes lastPriceText and decimalLength the open interest. Everything
     * else comes from the contract.
     */
    public ForeignProduct(ContractEntry entry, ForeignProduct contract) {
        this.americanStyle = false;
        super.marketId = contract.marketId;
        super.category = entry.solaceNo;
        super.symbol = entry.symbol;
        super.displayName = contract.displayName;
        super.note = contract.note;
        this.productType = entry.position;
        super.infoText = entry.option;
        super.lastPriceText = entry.name;
        super.decimals = contract.decimals;
        super.multiplier = contract.multiplier;
        super.openTimes = contract.openTimes;
        super.closeTimes = contract.closeTimes;
        super.divisor = contract.divisor;
        super.tradable = contract.tradable;
        super.exchangeCode = contract.exchangeCode;
        super.productCode = contract.productCode;
        // Topics are rebuilt from the leg's own symbol. For example, marketId "7", productCode
        // "XY" and symbol "XY100C" give "M7/XY/XY100C" and kTopic "M7/K/XY/XY100C".
        super.topic = "M" + super.marketId + "/" + super.productCode + "/" + super.symbol;
        super.kTopic = "M" + super.marketId + "/K/" + super.productCode + "/" + super.symbol;
        super.baseCode = contract.baseCode;
        super.sortOrder = contract.sortOrder;
        super.defaultRange = contract.defaultRange;
        // priceRanges and sessionList are the contract's own objects, not copies. A later change
        // to one of them, such as applyPriceText clearing the list, shows in every leg built from
        // that contract.
        super.priceRanges = contract.priceRanges;
        this.sessionList = contract.sessionList;
        this.yearCode = contract.yearCode;
        this.monthCode = contract.monthCode;
        this.settleDate = contract.settleDate;
        super.name = contract.name;
        super.sessionIndex = contract.sessionIndex;
        super.spread = contract.spread;
        super.openInterest = entry.decimalLength;
        this.exchangeCode2 = contract.exchangeCode2;
        this.tradeCategory = contract.tradeCategory;
        this.displayCode = contract.displayCode;
        this.groupName = contract.groupName;
        this.groupCode = contract.groupCode;
        super.extraShort = contract.extraShort;
        super.tradeKind = contract.tradeKind;
        super.priceFlags = contract.priceFlags;
        super.limitTable = contract.limitTable;
        super.priceFormatPattern = contract.priceFormatPattern;

    }

    /**
     * Any exception in the body is logged and swallowed. The product then keeps whatever fields
     * were set before the failure.
     */
    public ForeignProduct(ProductData.Data data, String marketId) {
        this.statistics = null;
        this.flags = null;
        this.priceRanges = new HashMap();
        this.sessionList = new ArrayList<>();
        try {
            this.applyProductData(data, marketId);
            // T124 is the ";"-separated order-type list that applyPriceText turns into sessionList
            // codes.
            this.applyPriceText(data.T124);
            this.yearCode = data.T127;
            this.monthCode = data.T128;
            this.settleDate = data.T129;

            this.name = data.T132;
            super.sessionIndex = ValueParser.parseIntFromFloat(data.T133);

            this.displayCode = data.T140;
            // A missing T156 counts as tradable. Only an exact "N" turns trading off.
            if (data.T156 != null) {
                this.tradable = !data.T156.equals("N");
            } else {
                this.tradable = true;
            }
            this.tradeKind = StockCategory.fromIndex(ValueParser.parseIntFromFloat(data.T146));
            this.priceFlags = PriceFlags.fromCode(ValueParser.parseIntFromFloat(data.T147));

            Exchange ex;
            // The exchange found for marketId decides which display-name rewrite follows. A null
            // exchange skips both.
            ex = QuoteWarehouse.getInstance(null).getExchangeByType(marketId, MarketType.mtNone);

            if (ex != null && ex.getMarketType() == MarketType.mtOption) {
                this.productType = data.T126;
                this.infoText = data.T111;
                // altName drops the last character of displayName. For example, with extraShort 2
                // and infoText "12550", "ABCC" gives altName "ABC" and then displayName
                // "ABCC(125.50)".
                this.altName = super.displayName.substring(0, super.displayName.length() - 1);
                // Must come before the next line, because getFormattedPrice scales infoText by
                // extraShort.
                super.extraShort = (short) ValueParser.parseIntFromFloat(data.T145);
                super.displayName = super.displayName + "(" + this.getFormattedPrice() + ")";
            } else {
                if (ex != null && ex.getMarketType() == MarketType.mtFuture) {
                    // A display code already supplied in T140 is kept. Only a missing or empty one
                    // is derived.
                    if (this.displayCode == null || this.displayCode.isEmpty()) {
                        // A displayName shorter than two characters throws here, outside the inner
                        // try, so the outer catch logs it and construction stops.
                        String monthSuffix = this.displayName.substring(this.displayName.length() - 2);
                        try {
                            // only names ending in a numeric contract month get a display code
                            Integer.parseInt(monthSuffix);
                            // A month code longer than 5 characters cuts 5 characters off the
                            // name, otherwise 2. For example, "ABCDE12" gives "AB" with a
                            // 6-character month code and "ABCDE" with a 2-character one.
                            if (this.monthCode != null && this.monthCode.length() > 5) {
                                this.displayCode = this.displayName.substring(0, this.displayName.length() - 5);
                            } else {
                                this.displayCode = this.displayName.substring(0, this.displayName.length() - 2);
                            }

                        } catch (Exception e) {
                        }
                    }
                }
            }

        } catch (Exception e) {
            Timber.tag("foreign error").d(e.getMessage());
        }

    }

    /**
     * Fields come from string keys such as "127". A missing "123" makes the split below throw, so
     * every field after it is left unset and the error is only logged.
     */
    public ForeignProduct(HashMap<String, String> map, String marketId) {
        this.statistics = null;
        this.flags = null;
        this.priceRanges = new HashMap();
        this.sessionList = new ArrayList<>();
        try {
            this.applyMap(map, marketId);
            this.yearCode = map.get("127");
            this.monthCode = map.get("128");
            this.settleDate = map.get("129");
            this.productType = map.get("126");
            super.infoText = map.get("111");
            // Topics use the marketId argument, not the inherited marketId field.
            super.topic = "M" + marketId + "/" + super.productCode + "/" + super.symbol;
            super.kTopic = "M" + marketId + "/K/" + super.productCode + "/" + super.symbol;
            super.upLimitText = map.get("102");
            super.downLimitText = map.get("103");
            this.americanStyle = Objects.equals(map.get("107"), "A");
            super.baseCode = map.get("120");
            super.sortOrder = ValueParser.parseIntFromFloat(map.get("122"));
            // A single value becomes defaultRange through Float.parseFloat. Otherwise each
            // "price:limit" pair goes into priceRanges, and a part without a colon sets
            // defaultRange. For example, "0:0.5;100:1;2" adds entries for 0 and 100 and takes
            // defaultRange from "2".
            String[] ranges = map.get("123").split(";");
            if (ranges.length == 1) {
                super.defaultRange = Float.parseFloat(ranges[0]);
            } else {
                for (String rangeText : ranges) {
                    String[] range = rangeText.split(":");
                    if (range.length > 1) {
                        Integer price = ValueParser.parseIntFromFloat(range[0]);
                        Float limit = ValueParser.parseFloatOrZero(range[1]);
                        // A pair whose parse gives null is logged and left out of priceRanges.
                        if (price != null && limit != null) {
                            super.priceRanges.put(price, limit);
                        } else {
                            Timber.tag("solace").d("str => %s", rangeText);
                        }
                    } else {
                        super.defaultRange = ValueParser.parseFloatOrZero(range[0]);
                    }
                }
            }
            this.applyPriceText(map.get("124"));
            this.name = map.get("132");
            super.sessionIndex = ValueParser.parseIntFromFloat(map.get("133"));
            super.spread = map.get("134");
            super.openInterest = ValueParser.parseIntFromFloat(map.get("136"));
            this.exchangeCode2 = map.get("137");
            this.tradeCategory = map.get("138");
            this.displayCode = map.get("140");
            // "156" is read only for restricted products. Otherwise tradable keeps the value
            // applyMap gave it.
            if (this.isRestricted()) {
                if (map.get("156") != null) {
                    this.tradable = !map.get("156").equals("N");
                } else {
                    this.tradable = true;
                }
            }
            Timber.tag("S28可否交易").i("" + super.tradable);
            this.groupName = map.get("141");
            this.groupCode = map.get("142");
            super.extraShort = (short) ValueParser.parseIntFromFloat(map.get("145"));
            this.tradeKind = StockCategory.fromIndex(ValueParser.parseIntFromFloat(map.get("146")));
            this.priceFlags = PriceFlags.fromCode(ValueParser.parseIntFromFloat(map.get("147")));
            super.limitTable = map.get("148");
            super.stale = ValueParser.equalsTrimmed(map.get("152"), "Y");
            super.marginable = ValueParser.equalsTrimmed(map.get("154"), "Y");
            // The pattern follows decimals. For example, 3 gives "0.000" and 0 gives "0".
            super.priceFormatPattern = ValueUtils.buildZeroPattern(super.decimals);

            // Same option and future rewrite as in the ProductData constructor. productType,
            // infoText and extraShort are re-read from the map before the strike is formatted.
            Exchange ex = QuoteWarehouse.getInstance(null).getExchangeByType(marketId, MarketType.mtNone);
            if (ex != null && ex.getMarketType() == MarketType.mtOption) {
                this.productType = map.get("126");
                super.infoText = map.get("111");
                this.altName = super.displayName.substring(0, super.displayName.length() - 1);
                super.extraShort = (short) ValueParser.parseIntFromFloat(map.get("145"));
                super.displayName = super.displayName + "(" + this.getFormattedPrice() + ")";
            } else if (ex != null && ex.getMarketType() == MarketType.mtFuture
                    && (this.displayCode == null || this.displayCode.isEmpty())) {
                String monthSuffix = super.displayName.substring(super.displayName.length() - 2);
                try {
                    // only names ending in a numeric contract month get a display code
                    Integer.parseInt(monthSuffix);
                    if (this.monthCode != null && this.monthCode.length() > 5) {
                        this.displayCode = super.displayName.substring(0, super.displayName.length() - 5);
                    } else {
                        this.displayCode = super.displayName.substring(0, super.displayName.length() - 2);
                    }
                } catch (Exception e) {
                    // Reached when the last two characters of displayName are not digits.
                    // displayCode then stays null or empty.
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Timber.tag("S28 foreign error:").d(e.getMessage());
        }
    }

    /**
     * Rebuilds sessionList from text such as "LMT:1;MKT:0;STP:1". Only entries whose part after
     * the colon is exactly "1" count, mapped LMT→1, MKT→2, STP→4, STL→8 and MWP→16, so that
     * example gives [1, 4]. Unknown names and entries without exactly one colon are skipped.
     */
    private void applyPriceText(String priceTypes) {
        synchronized (this.sessionList) {
            if (this.sessionList == null) {
                this.sessionList = new ArrayList();
            } else {
                // clear() keeps the same list object, which option legs built from this contract
                // also hold.
                this.sessionList.clear();
            }

            if (priceTypes != null) {
                String[] entries = priceTypes.split(";");
                int len = entries.length;

                typeLoop:
                for (int i = 0; i < len; ++i) {
                    String type = entries[i];
                    String[] types = type.split(":");
                    if (types.length == 2 && types[1].equals("1")) {
                        String orderType = types[0];
                        byte typeIndex = -1;
                        switch (orderType) {
                            case "LMT":
                                typeIndex = 0;
                                break;
                            case "MKT":
                                typeIndex = 1;
                                break;
                            case "MWP":
                                typeIndex = 4;
                                break;
                            case "STL":
                                typeIndex = 3;
                                break;
                            case "STP":
                                typeIndex = 2;
                                break;
                            default:
                                break;
                        }

                        switch (typeIndex) {
                            case 0:
                                this.sessionList.add(1);
                                break;
                            case 1:
                                this.sessionList.add(2);
                                break;
                            case 2:
                                this.sessionList.add(4);
                                break;
                            case 3:
                                this.sessionList.add(8);
                                break;
                            // Adding 16 falls through to the default continue, which ends the
                            // iteration just as the breaks do.
                            case 4:
                                this.sessionList.add(16);
                            default:
                                continue typeLoop;
                        }
                    }
                }
            }

            // With no enabled type, non-restricted products get [1, 1984, 2] and restricted ones
            // get [1].
            if (this.sessionList.isEmpty()) {
                if (!this.isRestricted()) {
                    this.sessionList.add(1);
                    this.sessionList.add(1984);
                    this.sessionList.add(2);
                } else {
                    this.sessionList.add(1);
                }
            }

        }
    }

    /**
     * Needs the raw flag, a non-null base code and a symbol that is not a spread symbol.
     * setQuoteDetail copies tradable and baseCode, so it can change this result.
     */
    @Override
    public boolean getTradable() {
        return super.tradable && this.getBaseCode() != null && !this.isSpreadSymbol();
    }

    /**
     * Applies only to non-simple futures exchanges and names longer than 2 characters. It drops
     * the symbol's last two characters. A null typeCode or "208" gives false; otherwise the result
     * is true only for a 3-character stem whose third character parses as a positive number. For
     * example, "AB105" gives stem "AB1" and true, while "ABC05" gives "ABC", the parse throws, and
     * the result stays false.
     */
    public boolean isMonthlyFuture() {
        Exchange ex;
        boolean monthly = false;
        ex = QuoteWarehouse.getInstance(null).getExchangeByType(super.marketId, MarketType.mtNone);
        if (ex != null && !ex.isSimple() && ex.getMarketType() == MarketType.mtFuture && this.name.length() > 2) {
            try {
                String symbolStem = super.symbol.substring(0, super.symbol.length() - 2);
                if (this.typeCode == null || this.typeCode.equals("208")) {
                    return false;
                }

                if (symbolStem.length() == 3 && Integer.parseInt(symbolStem.substring(2)) > 0) {
                    monthly = true;
                } else {
                    monthly = false;
                }
                Timber.tag("solace").d("週期貨判斷 " + super.symbol + "/" + symbolStem + " " + monthly);
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
        return monthly;
    }

    public String getProductType() {
        return this.productType;
    }

    public StockCategory getTradeSession() {
        return this.tradeKind;
    }

    public String getDisplayName2() {
        return this.displayCode != null && !this.displayCode.isEmpty() ? this.displayCode : super.displayName;
    }

    public QuoteSnapshot getQuote() {
        return this.flags;
    }

    public String getSettleDate() {
        return this.settleDate;
    }

    public PriceFlags getPriceType() {
        return this.priceFlags;
    }

    /**
     * Returns sessionIndex, parsed from field 133.
     */
    public int getLotMultiplier() {
        return super.sessionIndex;
    }

    /**
     * Unscaled strike text. ProductCatalog uses it as the strike key.
     */
    public String getRawPrice() {
        return super.infoText;
    }

    /**
     * Divides infoText by 10^extraShort, rounds to that many places, and prints exactly that many
     * decimals. For example, "12550" with extraShort 2 gives "125.50". An extraShort of 0 or less,
     * or unparsable text, returns infoText unchanged.
     */
    public String getFormattedPrice() {
        if (super.extraShort > 0) {
            try {
                double value = Double.parseDouble(super.infoText);
                double divisor = Math.pow(10.0D, super.extraShort);
                double rounded = ValueUtils.roundTo(value / divisor, super.extraShort);
                String pattern = ValueUtils.buildZeroPattern(super.extraShort);
                DecimalFormat decimalFormat = new DecimalFormat(pattern);
                return decimalFormat.format(rounded);
            } catch (Exception e) {
                return super.infoText;
            }
        } else {
            return super.infoText;
        }
    }

    public String getExtraCode() {
        return super.spread;
    }

    public ArrayList<Integer> getOrderTypes() {
        Timber.tag("海外期權").d("交易類型Foreign:" + this.sessionList.size() + "種");
        return this.sessionList;
    }

    /**
     * Returns the year code alone, or "year/month" when the month code is longer than 2
     * characters.
     */
    public String getContractKey() {
        return this.monthCode != null && this.monthCode.length() > 2 ? this.yearCode + "/" + this.monthCode : this.yearCode;
    }

    public String getYearCode() {
        return this.yearCode;
    }

    public String getMonthCode() {
        return this.monthCode;
    }

    /**
     * Like getContractKey, but 6-character year and month codes lose their first two characters.
     * For example, "ABCDEF" and "GHIJKL" give "CDEF/IJKL". yearCode must be non-null.
     */
    public String getExpiryKey() {
        String key = this.yearCode;
        if (this.yearCode.length() == 6) {
            key = this.yearCode.substring(2);
        }

        if (this.monthCode != null && this.monthCode.length() > 2) {
            if (this.monthCode.length() == 6) {
                key = key + "/" + this.monthCode.substring(2);
            } else {
                key = key + "/" + this.monthCode;
            }
        }
        return key;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    /**
     * Copies quote details from another product of the same contract. Symbol, topics and marketId
     * are kept. Afterwards priceRanges is the other product's map, not a copy.
     */
    public void setQuoteDetail(ForeignProduct contract) {
        try {

            Timber.tag("S28").i("舊交割 " + this.getYearCode() + "新交割 " + contract.getYearCode());
            this.yearCode = contract.yearCode;
            this.settleDate = contract.settleDate;
            this.name = contract.name;
            super.openInterest = contract.openInterest;
            super.sessionIndex = contract.sessionIndex;
            this.displayCode = contract.displayCode;
            this.tradeKind = contract.tradeKind;
            this.priceFlags = contract.priceFlags;
            this.minLot = contract.minLot;
            this.splitDisabled = contract.splitDisabled;
            super.stale = contract.stale;
            super.marginable = contract.marginable;
            super.priceRanges = contract.priceRanges;
            super.defaultRange = contract.defaultRange;
            super.infoText = contract.infoText;
            super.extraShort = contract.extraShort;
            this.productType = contract.productType;
            this.monthCode = contract.monthCode;
            this.americanStyle = contract.americanStyle;
            Timber.tag("S28").i("舊m_tradable " + super.tradable + " 新m_tradable" + contract.tradable + "\n" +
                    "舊m_tradeNo " + super.baseCode + " 新m_tradeNo" + contract.baseCode);
            // tradable and baseCode are copied last. Together they feed getTradable.
            super.tradable = contract.tradable;
            super.baseCode = contract.baseCode;
        } catch (Exception e) {
            Timber.tag("S28").i("updateForeignWhenClear錯誤:%s", e.getMessage());
        }

    }

    /**
     * New ranges are added to the existing priceRanges without clearing, so prices absent from
     * T123 keep their old limits. A null T123 throws at the split and skips every update after it.
     */
    public void setForeignDetail(ProductData.Data data) {
        try {
            this.applyDetail(data);
            if (!this.americanStyle) {
                this.americanStyle = data.T107 != null && data.T107.equals("A");
            }

            String[] entries = data.T123.split(";");
            for (String entry : entries) {
                String[] range = entry.split(":");
                if (range.length > 1) {
                    int price = ValueParser.parseIntFromFloat(range[0]);
                    float limit = ValueParser.parseFloatOrZero(range[1]);
                    this.priceRanges.put(price, limit);
                } else if (range.length > 0) {
                    super.defaultRange = ValueParser.parseFloatOrZero(range[0]);
                }
            }

            this.settleDate = data.T129;
            super.openInterest = ValueParser.parseIntFromFloat(data.T136);
            this.tradeKind = StockCategory.fromIndex(ValueParser.parseIntFromFloat(data.T146));
            this.minLot = ValueParser.parseIntFromFloat(data.T150);
            // splitDisabled is true only when T151 trims to "N".
            this.splitDisabled = ValueParser.equalsTrimmed(data.T151, "N");
            super.stale = ValueParser.equalsTrimmed(data.T152, "Y");
        } catch (Exception e) {
            Timber.tag("solace").d("foreign setForeignDetail錯誤:" + e.getMessage());
        }

    }

    /**
     * Year, month and settle date change only after applyJson succeeds and T136 parses. A missing
     * T136 reads as "", which also throws.
     */
    public void applyJsonUpdate(JSONObject json) {
        try {
            this.applyJson(json);
            // throws when T136 is not an integer, skipping the remaining updates
            Integer.parseInt(ValueUtils.getJsonString("T136", json));
            this.yearCode = ValueUtils.getJsonString("T127", json);
            this.monthCode = ValueUtils.getJsonString("T128", json);
            this.settleDate = ValueUtils.getJsonString("T129", json);
        } catch (Exception e) {
            Timber.tag("solace").d("foreign updateForeignWhenClear錯誤:%s", e.getMessage());
        }

    }

    public void setAmericanStyle(boolean americanStyle) {
        this.americanStyle = americanStyle;
    }

    /**
     * Inverse of getFormattedPrice's scaling: 12.5 with extraShort 3 gives "12500". The scaled
     * value is rounded to the nearest integer.
     */
    public String toScaledString(double value) {
        // With extraShort 0 or less, the int cast truncates toward zero. For example, 12.7 gives
        // "12".
        return String.valueOf((int) (super.extraShort > 0 ? Math.round(value * Math.pow(10.0D, super.extraShort)) : value));
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.tradeCategory);
        dest.writeString(this.exchangeCode2);
        dest.writeString(this.displayCode);
        dest.writeString(this.groupCode);
        dest.writeString(this.groupName);
        dest.writeInt(this.minLot);
        dest.writeByte((byte) (this.splitDisabled ? 1 : 0));
        dest.writeString(this.productType);
        dest.writeInt(this.sortIndex);
        dest.writeByte((byte) (this.americanStyle ? 1 : 0));
        dest.writeString(this.yearCode);
        dest.writeString(this.monthCode);
        dest.writeString(this.settleDate);
    }


}
