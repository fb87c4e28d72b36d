package com.dalnetec.isptv;

public final class R {
    private R() {}

    public static final class drawable {
        public static int banner = 2131034113;
        public static int curve_overlay = 2131034114;
        public static int ic_launcher = 2131034202;
        public static int ic_launcher_green = 2131034203;
        public static int ic_launcher_light = 2131034204;
        public static int logologin = 2131034205;
        private drawable() {}
    }

    public static final class font {
        public static int lato_bold = 2131099648;
        public static int lato_regular = 2131099649;
        private font() {}
    }

    public static final class layout {
        public static int player_view_texture = 2131296285;
        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131427329;
        public static int demo_expired_message = 2131427343;
        public static int demo_expired_title = 2131427344;
        public static int device_unlinked_message = 2131427345;
        public static int device_unlinked_title = 2131427346;
        public static int exit_cancel = 2131427348;
        public static int exit_confirm = 2131427349;
        public static int exit_message = 2131427350;
        public static int exit_title = 2131427351;
        public static int live_badge = 2131427406;
        public static int loading = 2131427407;
        public static int panel_api_key = 2131427467;
        public static int panel_url = 2131427468;
        public static int retry = 2131427471;
        public static int skip_intro = 2131427473;
        public static int update_available_title = 2131427483;
        private string() {}
    }

    public static final class style {
        public static int Theme_CanalISP = 2131492911;
        public static int Theme_CanalISP_Splash = 2131492912;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131623936;
        private xml() {}
    }
}
