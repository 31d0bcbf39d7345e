package com.fm.nativeutilsdemo;

public final class R {
    private R() {}
    public static final class xml {
        private xml() {}
        public static final int file_paths = 0x7f0f0002;
    }
    public static final class string {
        private string() {}
        public static final int app_name = 0x7f0c001b;
    }
}
