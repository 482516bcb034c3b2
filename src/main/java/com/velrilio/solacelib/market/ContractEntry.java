/*
 * Mutable holder for one call or put leg's catalog fields, filled in field by field by whoever
 * builds it.
 */
package com.velrilio.solacelib.market;

public class ContractEntry {
    public String symbol;
    public String option;
    public String position;
    public String name;
    public int decimalLength;
    public int solaceNo;

    public ContractEntry() {
    }
}
