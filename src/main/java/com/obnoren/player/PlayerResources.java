/*
 * Integer resource ids for player strings: sleep-timer options and speech engine error messages.
 * Code refers to these constants instead of literal ids.
 */
package com.obnoren.player;

public final class PlayerResources {
    
    /**
     * Constants here must match the ids generated for the app's string resources.
     */
    public static final class StringIds {
        public static final int player_clock_opt_15 = 2131165565;

        public static final int player_clock_opt_30 = 2131165566;

        public static final int player_clock_opt_60 = 2131165567;

        public static final int player_clock_opt_90 = 2131165568;

        public static final int player_clock_opt_close = 2131165569;

        public static final int player_iflytek_msc_error_pause = 2131165570;

        public static final int player_iflytek_speech_error_init = 2131165571;

        public static final int player_iflytek_speech_error_unknown = 2131165572;
    }
}
