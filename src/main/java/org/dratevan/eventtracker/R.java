package org.dratevan.eventtracker;

/**
 * Auto generated on build
 */
public final class R {
    private R() {}

    public static final class raw {
        private raw() {}
        public final static int pinned_keys_keystore = 2131624412;
    }

    public static final class bool {
        private bool() {}
        public final static int is_tablet = 2131034118;
    }

    public static final class string {
        public static final int app_name = 2131689517;

        private string() {
        }
    }
}
