package com.rensalin.tv;

public final class R {
    private R() {}

    public static final class drawable {
        public static int banner = 0x7f050000;
        public static int icon = 0x7f050052;
        public static int logo = 0x7f050053;
        private drawable() {}
    }

    public static final class style {
        public static int Theme_RENSALIN = 0x7f0c002a;
        private style() {}
    }
}
