package com.bradevan.app;

public final class R {
    private R() {}

    public static final class id {
        public static int movement_title = 2131034183;
        public static int movement_status = 2131034181;
        public static int movement_progress = 2131034178;
        public static int movement_compact_elapsed = 2131034169;
        public static int movement_compact_pause = 2131034170;
        public static int movement_compact_stop = 2131034172;
        public static int movement_compact_stats = 2131034171;
        public static int movement_elapsed = 2131034174;
        public static int movement_distance = 2131034173;
        public static int movement_speed = 2131034180;
        public static int movement_progress_label = 2131034179;
        public static int movement_pause = 2131034175;
        public static int movement_pause_icon = 2131034176;
        public static int movement_pause_text = 2131034177;
        public static int movement_stop = 2131034182;

        private id() {}
    }

    public static final class layout {
        public static int notification_movement_small = 2131165190;
        public static int notification_movement_big = 2131165189;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131361793;
        public static int movement_elapsed_label = 2131361823;
        public static int movement_distance_label = 2131361822;
        public static int movement_speed_label = 2131361825;
        public static int movement_pause_label = 2131361824;
        public static int movement_stop_label = 2131361826;
        public static int explore_flower_bud_number = 2131361820;
        public static int explore_seconds = 2131361821;
        public static int explore_auto_seconds = 2131361819;
        public static int overlay_speed_value = 2131361828;
        public static int overlay_opacity_label = 2131361827;

        private string() {}
    }

    public static final class drawable {
        public static int bloom_launcher_background = 2130968576;
        public static int bloom_launcher_foreground = 2130968577;
        public static int ic_movement_play = 2130968608;
        public static int ic_movement_pause = 2130968607;
        public static int ic_movement_stop = 2130968609;
        public static int ic_status = 2130968611;
        public static int ic_settings = 2130968610;
        public static int ic_close = 2130968606;
        public static int notification_pause_bg = 2130968622;
        public static int notification_stop_bg = 2130968623;
        public static int notification_metrics_bg = 2130968620;
        public static int gps_badge = 2130968599;
        public static int pikmin_icon_blurred = 2130968628;
        public static int pikmin_icon_original = 2130968629;

        private drawable() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131558400;

        private xml() {}
    }

    public static final class raw {
        public static int stop_bell = 2131296256;
        public static int stop_chime = 2131296257;
        public static int stop_soft = 2131296258;

        private raw() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 2131427328;

        private style() {}
    }
}
