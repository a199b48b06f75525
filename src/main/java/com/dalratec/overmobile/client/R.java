package com.dalratec.overmobile.client;

public final class R {
    private R() {
    }

    public static final class string {
        public static int accessibility_description = 2131361792;
        public static int accessibility_label = 2131361793;
        public static int notification_channel = 2131361880;
        public static int notification_stop = 2131361881;
        public static int notification_text = 2131361882;
        public static int notification_title = 2131361883;
        public static int remote_keyboard_label = 2131361886;
        public static int remote_keyboard_notice = 2131361887;
        public static int remote_keyboard_switch = 2131361888;

        private string() {
        }
    }

    public static final class xml {
        public static int overview_remote_input_service = 2131558400;
        public static int overview_remote_keyboard = 2131558401;

        private xml() {
        }
    }
}
