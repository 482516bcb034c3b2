/*
 * No-op price callback; subclasses override onPrice to receive price, volume and bid/ask values.
 */
package com.velrilio.solacelib.stock.listener;

import java.io.Serializable;

/**
 * Base class for price callbacks
 */
public class PriceListener implements Serializable,Cloneable {
    public void onPrice(int price, int volume, int bidIdx, double bidPrice, int askIdx, double askPrice) {}

}
