package com.velrilio.solacelib.market;

/**
 * One call or put leg as stored in ProductCatalog. ForeignProduct's entry constructor maps these
 * fields onto differently named product fields.
 */
public class ContractEntry {
    public String title;
    public String symbol;
    public String category;
    public String label;
    public int decimals;
    public int flags;

    public ContractEntry() {
    }
}
