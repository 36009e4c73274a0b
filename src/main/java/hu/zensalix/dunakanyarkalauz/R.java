package hu.zensalix.dunakanyarkalauz;

public final class R {

    private R() {} // Segédosztály, ne példányosítsd

    public static final class drawable {
        public static int ic_launcher_background = 0x7f010000;
        public static int ic_launcher_foreground = 0x7f010001;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f020000;
        public static int ic_launcher_round = 0x7f020001;

        private mipmap() {}
    }

    public static final class style {
        public static int Theme_DunakanyarKalauz = 0x7f030000;

        private style() {}
    }
}
