package com.mivolia.groundtruth;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131296257;
        public static int tagline = 2131296429;
        public static int unlock_title = 2131296434;
        public static int unlock_subtitle = 2131296433;
        public static int unlock_wrong = 2131296435;
        public static int pin_enter = 2131296376;
        public static int pin_delete = 2131296375;
        public static int pin_clear = 2131296374;
        public static int pin_submit = 2131296377;
        public static int setup_title = 2131296421;
        public static int setup_body = 2131296410;
        public static int setup_pin = 2131296416;
        public static int setup_pin_confirm = 2131296417;
        public static int setup_save = 2131296419;
        public static int setup_short = 2131296420;
        public static int setup_same = 2131296418;
        public static int setup_mismatch = 2131296415;
        public static int setup_emergency_hint = 2131296413;
        public static int setup_emergency_confirm = 2131296412;
        public static int setup_emergency = 2131296411;
        public static int setup_emergency_mismatch = 2131296414;
        public static int nav_capture = 2131296367;
        public static int nav_places = 2131296368;
        public static int nav_settings = 2131296369;
        public static int ok = 2131296373;
        public static int cancel = 2131296266;
        public static int delete = 2131296306;
        public static int back = 2131296258;
        public static int new_capture = 2131296371;
        public static int capture_title = 2131296288;
        public static int capture_photos = 2131296275;
        public static int capture_photo = 2131296274;
        public static int capture_add_photo = 2131296267;
        public static int capture_remove_photo = 2131296282;
        public static int capture_tag = 2131296285;
        public static int capture_tag_hint = 2131296286;
        public static int capture_place = 2131296280;
        public static int capture_place_hint = 2131296281;
        public static int capture_pin_on = 2131296279;
        public static int capture_pin_got = 2131296276;
        public static int capture_pin_miss = 2131296277;
        public static int capture_pin_off = 2131296278;
        public static int capture_location_allow = 2131296268;
        public static int capture_notes = 2131296272;
        public static int capture_notes_hint = 2131296273;
        public static int capture_time = 2131296287;
        public static int capture_save = 2131296283;
        public static int capture_saved = 2131296284;
        public static int capture_need_tag = 2131296271;
        public static int capture_need_place = 2131296270;
        public static int capture_need_photo = 2131296269;
        public static int compare_title = 2131296303;
        public static int compare_open = 2131296300;
        public static int compare_last = 2131296293;
        public static int compare_this = 2131296302;
        public static int compare_no_pin = 2131296297;
        public static int compare_notes_same = 2131296299;
        public static int compare_notes_changed = 2131296298;
        public static int compare_new_photos = 2131296296;
        public static int compare_missing_photos = 2131296294;
        public static int compare_added_lines = 2131296292;
        public static int compare_removed_lines = 2131296301;
        public static int compare_need_two = 2131296295;
        public static int places_title = 2131296383;
        public static int places_empty = 2131296379;
        public static int places_empty_search = 2131296380;
        public static int places_search = 2131296382;
        public static int places_no_pin = 2131296381;
        public static int place_detail = 2131296378;
        public static int visit_count = 2131296436;
        public static int places_visits = 2131296384;
        public static int settings_title = 2131296402;
        public static int settings_paid_title = 2131296401;
        public static int settings_paid_body = 2131296400;
        public static int company = 2131296291;
        public static int settings_location_title = 2131296399;
        public static int settings_location_body = 2131296395;
        public static int settings_location_status_on = 2131296398;
        public static int settings_location_status_off = 2131296397;
        public static int settings_location_request = 2131296396;
        public static int settings_export_title = 2131296394;
        public static int settings_export_body = 2131296391;
        public static int settings_export = 2131296390;
        public static int settings_export_ok = 2131296393;
        public static int settings_export_fail = 2131296392;
        public static int settings_wipe_title = 2131296408;
        public static int settings_wipe_body = 2131296405;
        public static int settings_wipe = 2131296404;
        public static int settings_wipe_word = 2131296409;
        public static int settings_wipe_confirm = 2131296406;
        public static int settings_wipe_go = 2131296407;
        public static int settings_about_title = 2131296389;
        public static int settings_about_body = 2131296388;
        public static int support_email = 2131296426;
        public static int settings_version = 2131296403;

        private string() {}
    }

    public static final class color {
        public static int ink = 2130837508;
        public static int sage = 2130837512;
        public static int paper = 2130837511;

        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher_round = 2131230721;
        public static int ic_launcher = 2131230720;

        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2130968583;
        public static int ic_launcher = 2130968582;

        private drawable() {}
    }

    public static final class xml {
        public static int file_paths = 2131492866;
        public static int backup_rules = 2131492864;
        public static int data_extraction_rules = 2131492865;
        public static int network_security_config = 2131492867;

        private xml() {}
    }

    public static final class style {
        public static int Theme_GroundTruth = 2131361802;

        private style() {}
    }
}
