/*
 * Drives LoginActivity through its form as a user would. The tests rely on the backend answering
 * these credentials with user id 1 and with the quoted error. A right password must open
 * MainActivity with that id and store it in preferences. A wrong one must show the server's
 * message under the password field, and a malformed e-mail must be stopped before any request.
 */
package br.net.evviria.showb.ui;

import static br.net.evviria.showb.Screens.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import br.net.evviria.showb.R;
import br.net.evviria.showb.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private LoginActivity activity;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Fills both fields and taps the button, taking the same path as a user.
     */
    private void logIn(String email, String password) {
        ((EditText) activity.findViewById(R.id.input_email)).setText(email);
        ((EditText) activity.findViewById(R.id.input_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void rightPasswordStoresTheUserAndOpensMain() throws Exception {
        logIn("ana@example.com", "secret1");

        // follow idles the main looper until the asynchronous answer starts the next activity.
        MainActivity main = (MainActivity) Screens.follow(activity);
        assertEquals(1, main.getIntent().getIntExtra("userID", 0));
        assertEquals(1, activity.getSharedPreferences("br.net.evviria.showb.user_info", Context.MODE_PRIVATE).getInt("userID", 0));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStays() {
        TextInputLayout password = activity.findViewById(R.id.input_layout_password);
        logIn("ana@example.com", "wrong-one");

        // The answer arrives asynchronously, so the error is awaited rather than read at once.
        assertTrue(idleUntil(() -> password.getError() != null));
        assertEquals("Wrong e-mail or password.", password.getError().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void ownChecksStopABadEmail() {
        // Validation fails before any request is made, so the error can be read without waiting.
        logIn("ana", "secret1");

        assertEquals(activity.getString(R.string.err_msg_email_invalid),
                ((TextInputLayout) activity.findViewById(R.id.input_layout_email)).getError());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void signupLinkOpensSignup() throws Exception {
        activity.findViewById(R.id.signup_link).performClick();

        assertTrue(Screens.follow(activity) instanceof SignupActivity);
    }
}
