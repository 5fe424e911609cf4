package kr.co.lanvomex.fieldsupport;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int app_icon = 0x7F040000;

        private drawable() {
        }
    }

    public static final class string {
        public static int gcm_defaultSenderId = 0x7F090013;
        public static int google_api_key = 0x7F090014;
        public static int google_app_id = 0x7F090015;
        public static int google_crash_reporting_api_key = 0x7F090016;
        public static int google_storage_bucket = 0x7F090017;
        public static int project_id = 0x7F090018;

        private string() {
        }
    }
}
