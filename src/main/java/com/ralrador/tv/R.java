package com.ralrador.tv;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_fundo = 0x7f030009;

        private color() {}
    }

    public static final class drawable {
        public static int firetv_icon_019 = 0x7f050051;
        public static int firetv_launcher_018 = 0x7f050052;
        public static int ic_launcher_foreground = 0x7f050053;
        public static int tv_icon = 0x7f050060;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0b0000;

        private mipmap() {}
    }
}
