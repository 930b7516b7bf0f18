package br.net.evviria.showb.ui;

import static br.net.evviria.showb.Screens.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import br.net.evviria.showb.R;
import br.net.evviria.showb.Screens;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SignupActivityTest {
    private SignupActivity activity;

    @Before
    public void open() {
        // setup() takes the activity through create, start and resume, so its views exist and
        // their listeners are set before any test touches them.
        activity = Robolectric.buildActivity(SignupActivity.class).setup().get();
    }

    private void fill(String name, String email, String password) {
        ((EditText) activity.findViewById(R.id.input_name)).setText(name);
        ((EditText) activity.findViewById(R.id.input_email)).setText(email);
        ((EditText) activity.findViewById(R.id.input_password)).setText(password);
        // Each call overwrites every field before the click, so earlier input never carries into
        // the next step.
        activity.findViewById(R.id.btn_sign_up).performClick();
    }

    private CharSequence error(int layout) {
        return ((TextInputLayout) activity.findViewById(layout)).getError();
    }

    @Test
    public void ownChecksStopEmptyNameBadEmailAndShortPassword() {
        // Each step fixes the field that failed last and breaks the next one: first an empty name,
        // then an e-mail without @, then a five-character password.
        fill("", "", "");
        assertEquals(activity.getString(R.string.err_msg_name_required), error(R.id.input_layout_name));

        fill("Bia", "bia-at-example", "");
        assertEquals(activity.getString(R.string.err_msg_email_invalid), error(R.id.input_layout_email));

        fill("Bia", "bia@example.com", "12345");
        assertEquals(activity.getString(R.string.err_msg_password_invalid), error(R.id.input_layout_password));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void newEmailStoresTheUserAndOpensMain() throws Exception {
        // System.nanoTime() makes the address new on each run, so a backend that keeps earlier
        // sign-ups won't report it as already registered.
        fill("Bia Lima", "bia" + System.nanoTime() + "@example.com", "secret2");

        MainActivity main = (MainActivity) Screens.follow(activity);
        int stored = activity.getSharedPreferences("br.net.evviria.showb.user_info", Context.MODE_PRIVATE).getInt("userID", 0);
        // Backend.signup gives users.size() + 1, so with Ana as user 1 the first new sign-up gets
        // 2, hence the check for more than 1.
        assertTrue(stored > 1);
        assertEquals(stored, main.getIntent().getIntExtra("userID", 0));
    }

    @Test
    public void storedEmailShowsTheBackendsMessageUnderTheEmail() {
        fill("Ana", "ana@example.com", "secret1");

        // The message is not there right after the click, so the test polls with idleUntil before
        // reading it.
        assertTrue(idleUntil(() -> error(R.id.input_layout_email) != null));
        assertEquals("This e-mail is already registered.", error(R.id.input_layout_email).toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void genderErrorShowsADialogOverTheScreen() throws Exception {
        Method setErrors = SignupActivity.class.getDeclaredMethod("setErrors", JSONObject.class);
        setErrors.setAccessible(true);
        setErrors.invoke(activity, new JSONObject("{\"gender\":[\"Pick a gender.\"]}"));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Pick a gender.", shadowOf(dialog).getMessage().toString());
        // A phone refuses a window without the activity's token.
        assertNotNull(dialog.getWindow().getAttributes().token);
    }

    @Test
    public void loginLinkOpensLogin() throws Exception {
        activity.findViewById(R.id.login_link).performClick();

        assertTrue(Screens.follow(activity) instanceof LoginActivity);
    }
}
