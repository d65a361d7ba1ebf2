package dev.localtype.keyboard;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int card = 2130837508;

        public static int kb_accent = 2130837509;

        public static int kb_accent_pressed = 2130837510;

        public static int kb_background = 2130837511;

        public static int kb_divider = 2130837512;

        public static int kb_hint = 2130837513;

        public static int kb_key = 2130837514;

        public static int kb_key_pressed = 2130837515;

        public static int kb_modifier = 2130837516;

        public static int kb_modifier_pressed = 2130837517;

        public static int kb_on_accent = 2130837518;

        public static int kb_on_key = 2130837519;

        public static int on_primary = 2130837522;

        public static int on_primary_container = 2130837523;

        public static int on_surface = 2130837524;

        public static int on_surface_variant = 2130837525;

        public static int primary = 2130837526;

        public static int primary_container = 2130837527;

        public static int surface = 2130837528;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int candidate_background = 2130968576;

        public static int ic_apply = 2130968577;

        public static int ic_dismiss = 2130968584;

        public static int ic_generating = 2130968585;

        public static int ic_launcher_background = 2130968586;

        public static int ic_launcher_foreground = 2130968587;

        public static int ic_paste = 2130968588;

        public static int ic_predict = 2130968589;

        public static int ic_regenerate = 2130968590;

        public static int popup_background = 2130968604;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 2131230720;
    }

    public static final class plurals {

        private plurals() {
        }

        public static int learned_words_count = 2131296256;
    }

    public static final class string {

        private string() {
        }

        public static int app_name = 2131361793;

        public static int autocorrect_body = 2131361794;

        public static int autocorrect_title = 2131361795;

        public static int collapsed = 2131361803;

        public static int emoji_body = 2131361804;

        public static int emoji_description_variants = 2131361805;

        public static int emoji_insert_description = 2131361806;

        public static int emoji_title = 2131361807;

        public static int emoji_variants_action = 2131361808;

        public static int expanded = 2131361809;

        public static int ime_name = 2131361810;

        public static int keep_model_loaded_body = 2131361811;

        public static int keep_model_loaded_title = 2131361812;

        public static int key_hold_action = 2131361813;

        public static int learned_words_clear = 2131361814;

        public static int learned_words_cleared = 2131361815;

        public static int learned_words_empty = 2131361816;

        public static int learned_words_forget_one = 2131361817;

        public static int learned_words_hide = 2131361818;

        public static int learned_words_more = 2131361819;

        public static int learned_words_show = 2131361820;

        public static int learned_words_start = 2131361821;

        public static int learned_words_title = 2131361822;

        public static int model_generating = 2131361823;

        public static int model_on_tap_body = 2131361824;

        public static int model_on_tap_title = 2131361825;

        public static int model_showing = 2131361826;

        public static int model_trigger = 2131361827;

        public static int number_row_body = 2131361828;

        public static int number_row_title = 2131361829;

        public static int paste_description = 2131361830;

        public static int privacy_body = 2131361831;

        public static int privacy_title = 2131361832;

        public static int private_field = 2131361833;

        public static int profanity_body = 2131361834;

        public static int profanity_title = 2131361835;

        public static int proofread_action = 2131361836;

        public static int proofread_apply = 2131361837;

        public static int proofread_dismiss = 2131361838;

        public static int proofread_no_changes = 2131361839;

        public static int proofread_proposal_description = 2131361840;

        public static int proofread_unavailable = 2131361841;

        public static int proofread_working = 2131361842;

        public static int section_about = 2131361843;

        public static int section_appearance = 2131361844;

        public static int section_model = 2131361845;

        public static int section_typing = 2131361846;

        public static int setup_done = 2131361847;

        public static int setup_switch = 2131361848;

        public static int step_done = 2131361850;

        public static int step_enable_action = 2131361851;

        public static int step_enable_body = 2131361852;

        public static int step_enable_title = 2131361853;

        public static int step_select_action = 2131361854;

        public static int step_select_body = 2131361855;

        public static int step_select_title = 2131361856;

        public static int suggestion_description = 2131361857;

        public static int tagline = 2131361858;

        public static int theme_body = 2131361859;

        public static int theme_dark = 2131361860;

        public static int theme_light = 2131361861;

        public static int theme_system = 2131361862;

        public static int theme_title = 2131361863;

        public static int tips_body = 2131361864;

        public static int tips_title = 2131361865;

        public static int try_it_hint = 2131361866;

        public static int try_it_title = 2131361867;

        public static int updates_available = 2131361868;

        public static int updates_check = 2131361869;

        public static int updates_checking = 2131361870;

        public static int updates_current = 2131361871;

        public static int updates_installed = 2131361872;

        public static int updates_open_page = 2131361873;

        public static int updates_title = 2131361874;

        public static int updates_unreachable = 2131361875;
    }

    public static final class style {

        private style() {
        }

        public static int AppTheme = 2131427328;
    }

    public static final class xml {

        private xml() {
        }

        public static int method = 2131558400;
    }
}
