/*
 * Maps each notification category to a distinct single-bit code, 2 to 128, and a display label.
 */
package com.SK.cfp.news;

public enum NotificationCategory {

	B1(2, "即時新聞"),
	B2(4, "遠帆觀點"),
	B3(8, "熱門商品"),
	C1(16, "財經日曆"),
	C2(32, "財經事件"),
	D1(64, "到價提示"),
	H3(128, "到期日");

	private int code;

	private String label;

	private NotificationCategory(int code, String label) {
		this.code = code;
		this.label = label;
	}

	public int getCode() {
		return code;
	}
	
	public String getLabel() {
		return label;
	}
}
