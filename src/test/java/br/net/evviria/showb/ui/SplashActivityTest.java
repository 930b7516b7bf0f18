/*
 * Launches SplashActivity with or without a user id in the user_info preferences and checks which
 * screen it opens and what it passes on. The expected values come from Backend: its app-config
 * numbers, Ana Souza as user 1, and an empty user for any other id.
 */
package br.net.evviria.showb.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import br.net.evviria.showb.Screens;
import br.net.evviria.showb.model.Configuration;
import br.net.evviria.showb.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private Activity launchWithStoredUser(Integer userID) throws Exception {
        if (userID != null) {
            // commit() writes at once, unlike apply(), so the id is stored before the splash is
            // built.
            RuntimeEnvironment.getApplication().getSharedPreferences("br.net.evviria.showb.user_info", Context.MODE_PRIVATE)
                    .edit().putInt("userID", userID).commit();
        }
        return Screens.follow(Robolectric.buildActivity(SplashActivity.class).setup().get());
    }

    @Test
    public void withoutStoredUserLoadsBackendSettingsAndOpensLogin() throws Exception {
        Activity next = launchWithStoredUser(null);

        assertTrue(next instanceof LoginActivity);
        Configuration config = Configuration.getInstance();
        assertEquals("25000", config.BACKGROUND_BETWEEN_SCAN_PERIOD);
        assertEquals("10", config.NOTIFICATION_TIMEOUT_MIN);
    }

    @Test
    public void withStoredUserOpensMainWithTheUsersName() throws Exception {
        MainActivity next = (MainActivity) launchWithStoredUser(1);

        assertEquals(1, next.getIntent().getIntExtra("userID", 0));
        assertEquals("Ana Souza", next.getSupportActionBar().getTitle());
    }

    @Test
    public void withUnknownStoredUserStillOpensMain() throws Exception {
        MainActivity next = (MainActivity) launchWithStoredUser(4242);

        // Backend.userJson answers {} for an unknown id, yet the test expects a user that keeps
        // the stored id and has no name.
        User user = (User) next.getIntent().getSerializableExtra("user");
        assertEquals(4242, user.id);
        assertEquals(null, user.name);
    }
}
