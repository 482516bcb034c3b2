package com.SK.cfp.JsonFormat;

/**
 * Start or end of a Google Calendar event (Gson; the field names are the JSON keys).
 */
public class GoogleCalendarDateData {
	public String dateTime;
	public String timeZone;
}
