package com.alsavo;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f04000f;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f06001b;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0a0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0b0001;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f0e0000;
    }
}
