/*
 * Stock category constants with a two-way mapping to single-digit codes, each equal to the
 * constant's position in the declaration.
 */
package com.velrilio.solacelib;

public enum StockCategory {
    scIndexStock,
    scExchangeStock,
    scIndex,
    scStock,
    scExchange,
    scRate,
    scMetal,
    scEnergy,
    scAgricultural;

    /**
     * Maps 0 to 8 to the constant at that position, so fromIndex(6) is scMetal. Any other int,
     * including a negative one, returns null, so callers must check for null.
     */
    public static StockCategory fromIndex(int idx) {
        switch(idx) {
            case 0:
                return scIndexStock;
            case 1:
                return scExchangeStock;
            case 2:
                return scIndex;
            case 3:
                return scStock;
            case 4:
                return scExchange;
            case 5:
                return scRate;
            case 6:
                return scMetal;
            case 7:
                return scEnergy;
            case 8:
                return scAgricultural;
            default:
                return null;
        }
    }

    /**
     * The inverse of fromIndex as a string: scMetal gives "6", so toCode(fromIndex(i)) equals
     * String.valueOf(i) for every i from 0 to 8. A null argument makes the switch throw
     * NullPointerException.
     */
    public static String toCode(StockCategory stockCategory) {
        switch(stockCategory) {
            case scExchange:
                return "4";
            case scIndex:
                return "2";
            case scIndexStock:
                return "0";
            case scStock:
                return "3";
            case scAgricultural:
                return "8";
            case scEnergy:
                return "7";
            case scMetal:
                return "6";
            case scRate:
                return "5";
            case scExchangeStock:
                return "1";
            default:
                return "";
        }
    }
}
