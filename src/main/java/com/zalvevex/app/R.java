package com.zalvevex.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f040005;
        public static int ic_shortcut_ask = 0x7f040006;
        public static int ic_shortcut_handoff = 0x7f040008;
        public static int ic_shortcut_call = 0x7f040007;
        public static int ic_shortcut_inbox = 0x7f040009;
        public static int ic_stat_link = 0x7f04000b;
        public static int ic_files_badge_agent = 0x7f040000;
        public static int ic_files_badge_error = 0x7f040003;
        public static int ic_files_badge_upload = 0x7f040004;
        public static int ic_files_badge_conflict = 0x7f040002;
        public static int ic_files_badge_asleep = 0x7f040001;
    }

    public static final class xml {
        private xml() {}
        public static int shortcuts = 0x7f0b0003;
        public static int data_extraction_rules = 0x7f0b0001;
        public static int accessibility_service_config = 0x7f0b0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f080003;
        public static int shortcut_ask_short = 0x7f080013;
        public static int shortcut_ask_long = 0x7f080012;
        public static int shortcut_handoff_short = 0x7f080017;
        public static int shortcut_handoff_long = 0x7f080016;
        public static int shortcut_call_short = 0x7f080015;
        public static int shortcut_call_long = 0x7f080014;
        public static int shortcut_inbox_short = 0x7f080019;
        public static int shortcut_inbox_long = 0x7f080018;
        public static int shortcut_inbox_tasks_short = 0x7f08001b;
        public static int shortcut_inbox_tasks_long = 0x7f08001a;
        public static int shortcut_share_screen_short = 0x7f08001f;
        public static int shortcut_share_screen_long = 0x7f08001e;
        public static int shortcut_phone_link_short = 0x7f08001d;
        public static int shortcut_phone_link_long = 0x7f08001c;
        public static int phone_link_label = 0x7f08000f;
        public static int accessibility_label = 0x7f080001;
        public static int accessibility_description = 0x7f080000;
        public static int accessibility_summary = 0x7f080002;
        public static int asset_statements = 0x7f080004;
        public static int files_app_id = 0x7f080009;
        public static int files_label = 0x7f08000a;
        public static int files_share_label = 0x7f08000b;
        public static int share_target = 0x7f080011;
        public static int share_a11y_disclosure = 0x7f080010;
    }

    public static final class color {
        private color() {}
        public static int twa_bar = 0x7f020015;
        public static int files_fill = 0x7f020007;
        public static int files_bg = 0x7f020005;
        public static int files_primary = 0x7f020009;
        public static int files_on_primary = 0x7f020008;
        public static int files_text = 0x7f02000f;
        public static int files_text_secondary = 0x7f020010;
        public static int files_divider = 0x7f020006;
        public static int files_status_agent = 0x7f02000a;
        public static int files_status_warning = 0x7f02000e;
        public static int files_status_error = 0x7f02000b;
        public static int files_status_info = 0x7f02000c;
        public static int files_status_muted = 0x7f02000d;
        public static int files_badge_glyph = 0x7f020004;
    }

    public static final class style {
        private style() {}
        public static int Theme_ZalvevexFiles = 0x7f090005;
        public static int Theme_ZalvevexFiles_Dialog = 0x7f090006;
    }
}
