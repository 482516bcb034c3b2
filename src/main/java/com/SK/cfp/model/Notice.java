/*
 * Holds a notice title and count with a visible flag, a label and an enabled flag. The title-only
 * constructor disables the notice, while every other constructor leaves it enabled. label is empty
 * except when it is given to the four-argument constructor.
 */
package com.SK.cfp.model;

public class Notice {
	private String	label	= "";
	private String	title;
	private int		count;
	private boolean	visible	= false;
	private boolean enabled = true;

	public Notice() {

	}

	public Notice(String title) {
		this.title = title;
		setEnabled(false);
	}

	public Notice(String title, int count) {
		this.title = title;
		this.count = count;
	}

	public Notice(String title, int count, boolean visible, String label) {
		this.title = title;
		this.count = count;
		this.visible = visible;
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isVisible() {
		return visible;
	}

	public int getCount() {
		return count;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getTitle() {
		return title;
	}
}
