package androidx.core;

public final class R {
    private R() {
    }

    public static final class id {
        public static int accessibility_custom_action_0 = 2131034112;
        public static int accessibility_custom_action_1 = 2131034113;
        public static int accessibility_custom_action_2 = 2131034114;
        public static int accessibility_custom_action_3 = 2131034115;
        public static int accessibility_custom_action_4 = 2131034116;
        public static int accessibility_custom_action_5 = 2131034117;
        public static int accessibility_custom_action_6 = 2131034118;
        public static int accessibility_custom_action_7 = 2131034119;
        public static int accessibility_custom_action_8 = 2131034120;
        public static int accessibility_custom_action_9 = 2131034121;
        public static int accessibility_custom_action_10 = 2131034122;
        public static int accessibility_custom_action_11 = 2131034123;
        public static int accessibility_custom_action_12 = 2131034124;
        public static int accessibility_custom_action_13 = 2131034125;
        public static int accessibility_custom_action_14 = 2131034126;
        public static int accessibility_custom_action_15 = 2131034127;
        public static int accessibility_custom_action_16 = 2131034128;
        public static int accessibility_custom_action_17 = 2131034129;
        public static int accessibility_custom_action_18 = 2131034130;
        public static int accessibility_custom_action_19 = 2131034131;
        public static int accessibility_custom_action_20 = 2131034132;
        public static int accessibility_custom_action_21 = 2131034133;
        public static int accessibility_custom_action_22 = 2131034134;
        public static int accessibility_custom_action_23 = 2131034135;
        public static int accessibility_custom_action_24 = 2131034136;
        public static int accessibility_custom_action_25 = 2131034137;
        public static int accessibility_custom_action_26 = 2131034138;
        public static int accessibility_custom_action_27 = 2131034139;
        public static int accessibility_custom_action_28 = 2131034140;
        public static int accessibility_custom_action_29 = 2131034141;
        public static int accessibility_custom_action_30 = 2131034142;
        public static int accessibility_custom_action_31 = 2131034143;

        private id() {
        }
    }
}
