package net.nortaria.filter;

public final class R {
    private R() {}

    public static final class style {
        public static int NortaRiaTheme = 0x7f020000;
        private style() {}
    }

    public static final class drawable {
        public static int ic_filter = 0x7f010000;
        private drawable() {}
    }
}
