package io.github.weltaria.messagecenter;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Pure allowlist and sign-in decisions for the Google-account popup. */
final class GoogleLogin {
    /** The page that ends the sign-in flow. */
    static final String CONFIG = "https://messages.google.com/web/config";
    static final String START = "https://accounts.google.com/AccountChooser"
            + "?continue=https://messages.google.com/web/config";
    static final int STABLE_POLLS = 2;
    static final int MAX_SKIPS = 2;

    private GoogleLogin() {
    }

    static boolean allowed(String scheme, String host) {
        // "about" pages such as about:blank are allowed with no host check.
        if ("about".equals(scheme)) return true;
        if (!"https".equals(scheme) || host == null) return false;
        host = host.toLowerCase(Locale.ROOT);
        // The leading dot stops a host like "notgoogle.com" from passing as a subdomain. The host
        // is lowercased, but the scheme must already be lowercase.
        return host.equals("google.com") || host.endsWith(".google.com")
                // Google's account chooser also passes through this host.
                || host.equals("accounts.youtube.com");
    }

    static boolean isConfig(String scheme, String host, String path) {
        // Exact, case-sensitive match on all three parts.
        return "https".equals(scheme) && "messages.google.com".equals(host)
                && "/web/config".equals(path);
    }

    static boolean signedIn(String cookieNames) {
        Set<String> names = names(cookieNames);
        return names.contains("SID") && names.contains("SAPISID");
    }

    /** @param name a cookie name; true only for the Google sign-in cookie
     *  names needed for state. */
    static boolean cookieAllowed(String name) {
        // The two PSID entries are prefixes, so longer names beginning with them also pass. A null
        // name throws.
        return name.equals("SID") || name.equals("HSID")
                || name.equals("SSID") || name.equals("OSID")
                || name.equals("APISID") || name.equals("SAPISID")
                || name.startsWith("__Secure-1PSID")
                || name.startsWith("__Secure-3PSID")
                || name.equals("__Secure-1PAPISID")
                || name.equals("__Secure-3PAPISID");
    }

    static String describe(String name, String path) {
        if (name == null) return "";
        if (path == null || path.equals("/")) path = "";
        // A path over 40 characters keeps 39 and gains "…", 40 in all. "/" shows as no path.
        return name + (path.length() > 40 ? path.substring(0, 39) + "…" : path);
    }

    static Set<String> names(String cookies) {
        Set<String> names = new HashSet<>();
        if (cookies == null) return names;
        for (String it : cookies.split(";")) {
            int eq = it.indexOf('=');
            // Pieces with no '=' or an empty name are skipped. Names are trimmed of the space
            // after ';'.
            if (eq > 0) names.add(it.substring(0, eq).trim());
        }
        return names;
    }

    /** True when no sign-in cookie exists yet, at least MAX_SKIPS skips
     *  happened, and fewer than STABLE_POLLS stable polls were seen. */
    static boolean shouldSkipAhead(boolean cookie, int skipped, int stable) {
        // With no cookie and 2 skips, 1 stable poll gives true and 2 give false.
        return !cookie && skipped >= MAX_SKIPS
                && stable < STABLE_POLLS;
    }
}
