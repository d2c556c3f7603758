package com.calledor.arpt;

public final class R {
    private R() {}
    public static final class drawable {
        public static int ic_pill_loc = 0x7f020000;
        public static int ic_pill_radio = 0x7f020001;
        public static int ic_pill_repeater = 0x7f020002;
        private drawable() {}
    }
    public static final class raw {
        public static int isrg_root_x1 = 0x7f040000;
        private raw() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_foreground = 0x7f030001;
        private mipmap() {}
    }
    public static final class color {
        public static int ic_launcher_background = 0x7f070000;
        private color() {}
    }
    public static final class style {
        public static int Theme_Arpt = 0x7f060000;
        private style() {}
    }
    public static final class string {
        public static int app_name = 0x7f050000;
        public static int app_subtitle = 0x7f050001;
        public static int service_title = 0x7f050003;
        public static int service_channel = 0x7f050002;
        private string() {}
    }
}
