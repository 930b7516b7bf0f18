/*
 * Runs MainActivity with its ad-finding fragment under Robolectric and checks the paths a user
 * meets. These are the list and menu, ads for ranged beacons and for a location fix, the feedback
 * buttons, menu switches stored in shared preferences, the background notification, and the
 * Bluetooth and network alerts. Beacon ranging is played by calling the fragment's connect
 * callback and its registered range notifier directly, with a fixed distance calculator. Answers
 * come back asynchronously, so most checks wait with idleUntil. The expected ads, ids and names
 * are what the backend returns for the beacons and location used here.
 */
package br.net.evviria.showb.ui;

import static br.net.evviria.showb.Screens.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import br.net.evviria.showb.R;
import br.net.evviria.showb.ShowbApp;
import br.net.evviria.showb.model.Advertisement;
import br.net.evviria.showb.model.Configuration;
import br.net.evviria.showb.model.User;
import br.net.evviria.showb.ui.fragment.FindViaAltBeaconApiFragment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The uuid of both ranged beacons and of the region whose exit is simulated.
     */
    private static final String UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private FindViaAltBeaconApiFragment fragment;
    private ListAdapter list;

    /**
     * Opens with userID 1 and an optional user, then takes the first added fragment. It waits for
     * the options menu, which exists only after the looper has run.
     */
    private MainActivity open(User user) {
        controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("userID", 1).putExtra("user", user)).setup();
        fragment = (FindViaAltBeaconApiFragment) controller.get().getSupportFragmentManager().getFragments().get(0);
        list = fragment.getListAdapter();
        idleUntil(() -> shadowOf(controller.get()).getOptionsMenu() != null);
        return controller.get();
    }

    private CharSequence title(int item) {
        return shadowOf(controller.get()).getOptionsMenu().findItem(item).getTitle();
    }

    private View row(int position) {
        return list.getView(position, null, fragment.getListView());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private SharedPreferences monitoringConfig() {
        return app.getSharedPreferences("br.net.evviria.smartgondola.background_monitoring_config", Context.MODE_PRIVATE);
    }

    /** Plays the beacon library's part: it connects and reports the two beacons of the first uuid. */
    private RangeNotifier connectAndRange() {
        // Fixes every beacon's distance at 1.5, so the row label reads 1.5 whatever the rssi.
        Beacon.setDistanceCalculator((txPower, rssi) -> 1.5);
        fragment.onBeaconServiceConnect();
        // The fragment registers its notifier on connect; the test takes the first one and plays
        // the library's part with it.
        RangeNotifier notifier = BeaconManager.getInstanceForApplication(app).getRangingNotifiers().iterator().next();
        range(notifier);
        // Once the backend answers, the two beacons' ads total three.
        assertTrue(idleUntil(() -> list.getCount() == 3));
        return notifier;
    }

    private static void range(RangeNotifier notifier) {
        Beacon first = new Beacon.Builder().setId1(UUID).setId2("1").setId3("1").setRssi(-60).build();
        Beacon second = new Beacon.Builder().setId1(UUID).setId2("1").setId3("2").setRssi(-70).build();
        // Both beacons share major 1 and differ by minor, and the region passed carries no
        // identifiers.
        notifier.didRangeBeaconsInRegion(Arrays.asList(first, second), new Region("myRangingUniqueId", null, null, null));
    }

    @Test
    public void opensWithListAndMenuAndSurvivesPauseAndResume() {
        User user = new User();
        user.name = "Ana Souza";
        MainActivity activity = open(user);

        assertNotNull(activity.findViewById(android.R.id.list));
        assertEquals("Ana Souza", activity.getSupportActionBar().getTitle());
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertEquals(4, menu.size());
        // The location search starts switched on.
        assertEquals(activity.getString(R.string.search_via_geolocation_on), title(R.id.change_search_via_geolocation_state));

        // A pause-resume cycle and a full teardown must both run without throwing.
        controller.pause().resume();
        controller.pause().stop().destroy();
    }

    @Test
    public void rangedBeaconsListTheirAdsByPriorityAndLeavingARegionDropsItsAds() throws Exception {
        open(null);
        // Reads the bootstrap's private region list by reflection and waits until four regions are
        // registered.
        Field bootstrap = FindViaAltBeaconApiFragment.class.getDeclaredField("regionBootstrap");
        bootstrap.setAccessible(true);
        Field regionsField = bootstrap.getType().getDeclaredField("regions");
        regionsField.setAccessible(true);
        List<?> regions = (List<?>) regionsField.get(bootstrap.get(fragment));
        assertTrue(idleUntil(() -> regions.size() == 4));

        connectAndRange();

        // Ids 2, 3 and 1 are the backend's ads in falling priority.
        assertEquals(Arrays.asList(2L, 3L, 1L), Arrays.asList(list.getItemId(0), list.getItemId(1), list.getItemId(2)));
        View top = row(0);
        assertEquals("Coffee 2x1", text(top, R.id.txtProductName));
        assertEquals(String.format(app.getString(R.string.ad_distance_label), "1.5"), text(top, R.id.txtBeaconDistance));
        // The GPS label is hidden on beacon ads and shown on location ads, as the location test
        // checks.
        assertEquals(View.GONE, top.findViewById(R.id.gps_label).getVisibility());

        // Leaving the region of major 1, minor 1 drops that beacon's two ads and leaves ad 3,
        // which came through minor 2.
        fragment.didExitRegion(new Region("0", Identifier.parse(UUID), Identifier.parse("1"), Identifier.parse("1")));

        assertEquals(1, list.getCount());
        assertEquals(3L, list.getItemId(0));
    }

    @Test
    public void rateButtonsPostTheScoreAndToastTheBackendsAnswer() {
        open(null);
        // A phone has an ANDROID_ID, which the feedback posts; Robolectric's has none.
        ShowbApp.getInstance().AndroidId = "5f1c7d2a9b3e4f60";
        connectAndRange();

        // The good button on the top row posts a score for its ad, and the test waits for the
        // success toast.
        row(0).findViewById(R.id.btnFeedbackGood).performClick();
        assertTrue(idleUntil(() -> ShadowToast.showedToast(app.getString(R.string.feedback_registred_successfully))));

        // An id the backend does not know gets the failure toast.
        Advertisement unknown = new Advertisement();
        unknown.id = 999;
        unknown.registerFeedback(5, 1);
        assertTrue(idleUntil(() -> ShadowToast.showedToast(app.getString(R.string.feedback_registred_unsuccessfully))));
    }

    @Test
    public void locationFixListsNearbyAdsAfterPauseAndResumeAndTheMenuSwitchTurnsTheSearchOffAndOn() {
        // Permission and the GPS provider are set before opening, so the fragment can register for
        // fixes when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity activity = open(null);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-23.5510);
        fix.setLongitude(-46.6335);

        shadowOf(locationManager).simulateLocation(fix);
        assertTrue(idleUntil(() -> list.getCount() == 2));
        View top = row(0);
        assertEquals("Sneakers sale", text(top, R.id.txtProductName));
        assertEquals(View.VISIBLE, top.findViewById(R.id.gps_label).getVisibility());
        // A location ad's label carries a computed distance; only its leading digits are checked.
        assertTrue(text(top, R.id.txtBeaconDistance).contains("59."));

        controller.pause().resume();
        // Resuming empties the list until a new fix arrives.
        assertEquals(0, list.getCount());
        // The repeated fix is given an elapsed time 10 seconds later.
        fix.setElapsedRealtimeNanos(fix.getElapsedRealtimeNanos() + 10_000_000_000L);
        shadowOf(locationManager).simulateLocation(fix);
        assertTrue(idleUntil(() -> list.getCount() == 2));

        // Turning the search off clears the location ads, flips the title and removes the location
        // listener.
        shadowOf(activity).clickMenuItem(R.id.change_search_via_geolocation_state);
        assertEquals(0, list.getCount());
        assertEquals(app.getString(R.string.search_via_geolocation_off), title(R.id.change_search_via_geolocation_state));
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        fix.setElapsedRealtimeNanos(fix.getElapsedRealtimeNanos() + 10_000_000_000L);
        shadowOf(locationManager).simulateLocation(fix);
        // With no listener, a fix must bring no ads within 2 seconds, so idleUntil is expected to
        // time out.
        assertFalse(idleUntil(() -> list.getCount() > 0, 2000));

        shadowOf(activity).clickMenuItem(R.id.change_search_via_geolocation_state);
        // Turning the search back on registers again and lists the two ads without a new fix being
        // simulated.
        assertTrue(idleUntil(() -> list.getCount() == 2));
        assertEquals(app.getString(R.string.search_via_geolocation_on), title(R.id.change_search_via_geolocation_state));
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void menuSetsTheSnoozeAndSwitchesNotificationSoundAndVibration() {
        MainActivity activity = open(null);

        shadowOf(activity).clickMenuItem(R.id.change_bg_monitor_state);
        android.support.v7.app.AlertDialog snooze = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 of the snooze list stores 15 minutes, both in preferences and in
        // Configuration.
        snooze.getListView().performItemClick(null, 1, 1);
        assertEquals(15, monitoringConfig().getInt("notificationTimeoutMin", 0));
        assertEquals("15", Configuration.getInstance().NOTIFICATION_MUTE_MIN);

        shadowOf(activity).clickMenuItem(R.id.change_notification_sound_state);
        // Sound starts on, so one click turns it off.
        assertFalse(monitoringConfig().getBoolean("isNotificationSoundON", true));
        assertEquals(app.getString(R.string.notification_sound_off), title(R.id.change_notification_sound_state));

        shadowOf(activity).clickMenuItem(R.id.change_notification_vibration_state);
        // Two clicks bring vibration back to its default on state.
        shadowOf(activity).clickMenuItem(R.id.change_notification_vibration_state);
        assertTrue(monitoringConfig().getBoolean("isNotificationVibrationON", false));
        assertEquals(app.getString(R.string.notification_vibration_on), title(R.id.change_notification_vibration_state));
    }

    @Test
    public void pausedScreenNotifiesOnceOfRangedAds() {
        Calendar aMinuteAgo = Calendar.getInstance();
        aMinuteAgo.add(Calendar.MINUTE, -1);
        // The stored notify time is set one minute in the past before the screen opens.
        FindViaAltBeaconApiFragment.setNotifyDateTime(aMinuteAgo);
        MainActivity activity = open(null);
        // With vibration off, the expected defaults are sound alone, as sendNotification builds
        // them.
        shadowOf(activity).clickMenuItem(R.id.change_notification_vibration_state);
        // Pausing puts the app in background mode, the state in which ranged ads are notified.
        controller.pause();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        RangeNotifier notifier = connectAndRange();
        // Ranging twice still shows one notification. sendNotification always uses the same id, so
        // this count alone cannot tell one call from two.
        range(notifier);

        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        String names = shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // Either product may be the one named.
        assertTrue(names, names.contains("Coffee 2x1") || names.contains("Cheese cake"));
        assertEquals(Notification.DEFAULT_SOUND, shown.get(0).defaults);

        notifications.cancelAll();
        // After cancelling, a further ranging must post nothing, which shows that no new
        // notification is sent.
        range(notifier);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void bluetoothOffDialogTurnsItOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is off before opening, so the screen asks to turn it on, and the positive
        // button must enable it.
        shadowOf(adapter).setEnabled(false);
        open(null);

        AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(app.getString(R.string.please_enable_bluetooth)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(idleUntil(adapter::isEnabled));
    }

    @Test
    public void noNetworkShowsTheAttentionAlert() {
        // No active network makes Utils.verificaConexao return false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open(null);

        boolean shown = false;
        // Several dialogs may be showing, so the check passes if any shown alert carries the
        // attention title.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            shown |= dialog instanceof AlertDialog && dialog.isShowing()
                    && app.getString(R.string.progress_dialog_title_attention_ads).equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()));
        }
        assertTrue(shown);
    }
}
