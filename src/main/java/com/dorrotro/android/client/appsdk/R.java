package com.dorrotro.android.client.appsdk;

public final class R {
    public static final class raw {
        public static final int injectedappsdk = 2131558401;
        public static final int webappsdk = 2131558409;
        public static final int webnnlsdk = 2131558410;
    }

    public static final class layout {
        public static final int client_picker = 2131361858;
        public static final int client_picker_row = 2131361859;
        public static final int expand_slider = 2131361868;
    }


    public static final class id {
        public static final int clientChooseListView = 2131230790;
        public static final int btn_layout2 = 2131230771;
        public static final int client_icon = 2131230791;
        public static final int domainTxt = 2131230820;
        public static final int fidoIcon = 2131230838;
        public static final int headerLayout1 = 2131230851;
        public static final int headerLayout2 = 2131230852;
        public static final int headerText = 2131230853;
        public static final int lytHeader = 2131230900;
        public static final int rowTextView = 2131230946;
        public static final int tvHeader = 2131231042;
    }

    public static final class string {
        public static final int app_name = 2131623971;
        public static final int close_app = 2131624015;
        public static final int fatal_error = 2131624178;
        public static final int not_responding = 2131624230;
        public static final int ok = 2131624234;
        public static final int please_wait = 2131624240;
        public static final int select_fido_client = 2131624316;
        public static final int slide_txt = 2131624320;
        public static final int triangle_point_down = 2131624331;
        public static final int triangle_point_right = 2131624332;
        public static final int unknown = 2131624362;
        public static final int wait = 2131624365;
        public static final int warning = 2131624366;
    }

    public static final class drawable {
        public static final int btn_lock = 2131165291;
        public static final int btn_show_hide = 2131165292;
        public static final int fido_icon_banner = 2131165319;
    }
    
    public static final class color {
        public static final int about_text_light_gray = 2131034136;
        public static final int black = 2131034144;
        public static final int blue = 2131034145;
        public static final int brown = 2131034152;
        public static final int dark_blue = 2131034182;
        public static final int dark_grey = 2131034183;
        public static final int grey = 2131034205;
        public static final int half_grey = 2131034206;
        public static final int light_black = 2131034211;
        public static final int light_blue = 2131034212;
        public static final int light_gray = 2131034213;
        public static final int mid_gray = 2131034228;
        public static final int orange = 2131034231;
        public static final int red = 2131034254;
        public static final int text_black = 2131034308;
        public static final int text_dark_grey = 2131034309;
        public static final int text_green = 2131034311;
        public static final int text_grey = 2131034312;
        public static final int text_highlighted = 2131034313;
        public static final int trans = 2131034316;
        public static final int white = 2131034321;
        public static final int yellow = 2131034323;
    }
}
