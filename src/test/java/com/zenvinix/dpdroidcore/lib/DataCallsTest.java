/*
 * Calls DPXmlHandler directly after a login. Transactions of account 102 from a given date come
 * back in order with signed amounts, and hasLoans tells a member with loans from one without. Once
 * the uri points where nothing answers, every call returns false even though earlier calls
 * succeeded.
 */
package com.zenvinix.dpdroidcore.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DataCallsTest extends AppTestBase {

    @Test
    public void transactionsAreThoseOfTheAccountSinceTheDateAndHasLoansAnswersFromTheAccounts() throws Exception {
        launchLogin();
        DPXmlHandler handler = new DPXmlHandler();
        assertTrue(handler.doLogin("jdoe", "Passw0rd!", false));
        assertTrue(handler.getTransByDate(102, new SimpleDateFormat("MM/dd/yyyy").parse("11/01/2026")));
        assertEquals(2, DPXmlHandler.trans.size());
        assertEquals("11/14/2026 Deposit Credit +$412.10", DPXmlHandler.trans.get(0).description());
        assertEquals("12/02/2026 Withdrawal Debit $70.00", DPXmlHandler.trans.get(1).description());

        assertTrue(handler.getAccounts(false));
        assertTrue(handler.hasLoans());

        // A second login replaces the session, so the account list and hasLoans now answer for the
        // other member.
        assertTrue(handler.doLogin("bsmith", "Secret#22", false));
        assertTrue(handler.getAccounts(false));
        assertFalse(handler.hasLoans());
    }

    @Test
    public void aRequestThatCannotReachTheServerFailsThoughAnEarlierOneSucceeded() {
        launchLogin();
        DPXmlHandler handler = new DPXmlHandler();
        assertTrue(handler.doLogin("jdoe", "Passw0rd!", false));
        assertTrue(handler.getMenu());
        // Port 9 on localhost is where the test expects no server to answer; each call that
        // follows must report failure instead of reusing the earlier success.
        DPXmlHandler.uri = "https://localhost:9/dp";
        assertFalse(handler.getMenu());
        assertFalse(handler.getAccounts(false));
        assertFalse(handler.setInstantBalanceOptStatus(true));
        assertFalse(handler.getInstantBalance("jdoe"));
        assertFalse(handler.getTransByDate(102, new Date()));
        assertFalse(handler.forgotPassword("jdoe"));
    }
}
