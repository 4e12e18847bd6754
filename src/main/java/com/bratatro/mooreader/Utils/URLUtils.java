/*
 * Classifies a URL by matching the whole string against fixed regular expressions, plus a
 * substring test for an OAuth cancel marker.
 */
package com.bratatro.mooreader.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URLUtils {

    /**
     * Only the www host matches, over http or https; any path after the slash is accepted.
     */
    private static final Pattern FACEBOOK_URL_REGEX = Pattern.compile("https?://www\\.facebook\\.com/(.*)");
    /**
     * (.*\.)? permits any subdomain or none, and matches() requires the entire URL to fit the
     * pattern.
     */
    private static final Pattern LOGIN_URL_REGEX = Pattern.compile("https?://(.*\\.)?bookstore\\.example/login/(.*)");
    /**
     * The slash after register_result is optional, so the bare path matches too.
     */
    private static final Pattern REGISTER_DONE_URL_REGEX = Pattern.compile("https?://(.*\\.)?bookstore\\.example/register_result/?(.*)");

    private static boolean isMatchUrl(Pattern pattern, String targetUrl) {
        Matcher matcher = pattern.matcher(targetUrl);
        return matcher.matches();
    }

    public static boolean isLoginUrl(String targetUrl) {
        return isMatchUrl(LOGIN_URL_REGEX, targetUrl);
    }

    public static boolean isRegisterDoneUrl(String targetUrl) {
        return isMatchUrl(REGISTER_DONE_URL_REGEX, targetUrl);
    }

    public static boolean isOAuthCancelUrl(String targetUrl) {
        // A substring test, so the marker may appear anywhere in the URL, not only at its start.
        return targetUrl.contains("bookapp://OAuth/Cancel");
    }

    public static boolean isFacebookUrl(String targetUrl) {
        return isMatchUrl(FACEBOOK_URL_REGEX, targetUrl);
    }
}
