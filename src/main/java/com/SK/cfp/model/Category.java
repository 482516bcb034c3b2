/*
 * Holds a named group of ProductItem entries with an expanded flag that starts false; the item
 * list stays null until setItems is called.
 */
package com.SK.cfp.model;

import java.util.ArrayList;

public class Category {
	private String			name;
	private boolean			expanded	= false;
	private ArrayList<ProductItem> items;

	public Category(String name) {
		this.name = name;
	}

	public ArrayList<ProductItem> getItems() {
		return items;
	}

	public String getName() {
		return name;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public void setItems(ArrayList<ProductItem> items) {
		this.items = items;
	}
}
