/*
 * Asks the user once, through a dialog-only activity, whether promotional messages may be shown.
 * It acts only when the launching intent carries an "action" extra equal to "ADS" in any letter
 * case. Either button cancels notification 11111 through App.instance(), writes showAdsPreference
 * as the answer and sets showAdsPreference_ask_once to true in the preferences file named by
 * R.string.sharedPreferencesFilename, then finishes the activity.
 */
package com.obvotix.updater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;

public class MyAlertDialogAds extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_my_alert_dialog);

        if (getIntent() == null)
            return;

        String action = getIntent().getStringExtra("action");
        // A missing or different action leaves the activity open with only its layout and no
        // dialog.
        if (action==null)
            return;
        if (action.equalsIgnoreCase("ADS")) {
            final SharedPreferences sharedPref = getSharedPreferences(getString(R.string.sharedPreferencesFilename), Context.MODE_PRIVATE);

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
            builder.setTitle(getResources().getString(R.string.app_name));
            // Back press and outside taps cannot dismiss it, so the activity finishes only through
            // one of the two buttons.
            builder.setCancelable(false);
            builder.setMessage(getResources().getString(R.string.ask_show_promo_messages));
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    App.instance().cancelNotification(11111);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("showAdsPreference", true);
                    editor.putBoolean("showAdsPreference_ask_once", true);
                    // commit writes synchronously, so both flags are on disk before finish closes
                    // the activity.
                    editor.commit();
                    finish();
                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    App.instance().cancelNotification(11111);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("showAdsPreference", false);
                    editor.putBoolean("showAdsPreference_ask_once", true);
                    editor.commit();
                    finish();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

}
