package com.lannora.brixcandyblockblast.notificationresources;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static final int big_notification_icon = 0x7f060056;
        public static final int notification_banner_bg = 0x7f06009e;
        public static final int notification_icon = 0x7f0600a6;
    }
    public static final class mipmap {
        private mipmap() {}
        public static final int ic_launcher_background = 0x7f0b0002;
        public static final int ic_launcher_foreground = 0x7f0b0003;
        public static final int new_app_icon = 0x7f0b0004;
        public static final int new_app_icon_round = 0x7f0b0005;
    }
}
