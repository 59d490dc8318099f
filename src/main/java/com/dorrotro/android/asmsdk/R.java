package com.dorrotro.android.asmsdk;

public final class R {
	public static final class drawable {
		public static final int fido_icon_banner = 2131165319;
		public static final int login_background = 2131165354;
		public static final int btn_lock = 2131165291;
		public static final int btn_show_hide = 2131165292;
	}

	public static final class layout {
		public static final int expand_slider = 2131361868;
		public static final int asm_core_conf_transaction;

		static {
			asm_core_conf_transaction = 2131361856;
		}
	}

	public static final class color {
		public static final int text_green = 2131034311;
		public static final int trans = 2131034316;
		public static final int blue = 2131034145;
		public static final int text_black = 2131034308;
		public static final int light_gray = 2131034213;
		public static final int brown = 2131034152;
		public static final int yellow = 2131034323;
		public static final int grey = 2131034205;
		public static final int red = 2131034254;
		public static final int text_dark_grey = 2131034309;
		public static final int mid_gray = 2131034228;
		public static final int black = 2131034144;
		public static final int orange = 2131034231;
		public static final int text_highlighted = 2131034313;
		public static final int dark_grey = 2131034183;
		public static final int light_black = 2131034211;
		public static final int light_blue = 2131034212;
		public static final int about_text_light_gray = 2131034136;
		public static final int text_grey = 2131034312;
		public static final int dark_blue = 2131034182;
		public static final int half_grey = 2131034206;
		public static final int white = 2131034321;
	}

	public static final class id {
		public static final int transaction_content;
		public static final int headerLayout1 = 2131230851;
		public static final int id_confirm_btn;
		public static final int btn_layout2 = 2131230771;
		public static final int fidoIcon = 2131230838;
		public static final int client_icon = 2131230791;
		public static final int transaction_text;
		public static final int domainTxt = 2131230820;
		public static final int lyt_bottom = 2131230901;
		public static final int headerText = 2131230853;
		public static final int tapLayoutId = 2131231004;
		public static final int tv_change_amount;
		public static final int headerLayout2 = 2131230852;

		static {
			id_confirm_btn = 2131230860;
			transaction_content = 2131231040;
			transaction_text = 2131231041;
			tv_change_amount = 2131231044;
		}
	}

	public static final class string {
		public static final int not_responding = 2131624230;
		public static final int warning = 2131624366;
		public static final int triangle_point_right = 2131624332;
		public static final int triangle_point_down = 2131624331;
		public static final int please_wait = 2131624240;
		public static final int wrong_finger_error_title = 2131624390;
		public static final int wrong_finger_error_msg = 2131624389;
		public static final int app_name = 2131623971;
		public static final int ok = 2131624234;
		public static final int clear_data = 2131624012;
		public static final int wrong_finger_error_confirm_text = 2131624388;
		public static final int wait = 2131624365;
		public static final int close_app = 2131624015;
		public static final int fatal_error = 2131624178;
		public static final int slide_txt = 2131624320;
		public static final int manage_data = 2131624216;
		public static final int select_user_title = 2131624317;
		public static final int price = 2131624274;
		public static final int click_to_authorize = 2131624014;
		public static final int change_payment_amount = 2131623975;
		public static final int confirm_clear_data = 2131624034;
		public static final int msg_toomanyattempts = 2131624229;
	}
}
