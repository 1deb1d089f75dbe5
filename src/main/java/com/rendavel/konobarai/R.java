package com.rendavel.konobarai;

public final class R {
    private R() {}

    public static final class anim {
        public static int fade_in_scale = 2130771996;
        private anim() {}
    }

    public static final class color {
        public static int black = 2131034145;
        public static int colorAccent = 2131034158;
        public static int colorBackground = 2131034159;
        public static int colorPrimary = 2131034160;
        public static int colorPrimaryDark = 2131034161;
        public static int colorSurface = 2131034162;
        public static int gradientEnd = 2131034220;
        public static int gradientStart = 2131034221;
        public static int ic_launcher_background = 2131034224;
        public static int konobarai_primary = 2131034225;
        public static int konobarai_secondary = 2131034226;
        public static int splash_background = 2131034867;
        public static int white = 2131034876;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165343;
        public static int ic_notification = 2131165351;
        public static int konobarai_logo = 2131165353;
        public static int splash_background = 2131165426;
        private drawable() {}
    }

    public static final class id {
        public static int splash_logo = 2131231090;
        public static int webView = 2131231168;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_splash = 2131427357;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
        private mipmap() {}
    }

    public static final class raw {
        public static int notification_sound = 2131689473;
        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int default_notification_channel_description = 2131755066;
        public static int default_notification_channel_id = 2131755067;
        public static int default_notification_channel_name = 2131755068;
        public static int gcm_defaultSenderId = 2131755075;
        public static int google_api_key = 2131755076;
        public static int google_app_id = 2131755077;
        public static int google_crash_reporting_api_key = 2131755078;
        public static int google_storage_bucket = 2131755079;
        public static int project_id = 2131755188;
        private string() {}
    }

    public static final class style {
        public static int Theme_Konobarai = 2131821095;
        public static int Theme_Konobarai_Splash = 2131821096;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        private xml() {}
    }
}
