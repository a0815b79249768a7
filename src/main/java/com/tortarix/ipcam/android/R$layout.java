/*
 * Maps each layout resource name to a fixed int id, used with setContentView or a LayoutInflater
 * instead of a file name. Every field is a compile-time constant, so javac copies its value into
 * each class that reads it, and a class built against older values keeps them until it is
 * recompiled. Fields are listed by name and, in this class, their values also rise in that order,
 * though with gaps.
 */
package com.tortarix.ipcam.android;

/**
 * Declared final so no subclass can add members to this set of ids; it holds nothing but static
 * int constants.
 */
public final class R$layout {
    /**
     * Smallest id in the class, 2131558400. The next one, act_login at 2131558429, is 29 higher,
     * so ids here are not dense and no layout can be found by counting up from another.
     */
    public static final int __picker_picker_item_pager = 2131558400;
    public static final int act_login = 2131558429;
    public static final int activity_4g_service = 2131558430;
    public static final int activity_about = 2131558431;
    public static final int activity_add_type = 2131558432;
    public static final int activity_alarm_setting = 2131558433;
    public static final int activity_album = 2131558434;
    public static final int activity_ap_connect = 2131558435;
    public static final int activity_ap_connect_dialog = 2131558436;
    public static final int activity_ap_connect_set = 2131558437;
    public static final int activity_ap_mode_connect = 2131558438;
    /**
     * Ids jump from 2131558438 on the line above to 2131558441 here. The two skipped values belong
     * to no field in this class, so arithmetic on a neighbouring id would yield a value with no
     * constant behind it.
     */
    public static final int activity_big_image = 2131558441;
    public static final int activity_bluetooch_wifi_config = 2131558442;
    public static final int activity_chang_phone_number = 2131558443;
    public static final int activity_cloud_playback = 2131558444;
    public static final int activity_cloud_playback_265 = 2131558445;
    public static final int activity_cloud_record = 2131558446;
    public static final int activity_cloud_storage = 2131558447;
    public static final int activity_cloud_storage_pay_result = 2131558448;
    public static final int activity_cloud_video_paly = 2131558449;
    public static final int activity_device_share = 2131558450;
    public static final int activity_device_share_account = 2131558451;
    public static final int activity_device_share_qrcode = 2131558452;
    public static final int activity_doorbell_info = 2131558453;
    public static final int activity_doorbell_play_record = 2131558454;
    /**
     * activity_forget_pwd and the next field each sit two above their predecessor (2131558454 to
     * 2131558456, then 2131558458), another place where adjacent names do not have adjacent ids.
     */
    public static final int activity_forget_pwd = 2131558456;
    public static final int activity_maintain_device = 2131558458;
    public static final int activity_message_video_paly = 2131558459;
    public static final int activity_move_tracker = 2131558460;
    public static final int activity_multi_view = 2131558461;
    public static final int activity_my_friends = 2131558462;
    public static final int activity_nike_name = 2131558463;
    public static final int activity_online_customer_service = 2131558464;
    public static final int activity_open_wifi = 2131558465;
    public static final int activity_person_settings = 2131558466;
    public static final int activity_play_record = 2131558467;
    public static final int activity_pwd_change = 2131558468;
    public static final int activity_qr_scan = 2131558469;
    public static final int activity_qr_scanner = 2131558470;
    public static final int activity_qrcode_capture = 2131558471;
    public static final int activity_real_live01 = 2131558472;
    /**
     * The doubled underscore is part of the field name, so any reference has to spell it the same
     * way or it will not compile.
     */
    public static final int activity_recorde__plane = 2131558473;
    public static final int activity_select_day = 2131558476;
    public static final int activity_storage_setting = 2131558477;
    public static final int activity_system_info = 2131558478;
    public static final int activity_timeline_playback = 2131558480;
    public static final int activity_user_agreement = 2131558481;
    public static final int activity_video_paly = 2131558482;
    public static final int activity_volume_setting = 2131558483;
    public static final int activity_welfare_center = 2131558484;
    public static final int activity_wifi_config_one = 2131558485;
    public static final int activity_wifi_config_set = 2131558486;
    public static final int activity_wifi_config_tip = 2131558487;
    public static final int activity_wifi_config_tip2 = 2131558488;
    public static final int activity_wifi_config_tip_detail = 2131558489;
    public static final int activity_wifi_scan_qrcode = 2131558490;
    public static final int activity_wifi_setting = 2131558491;
    public static final int activity_ybell = 2131558492;
    public static final int add_host_activity = 2131558493;
    public static final int add_host_cam_item = 2131558494;
    /**
     * app_bar_main at 2131558554 is 60 above add_host_cam_item at 2131558494, the widest gap up to
     * this point.
     */
    public static final int app_bar_main = 2131558554;
    public static final int bottom_tab_bar = 2131558579;
    public static final int cloud_mesg_gridview_item = 2131558580;
    public static final int cloud_notify_pop_item = 2131558581;
    public static final int comm_calendar = 2131558582;
    public static final int common_calendar_gridview_item = 2131558583;
    public static final int common_setting_activity = 2131558584;
    public static final int content_album = 2131558586;
    public static final int content_frame = 2131558587;
    public static final int content_main = 2131558588;
    public static final int custom_date_picker = 2131558589;
    public static final int dialog_chang_pw_mesg = 2131558606;
    public static final int dialog_detail_pic = 2131558607;
    public static final int dialog_device_share_mesg = 2131558608;
    public static final int dialog_guide = 2131558611;
    public static final int dialog_input_something_mesg = 2131558612;
    public static final int dialog_mesg = 2131558613;
    public static final int dialog_mesg2 = 2131558614;
    public static final int dialog_mesg_single_button = 2131558615;
    public static final int dialog_process_mesg = 2131558616;
    public static final int dialog_sound_mesg = 2131558617;
    public static final int dialoglist_help1_mesg = 2131558618;
    public static final int dialoglist_help_mesg = 2131558619;
    public static final int doorbell_event_list00_activity = 2131558620;
    public static final int doorbell_setting_activity = 2131558621;
    public static final int download_confirm_dialog = 2131558622;
    public static final int event_list00_activity = 2131558624;
    public static final int feed_item_ad = 2131558635;
    public static final int floatwindow = 2131558636;
    public static final int fragment_album = 2131558637;
    public static final int fragment_album_photo = 2131558638;
    public static final int fragment_album_video = 2131558639;
    public static final int fragment_host_local = 2131558640;
    /**
     * The _en variant has its own id, 2131558641, one above fragment_host_local, so a caller that
     * wants one or the other must pass that constant itself.
     */
    public static final int fragment_host_local_en = 2131558641;
    public static final int fragment_p2p_notify = 2131558642;
    public static final int fragment_p2p_notify2 = 2131558643;
    public static final int fragment_person = 2131558644;
    public static final int host_list_item_big = 2131558693;
    public static final int host_list_item_new = 2131558694;
    public static final int host_setting00_activity = 2131558695;
    public static final int item_ablum_photo = 2131558700;
    public static final int item_ablum_photo_gv = 2131558701;
    public static final int item_add_device_tip = 2131558702;
    public static final int item_add_dingshi = 2131558703;
    public static final int item_album_video = 2131558704;
    public static final int item_city = 2131558705;
    public static final int item_city_swipe = 2131558706;
    public static final int item_cloud_message_play = 2131558707;
    public static final int item_cloud_playback_event = 2131558708;
    public static final int item_customer_service_device = 2131558709;
    public static final int item_list_help = 2131558710;
    public static final int item_multi_view = 2131558711;
    public static final int item_native_ad = 2131558712;
    /**
     * item_p2p_notify and its _horizontal form below are separate layouts with consecutive ids,
     * 2131558713 and 2131558714.
     */
    public static final int item_p2p_notify = 2131558713;
    public static final int item_p2p_notify_horizontal = 2131558714;
    public static final int item_plan_list = 2131558715;
    public static final int item_play_alarm = 2131558716;
    public static final int item_preset_photo_gv = 2131558717;
    public static final int item_recode_list1 = 2131558718;
    public static final int item_shared_user = 2131558719;
    public static final int item_timeline_playback_event = 2131558720;
    /**
     * Ids jump from 2131558720 to 2131558934 here, the largest gap in the class. Each guide layout
     * and its _en partner have adjacent ids, as with 2131558934 and 2131558935, but layout_guide4
     * has no _en partner, so code picking an English form has none for the fourth.
     */
    public static final int layout_guide1 = 2131558934;
    public static final int layout_guide1_en = 2131558935;
    public static final int layout_guide2 = 2131558936;
    public static final int layout_guide2_en = 2131558937;
    public static final int layout_guide3 = 2131558938;
    public static final int layout_guide3_en = 2131558939;
    public static final int layout_guide4 = 2131558940;
    public static final int list_style_activity = 2131558941;
    public static final int login_activity = 2131558944;
    /**
     * night_mode_activity at 2131559039 is 95 above login_activity at 2131558944. Like the later
     * jump from register_activity (2131559080) to select_sound_item (2131559204), this is a range
     * no field fills.
     */
    public static final int night_mode_activity = 2131559039;
    public static final int notification_custom_builder = 2131559042;
    public static final int pay_result = 2131559073;
    public static final int popwindowlayout = 2131559076;
    public static final int popwindowlayout_dev_tpye = 2131559077;
    public static final int progressdialog_mesg = 2131559078;
    public static final int record_mode_activity = 2131559079;
    public static final int register_activity = 2131559080;
    public static final int select_sound_item = 2131559204;
    public static final int select_timezoom_item = 2131559205;
    public static final int sensor_pop_item = 2131559206;
    public static final int splash = 2131559225;
    public static final int tab_item = 2131559230;
    public static final int timezoom_setting_activity = 2131559239;
    public static final int toast_mesg = 2131559241;
    public static final int tool_bar_view_title = 2131559242;
    public static final int vw_footer = 2131559251;
    public static final int vw_header = 2131559252;
    public static final int vw_xscrollview_layout = 2131559253;
    /**
     * Largest value in the class, 2131559254; every layout id here lies between this and
     * 2131558400.
     */
    public static final int wifi_list_item = 2131559254;

    /**
     * The private constructor stops any instance being created outside the class; every member is
     * static and is reached through the class name.
     */
    private R$layout() {
    }
}
