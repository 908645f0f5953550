package com.dalnozo.ant;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name=0x7f0b0028;
        private string() {}
    }

    public static final class drawable {
        public static final int icon=0x7f0600dd;

        private drawable() {}
    }
}
