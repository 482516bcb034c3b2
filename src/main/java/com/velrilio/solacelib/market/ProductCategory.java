/*
 * Groups the products of one type code: addProduct fills productMap and productList together, and
 * addContract fills contractMap under a composite sorted key, which getContracts returns in key
 * order. getTypeName maps codes "0" to "8" to fixed labels, and writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package com.velrilio.solacelib.market;

import android.os.Parcel;
import android.os.Parcelable;

import com.velrilio.solacelib.StockCategory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.TreeMap;

public class ProductCategory implements Parcelable {
    private String code;
    public String name;
    public int count;
    public String shortName;
    public String longName;
    private ArrayList<Product> productList;
    private TreeMap<String, ForeignProduct> contractMap;
    private TreeMap<String, Product> productMap;


    /**
     * The maps are created before readMap fills them and use natural String ordering, so the
     * custom contract order is not restored after unparceling.
     */
    protected ProductCategory(Parcel in) {
        code = in.readString();
        name = in.readString();
        count = in.readInt();
        shortName = in.readString();
        longName = in.readString();
        this.productMap = new TreeMap<>();
        this.contractMap = new TreeMap<>();
        this.productList = new ArrayList<>();
        in.readMap(productMap, Product.class.getClassLoader());
        in.readMap(contractMap, ForeignProduct.class.getClassLoader());
        // The product list is read last, matching writeTypedList in writeToParcel.
        in.readTypedList(productList, Product.CREATOR);
    }

    public static final Creator<ProductCategory> CREATOR = new Creator<ProductCategory>() {
        @Override
        public ProductCategory createFromParcel(Parcel in) {
            return new ProductCategory(in);
        }

        @Override
        public ProductCategory[] newArray(int size) {
            return new ProductCategory[size];
        }
    };

    public ArrayList<ForeignProduct> getContracts() {
        return new ArrayList<>(this.contractMap.values());
    }

    public String getTypeName() {
        String name = "";
        // A code outside "0" to "8" yields an empty string.
        switch (this.code) {
            case "0":
                name = "指數(現貨)";
                break;
            case "1":
                name = "外匯(現貨)";
                break;
            case "2":
                name = "指數";
                break;
            case "3":
                name = "股票";
                break;
            case "4":
                name = "外匯";
                break;
            case "5":
                name = "利率";
                break;
            case "6":
                name = "金屬";
                break;
            case "7":
                name = "能源";
                break;
            case "8":
                name = "農產品";
                break;
        }
        return name;
    }

    public void addContract(ForeignProduct contract) {
        String categoryCode = StockCategory.toCode(contract.getTradeSession());
        // The key is trade-session code_lotMultiplier_name_contractKey, so the comparator orders
        // by session, then multiplier, then name, then contract key; an equal key replaces the
        // earlier contract.
        String key = categoryCode + "_" + contract.getLotMultiplier() + "_" + contract.getName() + "_" + contract.getContractKey();
        this.contractMap.put(key, contract);
    }

    public void addProduct(String key, Product product) {
        // The map replaces on a repeated key while the list appends, so adding the same key twice
        // leaves one map entry but two list items; count is not changed.
        this.productMap.put(key, product);
        this.productList.add(product);
    }

    public ProductCategory(String code) {
        this.code = "";
        this.name = "";
        this.count = 0;
        this.shortName = "";
        this.longName = "";
        // productMap is replaced by a new map at the end of the constructor.
        this.productMap = null;
        this.code = code;
        this.productList = new ArrayList<>();
        // Keys are "_"-separated; numeric parts 0, 1 and 3 are compared as numbers
        this.contractMap = new TreeMap<>(new Comparator<String>() {
            @Override
            public int compare(String key1, String key2) {
                String[] parts1 = key1.split("_");
                String[] parts2 = key2.split("_");
                // Both parts are parsed on every pass, even when they match. E.g. "1_5_Gold_12"
                // against "1_5_Gold_3": parts 0 to 2 match, part 3 compares 12 with 3 numerically,
                // so "_3" comes first.
                for (int i = 0; i < parts1.length && i < parts2.length; i++) {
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
                    if (!parts1[i].equals(parts2[i])) {
                        // Part 2, the name, is always compared as a string even when it is
                        // numeric.
                        if (num1 >= 0 && num2 >= 0 && (i == 0 || i == 1 || i == 3))
                            return Integer.compare(num1, num2);
                        else
                            return parts1[i].compareTo(parts2[i]);
                    }
                }
                // If every shared part matches, the full strings decide, so a key with extra parts
                // stays distinct.
                return key1.compareTo(key2);
            }
        });
        this.productMap = new TreeMap<>();
    }

    public String getCode() {
        return code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(name);
        dest.writeInt(count);
        dest.writeString(shortName);
        dest.writeString(longName);
        dest.writeMap(this.productMap);
        dest.writeMap(this.contractMap);
        dest.writeTypedList(this.productList);
    }
}
