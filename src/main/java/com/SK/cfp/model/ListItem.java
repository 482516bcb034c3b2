/*
 * Plain holder for a list row's title, label and integer count, which defaults to 0.
 */
package com.SK.cfp.model;

public class ListItem {
	private String		title;
	private String		label;
	private int			count;

	public ListItem() {

	}

	public int getCount() {
		return count;
	}

	public String getLabel() {
		return label;
	}

	public String getTitle() {
		return title;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
