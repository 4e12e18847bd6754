package com.bratatro.mooreader.Utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    /**
     * A short toast; nothing is shown for a null message or context.
     */
    public static void showToast(Context context, String message) {
        if (context != null && message != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }
}
