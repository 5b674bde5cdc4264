package ch.dordario.apgconnect;

public final class R {
    public static final class attr {
        
        public static final int circleCrop = 0x7f010127;
        
        public static final int imageAspectRatio = 0x7f010126;
        
        public static final int imageAspectRatioAdjust = 0x7f010125;
        
        public static final int buttonSize = 0x7f010174;
        
        public static final int colorScheme = 0x7f010175;
        
        public static final int scopeUris = 0x7f010176;
    }
    public static final class color {
        
        public static final int common_google_signin_btn_text_dark = 0x7f0c00a2;
        
        public static final int common_google_signin_btn_text_dark_default = 0x7f0c003a;
        
        public static final int common_google_signin_btn_text_dark_disabled = 0x7f0c003b;
        
        public static final int common_google_signin_btn_text_dark_focused = 0x7f0c003c;
        
        public static final int common_google_signin_btn_text_dark_pressed = 0x7f0c003d;
        
        public static final int common_google_signin_btn_text_light = 0x7f0c00a3;
        
        public static final int common_google_signin_btn_text_light_default = 0x7f0c003e;
        
        public static final int common_google_signin_btn_text_light_disabled = 0x7f0c003f;
        
        public static final int common_google_signin_btn_text_light_focused = 0x7f0c0040;
        
        public static final int common_google_signin_btn_text_light_pressed = 0x7f0c0041;
        
        public static final int common_google_signin_btn_tint = 0x7f0c00a4;
    }
    public static final class drawable {
        
        public static final int common_full_open_on_phone = 0x7f0200ca;
        
        public static final int common_google_signin_btn_icon_dark = 0x7f0200cb;
        
        public static final int common_google_signin_btn_icon_dark_focused = 0x7f0200cc;
        
        public static final int common_google_signin_btn_icon_dark_normal = 0x7f0200cd;
        
        public static final int common_google_signin_btn_icon_dark_normal_background = 0x7f0200ce;
        
        public static final int common_google_signin_btn_icon_disabled = 0x7f0200cf;
        
        public static final int common_google_signin_btn_icon_light = 0x7f0200d0;
        
        public static final int common_google_signin_btn_icon_light_focused = 0x7f0200d1;
        
        public static final int common_google_signin_btn_icon_light_normal = 0x7f0200d2;
        
        public static final int common_google_signin_btn_icon_light_normal_background = 0x7f0200d3;
        
        public static final int common_google_signin_btn_text_dark = 0x7f0200d4;
        
        public static final int common_google_signin_btn_text_dark_focused = 0x7f0200d5;
        
        public static final int common_google_signin_btn_text_dark_normal = 0x7f0200d6;
        
        public static final int common_google_signin_btn_text_dark_normal_background = 0x7f0200d7;
        
        public static final int common_google_signin_btn_text_disabled = 0x7f0200d8;
        
        public static final int common_google_signin_btn_text_light = 0x7f0200d9;
        
        public static final int common_google_signin_btn_text_light_focused = 0x7f0200da;
        
        public static final int common_google_signin_btn_text_light_normal = 0x7f0200db;
        
        public static final int common_google_signin_btn_text_light_normal_background = 0x7f0200dc;
        
        public static final int googleg_disabled_color_18 = 0x7f0200ea;
        
        public static final int googleg_standard_color_18 = 0x7f0200eb;
    }
    public static final class id {
        
        public static final int adjust_height = 0x7f0e00c7;
        
        public static final int adjust_width = 0x7f0e00c8;
        
        public static final int auto = 0x7f0e00e1;
        
        public static final int dark = 0x7f0e00b5;
        
        public static final int icon_only = 0x7f0e00de;
        
        public static final int light = 0x7f0e00b6;
        
        public static final int none = 0x7f0e0093;
        
        public static final int standard = 0x7f0e00df;
        
        public static final int wide = 0x7f0e00e0;
    }
    public static final class integer {
        
        public static final int google_play_services_version = 0x7f0b0005;
    }
    public static final class string {
        
        public static final int common_google_play_services_enable_button = 0x7f070051;
        
        public static final int common_google_play_services_enable_text = 0x7f070052;
        
        public static final int common_google_play_services_enable_title = 0x7f070053;
        
        public static final int common_google_play_services_install_button = 0x7f070054;
        
        public static final int common_google_play_services_install_text = 0x7f070055;
        
        public static final int common_google_play_services_install_title = 0x7f070056;
        
        public static final int common_google_play_services_notification_ticker = 0x7f070057;
        
        public static final int common_google_play_services_unknown_issue = 0x7f070058;
        
        public static final int common_google_play_services_unsupported_text = 0x7f070059;
        
        public static final int common_google_play_services_update_button = 0x7f07005a;
        
        public static final int common_google_play_services_update_text = 0x7f07005b;
        
        public static final int common_google_play_services_update_title = 0x7f07005c;
        
        public static final int common_google_play_services_updating_text = 0x7f07005d;
        
        public static final int common_google_play_services_wear_update_text = 0x7f07005e;
        
        public static final int common_open_on_phone = 0x7f07005f;
        
        public static final int common_signin_button_text = 0x7f070060;
        
        public static final int common_signin_button_text_long = 0x7f070061;
    }
    public static final class styleable {
        
        public static final int[] LoadingImageView = { 0x7f010125, 0x7f010126, 0x7f010127 };
        
        public static final int LoadingImageView_circleCrop = 2;
        
        public static final int LoadingImageView_imageAspectRatio = 1;
        
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        
        public static final int[] SignInButton = { 0x7f010174, 0x7f010175, 0x7f010176 };
        
        public static final int SignInButton_buttonSize = 0;
        
        public static final int SignInButton_colorScheme = 1;
        
        public static final int SignInButton_scopeUris = 2;
    }
}
