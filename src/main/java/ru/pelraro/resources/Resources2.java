/*
 * Integer identifiers for string resources, held as public static final fields of the nested
 * StringIds class.
 */
package ru.pelraro.resources;

public final class Resources2 {
    public final static class StringIds {
        static public final int app_name = 2131165333;

        /**
         * Left unassigned here and set in the static block, so unlike its siblings it is not a
         * compile-time constant; callers read the field at runtime instead of having the value
         * copied into their own code.
         */
        static public final int app_version;

        static public final int common_google_play_services_enable_button = 2131165220;

        static public final int common_google_play_services_enable_text = 2131165221;

        static public final int common_google_play_services_enable_title = 2131165222;

        static public final int common_google_play_services_install_button = 2131165223;

        static public final int common_google_play_services_install_text_phone = 2131165224;

        static public final int common_google_play_services_install_text_tablet = 2131165225;

        static public final int common_google_play_services_install_title = 2131165226;

        static public final int common_google_play_services_notification_ticker = 2131165227;

        static public final int common_google_play_services_unknown_issue = 2131165228;

        static public final int common_google_play_services_unsupported_text = 2131165229;

        static public final int common_google_play_services_unsupported_title = 2131165230;

        static public final int common_google_play_services_update_button = 2131165231;

        static public final int common_google_play_services_update_text = 2131165232;

        static public final int common_google_play_services_update_title = 2131165233;

        static public final int common_google_play_services_updating_text = 2131165234;

        static public final int common_google_play_services_updating_title = 2131165235;

        static public final int common_google_play_services_wear_update_text = 2131165236;

        static public final int common_open_on_phone = 2131165237;

        static public final int common_signin_button_text = 2131165238;

        static public final int common_signin_button_text_long = 2131165239;

        static {
            // The only assignment of app_version; a static final field must be set exactly once
            // during class initialization.
            app_version = 2131165446;
        }
    }

}
