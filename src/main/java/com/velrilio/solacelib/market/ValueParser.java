/*
 * Static helpers turn strings and byte arrays into numbers, returning 0 (or the character '0') on
 * null or bad input instead of throwing. A lazily created singleton holds a cache of DecimalFormat
 * objects keyed by pattern.
 */
package com.velrilio.solacelib.market;

import java.text.DecimalFormat;
import java.util.HashMap;

public class ValueParser {

    private static ValueParser instance;

    /**
     * Returns the character '0' for a null string, an index past the end, or a negative index,
     * which throws inside charAt and is caught.
     */
    public static char charAtOrZero(String x, int at)
	{
		if(x == null)
			return '0';		    
		else if(at >= x.length())
		    return '0';			
		else
			try
			{
				return x.charAt(at);
			}
			catch(Exception ex)
			{
				return '0';
			}
	}

    /**
     * Big-endian: {0x01, 0x02} gives 1·256 + 2 = 258, and an empty array gives 0. Expects at most
     * 4 bytes.
     */
    public static int bytesToInt(byte[] array) {
       int ret = 0;
       int n = 0;
       int end = array.length;
       for (int i = 0; i < end; i++) {
           n = array[i] & 0xff;
           n <<= (end - 1 - i) * 8;
           ret += n;
       }
       return ret;
    }

    /**
     * Same big-endian sum as bytesToInt, for up to 8 bytes.
     */
    public static long bytesToLong(byte[] array) {
        long ret = 0;
        long n = 0;
        int  end = array.length;
        for (int i = 0; i < end; i++) {
            n = ((long)array[i]) & 0xffL;
            n <<= (end - 1 - i) * 8;
            ret += n;
        }
        return ret;
    }

    private HashMap<String, DecimalFormat> formatCache = new HashMap<String, DecimalFormat>();

    /**
     * The instance is created on the first call and reused after that.
     */
    public static ValueParser getInstance() {
        if (instance == null) {
            instance = new ValueParser();
        }
        return instance;
    }

    /**
     * An empty first string is always false, even if the second is empty too; " a" against "a " is
     * true.
     */
    public static boolean equalsTrimmed(String cs1,String cs2)
    {
        try
        {
            if(cs1 == null || cs1.equals("") || cs2 == null)
                return false;
            else
                return cs1.trim().equals(cs2.trim());
        }
        catch(RuntimeException ex)
        {
        	
        }
        return false;
    }  
  
    /**
     * "12.7" gives 12.7, while "abc" or null gives 0.
     */
    public static float parseFloatOrZero(String str)
    {
        if (str == null)
        	return 0;
        try
        {
        	return Float.parseFloat(str);
        }
        catch(NumberFormatException ex)
        {
        	return 0;
        }               
    }
    
    /**
     * Empty, non-numeric or decimal input such as "1.5" ends in NumberFormatException and gives 0.
     */
    public static int parseIntOrZero(String str)
    {
    	if(str == null || str == "")
    		return 0;
    	
        try
        {
        	return  Integer.parseInt(str);
        }        
        catch(NumberFormatException ex)
        {
        	ex.printStackTrace();
            return 0;
        }
    }
    
    /**
     * Truncates toward zero: "12.9" gives 12 and "-3.7" gives -3; bad input gives 0 through
     * parseFloatOrZero.
     */
    public static int parseIntFromFloat(String str)
    {
    	if(str == null || str == "")
    		return 0;
    	
        try
        {
        	return (int)parseFloatOrZero(str);
        }        
        catch(NumberFormatException ex)
        {
        	ex.printStackTrace();
            return 0;
        }
    }

    /**
     * Each pattern builds one DecimalFormat, and later calls with the same pattern get that same
     * object back.
     */
    public DecimalFormat getFormat(String pattern)
    {
        DecimalFormat fmt = formatCache.get(pattern);
        if(fmt == null)
        {
            fmt = new DecimalFormat(pattern);
            formatCache.put(pattern,fmt);
        }
        return fmt;
    }
    		
    /**
     * Values outside the short range, e.g. "40000", give 0.
     */
    public static short parseShortOrZero(String str)
    {
    	if(str == null || str == "")
    		return 0;
    
        try
        {
        	return Short.parseShort(str);
        }        
        catch(NumberFormatException ex)
        {
        	ex.printStackTrace();
            return 0;
        }
    }
    		
}
