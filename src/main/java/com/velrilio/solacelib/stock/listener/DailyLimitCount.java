package com.velrilio.solacelib.stock.listener;

import java.io.Serializable;

/**
 * Base class for daily limit count callbacks (S_2F)
 */
public class DailyLimitCount implements Serializable,Cloneable {
    /**
     * Does nothing by default. Subclasses override it to receive the counts.
     */
    public void update(int market, int flowNo, int time, int limitUp, int limitDown, int up, int down, int flat,
                       int limitUpExWarrant, int limitDownExWarrant, int upExWarrant, int downExWarrant, int flatExWarrant) {}

}
