/*
 * Declares the integer IDs of color resources as compile-time constants that code reads by name.
 * Each value starts with 0x7f06 and is positive because 0x7f is below 0x80. The values rise in the
 * alphabetical order of the names, with gaps between some neighbours, and nothing here changes at
 * run time.
 */
package com.tortarix.ipcam.android;

public final class R$color {
    
    /**
     * Worked value: 0x7f06001b is 2130706432 for 0x7f000000, plus 393216 for 0x060000, plus 27,
     * giving 2131099675.
     */
    public static final int add_dev_bg = 0x7f06001b;
    
    public static final int add_device_theme = 0x7f06001c;
    
    public static final int black = 0x7f060040;
    
    /**
     * blue_2 takes the next value after blue, 0x7f060042 after 0x7f060041, since a longer name
     * with the same start sorts after it. The same holds for color_red_2, gray_20 and green_2.
     */
    public static final int blue = 0x7f060041;
    
    public static final int blue_2 = 0x7f060042;
    
    public static final int btn_door_color = 0x7f060049;
    
    public static final int btn_gray_normal = 0x7f06004a;
    
    public static final int btn_live_color = 0x7f06004b;
    
    public static final int cal_choose_bg = 0x7f06004e;
    
    /**
     * The name cicle_tab_text_color_normal is used as it stands. It sorts before circle_tab_bg
     * because 'c' precedes 'r' in the third letter, which gives it 0x7f060055.
     */
    public static final int cicle_tab_text_color_normal = 0x7f060055;
    
    public static final int circle_tab_bg = 0x7f060056;
    
    public static final int circle_tab_text_color_press = 0x7f060057;
    
    /**
     * circlebg and circleline come after circle_tab_text_color_press because '_' (95) sorts before
     * 'b' (98) and 'l' (108).
     */
    public static final int circlebg = 0x7f060058;
    
    public static final int circleline = 0x7f060059;
    
    /**
     * colorAccent (0x7f060060) and colorPrimaryDark (0x7f060062) precede every color_ field
     * because uppercase letters sort before '_': 'A' is 65 and 'P' is 80, against 95 for '_'.
     */
    public static final int colorAccent = 0x7f060060;
    
    public static final int colorPrimaryDark = 0x7f060062;
    
    public static final int color_abc = 0x7f060067;
    
    public static final int color_add_shop_car_bg = 0x7f060068;
    
    public static final int color_back = 0x7f060069;
    
    public static final int color_below_theme_black = 0x7f06006a;
    
    public static final int color_btn_disabled = 0x7f06006b;
    
    public static final int color_btn_normal = 0x7f06006c;
    
    public static final int color_btn_press = 0x7f06006d;
    
    public static final int color_btn_text_normal = 0x7f06006e;
    
    public static final int color_btn_text_press = 0x7f06006f;
    
    public static final int color_cbc = 0x7f060070;
    
    public static final int color_ccb = 0x7f060071;
    
    public static final int color_connect_host_line = 0x7f060072;
    
    public static final int color_default = 0x7f060073;
    
    public static final int color_detalis = 0x7f060074;
    
    public static final int color_forget_pwd = 0x7f060076;
    
    public static final int color_gray = 0x7f060077;
    
    public static final int color_gray_6a = 0x7f060078;
    
    public static final int color_gray_70 = 0x7f060079;
    
    public static final int color_gray_98 = 0x7f06007a;
    
    public static final int color_gray_bg = 0x7f06007b;
    
    public static final int color_gray_f4 = 0x7f06007c;
    
    public static final int color_gray_f5 = 0x7f06007d;
    
    public static final int color_gray_host_setting_group_bg = 0x7f06007e;
    
    public static final int color_gray_host_setting_line = 0x7f06007f;
    
    public static final int color_gray_host_setting_pwd_line = 0x7f060080;
    
    /**
     * color_gray_line, color_gray_line2 and color_gray_line_2 are three separate IDs, 0x7f060081
     * to 0x7f060083. The digit '2' (50) sorts before '_' (95), which places line2 ahead of line_2.
     */
    public static final int color_gray_line = 0x7f060081;
    
    public static final int color_gray_line2 = 0x7f060082;
    
    public static final int color_gray_line_2 = 0x7f060083;
    
    public static final int color_gray_real_live = 0x7f060084;
    
    public static final int color_gray_text = 0x7f060085;
    
    public static final int color_host_bg = 0x7f060086;
    
    public static final int color_host_list_name_did = 0x7f060087;
    
    public static final int color_host_list_state = 0x7f060088;
    
    public static final int color_online_host_line = 0x7f060089;
    
    public static final int color_orange = 0x7f06008a;
    
    /**
     * The eight color_real_live_ fields take consecutive values 0x7f06008b through 0x7f060092.
     */
    public static final int color_real_live_filplr = 0x7f06008b;
    
    public static final int color_real_live_filptb = 0x7f06008c;
    
    public static final int color_real_live_listen = 0x7f06008d;
    
    public static final int color_real_live_position = 0x7f06008e;
    
    public static final int color_real_live_quality = 0x7f06008f;
    
    public static final int color_real_live_recode = 0x7f060090;
    
    public static final int color_real_live_shoot = 0x7f060091;
    
    public static final int color_real_live_speak = 0x7f060092;
    
    public static final int color_red = 0x7f060093;
    
    public static final int color_red_2 = 0x7f060094;
    
    public static final int color_red_theme_us = 0x7f060095;
    
    public static final int color_sensor_set_title = 0x7f060096;
    
    public static final int color_share_bg = 0x7f060097;
    
    public static final int color_text_2 = 0x7f060098;
    
    public static final int color_text_7c = 0x7f060099;
    
    public static final int color_text_bg = 0x7f06009a;
    
    public static final int color_text_disabled = 0x7f06009b;
    
    public static final int color_theme_black = 0x7f06009c;
    
    public static final int color_vfcode_normal = 0x7f06009d;
    
    public static final int color_vfcode_press = 0x7f06009e;
    
    public static final int color_yellow = 0x7f06009f;
    
    public static final int color_yellow_2 = 0x7f0600a0;
    
    /**
     * Values are not contiguous across the file: color_yellow_2 is 0x7f0600a0 and darkgrey is
     * 0x7f0600ac, so no ID can be computed from a neighbour by adding one.
     */
    public static final int darkgrey = 0x7f0600ac;
    
    public static final int doorbg = 0x7f0600d8;
    
    public static final int edit_text_bg = 0x7f0600da;
    
    public static final int fullreordcolor = 0x7f0600e9;
    
    public static final int gray = 0x7f0600ea;
    
    public static final int gray_20 = 0x7f0600eb;
    
    public static final int green = 0x7f0600ec;
    
    public static final int green_2 = 0x7f0600ed;
    
    public static final int grey = 0x7f0600ee;
    
    public static final int half_black_70 = 0x7f0600ef;
    
    public static final int half_translate = 0x7f0600f0;
    
    public static final int half_translate_30 = 0x7f0600f1;
    
    public static final int half_translate_50 = 0x7f0600f2;
    
    public static final int half_translate_70 = 0x7f0600f3;
    
    public static final int host_item_color = 0x7f060154;
    
    public static final int ic_launcher_background = 0x7f060155;
    
    public static final int lightgrey = 0x7f06018f;
    
    /**
     * Between lightgrey (0x7f06018f) and main_color_80 (0x7f060343) the value jumps by 0x1b4, or
     * 436, the largest step between neighbouring fields in this class.
     */
    public static final int main_color_80 = 0x7f060343;
    
    public static final int navpage = 0x7f06045d;
    
    public static final int net_error = 0x7f06045e;
    
    public static final int province_line_border = 0x7f060474;
    
    public static final int red = 0x7f060478;
    
    public static final int rippelColor = 0x7f060479;
    
    public static final int seekbar_bg = 0x7f060495;
    
    public static final int text_color = 0x7f0604a3;
    
    public static final int text_color_selector = 0x7f0604a7;
    
    public static final int translate = 0x7f0604aa;
    
    /**
     * white holds the largest value in the class, 0x7f0604f9, which is 2131099648 plus 1273, or
     * 2131100921.
     */
    public static final int white = 0x7f0604f9;
    
    /**
     * The private constructor is the class's only one, so all access goes through the static
     * fields.
     */
    private R$color() {}
}
