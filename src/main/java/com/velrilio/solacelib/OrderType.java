/*
 * Order type constants; ordinal() follows declaration order, sotNone first.
 */
package com.velrilio.solacelib;

public enum OrderType {
    sotNone,
    sotMIT,
    sotOCO,
    sotDayTrade,
    sotClearOrder,
    sotMIOC,
    sotMST,
    sotSelf,
    sotStp,
    sotAB,
    sotAll
}
