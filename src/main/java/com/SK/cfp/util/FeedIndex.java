/*
 * Collects FeedItem objects into lookups by a type-qualified key and into per-type lists. addItem
 * fills every collection, and getOfItems exposes the OF list.
 */
package com.SK.cfp.util;

import java.util.HashMap;
import java.util.Vector;

public class FeedIndex
{

    HashMap<String, FeedItem> itemsByKey = new HashMap<String, FeedItem>();

    Vector<FeedItem> allItems = new Vector<com.SK.cfp.util.FeedItem>();

    Vector<FeedItem> ofItems = new Vector<com.SK.cfp.util.FeedItem>();
    Vector<FeedItem> tsItems = new Vector<com.SK.cfp.util.FeedItem>();
    Vector<FeedItem> tfItems = new Vector<com.SK.cfp.util.FeedItem>();


    public Vector<com.SK.cfp.util.FeedItem> getOfItems() {
        return ofItems;
    }


    HashMap<String, String> valuesByKey = new HashMap<String, String>();

    /**
     * Types OF and OS get their type prepended to the key, so the same prefix and id under those
     * types do not collide: type OF, prefix A and id 1 give key OFA1. For a repeated key, the
     * value map keeps the newest value while itemsByKey keeps the first item.
     */
    public void addItem(com.SK.cfp.util.FeedItem item)
    {
        String key = item.getKey();
        if (item.getType().equals("OF"))
        {
            key = "OF"+key;
        }
        if (item.getType().equals("OS"))
        {
            key = "OS"+key;
        }


        valuesByKey.put(key, item.getValue());
        if (!itemsByKey.containsKey(key))
        {
            itemsByKey.put(key, item);
        }
        // Every item lands in allItems. Only OF, TS and TF items also go into a type list, so OS
        // items appear in no per-type list.
        allItems.add(item);
        if (item.getType().equals("OF"))
        {
            ofItems.add(item);
        }
        if (item.getType().equals("TS"))
        {
            tsItems.add(item);
        }
        if (item.getType().equals("TF"))
        {
            tfItems.add(item);
        }
    }


}
