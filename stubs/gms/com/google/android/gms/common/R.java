/*
 * Stand-in for the R class that Android's build tools generate for play-services-basement; no AAR
 * holds it. FirebaseOptions.fromResource reads this string's id to learn the package of the
 * google-services strings. The id is the one res/values/public.xml pins in this app.
 */
package com.google.android.gms.common;

public final class R {
    private R() {}

    public static final class string {
        public static int common_google_play_services_unknown_issue = 2131755059;
        private string() {}
    }
}
