/*
 * Shows a modal alert titled "message" with the given text. Its only button is a negative one with
 * an empty label and no listener, so pressing it just dismisses the dialog. The context must be
 * able to host a dialog.
 */
package com.bratatro.mooreader.Utils;

import android.app.AlertDialog;
import android.content.Context;

public class UserDeBugAlertDialog {

    public static void showDeBugDialog(Context context, String errormessage) {

        new AlertDialog.Builder(context)
                .setTitle("message")
                .setMessage(errormessage)
                .setNegativeButton("",null)
                .show();

    }
}
