package com.zenvinix.dpdroidcore.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.zenvinix.dpdroidcore.R;

import org.junit.Test;

public class LoginActivityTest extends AppTestBase {

    @Test
    public void launchFetchesAndAppliesTheServersSettings() {
        LoginActivity login = launchLogin().get();
        assertNotNull(login.findViewById(R.id.userName));
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnLogin).getVisibility());
        assertEquals(Color.parseColor("#004D40"), Useful.colorPrimary);
        assertEquals("215-555-0199", Useful.sIVRLink);
        assertEquals("215-555-0142", Useful.sContactLink);
        assertFalse(Useful.versionIsSunset);
    }

    @Test
    public void rightCredentialsStartTheMainMenuWithTheMembersToken() {
        LoginActivity login = launchLogin().get();
        enterAndLogIn(login, "jdoe", "Passw0rd!");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainMenu.class.getName(), next.getComponent().getClassName());
        assertFalse(Useful.loginToken.isEmpty());
        assertEquals("Jane Doe", Useful.fullname);
        assertTrue(login.isFinishing());
    }
}
