/*
 * Mutable holder for one order's code, name, date, time, quantity, price, side and memo, all kept
 * as strings. The code-only constructor marks the order enabled, while the no-argument and
 * eight-argument constructors leave enabled false.
 */
package com.SK.cfp.model;

public class OrderInfo {
	private String	code;
	private String	name;
	private String	date;
	private String	time;
	private String	qty;
	private String	price;
	private String	side;
	private String	memo;
	private boolean	enabled	= false;

	public OrderInfo() {

	}

	/**
	 * Chains to the full constructor with every other field null and then sets enabled, so
	 * code-only orders start enabled.
	 */
	public OrderInfo(String code) {
		this(code, null, null, null, null, null, null, null);
		setEnabled(true);
	}

	/**
	 * Assigns each field through its setter; enabled keeps its default of false.
	 */
	public OrderInfo(String code, String name, String date, String time,
			String qty, String price, String side, String memo) {
		setCode(code);
		setName(name);
		setDate(date);
		setTime(time);
		setQty(qty);
		setPrice(price);
		setSide(side);
		setMemo(memo);
	}

	public String getQty() {
		return qty;
	}

	public void setQty(String qty) {
		this.qty = qty;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getSide() {
		return side;
	}

	public void setSide(String side) {
		this.side = side;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
