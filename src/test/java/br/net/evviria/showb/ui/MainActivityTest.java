package br.net.evviria.showb.ui;

import static br.net.evviria.showb.Screens.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;

import br.net.evviria.showb.R;
import br.net.evviria.showb.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensWithListAndMenuAndSurvivesPauseAndResume() {
        User user = new User();
        user.name = "Ana Souza";
        Intent intent = new Intent().putExtra("userID", 1).putExtra("user", user);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        idleUntil(() -> shadowOf(activity).getOptionsMenu() != null);

        assertNotNull(activity.findViewById(android.R.id.list));
        assertEquals("Ana Souza", activity.getSupportActionBar().getTitle());
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertEquals(4, menu.size());
        assertEquals(activity.getString(R.string.search_via_geolocation_on), menu.findItem(R.id.change_search_via_geolocation_state).getTitle());

        controller.pause().resume();
        controller.pause().stop().destroy();
    }
}
