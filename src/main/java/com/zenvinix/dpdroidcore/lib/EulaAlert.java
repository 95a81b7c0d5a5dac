/*
 * Shows a non-cancellable agreement dialog and records acceptance in the "MyPrefs" shared
 * preferences; notAccepted reads that flag, defaulting to false so a fresh install counts as not
 * accepted.
 */
package com.zenvinix.dpdroidcore.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The end-user agreement shown on the first open of the main menu. Accepting is remembered;
 * declining closes the activity that showed it.
 */
public class EulaAlert {
    static final String PREF_EULA_ACCEPTED = "EulaAcceptedBool";

    private final Activity _activity;

    public EulaAlert(Activity activity) {
        _activity = activity;
    }

    private SharedPreferences prefs() {
        return _activity.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    }

    public boolean notAccepted() {
        return !prefs().getBoolean(PREF_EULA_ACCEPTED, false);
    }

    public void show() {
        // setCancelable(false) means the dialog can only be left through Accept, which stores the
        // flag with apply, or Decline, which finishes the activity without storing anything.
        new AlertDialog.Builder(_activity)
                .setTitle("End-User License Agreement")
                .setMessage("By using this app you agree to the terms of use of the credit union's "
                        + "mobile banking service.")
                .setCancelable(false)
                .setPositiveButton("Accept", (dialog, which) ->
                        prefs().edit().putBoolean(PREF_EULA_ACCEPTED, true).apply())
                .setNegativeButton("Decline", (dialog, which) -> _activity.finish())
                .show();
    }
}
