/*
 * New/close flag values as enum constants, in fixed ordinal order.
 */
package com.velrilio.solacelib;

public enum NewCloseFlag {
    ncNone,
    ncNew,
    ncColse,
    NcAuto
}
