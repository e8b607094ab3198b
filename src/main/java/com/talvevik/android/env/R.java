package com.talvevik.android.env;

public final class R {
    public static final class attr {
        public static final int skin_enable = 2130772172;
        public static final int font_enable = 2130772173;
        public static final int zht_enable = 2130772174;
    }

    public static final class raw {
        public static final int loaderror = 2131034112;
        public static final int nodomain = 2131034115;
    }

    public static final class styleable {
        public static final int[] Decorate = {
                2130772172, 2130772173, 2130772174
        };
        public static final int Decorate_skin_enable = 0;
        public static final int Decorate_font_enable = 1;
        public static final int Decorate_zht_enable = 2;
    }
}
