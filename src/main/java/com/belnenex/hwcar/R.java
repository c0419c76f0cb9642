package com.belnenex.hwcar;

/**
 * 统一管理App所有资源
 * 资源命名前缀 bg_ :背景
 * btn_ :按钮
 * ic_ :图片
 * iv_ :imageview
 * rl_ :relativelayout
 * ll_ :linearlayout
 * rv_ : recyclerview
 */

public final class R {
  private R() {}

  public static final class color {
    public static final int black=2131034145;
    public static final int c19_ffffff=2131034155;
    public static final int c33_ffffff=2131034156;
    public static final int c4C_666666=2131034157;
    public static final int c99_ffffff=2131034158;
    public static final int c_0183FF=2131034159;
    public static final int c_1c1c1e=2131034160;
    public static final int c_232323=2131034161;
    public static final int c_3A3A3B=2131034162;
    public static final int c_FFAC25=2131034163;
    public static final int c_b2000000=2131034164;
    public static final int colorAccent=2131034169;
    public static final int color_text_remote_mode=2131034172;
    public static final int purple_200=2131034867;
    public static final int purple_500=2131034868;
    public static final int purple_700=2131034869;
    public static final int teal_200=2131034884;
    public static final int teal_700=2131034885;
    public static final int transparent=2131034889;
    public static final int white=2131034891;
    private color() {}
  }

  public static final class dimen {
    public static final int size_100dp=2131100415;
    public static final int size_108dp=2131100416;
    public static final int size_10dp=2131100417;
    public static final int size_128dp=2131100419;
    public static final int size_12dp=2131100420;
    public static final int size_13dp=2131100421;
    public static final int size_14dp=2131100422;
    public static final int size_16dp=2131100423;
    public static final int size_220dp=2131100425;
    public static final int size_240dp=2131100426;
    public static final int size_24dp=2131100427;
    public static final int size_266dp=2131100428;
    public static final int size_26dp=2131100429;
    public static final int size_28dp=2131100430;
    public static final int size_30dp=2131100431;
    public static final int size_32dp=2131100432;
    public static final int size_36dp=2131100433;
    public static final int size_40dp=2131100434;
    public static final int size_44dp=2131100435;
    public static final int size_4dp=2131100436;
    public static final int size_50dp=2131100437;
    public static final int size_64dp=2131100439;
    public static final int size_paint_tool_btn_size=2131100441;
    public static final int size_paint_tool_padding_vertical=2131100442;
    public static final int size_paint_tool_size=2131100443;
    public static final int size_paint_tool_tv_size=2131100444;
    private dimen() {}
  }

  public static final class drawable {
    public static final int bg_disconnect_btn=2131165306;
    public static final int bg_main_add_device=2131165307;
    public static final int bg_main_button=2131165308;
    public static final int bg_main_func=2131165309;
    public static final int bg_mirror_tool=2131165310;
    public static final int bg_pop_device_menu=2131165311;
    public static final int bg_privacy_dialog=2131165312;
    public static final int bg_remote_edittext=2131165313;
    public static final int bg_remote_et_cursor=2131165314;
    public static final int bg_remote_mode=2131165315;
    public static final int bg_remote_mode_focused=2131165316;
    public static final int bg_remote_touchpad=2131165317;
    public static final int bg_rotate_radar=2131165318;
    public static final int bg_round_btn=2131165319;
    public static final int bg_round_btn_focused=2131165320;
    public static final int bg_toast=2131165321;
    public static final int bg_vol_down=2131165323;
    public static final int bg_vol_down_focused=2131165324;
    public static final int bg_vol_up=2131165325;
    public static final int bg_vol_up_focused=2131165326;
    public static final int ic_back_nor=2131165370;
    public static final int ic_checkbox=2131165372;
    public static final int ic_ckbox_normal=2131165373;
    public static final int ic_ckbox_selected=2131165374;
    public static final int ic_device_connecting=2131165378;
    public static final int ic_device_info=2131165379;
    public static final int ic_device_more=2131165380;
    public static final int ic_launcher_background=2131165384;
    public static final int ic_launcher_foreground=2131165385;
    public static final int ic_main_add=2131165389;
    public static final int ic_main_cast=2131165390;
    public static final int ic_main_remote=2131165391;
    public static final int ic_menu_con_rx=2131165392;
    public static final int ic_mirror=2131165393;
    public static final int ic_more_nor=2131165396;
    public static final int ic_radar=2131165401;
    public static final int ic_radar_bg=2131165402;
    public static final int ic_remote_app=2131165403;
    public static final int ic_remote_back=2131165404;
    public static final int ic_remote_down=2131165405;
    public static final int ic_remote_earphone=2131165406;
    public static final int ic_remote_home=2131165407;
    public static final int ic_remote_keyboard=2131165408;
    public static final int ic_remote_left=2131165409;
    public static final int ic_remote_menu=2131165410;
    public static final int ic_remote_mute=2131165411;
    public static final int ic_remote_pic_far=2131165412;
    public static final int ic_remote_pic_near=2131165413;
    public static final int ic_remote_pic_standard=2131165414;
    public static final int ic_remote_picmode=2131165415;
    public static final int ic_remote_power=2131165416;
    public static final int ic_remote_right=2131165417;
    public static final int ic_remote_up=2131165418;
    public static final int ic_remote_vol_down=2131165419;
    public static final int ic_remote_vol_up=2131165420;
    public static final int ic_settings_next=2131165422;
    public static final int ic_thumb=2131165423;
    public static final int ic_track=2131165424;
    public static final int ic_track_focused=2131165425;
    public static final int ic_track_normal=2131165426;
    public static final int ic_tvmirror_exit=2131165427;
    public static final int ic_tvmirror_expand=2131165428;
    public static final int ic_tvmirror_min=2131165429;
    public static final int ic_warning_cycle=2131165430;
    public static final int icon=2131165431;
    private drawable() {}
  }

  public static final class id {
    public static final int btn_back_pro=2131230824;
    public static final int btn_home_pro=2131230825;
    public static final int btn_main_mirror_car2phone_entry=2131230826;
    public static final int btn_main_mirror_phone2car_entry=2131230827;
    public static final int btn_main_remote_entry=2131230828;
    public static final int btn_main_stop_cast=2131230829;
    public static final int btn_menu_disconnect=2131230830;
    public static final int btn_mirror_exit=2131230831;
    public static final int btn_mirror_menu=2131230832;
    public static final int btn_mirror_min=2131230833;
    public static final int btn_remote_back=2131230834;
    public static final int btn_remote_home=2131230835;
    public static final int btn_remote_keyboard=2131230836;
    public static final int btn_remote_menu=2131230837;
    public static final int btn_remote_picmode=2131230838;
    public static final int btn_remote_power=2131230839;
    public static final int btn_remote_vol_down=2131230840;
    public static final int btn_remote_vol_mute=2131230841;
    public static final int btn_remote_vol_up=2131230842;
    public static final int btn_restore_mirror_tool=2131230843;
    public static final int btn_settings_about=2131230844;
    public static final int btn_toolbar_back=2131230845;
    public static final int btn_toolbar_more=2131230846;
    public static final int csl_main_container=2131230887;
    public static final int csl_pop_menu=2131230888;
    public static final int dialog_privacy_no=2131230906;
    public static final int diglog_privacy_yes=2131230907;
    public static final int belnenex_rl_tv_mirror=2131230956;
    public static final int belnenex_sv_preview=2131230957;
    public static final int et_dialog_input=2131230961;
    public static final int et_edit_name=2131230962;
    public static final int et_remote_keyboard=2131230963;
    public static final int fl_seekbar_container=2131230979;
    public static final int gl_seekbar_bottom=2131230988;
    public static final int iv_device_info=2131231016;
    public static final int iv_item_program=2131231017;
    public static final int iv_search_radar=2131231019;
    public static final int ll_keyboard=2131231033;
    public static final int ll_pop_device_menu=2131231034;
    public static final int ll_right_panel=2131231035;
    public static final int ll_settings_device_manage=2131231036;
    public static final int ll_settings_general=2131231037;
    public static final int ll_settings_nfc=2131231038;
    public static final int ll_settings_remote=2131231039;
    public static final int ll_tools=2131231040;
    public static final int menu_media_route=2131231071;
    public static final int paintView=2131231134;
    public static final int pb_device=2131231144;
    public static final int pb_remote_app=2131231145;
    public static final int rcv_devices=2131231158;
    public static final int rcv_wifip2p_devices=2131231159;
    public static final int rl_device_search_list=2131231167;
    public static final int rl_device_search_radar=2131231168;
    public static final int rl_main_add_device=2131231169;
    public static final int rl_main_mirror_car2phone=2131231170;
    public static final int rl_main_mirror_phone2car=2131231171;
    public static final int rl_main_remote=2131231172;
    public static final int rl_pop_menu_connected_rx=2131231174;
    public static final int rl_remote_touchpad=2131231175;
    public static final int rl_settings_about=2131231176;
    public static final int rl_settings_device_name=2131231177;
    public static final int rl_settings_device_owned=2131231178;
    public static final int rl_settings_guide=2131231179;
    public static final int rl_settings_mouse_speed=2131231180;
    public static final int rl_settings_nfc=2131231181;
    public static final int rl_settings_remote_lockscreen=2131231182;
    public static final int rl_settings_remote_vibration=2131231183;
    public static final int rv_remote_app=2131231186;
    public static final int sb_cast_volume=2131231191;
    public static final int switch_settings_nfc=2131231267;
    public static final int switch_settings_remote_lockscreen=2131231268;
    public static final int switch_settings_remote_vibration=2131231269;
    public static final int tabout=2131231271;
    public static final int toolbar_device_search=2131231312;
    public static final int toolbar_main=2131231313;
    public static final int toolbar_remote=2131231314;
    public static final int toolbar_remote_rate_setting=2131231315;
    public static final int toolbar_settings=2131231316;
    public static final int tv_about_app_name=2131231328;
    public static final int tv_about_copyright=2131231329;
    public static final int tv_about_belnenex=2131231330;
    public static final int tv_about_point=2131231331;
    public static final int tv_about_update=2131231332;
    public static final int tv_copy_name=2131231333;
    public static final int tv_device_name=2131231334;
    public static final int tv_device_search_available=2131231335;
    public static final int tv_device_search_tips=2131231336;
    public static final int tv_device_state=2131231337;
    public static final int tv_dialog_privacy_msg=2131231338;
    public static final int tv_dialog_privacy_title=2131231339;
    public static final int tv_edit_hint=2131231340;
    public static final int tv_edit_title=2131231341;
    public static final int tv_item_program=2131231342;
    public static final int tv_main_device_entry=2131231343;
    public static final int tv_main_mirror_car2phone_warning=2131231344;
    public static final int tv_main_mirror_control_content=2131231345;
    public static final int tv_main_mirror_phone2car_warning=2131231346;
    public static final int tv_main_remote_warning=2131231347;
    public static final int tv_menu_connected_rx=2131231348;
    public static final int tv_menu_rx_alternative=2131231349;
    public static final int tv_menu_search_more=2131231350;
    public static final int tv_pic_mode=2131231351;
    public static final int tv_settings_device_manage=2131231352;
    public static final int tv_settings_general=2131231353;
    public static final int tv_settings_my_name=2131231354;
    public static final int tv_settings_nfc=2131231355;
    public static final int tv_settings_remote=2131231356;
    public static final int tv_settings_remote_rate=2131231357;
    public static final int tv_toast_message=2131231358;
    public static final int tv_toolbar_title=2131231359;
    public static final int tv_version=2131231363;
    public static final int vg_about_top=2131231370;
    public static final int vg_edit_toolbar=2131231371;
    public static final int vg_main_mirroring=2131231372;
    public static final int vg_main_pop_device_menu=2131231373;
    public static final int vg_remote_app_top=2131231374;
    public static final int view_divider=2131231377;
    private id() {}
  }

  public static final class layout {
    public static final int activity_about=2131427356;
    public static final int activity_edit_name=2131427357;
    public static final int activity_main=2131427358;
    public static final int activity_mirror_note_v2=2131427359;
    public static final int activity_remote_app=2131427360;
    public static final int activity_remote_control=2131427361;
    public static final int activity_remote_rate_setting=2131427362;
    public static final int activity_searching_device=2131427363;
    public static final int activity_settings=2131427364;
    public static final int dialog_input=2131427382;
    public static final int dialog_privacy_popup=2131427383;
    public static final int belnenex_toolbar=2131427388;
    public static final int item_device=2131427389;
    public static final int item_program=2131427390;
    public static final int layout_mirroring=2131427391;
    public static final int layout_pop_devices_menu=2131427392;
    public static final int layout_touchpad_keyboard=2131427393;
    public static final int paint_tools=2131427461;
    public static final int window_toast=2131427471;
    private layout() {}
  }

  public static final class menu {
    public static final int mediamenu=2131558400;
    private menu() {}
  }

  public static final class mipmap {
    public static final int ic_launcher=2131623936;
    public static final int ic_launcher_round=2131623937;
    private mipmap() {}
  }

  public static final class string {
    public static final int about_titile=2131755035;
    public static final int about_update_already_newest=2131755036;
    public static final int about_update_found_title=2131755037;
    public static final int about_update_new_version_found=2131755038;
    public static final int about_update_titile=2131755039;
    public static final int app_name=2131755041;
    public static final int connect_fail_tip=2131755053;
    public static final int connect_fail_tip_nfc=2131755054;
    public static final int copyright_ch=2131755055;
    public static final int copyright_en=2131755056;
    public static final int cur_version=2131755057;
    public static final int device_disconnect=2131755058;
    public static final int device_menu_search_more=2131755059;
    public static final int device_search_activity_title=2131755060;
    public static final int device_search_available=2131755061;
    public static final int device_search_more=2131755062;
    public static final int device_search_not_connected=2131755063;
    public static final int device_search_tips=2131755064;
    public static final int device_search_title=2131755065;
    public static final int belnenex_exception_title=2131755069;
    public static final int input_empty=2131755078;
    public static final int location_permission_desc=2131755080;
    public static final int main_add_device=2131755096;
    public static final int main_give_a_go=2131755097;
    public static final int main_input_pwd=2131755098;
    public static final int main_mirror_car2phone=2131755099;
    public static final int main_mirror_car2phone_descp=2131755100;
    public static final int main_mirror_phone2car=2131755101;
    public static final int main_mirror_phone2car_descp=2131755102;
    public static final int main_mirror_stop=2131755103;
    public static final int main_mirroring=2131755104;
    public static final int main_remote=2131755105;
    public static final int main_remote_descp=2131755106;
    public static final int main_warning=2131755107;
    public static final int menu_present_to=2131755130;
    public static final int mirror_exit=2131755131;
    public static final int mirror_max=2131755132;
    public static final int mirror_min=2131755133;
    public static final int name_is_null_warning=2131755196;
    public static final int outapp=2131755198;
    public static final int p2p_need_wifi=2131755199;
    public static final int permission_instruction=2131755205;
    public static final int remote_mode_far=2131755206;
    public static final int remote_mode_keyboard=2131755207;
    public static final int remote_mode_mouse=2131755208;
    public static final int remote_mode_near=2131755209;
    public static final int remote_mode_standard=2131755210;
    public static final int remote_touchpad_tip=2131755211;
    public static final int settings=2131755216;
    public static final int settings_about=2131755217;
    public static final int settings_device_manage=2131755218;
    public static final int settings_device_name=2131755219;
    public static final int settings_device_owned=2131755220;
    public static final int settings_edit_name_hint=2131755221;
    public static final int settings_edit_name_hint1=2131755222;
    public static final int settings_edit_name_hint2=2131755223;
    public static final int settings_edit_name_title=2131755224;
    public static final int settings_general=2131755225;
    public static final int settings_guide=2131755226;
    public static final int settings_nfc_switch=2131755227;
    public static final int settings_remote=2131755228;
    public static final int settings_remote_keyboard=2131755229;
    public static final int settings_remote_lockscreen=2131755230;
    public static final int settings_remote_mouse=2131755231;
    public static final int settings_remote_speed=2131755232;
    public static final int settings_remote_speed_fast=2131755233;
    public static final int settings_remote_speed_normal=2131755234;
    public static final int settings_remote_speed_slow=2131755235;
    public static final int settings_remote_vibration_feedback=2131755236;
    public static final int tv_disconnect_mirror=2131755242;
    public static final int tv_nfc_agree=2131755243;
    public static final int tv_nfc_not_use=2131755244;
    public static final int tv_privacy_agreement=2131755245;
    public static final int tv_user_privacy_title=2131755246;
    private string() {}
  }

  public static final class style {
    public static final int AlertDialogCustom=2131820546;
    public static final int ButtonBlue=2131820826;
    public static final int MainFunc=2131820833;
    public static final int MirrorToolButton=2131820854;
    public static final int MyButton=2131820855;
    public static final int PrivacyDialog=2131820872;
    public static final int RemoteRoundButton=2131820873;
    public static final int Switch=2131820950;
    public static final int TextContent=2131821076;
    public static final int TextMirrorTool=2131821077;
    public static final int TextSettingsContent=2131821078;
    public static final int TextSettingsTitle=2131821079;
    public static final int TextTitle=2131821080;
    public static final int TextWarning=2131821081;
    public static final int ThemeProFile_App=2131821297;
    public static final int Theme_AppCompat_Light_NoActionBar_FullScreen=2131821103;
    public static final int Theme_BelneNexCarForHW=2131821111;
    public static final int ViewgroupSettingsSection=2131821300;
    private style() {}
  }

  public static final class xml {
    public static final int backup_rules=2131951616;
    public static final int data_extraction_rules=2131951617;
    public static final int file_paths=2131951618;
    private xml() {}
  }
}
