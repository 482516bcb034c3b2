/*
 * Mutable holder for one contract's code, name, market, exchange, quantity, price, side and memo,
 * all kept as strings, plus an enabled flag. The no-argument and eight-argument constructors leave
 * enabled false, while the code-only constructor sets it true.
 */
package com.SK.cfp.model;

public class ContractInfo {
	private String	code;
	private String	name;
	private String	market;
	private String	exchange;
	private String	qty;
	private String	price;
	private String	side;
	private String	memo;
	private boolean	enabled	= false;

	public ContractInfo() {

	}

	/**
	 * Chains to the full constructor with every other field null and then marks the entry enabled,
	 * so a code-only entry is the only enabled kind at construction.
	 */
	public ContractInfo(String code) {
		this(code, null, null, null, null, null, null, null);
		setEnabled(true);
	}

	/**
	 * Assigns each field through its setter; enabled keeps its default of false.
	 */
	public ContractInfo(String code, String name, String market,
			String exchange, String qty, String price, String side, String memo) {
		setCode(code);
		setName(name);
		setMarket(market);
		setExchange(exchange);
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

	public String getExchange() {
		return exchange;
	}

	public void setExchange(String exchange) {
		this.exchange = exchange;
	}

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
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
