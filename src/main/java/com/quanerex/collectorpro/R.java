package com.quanerex.collectorpro;

public final class R {

    private R() {
    }

    public static final class color {
        public static int accent = 0x7f020000;
        public static int bg = 0x7f020003;
        public static int blue = 0x7f020004;
        public static int green = 0x7f020007;
        public static int muted = 0x7f020008;
        public static int panel = 0x7f02000b;
        public static int panel2 = 0x7f02000c;
        public static int text = 0x7f02000d;

        private color() {
        }
    }

    public static final class drawable {
        public static int card = 0x7f040000;
        public static int cpx_button = 0x7f040001;
        public static int cpx_carbon_tile = 0x7f040002;
        public static int cpx_card = 0x7f040003;
        public static int cpx_field = 0x7f040004;
        public static int cpx_primary = 0x7f040005;
        public static int cpx_racing_active = 0x7f040006;
        public static int cpx_racing_add = 0x7f040007;
        public static int cpx_racing_nav = 0x7f040008;
        public static int cpx_topbar = 0x7f040009;
        public static int field = 0x7f04000a;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0b0000;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f0d0000;

        private xml() {
        }
    }
}
