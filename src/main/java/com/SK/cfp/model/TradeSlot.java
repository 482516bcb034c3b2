/*
 * Holds an id, index, product and quantity for one slot. The index-only constructor makes a
 * placeholder with id -1, no product and quantity 0, and only quantity can change later.
 */
package com.SK.cfp.model;

import com.SK.cfp.news.NotificationCategory;

public class TradeSlot {
	private int					id;
	private int					index;
	private NotificationCategory product;
	private int					quantity;
	private boolean				placeholder	= false;

	public TradeSlot(int index) {
		this(-1, index, null, 0);
		this.placeholder = true;
	}

	public TradeSlot(int id, int index, NotificationCategory product,
			int quantity) {
		this.id = id;
		this.index = index;
		this.product = product;
		this.quantity = quantity;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public int getId() {
		return id;
	}

	public int getIndex() {
		return index;
	}

	public NotificationCategory getProduct() {
		return product;
	}

	public boolean isPlaceholder() {
		return placeholder;
	}
}
