/*
 * Pairs an integer id with a NotificationCategory and a selected flag that starts false and is the
 * only mutable field.
 */
package com.SK.cfp.model;

import com.SK.cfp.news.NotificationCategory;

public class ProductItem {
	private int					id;
	private boolean				selected	= false;
	private NotificationCategory product;

	public ProductItem(int id, NotificationCategory product) {
		this.id = id;
		this.product = product;
	}

	public int getId() {
		return id;
	}

	public NotificationCategory getProduct() {
		return product;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
