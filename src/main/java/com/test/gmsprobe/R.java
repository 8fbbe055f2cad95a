package com.test.gmsprobe;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7F0A0000;
    }

    public static final class style {
        private style() {}
        public static int Theme_PKProbe = 0x7F0B0005;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7F080000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_bg = 0x7F040015;
        public static int ic_launcher_fg = 0x7F040016;
    }
}
