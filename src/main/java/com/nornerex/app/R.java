package com.nornerex.app;

public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int crosshair_default = 2131165313;
        public static int my_icon = 2131165399;
    }

    public static final class id {
        private id() {}

        public static int root = 2131231094;
        public static int webView = 2131231224;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131623964;
    }
}
