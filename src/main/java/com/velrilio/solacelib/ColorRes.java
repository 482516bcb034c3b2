/*
 * Declares static int constants, each holding a fixed numeric id under a color name, in two
 * groups. The class has no methods or state, so reading these fields is its only use.
 */
package com.velrilio.solacelib;

public final class ColorRes {

    public static final int crimson = 2131099739;
    public static final int field_qtydeal = 2131099766;
    public static final int field_qtyopenprice = 2131099767;
    public static final int primary_text_default_material_dark = 2131099836;
    public static final int ripple_material_light = 2131099844;
    public static final int secondary_text_default_material_dark = 2131099850;
    public static final int secondary_text_default_material_light = 2131099851;
    public static final int transparent = 2131099863;

    public static final int dark_olive_green = 2131099740;
    public static final int notification_action_color_filter = 2131099825;
    public static final int notification_icon_bg_color = 2131099826;
    public static final int notification_material_background_media_default_color = 2131099827;
}
