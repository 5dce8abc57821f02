package com.sollano.wear;

public final class R {

    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 2131623967;

        public static int complication_label = 2131623993;

        public static int crown_shortcut_label = 2131623999;

        public static int crown_shortcut_description = 2131623998;

        public static int tile_label = 2131624007;

        public static int tile_description = 2131624006;
    }

    public static final class color {
        private color() {}

        public static int bg = 2131034146;

        public static int surface = 2131034221;

        public static int border = 2131034147;

        public static int accent = 2131034136;

        public static int accent2 = 2131034137;

        public static int text_primary = 2131034228;

        public static int muted = 2131034203;

        public static int glucose_critical_high = 2131034182;
        public static int glucose_high = 2131034184;
        public static int glucose_low = 2131034185;
        public static int glucose_severe_low = 2131034188;
        public static int glucose_elevated = 2131034183;
        public static int glucose_normal = 2131034186;
        public static int glucose_on_fill = 2131034187;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_ahead_watch_logo = 2131165359;
    }

    public static final class xml {
        private xml() {}

        public static int crown_shortcut_accessibility = 2131820544;
    }
}
