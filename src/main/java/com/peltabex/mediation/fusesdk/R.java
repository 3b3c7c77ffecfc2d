package com.peltabex.mediation.fusesdk;

/**
 * Wrapper for resources.
 */
public final class R {
    public static final class style {
        public static final int com_peltabex_mediation_Theme_Translucent = 0x7f0a017f;
    }

    public static final class string {
        public static final int app_name = 0x7f08003b;
        public static final int common_google_play_services_unknown_issue = 0x7f08002a;
    }

    public static final class integer {
        public static final int google_play_services_version = 0x7f0e0003;
    }

    public static final class id {
        public static final int button = 0x7f0d003a;
        public static final int center = 0x7f0d003d;
        public static final int none = 0x7f0d0018;
        public static final int normal = 0x7f0d0014;
        public static final int radio = 0x7f0d0060;
        public static final int standard = 0x7f0d003b;
        public static final int text = 0x7f0d000e;
        public static final int text2 = 0x7f0d000f;
        public static final int wrap_content = 0x7f0d0027;
    }
}
