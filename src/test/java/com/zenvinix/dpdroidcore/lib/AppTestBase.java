package com.zenvinix.dpdroidcore.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.zenvinix.dpdroidcore.R;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import androidkeystore.AndroidKeyStore;
import dpmobile.DPMobileServer;

/**
 * Installs the key store stand-in, starts the stand-in server once, and resets it and the app's
 * session before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected DPMobileServer server;

    @Before
    public void resetServerAndSession() throws Exception {
        AndroidKeyStore.install();
        server = DPMobileServer.running(RuntimeEnvironment.getApplication().getString(R.string.uri));
        server.reset();
        Useful.loginToken = "";
        DPXmlHandler.status = "-1";
        DPXmlHandler.msg = "";
        Useful.appContext = null;
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds; background calls finish meanwhile. */
    protected static void waitFor(BooleanSupplier condition) {
        for (int tries = 0; ; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", tries < 750);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    protected static AlertDialog latestAlert() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a dialog button; the dialog runs its listener from the main looper. */
    protected static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String alertText(AlertDialog alert) {
        return shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage();
    }

    protected static ActivityController<LoginActivity> launchLogin() {
        return Robolectric.buildActivity(LoginActivity.class).setup();
    }

    protected static void enterAndLogIn(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.userName)).setText(user);
        ((EditText) login.findViewById(R.id.passWord)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
    }

    /**
     * Waits for the login screen to start its next activity and takes that intent off Robolectric's
     * app-wide list, so a later wait sees only a later start.
     */
    protected static Intent startedBy(LoginActivity login) {
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    /** Logs in from the login screen; returns the intent it starts the main menu with. */
    protected static Intent logInIntent(String user, String password) {
        LoginActivity login = launchLogin().get();
        enterAndLogIn(login, user, password);
        return startedBy(login);
    }

    /** Logs in and opens the main menu as the login starts it. */
    protected static MainMenu logIn(String user, String password) {
        return Robolectric.buildActivity(MainMenu.class, logInIntent(user, password)).setup().get();
    }

    /** The fragment in the main menu's content frame, once pending transactions have run. */
    protected static Fragment shown(MainMenu menu) {
        shadowOf(Looper.getMainLooper()).idle();
        return menu.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected static BrowserFragment browser(MainMenu menu) {
        return (BrowserFragment) menu.getSupportFragmentManager().findFragmentByTag("Browser");
    }

    protected static WebView web(MainMenu menu) {
        return browser(menu).getView().findViewById(R.id.web);
    }
}
