/*
 * No-op trade callback; subclasses override onUpdate to receive total, buy and sell volumes plus
 * four further counts.
 */
package com.velrilio.solacelib.stock.listener;

import java.io.Serializable;

public class TradeListener implements Serializable, Cloneable {

    public TradeListener() {
    }

    public void onUpdate(int totalVolume, int buyvolume, int sellvolume, int bj, int dj, int sj, int mj)
    {
    }
}
