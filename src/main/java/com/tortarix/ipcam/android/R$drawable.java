/*
 * Collects the integer IDs of drawable resources as public static final int fields that other code
 * reads by name. Every value starts with 0x7f08, and the values rise strictly in the alphabetical
 * order of the names. Some neighbours have gaps between them, so a value can be found only through
 * its field and never by offset from another. The class holds no state and needs no call order.
 */
package com.tortarix.ipcam.android;

public final class R$drawable {
    
    /**
     * Worked value: 0x7f080078 is 2130706432 for 0x7f000000, plus 524288 for 0x080000, plus 120,
     * giving 2131230840. The leading 0x7f is below 0x80, so each value here is a positive int.
     */
    public static final int add_device_border_bg = 0x7f080078;
    
    public static final int add_device_next_bg = 0x7f080079;
    
    /**
     * The three adp_download_confirm_background_ fields sit at 0x7f08007d to 0x7f08007f, while
     * adp_ic_download_confirm_close is 0x7f080086, seven higher.
     */
    public static final int adp_download_confirm_background_confirm = 0x7f08007d;
    
    public static final int adp_download_confirm_background_landscape = 0x7f08007e;
    
    public static final int adp_download_confirm_background_portrait = 0x7f08007f;
    
    public static final int adp_ic_download_confirm_close = 0x7f080086;
    
    public static final int album_video_select_bg = 0x7f08008c;
    
    /**
     * The seven animation_ fields are consecutive, 0x7f08008e through 0x7f080094.
     * animation_voice_config2 comes right after animation_voice_config because a name sorts after
     * any shorter name it extends.
     */
    public static final int animation_camera_blink = 0x7f08008e;
    
    public static final int animation_help = 0x7f08008f;
    
    public static final int animation_loading = 0x7f080090;
    
    public static final int animation_play = 0x7f080091;
    
    public static final int animation_scan_qrcode = 0x7f080092;
    
    public static final int animation_voice_config = 0x7f080093;
    
    public static final int animation_voice_config2 = 0x7f080094;
    
    /**
     * bg_red_rounded_rectangle at 0x7f08014c follows animation_voice_config2 at 0x7f080094, a jump
     * of 0xb8, or 184.
     */
    public static final int bg_red_rounded_rectangle = 0x7f08014c;
    
    public static final int bg_top_square_bottom_round = 0x7f08014d;
    
    public static final int bg_yellow_rounded_rectangle = 0x7f08014e;
    
    public static final int blue_rounded_rectangle_border = 0x7f08014f;
    
    public static final int border_red = 0x7f080150;
    
    public static final int border_underline = 0x7f080151;
    
    public static final int btn_add_host = 0x7f080152;
    
    /**
     * btn_door_flip, btn_door_flip_clicked and btn_door_flip_normal take three consecutive values,
     * and hangup, human, mic, motion and wdr repeat that pattern. Each plain name sorts first
     * because it is the shortest.
     */
    public static final int btn_door_flip = 0x7f080157;
    
    public static final int btn_door_flip_clicked = 0x7f080158;
    
    public static final int btn_door_flip_normal = 0x7f080159;
    
    public static final int btn_door_hangup = 0x7f08015a;
    
    public static final int btn_door_hangup_clicked = 0x7f08015b;
    
    public static final int btn_door_hangup_normal = 0x7f08015c;
    
    public static final int btn_door_human = 0x7f08015d;
    
    public static final int btn_door_human_clicked = 0x7f08015e;
    
    public static final int btn_door_human_normal = 0x7f08015f;
    
    /**
     * Only the _clicked and _normal fields exist for btn_door_listen, so this pair holds two
     * values, 0x7f080160 and 0x7f080161, between the human and mic triples.
     */
    public static final int btn_door_listen_clicked = 0x7f080160;
    
    public static final int btn_door_listen_normal = 0x7f080161;
    
    public static final int btn_door_mic = 0x7f080162;
    
    public static final int btn_door_mic_clicked = 0x7f080163;
    
    public static final int btn_door_mic_normal = 0x7f080164;
    
    public static final int btn_door_motion = 0x7f080165;
    
    public static final int btn_door_motion_clicked = 0x7f080166;
    
    public static final int btn_door_motion_normal = 0x7f080167;
    
    public static final int btn_door_wdr = 0x7f080168;
    
    public static final int btn_door_wdr_clicked = 0x7f080169;
    
    public static final int btn_door_wdr_normal = 0x7f08016a;
    
    /**
     * btn_doorbell_listen comes after every btn_door_ field because '_' (95) sorts before 'b'
     * (98).
     */
    public static final int btn_doorbell_listen = 0x7f08016b;
    
    public static final int btn_get_vfcode = 0x7f08016c;
    
    /**
     * The six btn_gl_ fields run from 0x7f08016d through 0x7f080172, ordered by the word after
     * btn_gl_.
     */
    public static final int btn_gl_back_view = 0x7f08016d;
    
    public static final int btn_gl_eight_view = 0x7f08016e;
    
    public static final int btn_gl_four_view = 0x7f08016f;
    
    public static final int btn_gl_mutil_show_view = 0x7f080170;
    
    public static final int btn_gl_one_view = 0x7f080171;
    
    public static final int btn_gl_sixteen_view = 0x7f080172;
    
    public static final int btn_host_setting_name = 0x7f080173;
    
    public static final int btn_list_dialog = 0x7f080174;
    
    /**
     * btn_listen_playback follows btn_list_dialog because '_' sorts before 'e'. It precedes the
     * btn_live_ fields because 's' sorts before 'v'.
     */
    public static final int btn_listen_playback = 0x7f080175;
    
    public static final int btn_listen_playback_clicked = 0x7f080176;
    
    public static final int btn_listen_playback_normal = 0x7f080177;
    
    public static final int btn_live_alarm = 0x7f080178;
    
    public static final int btn_live_back = 0x7f080179;
    
    public static final int btn_live_bottom = 0x7f08017a;
    
    public static final int btn_live_effect = 0x7f08017b;
    
    public static final int btn_live_effect_clicked = 0x7f08017c;
    
    public static final int btn_live_effect_normal = 0x7f08017d;
    
    /**
     * btn_live_environ and its _auto, _close and _open fields fill 0x7f08017e to 0x7f080181, and
     * they have no _clicked or _normal field.
     */
    public static final int btn_live_environ = 0x7f08017e;
    
    public static final int btn_live_environ_auto = 0x7f08017f;
    
    public static final int btn_live_environ_close = 0x7f080180;
    
    public static final int btn_live_environ_open = 0x7f080181;
    
    public static final int btn_live_flip = 0x7f080182;
    
    public static final int btn_live_flip_clicked = 0x7f080183;
    
    public static final int btn_live_flip_normal = 0x7f080184;
    
    public static final int btn_live_full = 0x7f080185;
    
    public static final int btn_live_full_playback = 0x7f080186;
    
    public static final int btn_live_left = 0x7f080187;
    
    /**
     * Neighbours are not always one state apart. btn_live_listen is 0x7f080188 and
     * btn_live_listen_clicked is 0x7f080189, but the three _mute fields sort in between, which
     * leaves btn_live_listen_normal at 0x7f08018d, five above the plain name.
     */
    public static final int btn_live_listen = 0x7f080188;
    
    public static final int btn_live_listen_clicked = 0x7f080189;
    
    public static final int btn_live_listen_mute = 0x7f08018a;
    
    public static final int btn_live_listen_mute_clicked = 0x7f08018b;
    
    public static final int btn_live_listen_mute_normal = 0x7f08018c;
    
    public static final int btn_live_listen_normal = 0x7f08018d;
    
    /**
     * The double underscore in btn_live_listen_playback__vertical is kept as written. It sorts
     * before the _vertical_clicked field because '_' (95) precedes 'v' (118).
     */
    public static final int btn_live_listen_playback__vertical = 0x7f08018e;
    
    public static final int btn_live_listen_playback_vertical_clicked = 0x7f08018f;
    
    public static final int btn_live_listen_playback_vertical_normal = 0x7f080190;
    
    /**
     * btn_live_mic follows the same split as listen: btn_live_mic_mute and its two states, at
     * 0x7f080193 to 0x7f080195, sit between _clicked and _normal.
     */
    public static final int btn_live_mic = 0x7f080191;
    
    public static final int btn_live_mic_clicked = 0x7f080192;
    
    public static final int btn_live_mic_mute = 0x7f080193;
    
    public static final int btn_live_mic_mute_clicked = 0x7f080194;
    
    public static final int btn_live_mic_mute_normal = 0x7f080195;
    
    public static final int btn_live_mic_normal = 0x7f080196;
    
    public static final int btn_live_motion = 0x7f080197;
    
    public static final int btn_live_motion_clicked = 0x7f080198;
    
    public static final int btn_live_motion_normal = 0x7f080199;
    
    public static final int btn_live_nextday = 0x7f08019a;
    
    public static final int btn_live_operation = 0x7f08019b;
    
    public static final int btn_live_operation_clicked = 0x7f08019c;
    
    public static final int btn_live_operation_normal = 0x7f08019d;
    
    public static final int btn_live_preday = 0x7f08019e;
    
    /**
     * btn_live_preset_delete at 0x7f0801a1 falls between btn_live_preset_clicked and
     * btn_live_preset_normal, so the preset group spans four values, 0x7f08019f to 0x7f0801a2.
     */
    public static final int btn_live_preset = 0x7f08019f;
    
    public static final int btn_live_preset_clicked = 0x7f0801a0;
    
    public static final int btn_live_preset_delete = 0x7f0801a1;
    
    public static final int btn_live_preset_normal = 0x7f0801a2;
    
    public static final int btn_live_ptz = 0x7f0801a3;
    
    public static final int btn_live_ptz_clicked = 0x7f0801a4;
    
    public static final int btn_live_ptz_normal = 0x7f0801a5;
    
    /**
     * The six btn_live_quality fields are consecutive, 0x7f0801a6 through 0x7f0801ab, with the
     * plain triple first and the _vertical triple after.
     */
    public static final int btn_live_quality = 0x7f0801a6;
    
    public static final int btn_live_quality_clicked = 0x7f0801a7;
    
    public static final int btn_live_quality_normal = 0x7f0801a8;
    
    public static final int btn_live_quality_vertical = 0x7f0801a9;
    
    public static final int btn_live_quality_vertical_clicked = 0x7f0801aa;
    
    public static final int btn_live_quality_vertical_normal = 0x7f0801ab;
    
    public static final int btn_live_record = 0x7f0801ac;
    
    public static final int btn_live_record_vertical = 0x7f0801ad;
    
    public static final int btn_live_record_vertical_clicked = 0x7f0801ae;
    
    public static final int btn_live_record_vertical_normal = 0x7f0801af;
    
    public static final int btn_live_reset_preset = 0x7f0801b0;
    
    public static final int btn_live_right = 0x7f0801b1;
    
    public static final int btn_live_save_preset = 0x7f0801b2;
    
    public static final int btn_live_select_all = 0x7f0801b3;
    
    public static final int btn_live_select_all_clicked = 0x7f0801b4;
    
    public static final int btn_live_select_all_normal = 0x7f0801b5;
    
    public static final int btn_live_snapshot = 0x7f0801b6;
    
    public static final int btn_live_snapshot_vertical = 0x7f0801b7;
    
    /**
     * btn_live_speed_1x, _2x and _3x take 0x7f0801b8 through 0x7f0801ba in digit order.
     */
    public static final int btn_live_speed_1x = 0x7f0801b8;
    
    public static final int btn_live_speed_2x = 0x7f0801b9;
    
    public static final int btn_live_speed_3x = 0x7f0801ba;
    
    public static final int btn_live_top = 0x7f0801bb;
    
    public static final int btn_live_track = 0x7f0801bc;
    
    public static final int btn_live_track_clicked = 0x7f0801bd;
    
    public static final int btn_live_track_normal = 0x7f0801be;
    
    /**
     * btn_live_video_next and btn_live_video_pre are each followed directly by their _white field,
     * giving four values from 0x7f0801bf to 0x7f0801c2.
     */
    public static final int btn_live_video_next = 0x7f0801bf;
    
    public static final int btn_live_video_next_white = 0x7f0801c0;
    
    public static final int btn_live_video_pre = 0x7f0801c1;
    
    public static final int btn_live_video_pre_white = 0x7f0801c2;
    
    public static final int btn_live_wdr = 0x7f0801c3;
    
    public static final int btn_live_wdr_clicked = 0x7f0801c4;
    
    public static final int btn_live_wdr_normal = 0x7f0801c5;
    
    public static final int btn_login = 0x7f0801c6;
    
    public static final int btn_next_disabled = 0x7f0801c7;
    
    public static final int btn_next_selector = 0x7f0801c8;
    
    /**
     * btn_playback_filelist at 0x7f0801c9 and btn_real_effect_bg at 0x7f0801ce are neighbours in
     * name order, yet five apart in value.
     */
    public static final int btn_playback_filelist = 0x7f0801c9;
    
    public static final int btn_real_effect_bg = 0x7f0801ce;
    
    public static final int btn_text_color_selector = 0x7f0801cf;
    
    public static final int btn_top_up_ch = 0x7f0801d0;
    
    public static final int btn_top_up_en = 0x7f0801d1;
    
    public static final int btn_white_red_play = 0x7f0801d2;
    
    public static final int capture = 0x7f0801d3;
    
    /**
     * circle_blue and circle_green follow capture with the consecutive values 0x7f0801d4 and
     * 0x7f0801d5.
     */
    public static final int circle_blue = 0x7f0801d4;
    
    public static final int circle_green = 0x7f0801d5;
    
    public static final int common_bg = 0x7f0801d6;
    
    public static final int corner_white = 0x7f0801ec;
    
    public static final int corner_white_80 = 0x7f0801ed;
    
    /**
     * dev_list_config and dev_list_delete, at 0x7f0801f3 and 0x7f0801f4, precede dev_type_bg
     * because 'l' sorts before 't'.
     */
    public static final int dev_list_config = 0x7f0801f3;
    
    public static final int dev_list_delete = 0x7f0801f4;
    
    public static final int dev_type_bg = 0x7f0801f5;
    
    public static final int dialog_host_setting_left_bg = 0x7f0801f6;
    
    public static final int dialog_host_setting_right_bg = 0x7f0801f7;
    
    public static final int dialog_single_bg = 0x7f0801f8;
    
    public static final int dialog_text_color_selector = 0x7f0801f9;
    
    public static final int dot = 0x7f0801fa;
    
    public static final int edit_view_bg = 0x7f0801fb;
    
    public static final int event_list_item = 0x7f0801fc;
    
    /**
     * The three gl_ fields run from 0x7f080250 to 0x7f080252, a jump of 0x54, or 84, above
     * event_list_item.
     */
    public static final int gl_cam_offline = 0x7f080250;
    
    public static final int gl_no_cam = 0x7f080251;
    
    public static final int gl_select_view_bg = 0x7f080252;
    
    public static final int host_setting_delete_bg = 0x7f080292;
    
    public static final int ios_back_drawable = 0x7f0802af;
    
    public static final int ios_thumb_selector = 0x7f0802b0;
    
    public static final int item_sensor_popwin_bg_selector = 0x7f0802b1;
    
    /**
     * The nine juxing fields are consecutive, 0x7f0802c8 through 0x7f0802d0, with
     * juxing_color_blue, _green and _red placed in alphabetical order among them.
     */
    public static final int juxing = 0x7f0802c8;
    
    public static final int juxing_color_blue = 0x7f0802c9;
    
    public static final int juxing_color_green = 0x7f0802ca;
    
    public static final int juxing_color_red = 0x7f0802cb;
    
    public static final int juxing_gray = 0x7f0802cc;
    
    public static final int juxing_left = 0x7f0802cd;
    
    public static final int juxing_miancolor = 0x7f0802ce;
    
    public static final int juxing_miancolor_80 = 0x7f0802cf;
    
    public static final int juxing_red = 0x7f0802d0;
    
    /**
     * list_dialog_bg and list_dialog_round_bg are consecutive at 0x7f0803c7 and 0x7f0803c8, and
     * loading_bg follows at 0x7f0803cb.
     */
    public static final int list_dialog_bg = 0x7f0803c7;
    
    public static final int list_dialog_round_bg = 0x7f0803c8;
    
    public static final int loading_bg = 0x7f0803cb;
    
    public static final int login_regster_bg = 0x7f0803cc;
    
    public static final int main_colour_rounded_rectangle_border = 0x7f0803d8;
    
    public static final int myprogress_style = 0x7f0804a8;
    
    /**
     * play_recode_seek_bg and play_recode_seek_overrid_bg come before the playback_ fields because
     * '_' (95) sorts before 'b' (98).
     */
    public static final int play_recode_seek_bg = 0x7f0804dc;
    
    public static final int play_recode_seek_overrid_bg = 0x7f0804dd;
    
    public static final int playback_download = 0x7f0804de;
    
    public static final int playback_zoom_in = 0x7f0804df;
    
    public static final int playback_zoom_out = 0x7f0804e0;
    
    public static final int popwindow_bg = 0x7f0804e1;
    
    public static final int qr_frame = 0x7f0804e2;
    
    public static final int real_live_border_bg = 0x7f0804e3;
    
    public static final int real_live_scale_bg = 0x7f0804e4;
    
    public static final int recode_date_yes_bg = 0x7f0804e5;
    
    public static final int rili_item_select = 0x7f0804e6;
    
    public static final int scan_flashlight = 0x7f0804e8;
    
    public static final int scan_line = 0x7f0804e9;
    
    public static final int scan_photo = 0x7f0804ea;
    
    /**
     * The eight sector_ fields alternate a plain name and its _selector name. So sector_bottom is
     * 0x7f08056c and sector_bottom_selector is 0x7f08056d, and so on up to sector_top_selector at
     * 0x7f080573.
     */
    public static final int sector_bottom = 0x7f08056c;
    
    public static final int sector_bottom_selector = 0x7f08056d;
    
    public static final int sector_left = 0x7f08056e;
    
    public static final int sector_left_selector = 0x7f08056f;
    
    public static final int sector_right = 0x7f080570;
    
    public static final int sector_right_selector = 0x7f080571;
    
    public static final int sector_top = 0x7f080572;
    
    public static final int sector_top_selector = 0x7f080573;
    
    public static final int seekbar_horizontal = 0x7f080574;
    
    public static final int seekbar_horizontal_video = 0x7f080575;
    
    public static final int select_cb_selector = 0x7f080576;
    
    public static final int selector_yun_delete = 0x7f080578;
    
    public static final int sensor_pop_item_selected_bg = 0x7f080579;
    
    /**
     * shape_cloud_view_bg and shape_device_view_bg are each followed directly by a _press field,
     * giving 0x7f08057a to 0x7f08057d.
     */
    public static final int shape_cloud_view_bg = 0x7f08057a;
    
    public static final int shape_cloud_view_bg_press = 0x7f08057b;
    
    public static final int shape_device_view_bg = 0x7f08057c;
    
    public static final int shape_device_view_bg_press = 0x7f08057d;
    
    public static final int shape_side_bar_bg = 0x7f08057e;
    
    public static final int shop_car_cb_selector = 0x7f08057f;
    
    public static final int shop_share_bg = 0x7f080580;
    
    public static final int smart_config = 0x7f080597;
    
    public static final int splash_transparent_icon = 0x7f080598;
    
    /**
     * sw_sensor_back_color, sw_sensor_thumb, switch_close_bg and switch_open_bg are consecutive
     * from 0x7f080599 to 0x7f08059c. The sw_ names sort before the swi names because '_' (95) is
     * below 'i' (105).
     */
    public static final int sw_sensor_back_color = 0x7f080599;
    
    public static final int sw_sensor_thumb = 0x7f08059a;
    
    public static final int switch_close_bg = 0x7f08059b;
    
    public static final int switch_open_bg = 0x7f08059c;
    
    public static final int text_bottom_line = 0x7f0805be;
    
    public static final int text_color_black_red_selector = 0x7f0805bf;
    
    public static final int text_white_red_color_selector = 0x7f0805c0;
    
    /**
     * translucent_round_20dp_bg (0x7f0805c3) precedes translucent_round_bg (0x7f0805c4) because
     * the digit '2' (50) sorts before 'b' (98).
     */
    public static final int translucent_round_20dp_bg = 0x7f0805c3;
    
    public static final int translucent_round_bg = 0x7f0805c4;
    
    public static final int video_seekbar_thumb = 0x7f080661;
    
    public static final int volume_seekbar_thumb = 0x7f080662;
    
    public static final int volume_setting_bg = 0x7f080663;
    
    public static final int white_rounded_rectangle_border = 0x7f080665;
    
    public static final int ybell_cloud_playback = 0x7f08066b;
    
    public static final int ybell_playback = 0x7f08066c;
    
    public static final int yuan_jixing = 0x7f08066d;
    
    public static final int yuan_xing_gray = 0x7f08066e;
    
    /**
     * yuan_xing_red holds the largest value in the class, 0x7f08066f, which is 2131230720 plus
     * 1647, or 2131232367.
     */
    public static final int yuan_xing_red = 0x7f08066f;
    
    /**
     * The only constructor is private, so the class cannot be instantiated and its fields are read
     * statically.
     */
    private R$drawable() {}
}
