/*
 * Holds display strings (title, subtitle, footer) with a key and value, plus an optional array
 * split from a '#'-delimited string; parts stays null until parseParts runs.
 */
package com.SK.cfp.model;

public class KeyValueRecord {
	private String		title;
	private String		subtitle;
	private String		footer;
	private String		key;
	private String		value;
	private String[]	parts;

	public KeyValueRecord() {

	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * For example, "a#b#c" gives three parts; trailing empty pieces are dropped by String.split,
	 * and null data throws.
	 */
	public void parseParts(String data) {
		parts = data.split("#");
	}

	public String[] getParts() {
		return parts;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getFooter() {
		return footer;
	}

	public void setFooter(String footer) {
		this.footer = footer;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
