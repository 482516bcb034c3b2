/*
 * Holds one market's products, quote catalogs and categories in several maps, filled from either a
 * numbered-key HashMap or a JSONObject with "T"-prefixed keys. addProduct stores each product in
 * productMap by symbol and in contractMap under a composite sort key. For future markets it also
 * calls checkContract, which uses monthCounts to flag the first contracts seen per symbol prefix.
 * addQuote fills quoteMap for lookup and quoteList for ordered listing, and addCategory and
 * addToCategory group products by type code. writeToParcel and the Parcel constructor must read
 * and write the same fields in the same order.
 */
package com.velrilio.solacelib.market;

import android.os.Parcel;
import android.os.Parcelable;

import com.velrilio.solacelib.MarketType;
import com.velrilio.solacelib.QuoteSource;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONObject;

public class Exchange implements Parcelable {
    private MarketType marketType;
    private QuoteSource route;
    /**
     * Symbol to product; filled by addProduct and addProductByKey, where the first entry for a
     * symbol wins, and read by getProduct.
     */
    private TreeMap<String, Product> productMap;
    private String index;
    private String number;
    private String name;
    private int capacity;
    private int timeout;
    /**
     * Composite sort keys built in addProduct; its iteration order drives getProducts and refresh.
     */
    private TreeMap<String, Product> contractMap;
    /**
     * Ordered view of the catalogs; quoteMap below holds the same catalogs by symbol so addQuote
     * can skip duplicates.
     */
    private TreeMap<String, ProductCatalog> quoteList;
    private HashMap<String, ProductCatalog> quoteMap;
    /**
     * Per-prefix counter of contracts already flagged by checkContract; it depends on the order
     * addProduct is called, not on sorted key order.
     */
    private HashMap<String, Integer> monthCounts;
    private TreeMap<String, ProductCategory> categoryMap;
    /**
     * True when field "1" or "T1" equals "1"; changes the suffix length and the per-prefix limit
     * in checkContract and the naming in the JSON constructor.
     */
    private boolean simple;
    private int mode;


    /**
     * Reads fields in exactly the order writeToParcel writes them, so a change in one must be
     * mirrored in the other.
     */
    protected Exchange(Parcel in) {
        index = in.readString();
        number = in.readString();
        name = in.readString();
        capacity = in.readInt();
        timeout = in.readInt();
        int tmpMarketType = in.readInt();
        // -1 marks a null enum, matching writeToParcel; any other value is an ordinal, so enum
        // declaration order must stay stable.
        this.marketType = tmpMarketType == -1 ? null : MarketType.values()[tmpMarketType];
        int tmpRoute = in.readInt();
        this.route = tmpRoute == -1 ? null : QuoteSource.values()[tmpRoute];
        // The maps are created first because readMap fills an existing map; they use natural
        // String ordering, so after a round trip "10_X" sorts before "2_Y".
        this.productMap = new TreeMap<>();
        this.quoteMap = new HashMap<>();
        this.categoryMap = new TreeMap<>();
        this.contractMap = new TreeMap<>();
        in.readMap(this.categoryMap, ProductCategory.class.getClassLoader());
        in.readMap(this.contractMap, Product.class.getClassLoader());
        in.readMap(this.productMap, Product.class.getClassLoader());
        this.monthCounts = (HashMap<String, Integer>) in.readSerializable();
        this.quoteList = new TreeMap<>();
        in.readMap(this.quoteList, ProductCatalog.class.getClassLoader());
        in.readMap(this.quoteMap, ProductCatalog.class.getClassLoader());
        this.simple = in.readByte() != 0;
        this.mode = in.readInt();
    }

    public static final Creator<Exchange> CREATOR = new Creator<Exchange>() {
        @Override
        public Exchange createFromParcel(Parcel in) {
            return new Exchange(in);
        }

        @Override
        public Exchange[] newArray(int size) {
            return new Exchange[size];
        }
    };

    // Counts contracts per symbol prefix and flags the leading ones
    public void checkContract(ForeignProduct contract) {
        // The prefix drops a 4-character suffix in simple mode and a 2-character suffix otherwise,
        // e.g. "TXF06" gives "TXF"; symbols too short for this are ignored.
        String prefix;
        if (simple && contract.symbol.length() > 4) {
            prefix = contract.symbol.substring(0, contract.symbol.length() - 4);
        } else if (!simple && contract.symbol.length() > 2) {
            prefix = contract.symbol.substring(0, contract.symbol.length() - 2);
        } else {
            return;
        }
        // A prefix not seen before starts at 0.
        Integer i = monthCounts.get(prefix);
        if (i == null)
            i = 0;
        // Non-simple: a symbol ending "00" is always restricted, otherwise the first three per
        // prefix are; simple: the first two per prefix are.
        boolean isRestricted;
        if (!simple && contract.symbol.substring(contract.symbol.length() - 2).equals("00"))
            isRestricted = true;
        else if (!simple && i < 3)
            isRestricted = true;
        else
            isRestricted = simple && i < 2;


        if (isRestricted) {
            // Only restricted contracts raise the count, so counts stop at the limit, except that
            // "00" symbols keep adding to it.
            monthCounts.put(prefix, i + 1);
            // American style is set only in non-simple mode, for monthly futures or symbols
            // starting TX, MTX, TE or TF.
            if (!simple && (contract.isMonthlyFuture() || contract.symbol.indexOf("TX") == 0 || contract.symbol.indexOf("MTX") == 0 || contract.symbol.indexOf("TE") == 0 || contract.symbol.indexOf("TF") == 0)) {
                contract.setAmericanStyle(true);
                Timber.tag("solace").i("---> 可當沖" + contract.displayName + "(" + contract.symbol + ")");
            }
        }
        // Symbols starting "MX" are flagged whatever their count.
        if (!this.simple && contract.symbol.indexOf("MX") == 0) {
            contract.setAmericanStyle(true);
        }
    }

    /**
     * Reads fields "1" to "8" as strings; any exception, e.g. a missing "1", "8" or "4" entry
     * making equals or the switch fail on null, is printed and leaves later fields unset.
     */
    public Exchange(HashMap<String, String> info) {
        try {
            // Compares the first differing "_" part, as ints for part 0 (e.g. "2_X" against "10_X"
            // gives -8) and as strings after that. Keys whose shared parts all match compare as 0,
            // so "1_A" and "1_A_B" count as one key and put replaces.
            this.contractMap = new TreeMap<>(new Comparator<String>() {
                @Override
                public int compare(String key1, String key2) {
                    String[] parts1 = key1.split("_");
                    String[] parts2 = key2.split("_");
                    for (int i = 0; i < parts1.length && i < parts2.length; i++) {
                        if (!parts1[i].equals(parts2[i])) {
                            if (i == 0) {
                                return Integer.parseInt(parts1[0]) - Integer.parseInt(parts2[0]);
                            } else
                                return parts1[i].compareTo(parts2[i]);
                        }
                    }
                    return 0;
                }
            });
            this.productMap = new TreeMap<>();
            this.quoteList = new TreeMap<>();
            this.quoteMap = new HashMap<>();
            this.monthCounts = new HashMap<>();
            this.categoryMap = new TreeMap<>();

            this.index = info.get("2");
            this.number = info.get("3");
            this.name = info.get("5");
            this.simple = info.get("1").equals("1");
            // "0" selects DMA, any other value selects Reuter.
            this.route = info.get("8").equals("0") ? QuoteSource.sqsDMA : QuoteSource.sqsReuter;
            switch (info.get("4")) {
                case "0":
                    this.marketType = MarketType.mtStock;
                    break;
                case "1":
                    this.marketType = MarketType.mtFuture;
                    break;
                case "2":
                    this.marketType = MarketType.mtOption;
                    break;
                case "3":
                    this.marketType = MarketType.mtIndex;
                    break;
                default:
                    this.marketType = MarketType.mtNone;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads T1 to T8 through ValueUtils, and the market type also sets the display name.
     */
    public Exchange(JSONObject excCatg) {
        // For the first differing part, if both sides parse as non-negative ints they are compared
        // numerically, e.g. "2_A" before "10_A"; otherwise they are compared as strings.
        this.contractMap = new TreeMap<>(new Comparator<String>() {
            @Override
            public int compare(String key1, String key2) {
                String[] parts1 = key1.split("_");
                String[] parts2 = key2.split("_");
                for (int i = 0; i < parts1.length && i < parts2.length; i++) {
                    if (!parts1[i].equals(parts2[i])) {
                        int num1 = -1;
                        int num2 = -1;
                        try {
                            num1 = Integer.parseInt(parts1[i]);
                        } catch (Exception ignored) {
                        }
                        try {
                            num2 = Integer.parseInt(parts2[i]);
                        } catch (Exception ignored) {
                        }
                        if (num1 >= 0 && num2 >= 0) {
                            // Part 1 is sorted in descending order when the number is "TCE".
                            // number is assigned after the map is built, but before any put calls
                            // compare.
                            if (i == 1 && getNumber() !=null && getNumber().equals("TCE")) {
                                return Integer.compare(num2, num1);
                            }
                            else
                                return Integer.compare(num1, num2);
                        } else {
                            return parts1[i].compareTo(parts2[i]);
                        }
                    }
                }
                // If every shared part matches, the full strings decide, so "1_A" and "1_A_B" stay
                // distinct keys.
                return key1.compareTo(key2);
            }
        });
        this.productMap = new TreeMap<>();
        // Same numeric-or-string rule without the TCE reversal; keys come from addQuote, such as
        // "0", "1" or "multiplier_settleDate".
        this.quoteList = new TreeMap<>(new Comparator<String>() {
            @Override
            public int compare(String key1, String key2) {
                String[] parts1 = key1.split("_");
                String[] parts2 = key2.split("_");
                for (int i = 0; i < parts1.length && i < parts2.length; i++) {
                    if (!parts1[i].equals(parts2[i])) {
                        int num1 = -1;
                        int num2 = -1;
                        try {
                            num1 = Integer.parseInt(parts1[i]);
                        } catch (Exception ignored) {
                        }
                        try {
                            num2 = Integer.parseInt(parts2[i]);
                        } catch (Exception ignored) {
                        }
                        if (num1 >= 0 && num2 >= 0) {
                            return Integer.parseInt(parts1[i]) - Integer.parseInt(parts2[i]);
                        } else
                            return parts1[i].compareTo(parts2[i]);
                    }
                }
                return key1.compareTo(key2);
            }
        });
        this.quoteMap = new HashMap<>();
        this.monthCounts = new HashMap<>();
        // Category codes are parsed with Integer.valueOf, so a non-numeric code throws on put, and
        // addCategory catches that.
        this.categoryMap = new TreeMap<>(new Comparator<String>() {
            @Override
            public int compare(String key1, String key2) {
                return (Integer.valueOf(key1)).compareTo((Integer.valueOf(key2)));
            }
        });

        this.index = ValueUtils.getJsonString("T2", excCatg);
        this.number = ValueUtils.getJsonString("T3", excCatg);
        this.name = ValueUtils.getJsonString("T5", excCatg);
        this.simple = ValueUtils.getJsonString("T1", excCatg).equals("1");
        this.route = ValueUtils.getJsonString("T8", excCatg).equals("0") ? QuoteSource.sqsDMA : QuoteSource.sqsReuter;
        switch (ValueUtils.getJsonString("T4", excCatg)) {
            case "0":
                this.marketType = MarketType.mtStock;
                // A stock market keeps its T5 name plus a fixed suffix.
                this.name = this.name + "股票";
                break;
            case "1":
                this.marketType = MarketType.mtFuture;
                // A simple futures market returns early and keeps the T5 name; otherwise the name
                // is replaced by a fixed label. The index case below does the same.
                if (this.simple) {
                    return;
                }
                this.name = "期貨";
                break;
            case "2":
                this.marketType = MarketType.mtOption;
                // A simple option market appends a suffix to its name; a non-simple one takes a
                // fixed label.
                if (this.simple) {
                    this.name = this.name + "(選)";
                } else {
                    this.name = "選擇權";
                }
                break;
            case "3":
                this.marketType = MarketType.mtIndex;
                if (this.simple) {
                    return;
                }
                this.name = "期貨";
                break;
            default:
                this.marketType = MarketType.mtNone;
                break;
        }
    }

    public ProductCategory getCategory(String typeCode) {
        // The guard keeps null away from the map, where the JSON comparator would fail in
        // Integer.valueOf and natural ordering would throw.
        if (typeCode == null)
            return null;
        return this.categoryMap.get(typeCode);
    }

    public void refresh() {
        // Only contractMap entries are reset, so products held only in productMap, such as those
        // added through addProductByKey, keep their prices.
        Iterator<Product> products = this.contractMap.values().iterator();
        while (products.hasNext()) {
            Product p = products.next();
            p.resetPrices();
        }
    }

    public void addCategory(ProductCategory category) {
        if (category == null)
            return;
        try {
            // put can throw for a non-numeric code under the JSON comparator; the error is logged
            // and the category is skipped.
            this.categoryMap.put(category.getCode(), category);
        } catch (Exception ex) {
            Timber.tag("solace").i("setCategory錯誤:" + ex.getMessage());
        }
    }

    public void addProductByKey(ForeignProduct product, String productKey) {
        // Rejects nulls, option markets and keys already present, so the first product for a key
        // wins; it fills only productMap, so getProducts does not list the product.
        if (product == null || productKey == null || this.marketType == MarketType.mtOption || this.productMap.get(productKey) != null)
            return;
        this.productMap.put(productKey, product);
    }

    public void addQuote(ProductCatalog catalog) {
        if (catalog == null || catalog.getContract() == null)
            return;
        ForeignProduct product = catalog.getContract();
        // The first catalog for a symbol wins and later ones are ignored.
        if (this.quoteMap.get(product.getSymbol()) == null) {
            this.quoteMap.put(product.getSymbol(), catalog);
            // Restricted contracts are keyed multiplier_settleDate, so a second one with the same
            // pair replaces the first in quoteList but not in quoteMap; the rest get the current
            // size as key, e.g. the third entry gets "2".
            if (product.isRestricted())
                this.quoteList.put(product.getLotMultiplier() + "_" + product.getSettleDate(), catalog);
            else {
                this.quoteList.put("" + this.quoteList.size(), catalog);
            }
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void addToCategory(Product product) {
        if (product == null)
            return;
        String type = product.getTypeCode();
        // The category must already have been added through addCategory; otherwise the product is
        // silently dropped.
        if (this.categoryMap.containsKey(type)) {
            this.categoryMap.get(type).addProduct(product.getSymbol(), product);
        }
    }

    public Product getProduct(String symbol) {
        // TreeMap.get(null) throws under natural ordering, hence the null check.
        if (symbol != null) {
            return this.productMap.get(symbol);
        } else {
            return null;
        }
    }

    public String getTypeName() {
        // Builds a descriptive label; an unknown type or route leaves its part empty.
        String typeName = "";
        if (this.marketType == MarketType.mtStock) {
            typeName = "股票";
        } else if (this.marketType == MarketType.mtFuture) {
            typeName = "期貨";
        } else if (this.marketType == MarketType.mtOption) {
            typeName = "選擇權";
        } else if (this.marketType == MarketType.mtIndex) {
            typeName = "國際指數/外匯";
        }
        String routeName = "";
        if (this.route == QuoteSource.sqsReuter) {
            routeName = "路透";
        } else if (this.route == QuoteSource.sqsDMA) {
            routeName = "DMA";
        }
        return name + " 類型:" + typeName + " 來源:" + routeName + " index:" + this.index + " no:" + this.number;
    }

    public void addProduct(Product product) {
        if (product == null)
            return;
        // A symbol already present is ignored entirely, including for contractMap and
        // checkContract.
        if (this.productMap.get(product.getSymbol()) == null) {
            this.productMap.put(product.getSymbol(), product);
            if (this.marketType == MarketType.mtFuture || this.marketType == MarketType.mtOption) {
                if (product instanceof ForeignProduct) {
                    ForeignProduct foreignProduct = (ForeignProduct) product;
                    // The key is lotMultiplier_displayName, e.g. "10_NAME"; checkContract then
                    // runs only for futures whose symbol is longer than 2 characters and has no
                    // "/".
                    this.contractMap.put(foreignProduct.getLotMultiplier() + "_" + foreignProduct.getDisplayName(), foreignProduct);
                    if (this.marketType == MarketType.mtFuture && foreignProduct.symbol.length() > 2 && !foreignProduct.symbol.contains("/"))
                        checkContract(foreignProduct);
                } else {
                    Timber.tag("solace").e("Exchange add 的商品有誤");
                }
            } else if (this.marketType == MarketType.mtIndex) {
                if (product instanceof ForeignProduct) {
                    ForeignProduct foreignProduct = (ForeignProduct) product;
                    // Index keys put the category between the multiplier and the display name, so
                    // entries group by multiplier and then by category.
                    this.contractMap.put(foreignProduct.getLotMultiplier() + "_" + foreignProduct.getCategory() + "_" + foreignProduct.getDisplayName(), foreignProduct);
                    return;
                } else
                    return;
            } else if (this.marketType == MarketType.mtStock) {
                if (product instanceof StockDetail) {
                    StockDetail stockDetail = (StockDetail) product;
                    // The stock key is category_displayName; only StockDetail instances are
                    // accepted.
                    this.contractMap.put(stockDetail.getCategory() + "_" + stockDetail.getDisplayName(), stockDetail);
                } else {
                    Timber.tag("solace").e("Exchange add 的商品有誤");
                }
            }
        }
    }

    public ArrayList<Product> getProducts() {
        // Returns a fresh list in contractMap key order, so callers can change it without touching
        // the map.
        return new ArrayList<>(this.contractMap.values());
    }

    public int getMode() {
        return mode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public QuoteSource getRoute() {
        return this.route;
    }

    public MarketType getMarketType() {
        return this.marketType;
    }

    public boolean isSimple() {
        return simple;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in the same order as the Parcel constructor reads.
        dest.writeString(index);
        dest.writeString(number);
        dest.writeString(name);
        dest.writeInt(capacity);
        dest.writeInt(timeout);
        // Stores ordinals, with -1 for null.
        dest.writeInt(marketType == null ? -1 : marketType.ordinal());
        dest.writeInt(route == null ? -1 : route.ordinal());
        dest.writeMap(this.categoryMap);
        dest.writeMap(this.contractMap);
        dest.writeMap(this.productMap);
        dest.writeSerializable(this.monthCounts);
        dest.writeMap(this.quoteList);
        dest.writeMap(this.quoteMap);
        dest.writeByte((byte) (simple ? 1 : 0));
        dest.writeInt(mode);
    }
}
