/*
 * Turns a language code into a display label, and falls back to the code itself when the code is
 * unknown.
 */
package com.bratatro.internal.libs.onix;

import java.util.HashMap;

public final class LanguageType {
    private static final HashMap<String, String> LANGUAGE_DISPLAY_MAP = new HashMap<String, String>() {
        {
            put("chi", "繁體中文");
            put("chn", "簡體中文");
            put("eng", "英文");
            put("jpn", "日文");
            put("fre", "法語");
        }
    };

    public static String getDisplayMessage(String code) {
        // For example "eng" gets its label, while "ger" or null comes back unchanged.
        return LANGUAGE_DISPLAY_MAP.containsKey(code) ? LANGUAGE_DISPLAY_MAP.get(code) : code;
    }
}
