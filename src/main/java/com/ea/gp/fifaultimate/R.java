package com.ea.gp.fifaultimate;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int cdv_background_color=0x7f05002f;
        public static int cdv_splashscreen_background=0x7f050030;
        public static int colorAccent=0x7f050031;
        public static int colorPrimary=0x7f050032;
        public static int colorPrimaryDark=0x7f050033;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_action_next_item=0x7f07006e;
        public static int ic_action_previous_item=0x7f07006f;
        public static int ic_action_remove=0x7f070070;
        public static int ic_cdv_splashscreen=0x7f070077;
        public static int pn_icon=0x7f070086;
    }
    public static final class integer {
        private integer() {}
        public static int google_play_services_version=0x7f090005;
        public static int is_tablet=0x7f090006;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher=0x7f0c0000;
        public static int ic_launcher_background=0x7f0c0001;
        public static int ic_launcher_foreground=0x7f0c0002;
        public static int ic_launcher_round=0x7f0c0003;
    }
    public static final class string {
        private string() {}
        public static int activity_name=0x7f0e001b;
        public static int app_name=0x7f0e001d;
        public static int default_web_client_id=0x7f0e0038;
        public static int firebase_database_url=0x7f0e003d;
        public static int gcm_defaultSenderId=0x7f0e003e;
        public static int google_api_key=0x7f0e003f;
        public static int google_app_id=0x7f0e0040;
        public static int google_crash_reporting_api_key=0x7f0e0041;
        public static int google_storage_bucket=0x7f0e0042;
        public static int launcher_name=0x7f0e0043;
        public static int mtx_reporting_enabled=0x7f0e0044;
        public static int mtx_verification_enabled=0x7f0e0045;
        public static int nimble_configuration=0x7f0e0046;
        public static int nimble_default_channel_name=0x7f0e0047;
        public static int nimble_sdk_version=0x7f0e0048;
        public static int project_id=0x7f0e0049;
        public static int pushtng_auth_api_key=0x7f0e004a;
        public static int pushtng_auth_api_secret=0x7f0e004b;
    }
    public static final class style {
        private style() {}
        public static int AppTheme=0x7f0f0005;
        public static int Theme_App_SplashScreen=0x7f0f0101;
        public static int Theme_Cordova_App_DayNight=0x7f0f0118;
    }
    public static final class xml {
        private xml() {}
        public static int cdv_core_file_provider_paths=0x7f110000;
        public static int config=0x7f110002;
        public static int global_tracker=0x7f110003;
    }
}
