package com.dalratec.overmobile;

public final class R {
    private R() {
    }

    public static final class bool {
        public static int overview_light_system_bars = 2130837504;

        private bool() {
        }
    }

    public static final class color {
        public static int overview_window_background = 2130903046;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131034122;
        public static int ic_launcher_foreground = 2131034123;
        public static int ic_ov_arrow_back = 2131034124;
        public static int ic_ov_arrow_forward = 2131034125;
        public static int ic_ov_close = 2131034126;
        public static int ic_ov_expand = 2131034127;
        public static int ic_ov_help = 2131034128;
        public static int ic_ov_keyboard = 2131034129;
        public static int ic_ov_monitor = 2131034130;
        public static int ic_ov_mouse_left = 2131034131;
        public static int ic_ov_mouse_right = 2131034132;
        public static int ic_ov_phone = 2131034133;
        public static int ic_ov_power = 2131034134;
        public static int ic_ov_search = 2131034135;
        public static int ic_ov_send = 2131034136;
        public static int ic_overview_brand = 2131034137;
        public static int ic_ov_chevron_left = 2131034138;
        public static int ic_ov_refresh = 2131034139;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131296256;
        public static int ic_launcher_round = 2131296257;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131361797;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Overmobile = 2131427337;

        private style() {
        }
    }
}
