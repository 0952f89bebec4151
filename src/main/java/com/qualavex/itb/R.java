package com.qualavex.itb;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int black = 2131034145;
        public static final int ic_launcher_background = 2131034207;
        public static final int purple_200 = 2131034684;
        public static final int purple_500 = 2131034685;
        public static final int purple_700 = 2131034686;
        public static final int statusBar_themes1 = 2131034694;
        public static final int statusBar_themes2 = 2131034695;
        public static final int teal_200 = 2131034702;
        public static final int teal_700 = 2131034703;
        public static final int white = 2131034709;

        private color() {
        }
    }

    public static final class drawable {
        public static final int _logo_first = 2131165190;
        public static final int logo_first = 2131165294;

        private drawable() {
        }
    }

    public static final class id {
        public static final int btn = 2131230818;
        public static final int btn1 = 2131230819;
        public static final int button = 2131230820;
        public static final int dialogTextView = 2131230874;
        public static final int imageView = 2131230938;
        public static final int textView = 2131231154;
        public static final int webView = 2131231193;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_app = 2131427356;
        public static final int activity_main = 2131427357;
        public static final int activity_test = 2131427358;
        public static final int dialog_view = 2131427375;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131558400;
        public static final int ic_launcher_foreground = 2131558401;
        public static final int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class raw {
        public static final int new_message = 2131689472;

        private raw() {
        }
    }

    public static final class string {
        public static final int app_name = 2131755036;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_ITB = 2131821044;

        private style() {
        }
    }

    public static final class xml {
        public static final int file_paths = 2131951616;

        private xml() {
        }
    }
}
