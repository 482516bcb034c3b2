/*
 * Stock order condition constants, from socNone to socAtTheClose in declaration order.
 */
package com.velrilio.solacelib;

public enum StockOrderCondition {
    socNone,
    socRod,
    socGoodTillCancel,
    socAtTheOpening,
    socIOC,
    socFOK,
    socGoodTillGrossing,
    socGoodTillDate,
    socAtTheClose
}
