package com.SK.cfp.JsonFormat;

/**
 * One Google Calendar event to insert (Gson; the field names are the JSON keys).
 */
public class GoogleCalendarInsertData {
	public String summary;
	public String description;
	public String location;
	public GoogleCalendarDateData start;
	public GoogleCalendarDateData end;
	public String reminders;
}
