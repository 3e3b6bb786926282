package com.ralsarix.electronicmenu.tv;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static final int app_icon = 0x7f010000;
        public static final int tv_banner = 0x7f010001;

        private drawable() {
        }
    }

    public static final class style {
        public static final int AppTheme = 0x7f030000;

        private style() {
        }
    }

    public static final class string {
        public static final int app_name = 0x7f020000;
        public static final int bind_action = 0x7f020001;
        public static final int bind_code_error = 0x7f020002;
        public static final int bind_code_hint = 0x7f020003;
        public static final int bind_subtitle = 0x7f020004;
        public static final int bind_title = 0x7f020005;
        public static final int binding = 0x7f020006;
        public static final int binding_invalid = 0x7f020007;
        public static final int device_name = 0x7f020008;
        public static final int error_code_time = 0x7f020009;
        public static final int error_config_detail = 0x7f02000a;
        public static final int error_config_title = 0x7f02000b;
        public static final int error_http_detail = 0x7f02000c;
        public static final int error_http_title = 0x7f02000d;
        public static final int error_network_detail = 0x7f02000e;
        public static final int error_network_title = 0x7f02000f;
        public static final int error_render_detail = 0x7f020010;
        public static final int error_render_title = 0x7f020011;
        public static final int error_ssl_detail = 0x7f020012;
        public static final int error_ssl_title = 0x7f020013;
        public static final int loading_configuration = 0x7f020014;
        public static final int loading_menu = 0x7f020015;
        public static final int retry_now = 0x7f020016;
        public static final int retrying_configuration = 0x7f020017;
        public static final int retrying_menu = 0x7f020018;

        private string() {
        }
    }

    public static final class xml {
        public static final int network_security_config = 0x7f040000;

        private xml() {
        }
    }
}
