package br.net.evviria.showb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Test helpers: wait for Volley's answers on the main looper, and follow one screen to the next. */
public final class Screens {
    private Screens() {
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    public static boolean idleUntil(BooleanSupplier condition) {
        return idleUntil(condition, 15000);
    }

    /** Runs the main looper until the condition holds, for at most the given milliseconds. */
    public static boolean idleUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Waits for the activity to start another one and starts that, as Android would; null if none came. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity from) throws ClassNotFoundException {
        final Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        if (next[0] == null) return null;
        Class<Activity> type = (Class<Activity>) Class.forName(next[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    /** The texts and hints of the visible text views under the view, in order. */
    public static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) out.add(text.getText().toString());
            else if (text.getHint() != null) out.add("[" + text.getHint() + "]");
        }
        if (view instanceof TextInputLayout && ((TextInputLayout) view).getHint() != null) {
            out.add("[" + ((TextInputLayout) view).getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
