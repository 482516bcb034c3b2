package com.SK.cfp.util;

public class FeedItem {


    private String type;
    private String prefix;
    private String id;
    private String value;

    /**
     * Only four of the ten arguments are kept: ofcpV as type, typeName as prefix, channelTimeKey
     * as id and openTimeFortmat as value.
     */
    public FeedItem(String ofcpV, String typeName, String openTimeType, String channelTimeKey, String openTimeFortmat, String channelTimeFormat, boolean genSoundFile, boolean createScratchFile, int appiOsNoOneVersion, int captureIntervalSec)
    {
        this.type=ofcpV;
        this.prefix=typeName;
        this.id =channelTimeKey ;
        this.value =openTimeFortmat;

    }

    /**
     * The key joins prefix and id with no separator, so "AB" + "C" and "A" + "BC" give the same
     * key "ABC".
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
