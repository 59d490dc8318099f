package com.dorrotro.android.client.appsdk.uaf;

public final class R {
    public static final class raw {
        public static final int injectedappsdk = 0x7f0d0001;
        public static final int webappsdk = 0x7f0d0009;
        public static final int webnnlsdk = 0x7f0d000a;
    }

    public static final class layout {
        public static final int client_picker = 0x7f0a0042;
        public static final int client_picker_row = 0x7f0a0043;
        public static final int expand_slider = 0x7f0a004c;
    }

    public static final class id {
        public static final int btn_layout2 = 0x7f080033;
        public static final int clientChooseListView = 0x7f080046;
        public static final int client_icon = 0x7f080047;
        public static final int domainTxt = 0x7f080064;
        public static final int fidoIcon = 0x7f080076;
        public static final int headerLayout1 = 0x7f080083;
        public static final int headerLayout2 = 0x7f080084;
        public static final int headerText = 0x7f080085;
        public static final int lytHeader = 0x7f0800b4;
        public static final int rowTextView = 0x7f0800e2;
        public static final int tvHeader = 0x7f080142;
    }

    public static final class drawable {
        public static final int btn_lock = 0x7f07006b;
        public static final int btn_show_hide = 0x7f07006c;
        public static final int fido_icon_banner = 0x7f070087;
    }

    public static final class string {
        public static final int app_name = 0x7f0e0023;
        public static final int close_app = 0x7f0e004f;
        public static final int fatal_error = 0x7f0e00f2;
        public static final int not_responding = 0x7f0e0126;
        public static final int ok = 0x7f0e012a;
        public static final int please_wait = 0x7f0e0130;
        public static final int select_fido_client = 0x7f0e017c;
        public static final int slide_txt = 0x7f0e0180;
        public static final int triangle_point_down = 0x7f0e018b;
        public static final int triangle_point_right = 0x7f0e018c;
        public static final int unknown = 0x7f0e01aa;
        public static final int wait = 0x7f0e01ad;
        public static final int warning = 0x7f0e01ae;
    }

    public static final class color {
        public static final int about_text_light_gray = 0x7f050018;
        public static final int black = 0x7f050020;
        public static final int blue = 0x7f050021;
        public static final int brown = 0x7f050028;
        public static final int dark_blue = 0x7f050046;
        public static final int dark_grey = 0x7f050047;
        public static final int grey = 0x7f05005d;
        public static final int half_grey = 0x7f05005e;
        public static final int light_black = 0x7f050063;
        public static final int light_blue = 0x7f050064;
        public static final int light_gray = 0x7f050065;
        public static final int mid_gray = 0x7f050074;
        public static final int orange = 0x7f050077;
        public static final int red = 0x7f05008e;
        public static final int text_black = 0x7f0500c4;
        public static final int text_dark_grey = 0x7f0500c5;
        public static final int text_green = 0x7f0500c7;
        public static final int text_grey = 0x7f0500c8;
        public static final int text_highlighted = 0x7f0500c9;
        public static final int trans = 0x7f0500cc;
        public static final int white = 0x7f0500d1;
        public static final int yellow = 0x7f0500d3;
    }
}
