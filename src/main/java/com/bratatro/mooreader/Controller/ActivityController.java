/*
 * Opens the in-app WebViewActivity on the recharge page, passing both the plain page address and a
 * login address that carries that page Base64-encoded in its path together with the current
 * MooUserManager.AccessToken.
 */
package com.bratatro.mooreader.Controller;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.bratatro.mooreader.Managers.MooUserManager;
import com.bratatro.mooreader.WebViewActivity;

public class ActivityController
{
    public static void showRechargeBrowser (Activity activity)
    {
        if(activity != null) {
            String BratatroRechargeURL = "https://gateway.bratatro.com/payments/prepaid_card?layout=mobile";
            // Flag 0 is Base64.DEFAULT, which pads the output and may add line breaks.
            String b64BratatroRechargeURL = Base64.encodeToString(BratatroRechargeURL.getBytes(),0);

            String AutoUrl = String.format("https://member.bratatro.com/login/%s?access_token=%s",b64BratatroRechargeURL, MooUserManager.AccessToken);

            Intent intent = new Intent();
            intent.setClass(activity, WebViewActivity.class);

            intent.putExtra("url",BratatroRechargeURL);
            intent.putExtra("auto_url",AutoUrl);

            activity.startActivity(intent);
        }
    }
}
