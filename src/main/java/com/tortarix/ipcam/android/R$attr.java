/*
 * Lists integer IDs for attribute resources as compile-time constants that ascend in alphabetical
 * name order. Every one starts with 0x7f04, so none equals an ID in the anim, color, dimen or
 * drawable classes, whose values start with 0x7f01, 0x7f06, 0x7f07 and 0x7f08.
 */
package com.tortarix.ipcam.android;

public final class R$attr {
    
    public static final int autoLoadMore = 0x7f040050;
    
    public static final int autoRefresh = 0x7f040051;
    
    public static final int isHeightMatchParent = 0x7f0402b4;
    
    public static final int isWidthMatchParent = 0x7f0402ba;
    
    /**
     * The seven rb_ fields take consecutive values 0x7f04053d through 0x7f040543, ordered by the
     * text after rb_.
     */
    public static final int rb_color = 0x7f04053d;
    
    public static final int rb_duration = 0x7f04053e;
    
    public static final int rb_radius = 0x7f04053f;
    
    public static final int rb_rippleAmount = 0x7f040540;
    
    public static final int rb_scale = 0x7f040541;
    
    public static final int rb_strokeWidth = 0x7f040542;
    
    public static final int rb_type = 0x7f040543;
    
    /**
     * The thirteen tab_ fields run from 0x7f040646 to 0x7f040652 without a gap.
     */
    public static final int tab_bar_background = 0x7f040646;
    
    public static final int tab_divider_background = 0x7f040647;
    
    public static final int tab_divider_height = 0x7f040648;
    
    public static final int tab_font_size = 0x7f040649;
    
    public static final int tab_img_font_padding = 0x7f04064a;
    
    public static final int tab_img_height = 0x7f04064b;
    
    public static final int tab_img_width = 0x7f04064c;
    
    public static final int tab_isshow_divider = 0x7f04064d;
    
    public static final int tab_padding_bottom = 0x7f04064e;
    
    public static final int tab_padding_top = 0x7f04064f;
    
    public static final int tab_selected_color = 0x7f040650;
    
    public static final int tab_text_style = 0x7f040651;
    
    public static final int tab_unselected_color = 0x7f040652;
    
    private R$attr() {}
}
