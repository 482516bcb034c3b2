/*
 * Holds one displayed price with its reference and limit prices and picks display colors from
 * them. getColor and getLimitColor recompute atLimit as a side effect each time they are called,
 * and setStripDecimal should be set before setText because stripping happens only when the text is
 * stored.
 */
package com.velrilio.solacelib.market;

import android.graphics.Color;

import com.velrilio.solacelib.ColorRes;

public class PriceCell implements Cloneable {
    private double value;
    private double reference = 0;
    private double upperLimit;
    private double lowerLimit;

    private boolean atLimit = false;
    private boolean useCustomColor = false;
    private int customColor = Color.WHITE;
    private boolean disabled = false;
    private boolean stripDecimal = false;
    private String text;


    public PriceCell() {

    }

    /**
     * Returns transparent when the value or either limit is -999999 or the value is 0; e.g. a
     * value of 105 with an upper limit of 105 gives crimson, and one equal to the lower limit
     * gives dark olive green.
     */
    public int getLimitColor() {
        if (this.value == -999999 || this.upperLimit == -999999 || this.lowerLimit == -999999) {
            this.atLimit = false;
            return ColorRes.transparent;
        } else if (this.value != 0) {
            if (this.value == this.upperLimit) {
                this.atLimit = true;
                return ColorRes.crimson;
            } else if (this.value == this.lowerLimit) {
                this.atLimit = true;
                return ColorRes.dark_olive_green;
            } else {
                this.atLimit = false;
                return ColorRes.transparent;
            }
        }
        this.atLimit = false;
        return ColorRes.transparent;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public void setReference(double value,boolean disabled) {
        this.reference = value;
        this.disabled = disabled;
    }

    public void setCustomColor(int color, boolean disabled) {
        this.useCustomColor = disabled;
        this.customColor = color;
    }

    public void setLowerLimit(Double limit) {
        this.lowerLimit = limit;
    }

    public void setText(String text) {
        if (this.stripDecimal) {
            // A single ".0" ending is dropped, e.g. "12.0" becomes "12"; "12.05" splits into two
            // parts and is kept as is.
            String[] parts = text.split("\\.0");
            if (parts.length == 1)
                text = parts[0];
        }
        this.text = text;
    }

    public void setStripDecimal(boolean enable) {
        this.stripDecimal = enable;
    }

    public int getColor() {
        // Disabled takes priority over a custom color, and both skip the atLimit update.
        if (this.disabled)
            return Color.DKGRAY;
        else if (this.useCustomColor)
            return this.customColor;

        if (this.value == -999999) {
            this.atLimit = false;
            return Color.WHITE;
        } else {
            // A value at either limit returns white here, as does 0 or 999999; otherwise e.g. 101
            // against a reference of 100 gives red, and 99 gives green.
            this.atLimit = this.value == this.upperLimit || this.value == this.lowerLimit;

            if (!this.atLimit) {
                if (this.value != 0 && this.value != 999999) {
                    if (this.value > this.reference)
                        return Color.RED;
                    else if (this.value < this.reference)
                        return Color.GREEN;
                }
            }
        }
        return Color.WHITE;
    }

    public boolean isStripDecimal() {
        return this.stripDecimal;
    }

    public double getValue() {
        return value;
    }

    public double getReference() {
        return reference;
    }

    public void setUpperLimit(Double limit) {
        this.upperLimit = limit;
    }

    public String getText() {
        return text;
    }

    /**
     * Colors by the sign of the value alone, e.g. -0.5 gives green, ignoring the reference.
     */
    public int getTrendColor() {
        if (this.disabled)
            return Color.DKGRAY;

        if (this.value == -999999) {
            return Color.WHITE;
        }
        if (this.value > 0) {
            return Color.RED;
        } else if (this.value < 0) {
            return Color.GREEN;
        }
        return Color.WHITE;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Object.clone copies each field, and every field is either a primitive or a String.
        return super.clone();
    }
}
