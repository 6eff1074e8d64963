package com.hg.cleanplay;

public final class R {

    private R() {}

    public static final class array {
        public static int area_clean_entries = 0x7f030000;
        public static int area_clean_values = 0x7f030001;
        public static int quality_lock_entries = 0x7f030002;
        public static int quality_lock_values = 0x7f030003;
        public static int speed_lock_entries = 0x7f030004;
        public static int speed_lock_values = 0x7f030005;

        private array() {}
    }

    public static final class color {
        public static int accent = 0x7f060019;
        public static int background = 0x7f06001e;
        public static int black = 0x7f060023;
        public static int primary = 0x7f060045;
        public static int primary_dark = 0x7f060046;
        public static int text_primary = 0x7f06005b;
        public static int text_secondary = 0x7f06005c;
        public static int white = 0x7f06005f;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_full = 0x7f080058;
        public static int ic_module_icon = 0x7f080059;

        private drawable() {}
    }

    public static final class id {
        public static int settings_container = 0x7f090095;
        public static int tag_clean_hidden = 0x7f0900a9;
        public static int tag_clean_hidden_alpha = 0x7f0900aa;
        public static int tag_corner_lp = 0x7f0900ab;
        public static int tag_dialog_shown = 0x7f0900ac;
        public static int tag_home_longpress = 0x7f0900ad;
        public static int tag_indep_hidden = 0x7f0900ae;
        public static int tag_mine_longpress = 0x7f0900af;
        public static int tag_periodic = 0x7f0900b3;
        public static int tag_share_inj = 0x7f0900b5;
        public static int tag_tab_hidden = 0x7f0900b7;

        private id() {}
    }

    public static final class layout {
        public static int activity_settings = 0x7f0c001c;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;
        public static int module_description = 0x7f0e001f;
        public static int module_entry_summary = 0x7f0e0020;
        public static int module_entry_title = 0x7f0e0021;
        public static int module_settings_title = 0x7f0e0022;
        public static int pref_ad_block_summary = 0x7f0e0024;
        public static int pref_ad_block_title = 0x7f0e0025;
        public static int pref_area_clean_enabled_summary = 0x7f0e0026;
        public static int pref_area_clean_enabled_title = 0x7f0e0027;
        public static int pref_area_clean_selection_summary = 0x7f0e0028;
        public static int pref_area_clean_selection_title = 0x7f0e0029;
        public static int pref_auto_play_history_summary = 0x7f0e002a;
        public static int pref_auto_play_history_title = 0x7f0e002b;
        public static int pref_auto_play_target_keyword_summary = 0x7f0e002c;
        public static int pref_auto_play_target_keyword_title = 0x7f0e002d;
        public static int pref_auto_skip_summary = 0x7f0e002e;
        public static int pref_auto_skip_title = 0x7f0e002f;
        public static int pref_bottom_episodes_alpha_summary = 0x7f0e0030;
        public static int pref_bottom_episodes_alpha_title = 0x7f0e0031;
        public static int pref_bottom_episodes_switch_summary = 0x7f0e0032;
        public static int pref_bottom_episodes_switch_title = 0x7f0e0033;
        public static int pref_bottom_info_alpha_summary = 0x7f0e0034;
        public static int pref_bottom_info_alpha_title = 0x7f0e0035;
        public static int pref_bottom_info_switch_summary = 0x7f0e0036;
        public static int pref_bottom_info_switch_title = 0x7f0e0037;
        public static int pref_bottom_progress_alpha_summary = 0x7f0e0038;
        public static int pref_bottom_progress_alpha_title = 0x7f0e0039;
        public static int pref_bottom_progress_switch_summary = 0x7f0e003a;
        public static int pref_bottom_progress_switch_title = 0x7f0e003b;
        public static int pref_category_ad_block = 0x7f0e003c;
        public static int pref_category_area_clean = 0x7f0e003d;
        public static int pref_category_clean_play = 0x7f0e003e;
        public static int pref_category_controls_hide = 0x7f0e003f;
        public static int pref_category_danmaku = 0x7f0e0040;
        public static int pref_category_entry = 0x7f0e0041;
        public static int pref_category_launch = 0x7f0e0042;
        public static int pref_category_log = 0x7f0e0043;
        public static int pref_category_quality_lock = 0x7f0e0044;
        public static int pref_category_speed_lock = 0x7f0e0045;
        public static int pref_category_status_bar = 0x7f0e0046;
        public static int pref_category_tab_hide = 0x7f0e0047;
        public static int pref_category_tools = 0x7f0e0048;
        public static int pref_category_vip = 0x7f0e0049;
        public static int pref_clean_play_enabled_summary = 0x7f0e004a;
        public static int pref_clean_play_enabled_title = 0x7f0e004b;
        public static int pref_danmaku_button_alpha_summary = 0x7f0e004c;
        public static int pref_danmaku_button_alpha_title = 0x7f0e004d;
        public static int pref_danmaku_button_switch_summary = 0x7f0e004e;
        public static int pref_danmaku_button_switch_title = 0x7f0e004f;
        public static int pref_disable_autoplay_summary = 0x7f0e0050;
        public static int pref_disable_autoplay_title = 0x7f0e0051;
        public static int pref_entry_corner_longpress_summary = 0x7f0e0052;
        public static int pref_entry_corner_longpress_title = 0x7f0e0053;
        public static int pref_entry_home_longpress_summary = 0x7f0e0054;
        public static int pref_entry_home_longpress_title = 0x7f0e0055;
        public static int pref_entry_mine_longpress_summary = 0x7f0e0056;
        public static int pref_entry_mine_longpress_title = 0x7f0e0057;
        public static int pref_entry_share_menu_summary = 0x7f0e0058;
        public static int pref_entry_share_menu_title = 0x7f0e0059;
        public static int pref_full_red_packet_alpha_summary = 0x7f0e005a;
        public static int pref_full_red_packet_alpha_title = 0x7f0e005b;
        public static int pref_full_red_packet_switch_summary = 0x7f0e005c;
        public static int pref_full_red_packet_switch_title = 0x7f0e005d;
        public static int pref_hide_status_bar_selection_summary = 0x7f0e005e;
        public static int pref_hide_status_bar_selection_title = 0x7f0e005f;
        public static int pref_hide_status_bar_summary = 0x7f0e0060;
        public static int pref_hide_status_bar_title = 0x7f0e0061;
        public static int pref_hide_tab_earn_summary = 0x7f0e0062;
        public static int pref_hide_tab_earn_title = 0x7f0e0063;
        public static int pref_hide_tab_home_summary = 0x7f0e0064;
        public static int pref_hide_tab_home_title = 0x7f0e0065;
        public static int pref_hide_tab_mall_summary = 0x7f0e0066;
        public static int pref_hide_tab_mall_title = 0x7f0e0067;
        public static int pref_hide_tab_mine_summary = 0x7f0e0068;
        public static int pref_hide_tab_mine_title = 0x7f0e0069;
        public static int pref_hide_tab_theater_summary = 0x7f0e006a;
        public static int pref_hide_tab_theater_title = 0x7f0e006b;
        public static int pref_home_clean_landscape_lock_alpha_summary = 0x7f0e006c;
        public static int pref_home_clean_landscape_lock_alpha_title = 0x7f0e006d;
        public static int pref_home_clean_landscape_lock_switch_summary = 0x7f0e006e;
        public static int pref_home_clean_landscape_lock_switch_title = 0x7f0e006f;
        public static int pref_home_clean_red_packet_alpha_summary = 0x7f0e0070;
        public static int pref_home_clean_red_packet_alpha_title = 0x7f0e0071;
        public static int pref_home_clean_red_packet_switch_summary = 0x7f0e0072;
        public static int pref_home_clean_red_packet_switch_title = 0x7f0e0073;
        public static int pref_keep_danmaku_summary = 0x7f0e0074;
        public static int pref_keep_danmaku_title = 0x7f0e0075;
        public static int pref_landscape_lock_alpha_summary = 0x7f0e0076;
        public static int pref_landscape_lock_alpha_title = 0x7f0e0077;
        public static int pref_landscape_lock_switch_summary = 0x7f0e0078;
        public static int pref_landscape_lock_switch_title = 0x7f0e0079;
        public static int pref_launch_theater_summary = 0x7f0e007a;
        public static int pref_launch_theater_title = 0x7f0e007b;
        public static int pref_log_file_summary = 0x7f0e007c;
        public static int pref_log_file_title = 0x7f0e007d;
        public static int pref_quality_lock_enabled_summary = 0x7f0e007e;
        public static int pref_quality_lock_enabled_title = 0x7f0e007f;
        public static int pref_quality_lock_selection_summary = 0x7f0e0080;
        public static int pref_quality_lock_selection_title = 0x7f0e0081;
        public static int pref_right_controls_alpha_summary = 0x7f0e0082;
        public static int pref_right_controls_alpha_title = 0x7f0e0083;
        public static int pref_right_controls_switch_summary = 0x7f0e0084;
        public static int pref_right_controls_switch_title = 0x7f0e0085;
        public static int pref_speed_lock_enabled_summary = 0x7f0e0086;
        public static int pref_speed_lock_enabled_title = 0x7f0e0087;
        public static int pref_speed_lock_selection_summary = 0x7f0e0088;
        public static int pref_speed_lock_selection_title = 0x7f0e0089;
        public static int pref_stop_app_summary = 0x7f0e008a;
        public static int pref_stop_app_title = 0x7f0e008b;
        public static int pref_tab_hide_hint = 0x7f0e008c;
        public static int pref_tab_hide_warning = 0x7f0e008d;
        public static int pref_top_controls_alpha_summary = 0x7f0e008e;
        public static int pref_top_controls_alpha_title = 0x7f0e008f;
        public static int pref_top_controls_switch_summary = 0x7f0e0090;
        public static int pref_top_controls_switch_title = 0x7f0e0091;
        public static int pref_transparent_unclickable_summary = 0x7f0e0092;
        public static int pref_transparent_unclickable_title = 0x7f0e0093;
        public static int pref_vip_unlock_summary = 0x7f0e0094;
        public static int pref_vip_unlock_title = 0x7f0e0095;

        private string() {}
    }

    public static final class style {
        public static int Theme_HongguoCleanPlay = 0x7f0f012a;

        private style() {}
    }

    public static final class xml {
        public static int pref_settings = 0x7f110000;

        private xml() {}
    }
}
