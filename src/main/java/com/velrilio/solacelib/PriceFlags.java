package com.velrilio.solacelib;

/**
 * Price display kinds from T147. spMark prices are shown as int'fraction in 1/divisor units.
 * Parcels store ordinal(), so keep the order.
 */
public enum PriceFlags {
    spNone,
    spMark;

    /**
     * Returns null for any code other than 0 and 1.
     */
    public static PriceFlags fromCode(int code) {
        switch (code) {
            case 0:
                return spNone;
            case 1:
                return spMark;
            default:
                return null;
        }
    }
}
