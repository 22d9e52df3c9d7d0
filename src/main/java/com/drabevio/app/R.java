package com.drabevio.app;

/**
 * Resource IDs for the app's resources.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f040008;
        public static int ic_launcher_background = 0x7f040007;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
    }

    public static final class style {
        private style() {}
        public static int Theme_Drabevio = 0x7f0a000a;
    }

    public static final class color {
        private color() {}
        public static int cw_primary = 0x7f020005;
        public static int cw_primary_dark = 0x7f020006;
        public static int cw_bg = 0x7f020004;
        public static int ic_launcher_background = 0x7f020007;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0c0000;
        public static int network_security_config = 0x7f0c0001;
    }
}
