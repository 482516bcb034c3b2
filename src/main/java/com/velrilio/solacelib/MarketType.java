/*
 * Market kinds as enum constants, with ordinals following declaration order.
 */
package com.velrilio.solacelib;

public enum MarketType {
    mtNone  ,
    mtFuture,
    mtOption,
    mtStock ,
    mtWarrent,
    mtIndex,
}
