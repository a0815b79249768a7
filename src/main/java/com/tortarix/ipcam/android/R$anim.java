/*
 * Holds the integer IDs of animation resources as static constants that other code reads by name
 * when it asks Android for one of these resources. Every value starts with 0x7f01, and the values
 * climb in the alphabetical order of the names. The class has no state and no call order.
 */
package com.tortarix.ipcam.android;

public final class R$anim {
    
    /**
     * Each field is a compile-time constant, so javac copies its value into the classes that read
     * it, and a new value reaches them only when they are recompiled.
     */
    public static final int anim_alpha_0_to_1 = 0x7f01000e;
    
    public static final int anim_alpha_1_to_0 = 0x7f01000f;
    
    public static final int anim_left_to_right_out = 0x7f010010;
    
    public static final int anim_right_to_left_in = 0x7f010011;
    
    public static final int anim_right_to_left_in_livead = 0x7f010012;
    
    public static final int anim_right_to_left_out = 0x7f010013;
    
    public static final int anim_right_to_left_out_livead = 0x7f010014;
    
    public static final int anim_slide_in_bottom = 0x7f010015;
    
    public static final int anim_slide_out_bottom = 0x7f010016;
    
    public static final int download_confirm_dialog_slide_right_in = 0x7f010036;
    
    public static final int download_confirm_dialog_slide_up = 0x7f010037;
    
    public static final int live_view_scale_bottom_hidden = 0x7f010054;
    
    public static final int live_view_scale_bottom_show = 0x7f010055;
    
    public static final int live_view_scale_left_hidden = 0x7f010056;
    
    public static final int live_view_scale_left_show = 0x7f010057;
    
    public static final int live_view_scale_right_hidden = 0x7f010058;
    
    public static final int live_view_scale_right_show = 0x7f010059;
    
    public static final int live_view_scale_top_hidden = 0x7f01005a;
    
    public static final int live_view_scale_top_show = 0x7f01005b;
    
    public static final int login_scale_bottom_hidden = 0x7f01005c;
    
    public static final int login_scale_top_hidden = 0x7f01005d;
    
    public static final int popwindow_in = 0x7f010071;
    
    public static final int popwindow_out = 0x7f010072;
    
    /**
     * This is the only constructor and it is private, so the class is never instantiated.
     */
    private R$anim() {}
}
