/*
 * Quote field names as enum constants in a fixed order, so ordinal() runs from qcExNowTime at 0 to
 * qcYOI at 24.
 */
package com.velrilio.solacelib;

public enum QuoteColumn {
    qcExNowTime,
    qcBuyPrice,
    qcSellPrice,
    qcDealPrice,
    qcFluctuation,
    qcLimit,
    qcTickQty,
    qcTotalQty,
    qcHigh,
    qcLow,
    qcBc,
    qcSc,
    qcBuyQty,
    qcSellQty,
    qcOpen,
    qcYQty,
    qcYDay,
    qcUpPrice,
    qcDownPrice,
    qcBestAsk,
    qcBestAskQty,
    qcBestBid,
    qcBestBidQty,
    qcKDataTime,
    qcYOI
}
