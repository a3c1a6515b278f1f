package com.nordenix.dressup.superhero;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int icon_animation = 2130771997;

        private anim() {
        }
    }

    public static final class color {
        public static int black = 2131099711;
        public static int white = 2131100569;

        private color() {
        }
    }

    public static final class dimen {
        public static int banner_height = 2131165309;
        public static int icon_height = 2131165468;
        public static int icon_width = 2131165469;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int dialog_background_shadow = 2131231024;
        public static int game1_icon = 2131231028;
        public static int game2_icon = 2131231029;
        public static int game3_icon = 2131231030;
        public static int iagree = 2131231033;
        public static int ic_launcher_background = 2131231044;
        public static int ic_launcher_foreground = 2131231045;
        public static int ic_stat_onesignal_default = 2131231056;
        public static int idonot = 2131231057;
        public static int privacyp = 2131231227;
        public static int ripple_effect = 2131231228;

        private drawable() {
        }
    }

    public static final class id {
        public static int additionalConsentDesc = 2131361866;
        public static int banner_ad = 2131361950;
        public static int consentDesc = 2131361993;
        public static int consentText = 2131361994;
        public static int gameIcon1 = 2131362099;
        public static int gameIcon2 = 2131362100;
        public static int game_over_panel = 2131362101;
        public static int iAgreeButton = 2131362115;
        public static int iDoNotAgreeButton = 2131362116;
        public static int privacyPolicyButton = 2131362301;
        public static int webview = 2131362474;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131558429;
        public static int child_friendly_consent_dialog = 2131558445;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_foreground = 2131755009;
        public static int ic_launcher_round = 2131755010;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131951704;
        public static int onesignal_notification_accent_color = 2131951924;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_LadybugDressUp2 = 2132017275;
        public static int Theme_LadybugDressUp2 = 2132017770;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132148224;
        public static int data_extraction_rules = 2132148225;

        private xml() {
        }
    }
}
