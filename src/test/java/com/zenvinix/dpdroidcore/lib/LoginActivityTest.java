/*
 * Robolectric tests of the login screen, run against the test server held by the shared base. They
 * cover settings applied at launch, credential checks, remember-me, biometric and instant-balance
 * logins, forgot password and enrolment. Most tests launch a fresh LoginActivity and then read
 * Useful's static fields, the shared preferences, the next started activity or the latest alert.
 * rememberedLogIn is the set-up step for the biometric and instant-balance tests. It leaves a kept
 * user name and password behind and empties the token, so the next launch starts with only what
 * remember-me stored.
 */
package com.zenvinix.dpdroidcore.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.zenvinix.dpdroidcore.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

public class LoginActivityTest extends AppTestBase {

    /** Logs in as jdoe with Remember me on, as a member does before using biometrics or instant balance. */
    private static void rememberedLogIn() {
        LoginActivity login = launchLogin().get();
        ((Switch) login.findViewById(R.id.chkRemember)).setChecked(true);
        enterAndLogIn(login, "jdoe", "Passw0rd!");
        startedBy(login);
        Useful.loginToken = "";
    }

    @Test
    public void launchFetchesAndAppliesTheServersSettings() {
        LoginActivity login = launchLogin().get();
        assertNotNull(login.findViewById(R.id.userName));
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnLogin).getVisibility());
        // The colour, the two phone links and the sunset flag all come from the settings the
        // launch fetched from the server.
        assertEquals(Color.parseColor("#004D40"), Useful.colorPrimary);
        assertEquals("215-555-0199", Useful.sIVRLink);
        assertEquals("215-555-0142", Useful.sContactLink);
        assertFalse(Useful.versionIsSunset);
    }

    @Test
    public void rightCredentialsStartTheMainMenuWithTheMembersToken() {
        LoginActivity login = launchLogin().get();
        enterAndLogIn(login, "jdoe", "Passw0rd!");
        Intent next = startedBy(login);
        assertEquals(MainMenu.class.getName(), next.getComponent().getClassName());
        // A token and the member's full name show that the server accepted the login. The login
        // screen finishes, so back cannot return to it.
        assertFalse(Useful.loginToken.isEmpty());
        assertEquals("Jane Doe", Useful.fullname);
        assertTrue(login.isFinishing());
    }

    @Test
    public void aSunsetVersionHidesTheLoginButtonAndShowsTheSunsetMessage() {
        // The setting is changed before launching because the launch is what fetches the settings.
        // A threshold of 6.0.0 is enough to mark the running version as sunset.
        server.setSetting("OLA_SunsetBelow", "6.0.0");
        LoginActivity login = launchLogin().get();
        assertEquals(View.GONE, login.findViewById(R.id.btnLogin).getVisibility());
        assertEquals("This version is no longer supported. Please update the app.",
                ((TextView) login.findViewById(R.id.outputMessage)).getText().toString());
    }

    @Test
    public void missingUserNameThenPasswordThenAWrongPasswordAreEachTold() {
        LoginActivity login = launchLogin().get();
        TextView output = login.findViewById(R.id.outputMessage);
        // The checks run in order. An empty user name is reported first, then an empty password,
        // and only then is the server asked.
        enterAndLogIn(login, "", "");
        assertEquals(login.getString(R.string.login_userName), output.getText().toString());
        enterAndLogIn(login, "jdoe", "");
        assertEquals(login.getString(R.string.login_password), output.getText().toString());
        enterAndLogIn(login, "jdoe", "wrong");
        // The wrong password does reach the server, so the test waits for both the output text and
        // an alert. No activity is started.
        waitFor(() -> output.getText().length() > 0 && latestAlert() != null);
        assertEquals("Login Error: Login Failed: The user name or password is incorrect.", alertText(latestAlert()));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void rememberMeKeepsTheUserNameForTheNextLaunchAndSwitchingItOffClearsIt() {
        rememberedLogIn();
        LoginActivity again = launchLogin().get();
        assertEquals("jdoe", ((EditText) again.findViewById(R.id.userName)).getText().toString());
        // The kept password must be present but must not contain the typed text, so it is stored
        // in some other form.
        String kept = prefs().getString(Useful.PREF_PASSWORD, "");
        assertFalse(kept.isEmpty() || kept.contains("Passw0rd!"));
        ((Switch) again.findViewById(R.id.chkRemember)).setChecked(false);
        assertEquals("", prefs().getString(Useful.PREF_USERNAME, "x"));
        assertEquals("", prefs().getString(Useful.PREF_PASSWORD, "x"));
    }

    @Test
    public void biometricLoginUsesTheKeptPassword() {
        rememberedLogIn();
        // Biometric login needs both the approval flag in the preferences and a BiometricManager
        // that can authenticate. With both, the button is visible and a prompt starts on launch.
        prefs().edit().putBoolean(Useful.PREF_APPROVED_BIOMETRIC, true).commit();
        BiometricManager bm = RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class);
        ((ShadowBiometricManager) Shadow.extract(bm)).setCanAuthenticate(true);
        LoginActivity login = launchLogin().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnBiometric).getVisibility());
        waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        Dialog before = ShadowDialog.getLatestDialog();
        // A successful prompt logs in with the kept password and starts the main menu.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        Intent next = startedBy(login);
        // The prompt answers on the main thread, where the login can show its progress dialog.
        assertTrue(ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals(MainMenu.class.getName(), next.getComponent().getClassName());
        assertFalse(Useful.loginToken.isEmpty());
    }

    @Test
    public void instantBalanceListsTheKeptMembersAccountsMasked() {
        rememberedLogIn();
        prefs().edit().putBoolean(Useful.PREF_USE_INSTANT_BALANCE, true).commit();
        LoginActivity login = launchLogin().get();
        ListView list = login.findViewById(R.id.lvInstantBalance);
        // Four rows are shown for the kept member. Row 1 shows the account number with its leading
        // digits masked by #, plus its current balance.
        assertEquals(4, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("###456-S10", ((TextView) row.findViewById(R.id.acctListItemAccount)).getText().toString());
        assertEquals("$842.10", ((TextView) row.findViewById(R.id.acctListItemCurBalance)).getText().toString());
    }

    @Test
    public void forgotPasswordConfirmsThenShowsTheServersAnswer() {
        LoginActivity login = launchLogin().get();
        login.findViewById(R.id.btnForgotPassword).performClick();
        // Confirming with no user name shows the missing-username alert, whose title and message
        // come from two string resources.
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(login.getString(R.string.forgotPassword_MissingUsernameErrorTitle) + ": "
                + login.getString(R.string.forgotPassword_MissingUsernameError), alertText(latestAlert()));

        ((EditText) login.findViewById(R.id.userName)).setText("jdoe");
        // Once a user name is entered, confirming asks the server, and the alert shows the
        // server's answer.
        login.findViewById(R.id.btnForgotPassword).performClick();
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Forgot Password: A link to reset your password was sent to j***@example.com.", alertText(latestAlert()));
    }

    @Test
    public void registerOpensEnrolmentAndClosesOnTheSuccessPage() {
        LoginActivity login = launchLogin().get();
        login.findViewById(R.id.btnRegister).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        // Register passes the terms-of-service disclosure type as its ordinal. A browser built
        // from that intent loads the enrolment page.
        assertEquals(DisclosureType.DISCLOSURETYPE_TOS.ordinal(), intent.getIntExtra("DisclosureType", -1));
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        WebView web = browser.findViewById(R.id.web);
        assertEquals(DPXmlHandler.uri + "/EnrollOnlineBanking.aspx?IsMobileApp=1", shadowOf(web).getLastLoadedUrl());
        // The finished success page shows an alert. Its positive button closes the browser once
        // the main looper has idled.
        shadowOf(web).getWebViewClient().onPageFinished(web, DPXmlHandler.uri + "/MobileSuccess.aspx");
        AlertDialog success = latestAlert();
        assertEquals("Success: " + login.getString(R.string.registerSuccessMsg), alertText(success));
        click(success, DialogInterface.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(browser.isFinishing());
    }
}
