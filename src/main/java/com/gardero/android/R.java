package com.gardero.android;

/**
 * Resource identifiers for the application's bundled resources.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        
        // |> Icon shown on push notifications
        public static int jpush_notification_icon = 2130968589;
    }

    public static final class mipmap {
        private mipmap() {}
        
        // |> Launcher icon
        public static int ic_launcher = 2131230720;
    }

    public static final class string {
        private string() {}
        
        // |> Application name
        public static int app_name = 2131296257;
    }

    public static final class style {
        private style() {}
        
        // |> Application theme
        public static int Theme_GardeRo = 2131361804;
    }

    public static final class xml {
        private xml() {}
        
        public static int data_extraction_rules = 2131492864;
        public static int export_paths = 2131492865;
        public static int network_security_config = 2131492866;
    }
}
