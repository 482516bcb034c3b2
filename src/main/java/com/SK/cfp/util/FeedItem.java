/*
 * Holds one feed entry's type, prefix, id and value, which FeedIndex reads through the getters.
 */
package com.SK.cfp.util;

public class FeedItem {


    private String type;
    private String prefix;
    private String id;
    private String value;

    /**
     * Only four of the ten arguments are kept: type, prefix, id and value.
     */
    public FeedItem(String type, String prefix, String openTimeType, String id, String value, String channelTimeFormat, boolean genSoundFile, boolean createScratchFile, int serviceLevel, int captureIntervalSec)
    {
        this.type=type;
        this.prefix=prefix;
        this.id =id ;
        this.value =value;

    }

    /**
     * Plain concatenation, so prefix A with id 12 and prefix A1 with id 2 both give A12.
     */
    public String getKey()
    {
        return prefix+id ;
    }


    public String getValue() {
        return value;
    }


    public String getType() {
        return type;
    }
}
