package io.github.weltaria.messagecenter;

public final class R {
    private R() {}

    public static final class color {
        public static int dialog_accent = 2130837506;
        public static int dialog_muted = 2130837507;
        public static int dialog_surface = 2130837508;
        public static int dialog_text = 2130837509;
        public static int widget_accent = 2130837512;
        public static int widget_bg = 2130837513;
        public static int widget_muted = 2130837514;
        public static int widget_text = 2130837515;
        private color() {}
    }

    public static final class dimen {
        public static int dialog_radius = 2130903047;
        private dimen() {}
    }

    public static final class drawable {
        public static int chat_bg_aurora = 2130968576;
        public static int chat_bg_bokeh = 2130968577;
        public static int chat_bg_dusk = 2130968578;
        public static int chat_bg_forest = 2130968579;
        public static int chat_bg_ocean = 2130968580;
        public static int chat_bg_stars = 2130968581;
        public static int dialog_background = 2130968582;
        public static int ic_add = 2130968583;
        public static int ic_app = 2130968584;
        public static int ic_archive = 2130968585;
        public static int ic_arrive = 2130968586;
        public static int ic_back = 2130968587;
        public static int ic_bell = 2130968588;
        public static int ic_block = 2130968589;
        public static int ic_call = 2130968590;
        public static int ic_camera = 2130968591;
        public static int ic_chat = 2130968592;
        public static int ic_close = 2130968593;
        public static int ic_contact = 2130968594;
        public static int ic_copy = 2130968595;
        public static int ic_delete = 2130968596;
        public static int ic_done_all = 2130968597;
        public static int ic_eye = 2130968598;
        public static int ic_file = 2130968599;
        public static int ic_fullscreen = 2130968600;
        public static int ic_gallery = 2130968601;
        public static int ic_info = 2130968602;
        public static int ic_launcher_background = 2130968603;
        public static int ic_launcher_foreground = 2130968604;
        public static int ic_mic = 2130968605;
        public static int ic_more = 2130968606;
        public static int ic_notes = 2130968607;
        public static int ic_notification = 2130968608;
        public static int ic_open = 2130968609;
        public static int ic_palette = 2130968610;
        public static int ic_pause = 2130968611;
        public static int ic_people = 2130968612;
        public static int ic_person = 2130968613;
        public static int ic_pin = 2130968614;
        public static int ic_place = 2130968615;
        public static int ic_play = 2130968616;
        public static int ic_refresh = 2130968617;
        public static int ic_search = 2130968618;
        public static int ic_send = 2130968619;
        public static int ic_settings = 2130968620;
        public static int ic_star = 2130968621;
        public static int ic_stop = 2130968622;
        public static int ic_ticks = 2130968623;
        public static int ic_volume_off = 2130968624;
        public static int ic_volume_on = 2130968625;
        public static int widget_background = 2130968638;
        private drawable() {}
    }

    public static final class id {
        public static int avatar0 = 2131034151;
        public static int avatar1 = 2131034152;
        public static int avatar2 = 2131034153;
        public static int avatar3 = 2131034154;
        public static int chat_row = 2131034156;
        public static int chat_time = 2131034157;
        public static int name0 = 2131034167;
        public static int name1 = 2131034168;
        public static int name2 = 2131034169;
        public static int name3 = 2131034170;
        public static int preview0 = 2131034175;
        public static int preview1 = 2131034176;
        public static int preview2 = 2131034177;
        public static int preview3 = 2131034178;
        public static int row0 = 2131034181;
        public static int row1 = 2131034182;
        public static int row2 = 2131034183;
        public static int row3 = 2131034184;
        public static int tile_state = 2131034200;
        public static int time0 = 2131034202;
        public static int time1 = 2131034203;
        public static int time2 = 2131034204;
        public static int time3 = 2131034205;
        public static int time_label = 2131034206;
        public static int widget_empty = 2131034209;
        public static int widget_new = 2131034210;
        public static int widget_root = 2131034211;
        public static int widget_title = 2131034212;
        private id() {}
    }

    public static final class layout {
        public static int widget_messages = 2131165191;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        private mipmap() {}
    }

    public static final class style {
        public static int AppDialog = 2131361792;
        public static int AppDialogButton = 2131361793;
        public static int AppTheme = 2131361794;
        private style() {}
    }

    public static final class xml {
        public static int automotive_app_desc = 2131492864;
        public static int shortcuts = 2131492865;
        public static int widget_info = 2131492866;
        private xml() {}
    }
}
