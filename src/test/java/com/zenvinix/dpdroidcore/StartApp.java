/*
 * Boots the app under Robolectric the way a user launch would and prints its first screen. It
 * installs the key store, starts the local server at the app's configured uri, finds the
 * manifest's launcher activity and runs it through setup. print then walks the window's view tree,
 * listing visible views with their ids and texts, indented by depth.
 */
package com.zenvinix.dpdroidcore;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import androidkeystore.AndroidKeyStore;
import dpmobile.DPMobileServer;

/**
 * Starts the app (README): the key store stand-in, the stand-in server, then the manifest's
 * launcher activity under Robolectric, and prints what its first screen shows. Not a test; run it
 * by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        AndroidKeyStore.install();
        DPMobileServer.running(app.getString(R.string.uri));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("=== " + launcher.getSimpleName() + " shows:");
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // An invisible or gone view hides its whole subtree, since the method returns before
        // visiting children.
        if (view.getVisibility() != View.VISIBLE) return;
        // A view without an id (-1) gets an empty name; such a non-text view is not printed,
        // though its children still are.
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(indent + view.getClass().getSimpleName() + " " + name + ": \""
                    + (text.getText().length() > 0 || text.getHint() == null ? text.getText() : "(" + text.getHint() + ")") + "\"");
        } else if (!name.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + name);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
