/*
 * Holds one row of a calendar list. The one-argument constructor makes a date header, with every
 * other field null and header true. The full constructor makes an event row with time, importance,
 * region, name and previous, forecast and actual values. checked is the only value that can change
 * after construction.
 */
package com.SK.cfp.model;

public class CalendarItem {
	private String	date;
	private String	time;
	private String	importance;
	private String	region;
	private String	eventName;
	private String	previousValue;
	private String	forecastValue;
	private String	actualValue;
	private boolean	checked;
	/**
	 * Only the one-argument constructor sets this, so isHeader is what tells a date separator from
	 * an event row; the full constructor leaves it false.
	 */
	private boolean	header	= false;

	/**
	 * Java requires this(...) to come first, so the full constructor runs with checked false
	 * before header is switched on.
	 */
	public CalendarItem(String date) {
		this(date, null, null, null, null, null, null, null, false);
		header = true;
	}

	public CalendarItem(String date, String time, String importance,
			String region, String eventName, String previousValue,
			String forecastValue, String actualValue, boolean checked) {
		this.date = date;
		this.time = time;
		this.importance = importance;
		this.region = region;
		this.eventName = eventName;
		this.previousValue = previousValue;
		this.forecastValue = forecastValue;
		this.actualValue = actualValue;
		this.checked = checked;
	}

	public String getDate() {
		return date;
	}

	public String getTime() {
		return time;
	}

	public String getImportance() {
		return importance;
	}

	public String getRegion() {
		return region;
	}

	public String getEventName() {
		return eventName;
	}

	public String getPreviousValue() {
		return previousValue;
	}

	public String getForecastValue() {
		return forecastValue;
	}

	public String getActualValue() {
		return actualValue;
	}

	public boolean isChecked() {
		return checked;
	}

	/**
	 * This is the only setter, so every other field keeps its constructor value for the item's
	 * lifetime.
	 */
	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isHeader() {
		return header;
	}
}
