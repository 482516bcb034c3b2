/*
 * Day-trade kinds as enum constants; declaration order fixes each ordinal().
 */
package com.velrilio.solacelib;

public enum DayTradeType {
    sdtNone,
    sdtCanDayTrade,
    sdtOnlyBuyFirst
}
