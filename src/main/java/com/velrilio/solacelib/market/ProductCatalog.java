/*
 * Indexes the calls and puts of one option series by strike text. addContract and addEntry place a
 * ContractEntry into callMap or putMap, and call strikes are also kept in sortedKeys in ascending
 * numeric order. findCall and findPut look up a strike and ask QuoteWarehouse for the product
 * built from that entry and the series contract. The first contract passed to addContract becomes
 * the series contract unless setContract replaces it.
 */
package com.velrilio.solacelib.market;

import com.velrilio.solacelib.QuoteWarehouse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * 選擇權商品目錄
 */
public class ProductCatalog implements Serializable {
    private String code;
    private String groupName;
    /**
     * Only call strikes are added, so a strike listed only as a put never appears here. Each key
     * must parse as a double, or the sort throws.
     */
    private ArrayList<String> sortedKeys = new ArrayList<>();
    private HashMap<String, ContractEntry> callMap = new HashMap<>();
    private HashMap<String, ContractEntry> putMap = new HashMap<>();
    private ForeignProduct contract;

    public ForeignProduct getContract() {
        return contract;
    }

    /**
     * Tries the exact text first, then the integer part times ten. For example, "12.5" misses and
     * retries "120". Text that is not a number throws NumberFormatException.
     */
    public ForeignProduct findCall(String price) {
        if (price == null) return null;
        QuoteWarehouse qws = QuoteWarehouse.getInstance(null);
        ContractEntry entry = callMap.get(price);
        if (entry == null) {
            // retry with the integer part scaled by 10
            String scaledKey = String.valueOf(Double.valueOf(price).intValue() * 10);
            entry = callMap.get(scaledKey);
            if (entry == null) {
                return null;
            }
        }

        return qws.getOrCreateCallPut(entry, this.contract);
    }

    public void handleUpdate(String symbol, String rawPrice) {
    }


    public void addContract(ForeignProduct contract) {
        if (contract == null) {
            return;
        }
        if (this.contract == null) {
            this.contract = contract;
        }
        // A product without a product type only serves as the series contract. Types other than
        // "C" and "P" add no entry.
        if (contract.getProductType() != null) {
            ContractEntry entry = new ContractEntry();
            // Only symbol and solaceNo are filled, so option, position and name stay null in
            // entries built here.
            entry.symbol = contract.getSymbol();
            entry.solaceNo = contract.getCategory();
            if (contract.getProductType().equals("C")) {
                if (!sortedKeys.contains(contract.getRawPrice())) {
                    sortedKeys.add(contract.getRawPrice());
                    Collections.sort(sortedKeys, new Comparator<String>() {
                        @Override
                        public int compare(String s1, String s2) {
                            return Double.compare(Double.parseDouble(s1), Double.parseDouble(s2));
                        }
                    });
                }
                callMap.put(contract.getRawPrice(), entry);
            } else if (contract.getProductType().equals("P")) {
                putMap.put(contract.getRawPrice(), entry);
            } else {
                return;
            }
        }
    }

    /**
     * contract must be non-null. Its altName becomes the group name.
     */
    public void setContract(ForeignProduct contract, String code) {
        this.contract = contract;
        this.code = code;
        this.groupName = this.contract.altName;
    }

    /**
     * Keyed by entry.option rather than the raw price. A null position throws.
     */
    public void addEntry(ContractEntry entry) {
        if (entry == null) {
            return;
        }
        if (entry.position.equals("C")) {
            callMap.put(entry.option, entry);
            if (!sortedKeys.contains(entry.option)) {
                sortedKeys.add(entry.option);
                Collections.sort(sortedKeys, new Comparator<String>() {
                    @Override
                    public int compare(String s1, String s2) {
                        return Double.compare(Double.parseDouble(s1), Double.parseDouble(s2));
                    }
                });
            }
        } else if (entry.position.equals("P")) {
            putMap.put(entry.option, entry);
        }
    }

    public ForeignProduct findPut(String price) {
        if (price == null) return null;
        QuoteWarehouse qws = QuoteWarehouse.getInstance(null);
        ContractEntry entry = putMap.get(price);
        if (entry == null) {
            // retry with the integer part scaled by 10
            String scaledKey = String.valueOf(Double.valueOf(price).intValue() * 10);
            entry = putMap.get(scaledKey);
            if (entry == null) {
                return null;
            }
        }
        return qws.getOrCreateCallPut(entry, this.contract);
    }

    public String getCode() {
        return code;
    }

    public String getGroupName() {
        return groupName;
    }
}
