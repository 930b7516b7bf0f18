package br.net.evviria.showb;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Launches the app from its launcher intent, as a phone's launcher would, and prints each screen
 * that opens with its texts. Not part of the test run: README's launch command names it.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("br.net.evviria.showb");
        Class<Activity> type = (Class<Activity>) Class.forName(launcher.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(type, launcher).setup().get();
        while (screen != null) {
            List<String> texts = new ArrayList<>();
            Screens.texts(screen.getWindow().getDecorView(), texts);
            System.out.println("Screen: " + screen.getClass().getSimpleName() + " " + texts);
            screen = Screens.follow(screen);
        }
    }
}
