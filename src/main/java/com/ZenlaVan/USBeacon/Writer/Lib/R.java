package com.ZenlaVan.USBeacon.Writer.Lib;

public final class R {
    public R() {
    }

    public static final class anim {
        public static final int anim_bottom_in = 2130968576;
        public static final int anim_bottom_out = 2130968577;
        public static final int anim_left_out = 2130968578;
        public static final int anim_right_in = 2130968579;
        public static final int anim_up_in = 2130968580;
        public static final int anim_up_out = 2130968581;

        public anim() {
        }
    }
}
