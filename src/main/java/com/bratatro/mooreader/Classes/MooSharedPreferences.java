/*
 * Reads and writes pen settings in one private SharedPreferences file through static helpers, each
 * opening the file anew from the given context. Every save writes a single key with apply, which
 * returns at once and writes to disk in the background, while a read right after already sees the
 * new value. The getters supply a default for any key never saved.
 */
package com.bratatro.mooreader.Classes;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The scribble pen settings, kept in the app's preferences: the chosen colour button (0 yellow,
 * 1 red, 2 green, 3 purple), size and transparency as text ("" when never chosen), and the cursor
 * colour as R, G, B (0 when never saved) and A as text.
 */
public class MooSharedPreferences {

    /**
     * Name of the preferences file; changing it leaves the saved settings behind in the old file.
     */
    private static final String NAME = "Scribbles";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static int getScribbleColor(Context context) {
        // Also 0 when nothing was ever saved, the same value as a saved choice of button 0, so the
        // two can't be told apart.
        return prefs(context).getInt("color", 0);
    }

    public static void saveScribbleColor(Context context, int color) {
        prefs(context).edit().putInt("color", color).apply();
    }

    public static String getScribbleSize(Context context) {
        return prefs(context).getString("size", "");
    }

    public static void saveScribbleSize(Context context, String size) {
        prefs(context).edit().putString("size", size).apply();
    }

    public static String getScribbleTransparency(Context context) {
        return prefs(context).getString("transparency", "");
    }

    public static void saveScribbleTransparency(Context context, String transparency) {
        prefs(context).edit().putString("transparency", transparency).apply();
    }

    public static int getScribble_R(Context context) {
        return prefs(context).getInt("R", 0);
    }

    public static void saveScribble_R(Context context, int value) {
        // Each channel has its own key, so storing a full colour takes three separate save calls,
        // each with its own apply.
        prefs(context).edit().putInt("R", value).apply();
    }

    public static int getScribble_G(Context context) {
        return prefs(context).getInt("G", 0);
    }

    public static void saveScribble_G(Context context, int value) {
        prefs(context).edit().putInt("G", value).apply();
    }

    public static int getScribble_B(Context context) {
        return prefs(context).getInt("B", 0);
    }

    public static void saveScribble_B(Context context, int value) {
        prefs(context).edit().putInt("B", value).apply();
    }

    public static String getScribble_A(Context context) {
        // Unlike R, G and B, which fall back to 0, alpha falls back to "0.5" when never saved.
        return prefs(context).getString("A", "0.5");
    }

    public static void saveScribble_A(Context context, String value) {
        prefs(context).edit().putString("A", value).apply();
    }
}
