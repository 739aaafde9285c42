package com.ixsato.tv;

public final class R {
    private R() {}

    public static final class drawable {
        public static int tv_banner = 0x7f040015;
        public static int ic_launcher = 0x7f040006;
        public static int ic_stat = 0x7f040007;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f080001;

        private string() {}
    }

    public static final class style {
        public static int Theme_HalixTv = 0x7f09000a;

        private style() {}
    }
}
