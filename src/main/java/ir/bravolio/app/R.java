package ir.bravolio.app;

public final class R {
    private R() {
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {
        }
    }

    public static final class id {
        public static int contentContainer = 0x7f080070;
        public static int navigationBarScrim = 0x7f080116;
        public static int offlinePanel = 0x7f080126;
        public static int offlineRetryButton = 0x7f080127;
        public static int offlineSpinner = 0x7f080128;
        public static int offlineStatus = 0x7f080129;
        public static int offlineTitle = 0x7f08012a;
        public static int rootContent = 0x7f080156;
        public static int splashPanel = 0x7f08017d;
        public static int statusBarScrim = 0x7f08018d;
        public static int webView = 0x7f0801cf;

        private id() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int cannot_open_link = 0x7f100033;
        public static int clipboard_copied = 0x7f100038;
        public static int clipboard_copy_failed = 0x7f100039;
        public static int download_failed = 0x7f10004c;
        public static int download_ready_body = 0x7f10004d;
        public static int download_ready_title = 0x7f10004e;
        public static int download_saved = 0x7f10004f;
        public static int download_share_hint = 0x7f100050;
        public static int download_share_title = 0x7f100051;
        public static int download_started = 0x7f100052;
        public static int file_chooser_title = 0x7f100059;
        public static int gcm_defaultSenderId = 0x7f10005a;
        public static int google_api_key = 0x7f10005b;
        public static int google_app_id = 0x7f10005c;
        public static int google_crash_reporting_api_key = 0x7f10005d;
        public static int google_storage_bucket = 0x7f10005e;
        public static int notification_channel_description = 0x7f1000be;
        public static int notification_channel_name = 0x7f1000bf;
        public static int offline_checking = 0x7f1000c8;
        public static int offline_message = 0x7f1000c9;
        public static int offline_retry = 0x7f1000ca;
        public static int offline_title = 0x7f1000cb;
        public static int permission_continue = 0x7f1000d1;
        public static int permission_not_now = 0x7f1000d2;
        public static int permission_notifications_message = 0x7f1000d3;
        public static int permission_notifications_title = 0x7f1000d4;
        public static int permission_storage_message = 0x7f1000d5;
        public static int permission_storage_title = 0x7f1000d6;
        public static int project_id = 0x7f1000d7;
        public static int splash_loading = 0x7f1000de;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Bravolio = 0x7f110227;

        private style() {
        }
    }

    public static final class color {
        public static int brand_on_primary = 0x7f050021;
        public static int brand_primary = 0x7f050022;
        public static int brand_primary_dark = 0x7f050023;
        public static int ic_launcher_background = 0x7f05006d;
        public static int notification_accent = 0x7f0502fc;
        public static int offline_background = 0x7f0502ff;
        public static int offline_message = 0x7f050300;
        public static int offline_title = 0x7f050301;
        public static int splash_background = 0x7f050310;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f0700a5;
        public static int ic_stat_notification = 0x7f0700ae;
        public static int progress_horizontal = 0x7f0700f8;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f130000;
        public static int network_security_config = 0x7f130001;

        private xml() {
        }
    }
}
