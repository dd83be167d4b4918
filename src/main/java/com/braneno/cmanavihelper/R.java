package com.braneno.cmanavihelper;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int black = 0x7f050021;
        public static int ic_launcher_background = 0x7f050060;
        public static int purple_200 = 0x7f0503a4;
        public static int purple_500 = 0x7f0503a5;
        public static int purple_700 = 0x7f0503a6;
        public static int teal_200 = 0x7f0503b3;
        public static int teal_700 = 0x7f0503b4;
        public static int white = 0x7f0503b7;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f070093;
        public static int ic_launcher_foreground = 0x7f070094;
    }

    public static final class id {
        private id() {}
        public static int swEnable = 0x7f0801bd;
        public static int tvError = 0x7f0801f2;
        public static int tvFix = 0x7f0801f3;
        public static int tvHdop = 0x7f0801f4;
        public static int tvHeading = 0x7f0801f5;
        public static int tvLat = 0x7f0801f6;
        public static int tvLon = 0x7f0801f7;
        public static int tvPdop = 0x7f0801f8;
        public static int tvRequests = 0x7f0801f9;
        public static int tvSats = 0x7f0801fa;
        public static int tvSpeed = 0x7f0801fb;
        public static int tvStatus = 0x7f0801fc;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_background = 0x7f0d0001;
        public static int ic_launcher_foreground = 0x7f0d0002;
        public static int ic_launcher_round = 0x7f0d0003;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001c;
    }

    public static final class style {
        private style() {}
        public static int Theme_CMANaviHelper = 0x7f100265;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
    }
}
