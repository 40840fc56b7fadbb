package org.nornelix.chat;

public final class R {
    private R() {}
    public static final class drawable {
        public static int ic_chat_notification = 0x7f050006;
        private drawable() {} }
    public static final class array {
        public static int bundled_libs = 0x7f010000;
        public static int load_local_libs = 0x7f010001;
        public static int qt_libs = 0x7f010002;
        private array() {} }

    public static final class string {
        public static int bundle_local_qt_libs = 0x7f0a0001;
        public static int fatal_error_msg = 0x7f0a0009;
        public static int message_channel = 0x7f0a000a; public static int message_notice = 0x7f0a000b;
        public static int nfc_share = 0x7f0a000c;
        public static int system_libs_prefix = 0x7f0a000e;
        public static int use_local_qt_libs = 0x7f0a000f;
        private string() {}
    }

    public static final class style {
        public static int NorneLixActivityTheme = 0x7f0b0007;
        private style() {}
    }

    public static final class xml {
        public static int qtprovider_paths = 0x7f0d0000;
        public static int nornelix_locales = 0x7f0d0001;
        public static int nornelix_nfc = 0x7f0d0002;
        private xml() {}
    }

    public static final class mipmap {
        public static int studio_foreground = 0x7f090000;
        public static int nornelix_launcher = 0x7f090001;
        private mipmap() {}
    }
}
