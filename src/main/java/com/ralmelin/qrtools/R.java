package com.ralmelin.qrtools;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int brand_navy = 0x7f050021;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f07005f;
        public static int ic_launcher_foreground = 0x7f070060;
        public static int ic_launcher_monochrome = 0x7f070061;
        public static int ic_splash_logo = 0x7f070062;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001e;
    }

    public static final class style {
        private style() {}
        public static int Theme_App = 0x7f0e00ff;
        public static int Theme_App_Starting = 0x7f0e0100;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f100000;
        public static int data_extraction_rules = 0x7f100001;
        public static int file_paths = 0x7f100002;
    }
}
