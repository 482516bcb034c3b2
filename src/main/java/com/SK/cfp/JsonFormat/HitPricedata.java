package com.SK.cfp.JsonFormat;

/**
 * Body of a price-alert request to the message gateway (Gson; the field names are the JSON keys).
 */
public class HitPricedata {
	public String AppTouchCategory;
	public String ClientIP;
	public String AppTouchParameter;
	public String Token;
	public String Acno;
}
