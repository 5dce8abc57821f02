package androidx.wear.watchface.complications;

public final class R {

    private R() {}

    public static final class attr {
        private attr() {}

        public static int bottom = 2130903114;
        public static int center_x = 2130903130;
        public static int center_y = 2130903131;
        public static int complicationType = 2130903158;
        public static int left = 2130903264;
        public static int marginBottom = 2130903283;
        public static int marginLeft = 2130903284;
        public static int marginRight = 2130903285;
        public static int marginTop = 2130903286;
        public static int right = 2130903341;
        public static int size_x = 2130903363;
        public static int size_y = 2130903364;
        public static int top = 2130903429;
    }

    public static final class styleable {
        private styleable() {}

        public static int[] ComplicationSlotBounds = {
                2130903114,
                2130903130,
                2130903131,
                2130903158,
                2130903264,
                2130903283,
                2130903284,
                2130903285,
                2130903286,
                2130903341,
                2130903363,
                2130903364,
                2130903429,
        };

        public static int ComplicationSlotBounds_bottom = 0;
        public static int ComplicationSlotBounds_center_x = 1;
        public static int ComplicationSlotBounds_center_y = 2;
        public static int ComplicationSlotBounds_complicationType = 3;
        public static int ComplicationSlotBounds_left = 4;
        public static int ComplicationSlotBounds_marginBottom = 5;
        public static int ComplicationSlotBounds_marginLeft = 6;
        public static int ComplicationSlotBounds_marginRight = 7;
        public static int ComplicationSlotBounds_marginTop = 8;
        public static int ComplicationSlotBounds_right = 9;
        public static int ComplicationSlotBounds_size_x = 10;
        public static int ComplicationSlotBounds_size_y = 11;
        public static int ComplicationSlotBounds_top = 12;
    }
}
