/*
 * Describes three groups of custom XML attributes. Each int[] lists attribute ids, and each int
 * constant named after that array is a position in it. Code passes the array when obtaining a
 * TypedArray from an attribute set, then reads each value by the matching index. Each array is
 * kept in ascending order, as obtainStyledAttributes expects.
 */
package com.tortarix.ipcam.android;

public final class R$styleable {
    public static final int BottomTabBar_tab_bar_background = 0;
    public static final int BottomTabBar_tab_divider_background = 1;
    public static final int BottomTabBar_tab_divider_height = 2;
    public static final int BottomTabBar_tab_font_size = 3;
    public static final int BottomTabBar_tab_img_font_padding = 4;
    public static final int BottomTabBar_tab_img_height = 5;
    public static final int BottomTabBar_tab_img_width = 6;
    public static final int BottomTabBar_tab_isshow_divider = 7;
    public static final int BottomTabBar_tab_padding_bottom = 8;
    public static final int BottomTabBar_tab_padding_top = 9;
    public static final int BottomTabBar_tab_selected_color = 10;
    public static final int BottomTabBar_tab_text_style = 11;
    public static final int BottomTabBar_tab_unselected_color = 12;
    /**
     * Thirteen entries, so the indexes above run 0 to 12. BottomTabBar_tab_font_size is 3 and so
     * reads the fourth id, 2130970185. Adding an attribute means inserting its id in sorted place
     * and renumbering every index after it.
     */
    public static final int[] BottomTabBar = {2130970182, 2130970183, 2130970184, 2130970185, 2130970186, 2130970187, 2130970188, 2130970189, 2130970190, 2130970191, 2130970192, 2130970193, 2130970194};
    public static final int RippleBackground_rb_color = 0;
    public static final int RippleBackground_rb_duration = 1;
    public static final int RippleBackground_rb_radius = 2;
    public static final int RippleBackground_rb_rippleAmount = 3;
    public static final int RippleBackground_rb_scale = 4;
    public static final int RippleBackground_rb_strokeWidth = 5;
    public static final int RippleBackground_rb_type = 6;
    public static final int[] RippleBackground = {2130969917, 2130969918, 2130969919, 2130969920, 2130969921, 2130969922, 2130969923};
    public static final int XRefreshView_autoLoadMore = 0;
    public static final int XRefreshView_autoRefresh = 1;
    public static final int XRefreshView_isHeightMatchParent = 2;
    public static final int XRefreshView_isWidthMatchParent = 3;
    /**
     * Unlike the other two groups, these ids are not consecutive, so an index must come from this
     * list, not from subtracting the first id.
     */
    public static final int[] XRefreshView = {2130968656, 2130968657, 2130969268, 2130969274};

    private R$styleable() {
    }
}
