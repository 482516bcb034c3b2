/*
 * Holds a request's code, name, type, URL and extra with active and partial flags. The code-only
 * constructor marks the request partial and inactive, while the full constructor leaves partial
 * false; note the full constructor takes url before type.
 */
package com.SK.cfp.model;

public class OrderRequest {
	private String	code;
	private String	name;
	private String	type;
	private String	url;
	private String	extra;
	private boolean	active;
	private boolean	partial	= false;

	public OrderRequest(String code) {
		this(code, null, null, null, null, false);
		partial = true;
	}

	public OrderRequest(String code, String name, String url, String type,
			String extra, boolean active) {
		this.code = code;
		this.name = name;
		this.url = url;
		this.type = type;
		this.extra = extra;
		this.active = active;
	}

	public String getType() {
		return type;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getCode() {
		return code;
	}

	public String getExtra() {
		return extra;
	}

	public String getUrl() {
		return url;
	}

	public String getName() {
		return name;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isPartial() {
		return partial;
	}
}
