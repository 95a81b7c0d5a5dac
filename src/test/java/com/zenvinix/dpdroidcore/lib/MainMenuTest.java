/*
 * Robolectric tests of the main menu after login. They cover the drawer built from the server's
 * menu, web items in the embedded browser, back navigation, statement downloads, timeouts,
 * settings, contact, logoff, the licence agreement and the save-credentials prompt. Each test
 * signs in through the shared base and runs items by their item names with doMenuItem. It then
 * reads the WebView shadow, the next started activity, toasts or the latest alert. Useful's static
 * fields and the shared preferences carry over between activities within one test, so several
 * tests reset them midway before logging in again. follow pushes history entries and page-finished
 * events itself, since Robolectric's WebView records neither.
 */
package com.zenvinix.dpdroidcore.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.zenvinix.dpdroidcore.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;


public class MainMenuTest extends AppTestBase {


    /** Opens Settings from the menu and returns its view. */
    private static View openSettings(MainMenu menu) {
        menu.doMenuItem("itmNativeSettings");
        // Idling lets the fragment transaction run before the content frame is read.
        shadowOf(Looper.getMainLooper()).idle();
        return menu.findViewById(R.id.content_frame);
    }

    /**
     * Builds each row fresh from the adapter, so rows off screen count too. It reads either a
     * plain TextView row or the label inside an item layout, returns the first row that matches,
     * and fails with the label when none does.
     */
    private static int position(ListView drawer, String label) {
        for (int i = 0; i < drawer.getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            TextView text = row instanceof TextView ? (TextView) row : row.findViewById(R.id.navmenuitem_label);
            if (text != null && label.contentEquals(text.getText())) return i;
        }
        throw new AssertionError(label);
    }

    @Test
    public void drawerIsBuiltFromTheServersMenuAndATapRunsTheItem() {
        MainMenu menu = logIn("jdoe", "Passw0rd!");
        ListView drawer = menu.findViewById(R.id.left_drawer);
        // There are eleven rows. Row 0 is the header with the member's full name. Section titles
        // such as Banking (row 1) and Services (row 6) are not enabled, so they cannot be tapped.
        assertEquals(11, drawer.getCount());
        TextView header = drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.tvnavheader_text);
        assertEquals("Jane Doe", header.getText().toString());
        assertEquals(1, position(drawer, "Banking"));
        assertEquals(6, position(drawer, "Services"));
        assertFalse(drawer.getAdapter().isEnabled(1));
        int settings = position(drawer, "Settings");
        // Tapping the Settings row runs its item and shows the settings fragment.
        drawer.performItemClick(null, settings, settings);
        assertTrue(shown(menu) instanceof AppSettingsFragment);
    }

    @Test
    public void webItemsLoadTheServicesPagesWithTheTokenAndPartnerSitesAskFirst() {
        MainMenu menu = logIn("jdoe", "Passw0rd!");
        WebView web = web(menu);
        // The first page's URL keeps {tkn} as written, while the token itself is sent in a "token"
        // header.
        assertEquals(DPXmlHandler.uri + "/MobMRM.aspx?token={tkn}&IsMobileApp=1", shadowOf(web).getLastLoadedUrl());
        assertEquals(Useful.loginToken, shadowOf(web).getLastAdditionalHttpHeaders().get("token"));
        assertEquals("Home", menu.getTitle().toString());

        menu.doMenuItem("itmAccounts");
        assertEquals(DPXmlHandler.uri + "/Accounts.aspx?&IsMobileApp=1", shadowOf(web).getLastLoadedUrl());
        assertEquals("Accounts", menu.getTitle().toString());

        // A partner item asks first. Declining leaves the Accounts page loaded; accepting loads
        // the partner address without the token header.
        menu.doMenuItem("itmCarLoans");
        AlertDialog ask = latestAlert();
        assertEquals("Partner Content", shadowOf(ask).getTitle().toString());
        click(ask, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(DPXmlHandler.uri + "/Accounts.aspx?&IsMobileApp=1", shadowOf(web).getLastLoadedUrl());

        menu.doMenuItem("itmCarLoans");
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://partner.example.com/loans", shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(web).getLastAdditionalHttpHeaders().get("token"));
        // After acceptance, a third tap opens no new dialog, so the question is not asked again.
        AlertDialog before = latestAlert();
        menu.doMenuItem("itmCarLoans");
        assertTrue(before == latestAlert());

        // After a recreation (a rotation, say) the restored browser takes the next page.
        ActivityController<MainMenu> turned = Robolectric.buildActivity(MainMenu.class, logInIntent("jdoe", "Passw0rd!")).setup().recreate();
        turned.get().doMenuItem("itmAccounts");
        assertEquals(DPXmlHandler.uri + "/Accounts.aspx?&IsMobileApp=1", shadowOf(web(turned.get())).getLastLoadedUrl());
    }

    /** A link followed in the page (none for the first page): Robolectric's WebView keeps no history itself. */
    private static boolean follow(WebView web, WebViewClient client, String url) {
        // With no client, as for the first page, the link counts as kept. Otherwise the method
        // returns the client's shouldOverrideUrlLoading result, where true means the app handles
        // the link rather than the WebView. Either way the URL is pushed to history and reported
        // finished, so the menu sees the page change.
        boolean kept = client == null || client.shouldOverrideUrlLoading(web, url);
        shadowOf(web).pushEntryToHistory(url);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        return kept;
    }

    @Test
    public void backButtonStepsBackThroughFollowedPagesAndLeavesACheckImageForTheClearedChecks() {
        MainMenu menu = logIn("jdoe", "Passw0rd!");
        WebView web = web(menu);
        // The first page is pushed so that History.aspx has a page behind it. Back then calls
        // goBack exactly once.
        follow(web, null, shadowOf(web).getLastLoadedUrl());
        assertTrue(follow(web, shadowOf(web).getWebViewClient(), DPXmlHandler.uri + "/History.aspx"));
        menu.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.back_button));
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // On a check image page, back does not step through history. It loads the cleared-checks
        // page instead.
        follow(web, shadowOf(web).getWebViewClient(), DPXmlHandler.uri + "/ViewCheck.aspx?id=7");
        menu.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.back_button));
        assertEquals(DPXmlHandler.uri + "/ClearedChecks.aspx?IsMobileApp=1", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void statementDownloadGoesToDownloadManagerAndBackWithNoPagesLeftPopsTheBrowser() {
        MainMenu menu = logIn("jdoe", "Passw0rd!");
        WebView web = web(menu);
        // The slash in the attachment's file name comes back as a hyphen in the download request's
        // title. The enqueued request also triggers a toast.
        shadowOf(web).getDownloadListener().onDownloadStart(DPXmlHandler.uri + "/DownloadStatement.aspx?m=12",
                "agent", "attachment; filename=\"Dec/2026.pdf\"", "application/pdf", 1000);
        DownloadManager dm = (DownloadManager) menu.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowDm = Shadow.extract(dm);
        assertEquals(1, shadowDm.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowDm.getRequest(0));
        assertEquals("Dec-2026.pdf", request.getTitle().toString());
        assertEquals("Downloading File in the background.\nPlease check your Files app when completed", ShadowToast.getTextOfLatestToast());

        // A separate BrowserActivity receives the completion broadcast, and its receiver shows the
        // "Download Complete" toast. Back with no pages left removes the browser fragment from the
        // content frame.
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class,
                new Intent().putExtra("Url", "{uri}/Statements.aspx").putExtra("DisclosureType", 0)).setup();
        BrowserActivity browser = controller.get();
        browser.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download Complete", ShadowToast.getTextOfLatestToast());
        browser.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.back_button));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(browser.getSupportFragmentManager().findFragmentById(R.id.content_frame));
        // Destroying the activity must unregister its download-complete receiver, so no receiver
        // for that intent is left behind.
        controller.destroy();
        assertTrue(shadowOf(browser.getApplication()).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).isEmpty());
    }

    @Test
    public void timeoutPageSendsToLoginAndADepositLinkOpensTheDeposit() {
        MainMenu menu = logIn("bsmith", "Secret#22");
        WebView web = web(menu);
        // A page named after the deposit item is taken by the app (true) and opens the deposit
        // fragment rather than loading in the WebView.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, DPXmlHandler.uri + "/itmNativeDeposit.aspx"));
        assertTrue(shown(menu) instanceof DepositFragment);

        MainMenu other = logIn("jdoe", "Passw0rd!");
        // When the timeout page finishes loading, the menu starts login and finishes itself.
        shadowOf(web(other)).getWebViewClient().onPageFinished(web(other), DPXmlHandler.uri + "/Timeout.aspx");
        assertEquals(LoginActivity.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
        assertTrue(other.isFinishing());
    }

    @Test
    public void settingsInstantBalanceIsKeptOnlyWhenTheServerAgrees() {
        // With biometrics unavailable the biometric panel is hidden. The first member's request
        // for instant balance is accepted, saved and confirmed.
        BiometricManager bm = RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class);
        ((ShadowBiometricManager) Shadow.extract(bm)).setCanAuthenticate(false);
        MainMenu menu = logIn("jdoe", "Passw0rd!");
        View settings = openSettings(menu);
        assertEquals(View.GONE, settings.findViewById(R.id.pnlConfigBiometric).getVisibility());
        assertEquals("Version:5.0.19 Build:240050019",
                ((TextView) settings.findViewById(R.id.txtConfigVersion)).getText().toString());
        ((Switch) settings.findViewById(R.id.chkInstantBalance)).setChecked(true);
        assertTrue(prefs().getBoolean(Useful.PREF_USE_INSTANT_BALANCE, false));
        assertEquals("Instant balance is on.", ((TextView) settings.findViewById(R.id.txtConfigOutput)).getText().toString());

        // The preferences are cleared and biometrics made available before a second member logs
        // in. The server refuses instant balance for this member, so the preference stays false
        // and the refusal is shown.
        prefs().edit().clear().commit();
        ((ShadowBiometricManager) Shadow.extract(bm)).setCanAuthenticate(true);
        MainMenu bob = logIn("bsmith", "Secret#22");
        View bobs = openSettings(bob);
        assertEquals(View.VISIBLE, bobs.findViewById(R.id.pnlConfigBiometric).getVisibility());
        ((Switch) bobs.findViewById(R.id.chkInstantBalance)).setChecked(true);
        assertFalse(prefs().getBoolean(Useful.PREF_USE_INSTANT_BALANCE, false));
        assertEquals("Instant balance is not available for your membership.",
                ((TextView) bobs.findViewById(R.id.txtConfigOutput)).getText().toString());
    }

    @Test
    public void contactOpensALinkMailsWithoutAPhoneOrCallsAfterPermissionAndConfirmation() {
        // A URL contact setting makes the item load that page. With a phone number instead, the
        // phone type decides between mail and a call.
        server.setSetting("OLA_UrlContactUs", "https://www.example.com/contact");
        MainMenu menu = logIn("jdoe", "Passw0rd!");
        menu.doMenuItem("itmNativeContact");
        assertEquals("https://www.example.com/contact", shadowOf(web(menu)).getLastLoadedUrl());

        // The static link is set to a number so that the next taps take the phone branches.
        Useful.sContactLink = "215-555-0142";
        TelephonyManager tm = menu.getSystemService(TelephonyManager.class);
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        menu.doMenuItem("itmNativeContact");
        Intent mail = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(menu.getString(R.string.email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        menu.doMenuItem("itmNativeContact");
        // Without CALL_PHONE the item requests the permission. Whatever it started meanwhile is
        // taken off the queue, so the later check sees only the call.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(menu).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(menu).getNextStartedActivity();
        shadowOf(menu).grantPermissions(Manifest.permission.CALL_PHONE);
        // With the permission granted, the item asks for confirmation. The positive button starts
        // ACTION_CALL with a tel: URI for the number.
        menu.doMenuItem("itmNativeContact");
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        Intent call = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:215-555-0142", call.getDataString());
    }

    @Test
    public void loginScreensIvrButtonCallsTheIvrNumber() {
        // The login screen's voice button needs the telephony feature and CALL_PHONE. It confirms
        // with the number fetched at launch before dialling it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.hardware.telephony", true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        LoginActivity login = launchLogin().get();
        login.findViewById(R.id.btnVoice).performClick();
        AlertDialog confirm = latestAlert();
        assertEquals("Are you sure you want to call 215-555-0199?", shadowOf(confirm).getMessage().toString());
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        assertEquals("tel:215-555-0199", shadowOf(login).getNextStartedActivity().getDataString());
    }

    @Test
    public void logOffTimeoutAndBackPresses() {
        MainMenu menu = logIn("jdoe", "Passw0rd!");
        menu.doMenuItem("itmNativeLogoff");
        // Logging off empties the token, starts login and finishes the menu.
        assertEquals("", Useful.loginToken);
        assertEquals(LoginActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertTrue(menu.isFinishing());

        ActivityController<MainMenu> controller = Robolectric.buildActivity(MainMenu.class, logInIntent("jdoe", "Passw0rd!")).setup();
        controller.pause();
        // Storing -6 as the last hidden time between pause and resume makes resume send the member
        // to login and finish the menu.
        Useful.setAppLastHiddenTime(controller.get(), -6);
        controller.resume();
        assertEquals(LoginActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(controller.get().isFinishing());

        MainMenu another = logIn("jdoe", "Passw0rd!");
        // The first back press only shows a toast; the second one finishes the menu.
        another.onBackPressed();
        assertEquals("Press back again to exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(another.isFinishing());
        another.onBackPressed();
        assertTrue(another.isFinishing());
    }

    @Test
    public void agreementShowsOnFirstOpenOnlyAndDecliningClosesTheMenu() {
        MainMenu first = logIn("jdoe", "Passw0rd!");
        AlertDialog eula = latestAlert();
        assertEquals("End-User License Agreement", shadowOf(eula).getTitle().toString());
        click(eula, DialogInterface.BUTTON_POSITIVE);
        assertFalse(first.isFinishing());
        logIn("jdoe", "Passw0rd!");
        // After acceptance, a second login shows no new agreement, so exactly one agreement dialog
        // was shown in total.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && "End-User License Agreement".equals(shadowOf((AlertDialog) d).getTitle().toString())).count());

        // Removing the accepted flag brings the agreement back, and declining it finishes the
        // menu.
        prefs().edit().remove(EulaAlert.PREF_EULA_ACCEPTED).commit();
        MainMenu third = logIn("jdoe", "Passw0rd!");
        click(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(third.isFinishing());
    }

    @Test
    public void saveCredentialsPromptApprovesOrWaitsSevenDaysAfterADecline() {
        Intent intent = logInIntent("jdoe", "Passw0rd!");
        // With a kept instant-balance token and the agreement already accepted, the first dialog
        // on setup is the save-credentials prompt.
        prefs().edit().putString(RuntimeEnvironment.getApplication().getString(R.string.pref_instant_bal_token), "kept")
                .putBoolean(EulaAlert.PREF_EULA_ACCEPTED, true).commit();
        Robolectric.buildActivity(MainMenu.class, intent).setup();
        AlertDialog prompt = latestAlert();
        assertEquals("Save Username/Password?", shadowOf(prompt).getTitle().toString());
        // Declining stores the approval as false along with a last-asked date. The next menu shows
        // no new prompt.
        click(prompt, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prefs().getBoolean(Useful.PREF_APPROVED_BIOMETRIC, true));
        Robolectric.buildActivity(MainMenu.class, intent).setup();
        assertTrue(prompt == latestAlert());

        // Removing the last-asked date lets the prompt show again, and accepting stores the
        // approval as true.
        prefs().edit().remove(Useful.PREF_LASTASKEDDATE).commit();
        Robolectric.buildActivity(MainMenu.class, intent).setup();
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean(Useful.PREF_APPROVED_BIOMETRIC, false));
    }

    @Test
    public void enrolFromTheMenuOpensTheEnrolmentPageWithTheTerms() {
        MainMenu menu = logIn("jdoe", "Passw0rd!");
        // Enrolling from the menu loads the enrolment page with "?&" in its query, unlike register
        // on the login screen, and sets the title.
        menu.doMenuItem("itmEnroll");
        assertEquals(DPXmlHandler.uri + "/EnrollOnlineBanking.aspx?&IsMobileApp=1", shadowOf(web(menu)).getLastLoadedUrl());
        assertEquals("Register Account", menu.getTitle().toString());
    }
}
