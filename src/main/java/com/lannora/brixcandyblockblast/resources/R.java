package com.lannora.brixcandyblockblast.resources;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static final int com_appboy_push_large_notification_icon = 0x7f06006a;
        public static final int com_appboy_push_small_notification_icon = 0x7f06006b;
        public static final int notification_big_icon = 0x7f0600a5;
        public static final int notification_icon = 0x7f0600a6;
    }
    public static final class bool {
        private bool() {}
        public static final int com_appboy_firebase_cloud_messaging_registration_enabled = 0x7f030003;
        public static final int com_appboy_handle_push_deep_links_automatically = 0x7f030004;
        public static final int com_appboy_inapp_show_inapp_messages_automatically = 0x7f030005;
        public static final int com_appboy_push_adm_messaging_registration_enabled = 0x7f030006;
    }
    public static final class xml {
        private xml() {}
        public static final int appcenter_backup_rule = 0x7f0f0000;
        public static final int my_rules = 0x7f0f0003;
        public static final int network_security_config = 0x7f0f0004;
    }
    public static final class string {
        private string() {}
        public static final int com_appboy_api_key = 0x7f0c0021;
        public static final int com_appboy_firebase_cloud_messaging_sender_id = 0x7f0c0025;
        public static final int com_appboy_sdk_flavor = 0x7f0c002d;
    }
    public static final class integer {
        private integer() {}
        public static final int com_appboy_default_notification_accent_color = 0x7f080003;
    }
}
