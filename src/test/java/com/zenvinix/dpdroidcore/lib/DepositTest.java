/*
 * Robolectric tests of the remote deposit screen. Each test signs a member in through the shared
 * test base and opens the deposit menu item, then works the amount field, the two camera buttons
 * and the submit button. openDeposit returns only once the account spinner has entries, so no test
 * submits against an empty screen. deposit calls photograph for the front and then the back,
 * submits, and returns the text of the first alert after the click that is not a progress dialog.
 */
package com.zenvinix.dpdroidcore.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvinix.dpdroidcore.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;

public class DepositTest extends AppTestBase {

    /**
     * CAMERA is granted before the item runs so that taking photos later needs no permission
     * request. The wait needs a non-empty account spinner as well as the fragment.
     */
    private static MainMenu openDeposit(String user, String password) {
        MainMenu menu = logIn(user, password);
        shadowOf(menu.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        menu.doMenuItem("itmNativeDeposit");
        waitFor(() -> shown(menu) instanceof DepositFragment
                && ((Spinner) menu.findViewById(R.id.spnDepositAccount)).getCount() > 0);
        return menu;
    }

    /**
     * Clicks a photo button and checks that it started an image-capture intent. It then answers
     * that intent with RESULT_OK and a 40 by 20 bitmap in the "data" extra, which is where a
     * capture with no output URI returns its thumbnail.
     */
    private static void photograph(MainMenu menu, int button) {
        menu.findViewById(button).performClick();
        Intent camera = shadowOf(menu).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(menu).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)));
    }

    private static String deposit(MainMenu menu, String amount) {
        ((EditText) menu.findViewById(R.id.txtDepositAmount)).setText(amount);
        photograph(menu, R.id.btnDepositFront);
        photograph(menu, R.id.btnDepositBack);
        // Keeps the alert from before the submit so the wait can tell the new answer apart from an
        // earlier one, such as the first deposit's alert in the limit test.
        AlertDialog before = latestAlert();
        menu.findViewById(R.id.btnDepositSubmit).performClick();
        // The upload's progress dialog is an AlertDialog too; the answer is the alert after it.
        waitFor(() -> latestAlert() != before && !(latestAlert() instanceof ProgressDialog) && latestAlert().isShowing());
        return alertText(latestAlert());
    }

    @Test
    public void theDisclosureComesFirstUntilAcceptedThenTheDepositScreenOpens() {
        MainMenu menu = logIn("jdoe", "Passw0rd!");
        menu.doMenuItem("itmNativeDeposit");
        // Idling lets the disclosure page load before its URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = web(menu);
        assertEquals(DPXmlHandler.uri + "/Disclosure.aspx?type=1&IsMobileApp=1", shadowOf(web).getLastLoadedUrl());
        assertEquals(menu.getString(R.string.rdc_disclosure_title), menu.getTitle().toString());
        // Reporting the success page as finished counts as accepting the disclosure. It opens the
        // deposit fragment and sets Useful's static flag.
        shadowOf(web).getWebViewClient().onPageFinished(web, DPXmlHandler.uri + "/MobileSuccess.aspx");
        assertTrue(shown(menu) instanceof DepositFragment);
        assertTrue(Useful.bAcceptedRdcDisclosure);

        // The flag is static and still set, so a second member's first tap goes straight to the
        // deposit screen.
        MainMenu bob = logIn("bsmith", "Secret#22");
        bob.doMenuItem("itmNativeDeposit");
        assertTrue(shown(bob) instanceof DepositFragment);
    }

    @Test
    public void aDepositIsRecordedAndLowersTheLimitSoTheNextOneOverItIsRefused() {
        MainMenu menu = openDeposit("bsmith", "Secret#22");
        TextView message = menu.findViewById(R.id.txtDepositMessage);
        assertTrue(message.getText().toString().contains("Daily limit $1,000.00, $1,000.00 remaining today."));
        // The limit starts at 1,000.00. Accepting 400 leaves 1,000 − 400 = 600, so the next
        // deposit of 700 is refused, and the refusal quotes that 600.
        assertEquals("Deposit Accepted: Your deposit of $400.00 to Savings was received.", deposit(menu, "400"));
        assertTrue(message.getText().toString().contains("$600.00 remaining today."));
        assertEquals("Deposit Failed: The amount exceeds your remaining deposit limit of $600.00.", deposit(menu, "700"));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void aCommaDecimalLocaleStillSendsTheAmountWithAPoint() {
        MainMenu menu = openDeposit("bsmith", "Secret#22");
        // The de-DE locale uses a comma for decimals, yet a typed 12.50 still gives an accepted
        // deposit of $12.50.
        assertEquals("Deposit Accepted: Your deposit of $12.50 to Savings was received.", deposit(menu, "12.50"));
    }

    @Test
    public void anEmptyAmountOrAMissingPhotoIsToldAndNothingIsSent() {
        MainMenu menu = openDeposit("bsmith", "Secret#22");
        menu.findViewById(R.id.btnDepositSubmit).performClick();
        assertEquals("Remote Deposit: Please enter the amount of the check.", alertText(latestAlert()));
        ((EditText) menu.findViewById(R.id.txtDepositAmount)).setText("25");
        photograph(menu, R.id.btnDepositFront);
        menu.findViewById(R.id.btnDepositSubmit).performClick();
        assertEquals("Remote Deposit: Please take a photo of the front and the back of the check.", alertText(latestAlert()));
        // Reading the limits from the server afterwards shows that neither refused submit used any
        // of the day's limit.
        new DPXmlHandler().getRdcLimits();
        assertEquals(0, DPXmlHandler.rdcDailyUsed.compareTo(BigDecimal.ZERO));
    }
}
