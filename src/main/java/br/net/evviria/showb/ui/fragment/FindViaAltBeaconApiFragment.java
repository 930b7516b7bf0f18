/*
 * Shows a list of advertisements fetched over HTTP for nearby beacons and for the device's
 * location. onCreate binds the AltBeacon manager and builds a RegionBootstrap for region exit
 * events. It also downloads the beacon list so each beacon gets its own monitored region, and it
 * sets up a Google API client for location. Once the beacon service connects, each ranged beacon
 * triggers an ad request, and a scan in background mode may call ShowbApp's sendNotification,
 * gated by the static NotifyDateTime calendar that the snooze dialog moves. Each location update
 * triggers a separate geo search whose results go into the same adapter.
 */
package br.net.evviria.showb.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ListFragment;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import br.net.evviria.showb.ShowbApp;
import br.net.evviria.showb.adapter.AdvertisementListAdapter;
import br.net.evviria.showb.model.AdBeacon;
import br.net.evviria.showb.model.Advertisement;
import br.net.evviria.showb.model.Configuration;
import br.net.evviria.showb.utils.Utils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallbacks;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements BeaconConsumer so the BeaconManager can bind through it, BootstrapNotifier for
 * RegionBootstrap's region callbacks, and the Google API callbacks plus LocationListener for fused
 * location updates; each is registered with this instance.
 */
public class FindViaAltBeaconApiFragment extends ListFragment implements BeaconConsumer,
        BootstrapNotifier,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * Shared per-application manager; bind in onCreate connects it to the scanning service, and
     * onBeaconServiceConnect runs once that binding is up.
     */
    private BeaconManager beaconManager = BeaconManager.getInstanceForApplication(getActivity());
    /**
     * Created in onCreate and disabled in onDestroy; the response to requestBeaconsMonitored adds
     * one region per downloaded beacon to it.
     */
    private RegionBootstrap regionBootstrap;

    /**
     * Set after the first ad-request error dialog, so beacon and geo request failures together
     * show at most one dialog between resumes; onResume clears it.
     */
    boolean errorMessageWasDisplayed = false;
    private AdvertisementListAdapter adapter;
    /**
     * Static, so every instance shares it; each beacon ad response clears and refills it, and the
     * range callback reads its size to decide whether to notify.
     */
    private static List<Advertisement> advertisements = new ArrayList<>();
    /**
     * Filled by the response to requestBeaconsMonitored and iterated by setUpRegions; null until
     * the first response arrives.
     */
    public static List<AdBeacon> beacons;
    private MenuItem notificationSoundItem;
    private MenuItem notificationVibrationItem;
    private MenuItem geoLocationSearchMenuItem;

    /**
     * Maps a snooze length in minutes to its display label; built in setUpSnoozeConfig.
     */
    private ArrayMap<Integer, String> snoozeConfig;

    private Integer countNotify = 0;
    /**
     * Read from the launching intent; stays 0 when the extra is absent, and 0 means
     * onBeaconServiceConnect installs no range notifier.
     */
    private int userID = 0;

    /**
     * Earliest time a background notification may fire; starts at class-load time, moves forward
     * after each notification, and the snooze dialog resets it to now plus the chosen snooze.
     */
    private static Calendar NotifyDateTime = Calendar.getInstance();

    // Reference to the bluetooth menu item to update it.
    private MenuItem bluetoothMenuItem;

    // Reference to the background monitoring menu item to update it.
    private MenuItem scanMenuItem;

    /**
     * Loaded from preferences in onCreate and flipped and saved by changeBackgroundScanState.
     */
    private boolean isMonitoringInBackground;

    // Progress dialog indicating the user that the app is requesting advertisements.
    private ProgressDialog mDialog;

    /**
     * Broadcast receiver to receive the Bluetooth state change messages.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
            }
        }
    };

    /**
     * Sets the calendar after which the notification may be triggered.
     *
     * @param calendar: is the Calendar indicating when the notification should be triggered.
     */
    public static void setNotifyDateTime(Calendar calendar) {
        // Copies the time into the existing static calendar instead of replacing it, so the range
        // callback and the snooze dialog keep sharing one object.
        NotifyDateTime.setTime(calendar.getTime());
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize the list adapter.
        adapter = new AdvertisementListAdapter(getActivity());
        setListAdapter(adapter);

        // Needed so onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);

        // Create a new IntentFilter specially for match with the BluetoothAdapter messages.
        IntentFilter mIntentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Register the Broadcast receiver for the IntentFilter
        getActivity().registerReceiver(mReceiver, mIntentFilter);

        // Retrieve the background monitoring configuration.
        SharedPreferences prefs = getActivity().getSharedPreferences("br.net.evviria.smartgondola.background_monitoring_config", Context.MODE_PRIVATE);
        // Defaults to true when the key has never been written.
        isMonitoringInBackground = prefs.getBoolean("isMonitoringAltBeacon", true);

        // Binding starts the connection to the beacon service; ranging setup waits for
        // onBeaconServiceConnect.
        beaconManager.bind(this);

        // The network and Bluetooth checks only pick which dialogs to show; the rest of onCreate
        // runs either way.
        boolean isNetworkConnected = Utils.verificaConexao(getActivity());
        boolean isBluetoothOn = Utils.getBluetoothState();

        if (!isNetworkConnected) {
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(getContext());

            mBuilder.setTitle(br.net.evviria.showb.R.string.progress_dialog_title_attention_ads);
            mBuilder.setMessage(br.net.evviria.showb.R.string.unexpected_error_connection);
            mBuilder.show();
        }

        // The progress dialog is only shown when Bluetooth is on; dismissProgressDialog closes it
        // on an empty scan or when an ad response or error arrives.
        if (isBluetoothOn) {
            mDialog = new ProgressDialog(getActivity());
            mDialog.setTitle(getString(br.net.evviria.showb.R.string.progress_dialog_title_requesting_ads));
            mDialog.setMessage(getString(br.net.evviria.showb.R.string.progress_dialog_body_requesting_ads));
            mDialog.setCancelable(true);

            mDialog.show();
        } else {
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(getContext());

            // Two line separators leave a blank line between the two message strings.
            mBuilder.setMessage(getString(br.net.evviria.showb.R.string.please_enable_bluetooth) + System.getProperty("line.separator") + System.getProperty("line.separator") + getString(br.net.evviria.showb.R.string.please_enable_bluetooth2));
            mBuilder.setNegativeButton(br.net.evviria.showb.R.string.enable_bluetooth_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            mBuilder.setPositiveButton(br.net.evviria.showb.R.string.enable_bluetooth_turn_on, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Flips the current state, so while Bluetooth is off this asks Utils to turn
                    // it on.
                    changeBluetoothState();
                    dialog.dismiss();
                }
            });

            mBuilder.show();
        }

        setUpSnoozeConfig();

        getUserID();

        // A region with all identifiers null matches any beacon.
        Region region = new Region("foregroundRegion", null, null, null);

        // Passing this as the notifier routes didEnterRegion, didExitRegion and
        // didDetermineStateForRegion to this fragment.
        regionBootstrap = new RegionBootstrap(this, region);

        // Must follow the bootstrap creation: the response calls setUpRegions, which adds regions
        // to regionBootstrap.
        requestBeaconsMonitored();

        // Creates mGoogleApiClient here, before onStart connects it and onResume checks it.
        setUpGoogleApiClient();

        // Runs last so that a restored location can start a geo search with the adapter already in
        // place.
        updateValuesFromBundle(savedInstanceState);
    }

    private void getUserID(){
        userID = getActivity().getIntent().getIntExtra("userID", 0);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Background mode is only switched while the manager is bound to this consumer.
        if(beaconManager.isBound(this))
            beaconManager.setBackgroundMode(true);

        ((ShowbApp)this.getApplicationContext()).setMonitoringActivity(this);

        ShowbApp.adActivityPaused();

        // Fused location updates stop while paused; onResume restarts them if they are still
        // requested.
        stopLocationUpdates();
    }

    @Override
    public void onResume() {
        super.onResume();

        if(beaconManager.isBound(this))
            beaconManager.setBackgroundMode(false);

        // Allows one new error dialog per resume.
        errorMessageWasDisplayed = false;

        ((ShowbApp)this.getApplicationContext()).setMonitoringActivity(this);

        ShowbApp.adActivityResumed();

        // Emptied so the list is rebuilt from fresh ad responses after a resume.
        adapter.clearAdvertisements();

        // Updates only restart here when the client is connected; otherwise onConnected starts
        // them.
        if (mGoogleApiClient.isConnected() && mRequestingLocationUpdates) {
            startLocationUpdates();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Tears down in reverse of onCreate: unbinds the service, stops region callbacks, then
        // unregisters the receiver registered in onCreate.
        beaconManager.unbind(this);
        regionBootstrap.disable();

        // Unregister Bluetooth broadcast receiver.
        getActivity().unregisterReceiver(mReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(br.net.evviria.showb.R.layout.fragment_find_via_alt_beacon_api, container, false);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(br.net.evviria.showb.R.menu.beacon_monitor_menu, menu);

        // Store references to the menu items.
        scanMenuItem = menu.findItem(br.net.evviria.showb.R.id.change_bg_monitor_state);
        notificationSoundItem = menu.findItem(br.net.evviria.showb.R.id.change_notification_sound_state);
        notificationVibrationItem = menu.findItem(br.net.evviria.showb.R.id.change_notification_vibration_state);
        // Titles for sound, vibration and geo search are set at once below; scanMenuItem keeps its
        // inflated title.
        geoLocationSearchMenuItem = menu.findItem(br.net.evviria.showb.R.id.change_search_via_geolocation_state);

        // Check the correct item names.
        setCorrectNotificationItemsName();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {
            // This item opens the snooze picker rather than toggling background monitoring.
            case br.net.evviria.showb.R.id.change_bg_monitor_state:
                setSnoozeTime();
                return true;

            case br.net.evviria.showb.R.id.change_notification_sound_state:
                // Each toggle writes the preference first, then the titles are refreshed from the
                // stored value.
                changeNotificationSoundState();
                setCorrectNotificationItemsName();
                return true;

            case br.net.evviria.showb.R.id.change_notification_vibration_state:
                changeNotificationVibrationState();
                setCorrectNotificationItemsName();
                return true;

            case br.net.evviria.showb.R.id.change_search_via_geolocation_state:
                // The geo search state is not written to preferences; it survives only through
                // onSaveInstanceState.
                mRequestingLocationUpdates = !mRequestingLocationUpdates;
                if (mRequestingLocationUpdates) {
                    // If the client is not connected yet, onConnected starts updates later because
                    // the flag is now true; updateUI searches at the last known location right
                    // away, if there is one.
                    if (mGoogleApiClient.isConnected()) startLocationUpdates();
                    updateUI();
                } else {
                    stopLocationUpdates();
                    // Removes only the geo-search ads; beacon ads stay.
                    adapter.removeAllViaGeoLocationSearch();
                }

                setCorrectNotificationItemsName();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Adjust the menu item titles that are related to the status of the options of the application.
     */
    private void setCorrectMenuItemTitle() {

        // Each item is skipped while its reference is null, for example before the menu exists.
        if (bluetoothMenuItem != null) {
            changeBluetoothTitle(Utils.getBluetoothState());
        }

        if (scanMenuItem != null) {
            changeBackgroundMonitoringTitle();
        }
    }

    /**
     * Update menu item text according to the bluetooth state.
     *
     * @param btOn: The bluetooth state to be set to choose what text should be displayed.
     */
    private void changeBluetoothTitle(boolean btOn) {

        if (bluetoothMenuItem != null) {
            if (btOn) {
                bluetoothMenuItem.setTitle(br.net.evviria.showb.R.string.disable_bluetooth);
            } else {
                bluetoothMenuItem.setTitle(br.net.evviria.showb.R.string.enable_bluetooth);
            }
        }
    }

    /**
     * Turns on/off bluetooth.
     */
    private void changeBluetoothState() {
        // Example: with Bluetooth reported on, this calls setBluetooth(false).
        Utils.setBluetooth(!Utils.getBluetoothState());
    }

    /**
     * Turns on/off background monitoring.
     */
    private void changeBackgroundScanState() {

        // Flips the flag, applies it to the manager, persists it, then refreshes the title, so the
        // stored value matches the running mode.
        isMonitoringInBackground = !isMonitoringInBackground;
        beaconManager.setBackgroundMode(isMonitoringInBackground);

        SharedPreferences.Editor editor = getActivity().getSharedPreferences("br.net.evviria.smartgondola.background_monitoring_config", Context.MODE_PRIVATE).edit();
        editor.putBoolean("isMonitoringAltBeacon", isMonitoringInBackground);
        // commit writes synchronously, so the value is saved before the title changes.
        editor.commit();

        changeBackgroundMonitoringTitle();
    }

    /**
     * Update menu item text according to the background moniotoring state.
     */
    private void changeBackgroundMonitoringTitle() {
        // Requires scanMenuItem to be non-null; setCorrectMenuItemTitle checks it before calling.
        if(isMonitoringInBackground) {
            scanMenuItem.setTitle(br.net.evviria.showb.R.string.disable_background_monitoring);
        } else {
            scanMenuItem.setTitle(br.net.evviria.showb.R.string.enable_background_monitoring);
        }
    }

    /**
     * Starts ranging for the given region; a RemoteException from the service is shown in a dialog
     * titled with this method's name and the exception message, then printed.
     */
    public void reStartRanging(Region region) {

        try {
            beaconManager.startRangingBeaconsInRegion(region);
        } catch (RemoteException e) {

            AlertDialog.Builder mBuilder = new AlertDialog.Builder(getContext());
            String msg = e.getMessage();

            mBuilder.setTitle("reStartRanging");
            mBuilder.setMessage(msg);
            mBuilder.show();

            e.printStackTrace();
        }
    }

    @Override
    public void onBeaconServiceConnect() {

        // Without a user id no range notifier is set, though ranging below still starts.
        if (userID != 0) {
            beaconManager.setRangeNotifier(new RangeNotifier() {
                @Override
                public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region) {

                    // Each ranged beacon sends its own ad request, so a scan cycle that sees N
                    // beacons sends N requests.
                    for (Beacon beacon : collection) {
                        AdBeacon adBeacon = new AdBeacon(beacon);

                        requestAdvertisements(adBeacon, ShowbApp.getInstance().AndroidId);
                    }

                    // An empty scan closes the progress dialog, since no ad request will come back
                    // to close it.
                    if (collection.size() == 0) {
                        dismissProgressDialog();
                    }
                    else if (ShowbApp.isBackgroundMode()) {
                        // Notifies only when ShowbApp allows an enter-region notice and the
                        // current time is past NotifyDateTime.
                        if ((ShowbApp.isNotifyEnterRegion() && Calendar.getInstance().getTime().compareTo(NotifyDateTime.getTime()) > 0)) {
                            Log.d(ShowbApp.TAG, "isBackgroundMode TRUE isNotifyEnterRegion TRUE");
                            // advertisements holds the ads of the last handled response, which
                            // need not match this scan's beacons, because the requests queued
                            // above are answered later.
                            if (advertisements.size() > 0) {
                                Log.d(ShowbApp.TAG, "call Notification ad=" + String.valueOf(advertisements.size()));
                                // Clearing the flag blocks further notifications until ShowbApp
                                // sets it again.
                                ShowbApp.setNotifyEnterRegion(false);
                                ShowbApp.getInstance().sendNotification(advertisements);

                                Configuration config = Configuration.getInstance();
                                // Adds the timeout to the old deadline, not to now. Example:
                                // deadline T, timeout "5", a notice at T+2 min moves the deadline
                                // to T+5 min. A non-numeric timeout throws NumberFormatException.
                                NotifyDateTime.add(Calendar.MINUTE, Integer.parseInt(config.NOTIFICATION_TIMEOUT_MIN));
                                // Clears the snooze length the snooze dialog stored.
                                config.NOTIFICATION_MUTE_MIN = "0";
                            } else {
                                Log.d(ShowbApp.TAG, "ad=" + String.valueOf(advertisements.size()));
                            }
                        }
                    } else {
                        Log.d(ShowbApp.TAG, "isBackgroundMode FALSE");
                        countNotify = 0;
                    }
                }
            });
        }

        try {
            // Load the default configuration values if the current ones are not complete.
            Configuration config = Configuration.getInstance();
            // Defaults are loaded only when BACKGROUND_BETWEEN_SCAN_PERIOD is unset; the timeout
            // then comes from the snooze the user last picked, or 5 minutes. Example: a saved pick
            // of 30 gives "30".
            if (config.BACKGROUND_BETWEEN_SCAN_PERIOD == null) {

                config.setDefaultValues();

                SharedPreferences prefs = getActivity().getSharedPreferences("br.net.evviria.smartgondola.background_monitoring_config", Context.MODE_PRIVATE);
                config.NOTIFICATION_TIMEOUT_MIN = String.valueOf(prefs.getInt("notificationTimeoutMin", 5));
            }

            // The periods are kept as strings and parsed here; Long.valueOf throws
            // NumberFormatException on non-numeric text, which the RemoteException catch does not
            // cover.
            beaconManager.setBackgroundScanPeriod(Long.valueOf(config.BACKGROUND_SCAN_PERIOD));
            beaconManager.setBackgroundBetweenScanPeriod(Long.valueOf(config.BACKGROUND_BETWEEN_SCAN_PERIOD));
            beaconManager.setForegroundScanPeriod(Long.valueOf(config.FOREGROUND_SCAN_PERIOD));
            beaconManager.setForegroundBetweenScanPeriod(Long.valueOf(config.FOREGROUND_BETWEEN_SCAN_PERIOD));

            // Apply the settings to the running service
            beaconManager.updateScanPeriods();

            // All-null identifiers range every beacon, and the notifier above receives the results
            // of each cycle.
            beaconManager.startRangingBeaconsInRegion(new Region("myRangingUniqueId", null, null, null));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void unbindService(ServiceConnection mConnection) {
        // BeaconConsumer needs Context methods, and a fragment is not a Context, so these delegate
        // to the activity.
        getActivity().unbindService(mConnection);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection mConnection, int i) {
        return getActivity().bindService(intent, mConnection, i);
    }

    /**
     * Builds the per-beacon ad URL and queues a GET; synchronized only covers building and
     * queuing, because the listeners run later outside the lock.
     */
    private synchronized void requestAdvertisements(final AdBeacon beacon, final String AndroidId) {
        // format beacon data as request url
        final String OS = "Android_" + Build.VERSION.RELEASE;

        // Path order: uuid, distance, OS, Android id, then the optional MAC, major, minor and user
        // id. Example: uuid U, distance 1.2, release 9, id A, empty MAC, major "7" and empty minor
        // end in /U/1.2/Android_9/A/7.
        String url = "http://api.beacon-ads.example/advertisements-per-beacon2/" + beacon.uuid + "/"
                + beacon.distance + "/" + OS + "/" + AndroidId;

        String wifiId = Utils.getMacAddr();
        // An empty MAC is left out, which moves the later segments up one place.
        if (!wifiId.isEmpty()) {
            url += "/" + wifiId;
        }

        if (beacon.major != null && !beacon.major.isEmpty()) {
            url += "/" + beacon.major;

            // The user id is only sent along with a complete major/minor pair.
            if (beacon.minor != null && !beacon.minor.isEmpty()) {
                url += "/" + beacon.minor;

                url += "/" + userID;
            }
        }

        JsonArrayRequest req = new JsonArrayRequest(
                url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Clears the shared static list so it holds only this response's ads.
                        advertisements.clear();
                        for (int i = 0; i < response.length(); i++) {
                            try {

                                JSONObject ad = response.getJSONObject(i);
                                Advertisement ad2 = new Advertisement();
                                // getInt and getString throw JSONException when a key is missing,
                                // so an incomplete item is skipped while the rest still load.
                                ad2.id = ad.getInt("id");
                                ad2.productName = ad.getString("product_name");
                                // isNull is true for a missing key or JSON null, and either leaves
                                // productImageUrl at its default.
                                if (!ad.isNull("product_image_url")) {
                                    ad2.productImageUrl = ad.getString("product_image_url");
                                }
                                ad2.description = ad.getString("description");
                                // Tags each ad with the beacon the request was made for.
                                ad2.beacon = beacon;
                                ad2.priority = ad.getInt("priority");

                                advertisements.add(ad2);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Remove the old ads with this beacon and update the list with the up to date ones with the new beacon.
                        adapter.updateAdvertisements(advertisements, beacon);

                        dismissProgressDialog();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d("ERROR", error.toString());

                        dismissProgressDialog();

                        // Guards against a detached fragment, a finishing activity and a repeated
                        // dialog; the flag is shared with the geo request.
                        if (isAdded() && !getActivity().isFinishing() && !errorMessageWasDisplayed) {
                            new android.support.v7.app.AlertDialog.Builder(getActivity())
                                    .setMessage(br.net.evviria.showb.R.string.ads_request_error)
                                    .setPositiveButton(br.net.evviria.showb.R.string.ok, null)
                                    .show();

                            errorMessageWasDisplayed = true;
                        }
                    }
                }
        );

        // Force the cache for this URL to get invalidated.
        ShowbApp.getInstance().getRequestQueue().getCache().invalidate(url, true);

        // Queued only after the invalidate above, so the cache entry for this URL is already
        // expired when the request runs.
        ShowbApp.getInstance().addToRequestQueue(req);
    }

    @Override
    public Context getApplicationContext() {
        // Part of BeaconConsumer and also used for the ShowbApp cast; it needs the fragment to be
        // attached to an activity.
        return getActivity().getApplicationContext();
    }

    /**
     * Creates the structure of the ArrayMap snoozeConfig.
     * <p/>
     * snoozeConfig is an ArrayMap that will be used on the Alert Dialog when the user is prompted to set
     * the time for a notification snooze of the application.
     */
    private void setUpSnoozeConfig() {
        // ArrayMap keeps keys sorted by hash, and an Integer's hash is its value, so index order
        // runs 5, 15, 30, 60, 120, 240, 480, 1440; setSnoozeTime relies on this to map a picked
        // row back to its key.
        snoozeConfig = new ArrayMap<>();
        snoozeConfig.put(5, getResources().getQuantityString(br.net.evviria.showb.R.plurals.snoozeMinutes, 5, 5));
        snoozeConfig.put(15, getResources().getQuantityString(br.net.evviria.showb.R.plurals.snoozeMinutes, 15, 15));
        snoozeConfig.put(30, getResources().getQuantityString(br.net.evviria.showb.R.plurals.snoozeMinutes, 30, 30));
        // From 60 on, the label uses the hour plural with the minutes divided by 60; for example,
        // the 120-minute entry shows 2 hours.
        snoozeConfig.put(60, getResources().getQuantityString(br.net.evviria.showb.R.plurals.snoozeHours, 1, 1));
        snoozeConfig.put(120, getResources().getQuantityString(br.net.evviria.showb.R.plurals.snoozeHours, 2, 2));
        snoozeConfig.put(240, getResources().getQuantityString(br.net.evviria.showb.R.plurals.snoozeHours, 4, 4));
        snoozeConfig.put(480, getResources().getQuantityString(br.net.evviria.showb.R.plurals.snoozeHours, 8, 8));
        snoozeConfig.put(1440, getResources().getQuantityString(br.net.evviria.showb.R.plurals.snoozeHours, 24, 24));
    }

    /**
     * Prompts the user to set the snooze time for notifications.
     */
    private void setSnoozeTime() {
        // Build the String[] that will be shown as options to the user.
        String[] items = snoozeConfig.values().toArray(new String[snoozeConfig.size()]);
        // Create a new AlertDialog Builder from the support library.
        android.support.v7.app.AlertDialog.Builder mBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        // Row i of items is value i, so which equals the map index and keyAt(which) gives that
        // row's minutes.
        mBuilder
                .setTitle(br.net.evviria.showb.R.string.pick_snooze_notifications)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Get the time that should be set as the snooze time.
                        int snoozeTime = snoozeConfig.keyAt(which);
                        // Store the key of the corresponding item selected by the user.
                        SharedPreferences.Editor editor = FindViaAltBeaconApiFragment.this.getActivity().getSharedPreferences("br.net.evviria.smartgondola.background_monitoring_config", Context.MODE_PRIVATE).edit();
                        // The saved minutes become NOTIFICATION_TIMEOUT_MIN the next time
                        // onBeaconServiceConnect loads defaults.
                        editor.putInt("notificationTimeoutMin", snoozeTime);
                        editor.commit();

                        // Set the calendar to now plus the snoozeTime.
                        NotifyDateTime.setTime(Calendar.getInstance().getTime());
                        // Example: choosing row 2 gives keyAt(2) = 30, so background notifications
                        // wait until 30 minutes from now.
                        NotifyDateTime.add(Calendar.MINUTE, snoozeTime);

                        // Save this snooze time to the Configuration class.
                        Configuration config = Configuration.getInstance();
                        config.NOTIFICATION_MUTE_MIN = String.valueOf(snoozeTime);
                    }
                });
        // Create and show the AlertDialog.
        android.support.v7.app.AlertDialog mDialog = mBuilder.create();
        mDialog.show();
    }

    /**
     * Entering a region does nothing here; ads arrive through ranging instead.
     */
    @Override
    public void didEnterRegion(Region region) {
    }

    @Override
    public void didExitRegion(Region region) {

        // Region callbacks can arrive after the fragment is detached, when getActivity() returns
        // null.
        if (getActivity() != null) {
            // Copied into a final local so the anonymous Runnable can capture it.
            final Region exitRegion = region;
            // The following action will happen on the UI thread since
            // it touches the user interface.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    AdBeacon adBeacon = new AdBeacon(exitRegion);

                    // Regions whose AdBeacon is empty are ignored.
                    if (!adBeacon.isEmpty()) {
                        // Pass a empty advertisement list to erase ads belonging to
                        // the region the user just exit.
                        ArrayList<Advertisement> aux = new ArrayList<>(0);
                        adapter.updateAdvertisements(aux, adBeacon);
                    }

                }
            });
        }
    }

    @Override
    public void didDetermineStateForRegion(int state, Region region) {
    }

                /* --------------------------------------------- */
                /* Handling of saving and restoring user options */
                /* --------------------------------------------- */

    /**
     * Returns the state for notification sound.
     *
     * @return: the state for notification sound.
     */
    private boolean isNotificationSoundStateON() {
        SharedPreferences prefs = getActivity().getSharedPreferences("br.net.evviria.smartgondola.background_monitoring_config", Context.MODE_PRIVATE);
        // Defaults to on when the key was never saved; the vibration key works the same way.
        return prefs.getBoolean("isNotificationSoundON", true);
    }

    /**
     * Changes requested notification sound state. It will be turned on if it is turned off in the app, or vice versa.
     */
    private void changeNotificationSoundState() {
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("br.net.evviria.smartgondola.background_monitoring_config", Context.MODE_PRIVATE).edit();
        // Writes the negation of the stored value. Example: when the key was never set it reads
        // true, so false is written.
        editor.putBoolean("isNotificationSoundON", !isNotificationSoundStateON());
        editor.commit();
    }

    /**
     * Returns the state for notification vibration.
     *
     * @return: the state (ON/OFF) for notification vibration.
     */
    private boolean isNotificationVibrationStateON() {
        SharedPreferences prefs = getActivity().getSharedPreferences("br.net.evviria.smartgondola.background_monitoring_config", Context.MODE_PRIVATE);
        return prefs.getBoolean("isNotificationVibrationON", true);
    }

    /**
     * Changes requested notification vibration state. It will be turned on if it is turned off in the app, or vice versa.
     */
    private void changeNotificationVibrationState() {
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("br.net.evviria.smartgondola.background_monitoring_config", Context.MODE_PRIVATE).edit();
        // Same toggle as for sound, on its own key.
        editor.putBoolean("isNotificationVibrationON", !isNotificationVibrationStateON());
        editor.commit();
    }

    /**
     * Updates de notification menu item according to the sound and vibration states.
     */
    private void setCorrectNotificationItemsName() {
        // Set the correct notification sound menu item title.
        if (notificationSoundItem != null) {
            // Titles show the stored state, so they stay correct after a toggle or after the menu
            // is recreated.
            if (isNotificationSoundStateON()) {
                notificationSoundItem.setTitle(br.net.evviria.showb.R.string.notification_sound_on);
            } else {
                notificationSoundItem.setTitle(br.net.evviria.showb.R.string.notification_sound_off);
            }
        }

        // Set the correct notification vibration menu item title.
        if (notificationVibrationItem != null) {
            if (isNotificationVibrationStateON()) {
                notificationVibrationItem.setTitle(br.net.evviria.showb.R.string.notification_vibration_on);
            } else {
                notificationVibrationItem.setTitle(br.net.evviria.showb.R.string.notification_vibration_off);
            }
        }

        // The geo title follows the in-memory flag, which is not stored in preferences.
        if (geoLocationSearchMenuItem != null) {
            // Change search_via_geolocation item name
            if (mRequestingLocationUpdates) {
                geoLocationSearchMenuItem.setTitle(br.net.evviria.showb.R.string.search_via_geolocation_on);
            } else {
                geoLocationSearchMenuItem.setTitle(br.net.evviria.showb.R.string.search_via_geolocation_off);
            }
        }
    }


    /**
     * Adds one monitored region per downloaded beacon; beacons must already be set, as the
     * response to requestBeaconsMonitored does before calling this.
     */
    public void setUpRegions() {
        for (final AdBeacon adBeacon : beacons) {
            try {
                // The region's unique id is the beacon's index, and its uuid, major and minor
                // become identifiers; if Identifier.parse throws for a value, the catch skips only
                // that beacon.
                Region region = new Region(String.valueOf(adBeacon.id), Identifier.parse(adBeacon.uuid), Identifier.parse(adBeacon.major), Identifier.parse(adBeacon.minor));
                regionBootstrap.addRegion(region);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Downloads the list of beacons to monitor and passes it to setUpRegions; errors are only
     * logged.
     */
    private synchronized void requestBeaconsMonitored() {

        String url = "http://api.beacon-ads.example/beacon";

        JsonArrayRequest req = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // A fresh list replaces the old one rather than being appended to.
                        beacons = new ArrayList<>();

                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject beacon = response.getJSONObject(i);
                                AdBeacon adBeacon = new AdBeacon();
                                // A region is known by its id, so each beacon needs its own.
                                adBeacon.id = i;
                                // A missing field throws and skips this beacon, but its index is
                                // still used up, so ids can have gaps such as 0 and 2.
                                adBeacon.uuid = beacon.getString("uuid");
                                adBeacon.major = beacon.getString("major");
                                adBeacon.minor = beacon.getString("minor");
                                adBeacon.name = beacon.getString("name");

                                beacons.add(adBeacon);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Runs on every successful response, so regions are added each time the
                        // list arrives.
                        setUpRegions();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("ERROR", error.toString());
            }
        });

        // The URL used for the request is always the same. Force the cache to get invalidated.
        ShowbApp.getInstance().getRequestQueue().getCache().invalidate(url, true);

        ShowbApp.getInstance().addToRequestQueue(req);
    }

    /**
     * Dismiss the progress dialog being shown to the user. This progress dialog is used to inform the
     * user the application is requesting advertisements.
     */
    private void dismissProgressDialog() {
        // Only dismiss the progress dialog, if the fragment is currently added
        // to the Activity, the Activity is not finishing (because the user is exiting the Activity),
        // and only if there is a progress dialog being shown.
        if (isAdded()
                && !getActivity().isFinishing()
                && mDialog != null
                && mDialog.isShowing()) {

            mDialog.dismiss();
        }
    }




    /**
     * Request code for the permission request; the result goes to the hosting activity because
     * requestPermissions is called on it.
     */
    private final static int REQUEST_LOCATION = 0;
    /**
     * Request code for the settings resolution dialog, whose result is also delivered to the
     * activity.
     */
    private final static int REQUEST_CHECK_SETTINGS = 0;

    /**
     * Built in setUpGoogleApiClient, connected in onStart and disconnected in onStop.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Created on demand by createLocationRequest and shared by the settings check and the update
     * requests.
     */
    private LocationRequest mLocationRequest;
    /**
     * Last known location; saved in the bundle and used by updateUI for geo searches.
     */
    private Location mCurrentLocation;
    /**
     * Local time text of the last location update; it is only saved and restored.
     */
    private String mLastUpdateTime;
    /**
     * Starts true, so geo search runs by default; the menu toggles it.
     */
    private boolean mRequestingLocationUpdates = true;

    private final static String REQUESTING_LOCATION_UPDATES_KEY = "br.net.evviria.showb.FindViaAltBeaconApiFragment.RequestingLocationUpdates";
    private final static String LOCATION_KEY = "br.net.evviria.showb.FindViaAltBeaconApiFragment.LastLocation";
    private final static String LAST_UPDATED_TIME_STRING_KEY = "br.net.evviria.showb.FindViaAltBeaconApiFragment.LocationLastUpdateDatetime";


    /**
     * Reused for every geo response and cleared before each refill.
     */
    final List<Advertisement> geoLocationAdvertisements = new ArrayList<>();

    /**
     * Connection failures and suspensions are ignored, so location updates simply do not arrive.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Builds the client once, then checks the device location settings against mLocationRequest; a
     * resolvable mismatch opens the system resolution dialog on the activity.
     */
    private void setUpGoogleApiClient() {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        // The settings request below needs mLocationRequest, so it is created here if it is
        // missing.
        if (mLocationRequest == null) {
            createLocationRequest();
        }

        // Check whether the current location settings are satisfied.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);

        // Issued from onCreate, before onStart connects the client; the result arrives through the
        // callback below.
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

        result.setResultCallback(new ResultCallbacks<LocationSettingsResult>() {
            @Override
            public void onSuccess(@NonNull LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();
                final LocationSettingsStates state = locationSettingsResult.getLocationSettingsStates();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied. The client can initialize location
                        // requests here.
                        if (mLocationRequest == null) {
                            createLocationRequest();
                        }
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied, but this can be fixed
                        // by showing the user a dialog.
                        try {
                            // Show the dialog by calling startResolutionForResult().
                            status.startResolutionForResult(getActivity(), REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way to fix the
                        // settings so we won't show the dialog.
                        break;
                }
            }

            // A failed settings check is ignored.
            @Override
            public void onFailure(@NonNull Status status) {

            }
        });
    }

    @Override
    public void onStart() {
        // Connects before super; onConnected then reads the last location and starts updates.
        mGoogleApiClient.connect();
        super.onStart();
    }

    @Override
    public void onStop() {
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saved so updateValuesFromBundle can restore them after recreation; mCurrentLocation may
        // be null, and a restored null location makes updateUI return early.
        savedInstanceState.putBoolean(REQUESTING_LOCATION_UPDATES_KEY, mRequestingLocationUpdates);
        savedInstanceState.putParcelable(LOCATION_KEY, mCurrentLocation);
        savedInstanceState.putString(LAST_UPDATED_TIME_STRING_KEY, mLastUpdateTime);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Requests fine location only when both fine and coarse are denied; otherwise it reads the
     * last location, searches if one is known, and starts updates when they are enabled.
     */
    @Override
    public void onConnected(Bundle dataBundle) {
        // Check Permissions Now
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted and must be requested.
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_LOCATION
            );
        } else {
            // getLastLocation returns null when no location is cached, hence the check below.
            mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            // Once connected with google api, get the location
            if (mCurrentLocation != null) updateUI();

            if (mRequestingLocationUpdates) {
                startLocationUpdates();
            }
        }
    }

    private void updateUI() {
        // No location known yet, so there is nothing to search for.
        if (mCurrentLocation == null) {
            return;
        }

        // Calls the String overload, so this is the geo search, not the beacon one. Example: a
        // latitude of -23.5 becomes "-23.5".
        requestAdvertisements(String.valueOf(mCurrentLocation.getLatitude()), String.valueOf(mCurrentLocation.getLongitude()));
    }

    protected void createLocationRequest() {
        // Updates every 10 s and never faster than every 5 s, at high accuracy; since each update
        // sends a geo request, requests can come as often as every 5 s.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Every new location sends a new geo request through updateUI.
        mCurrentLocation = location;
        // Time only, formatted for the default locale.
        mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
        updateUI();
    }

    /**
     * Same permission check as onConnected; with permission granted, the fused API delivers
     * locations to onLocationChanged.
     */
    protected void startLocationUpdates() {
        // Check Permissions Now
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted and must be requested.
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_LOCATION
            );
        } else {
            // The request has been previously granted, location updates can be started.
            if (mLocationRequest == null) {
                createLocationRequest();
            }

            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient,
                    mLocationRequest,
                    this
            );
        }
    }

    protected void stopLocationUpdates() {
        // Called from onPause and from the menu when geo search is turned off.
        LocationServices.FusedLocationApi.removeLocationUpdates(
                mGoogleApiClient,
                this
        );
    }

    /**
     * Each key is applied only if present, so a fresh start keeps the field defaults; a restored
     * location starts a geo search at once.
     */
    private void updateValuesFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Update the value of mRequestingLocationUpdates from the Bundle.
            if (savedInstanceState.keySet().contains(REQUESTING_LOCATION_UPDATES_KEY)) {
                mRequestingLocationUpdates = savedInstanceState.getBoolean(
                        REQUESTING_LOCATION_UPDATES_KEY);
            }

            // Update the value of mCurrentLocation from the Bundle and request the
            // advertisements for that location.
            if (savedInstanceState.keySet().contains(LOCATION_KEY)) {
                mCurrentLocation = savedInstanceState.getParcelable(LOCATION_KEY);
                updateUI();
            }

            // Update the value of mLastUpdateTime from the Bundle.
            if (savedInstanceState.keySet().contains(LAST_UPDATED_TIME_STRING_KEY)) {
                mLastUpdateTime = savedInstanceState.getString(
                        LAST_UPDATED_TIME_STRING_KEY);
            }
        }
    }


    /**
     * Geo-location overload: queues a GET for ads near the given coordinates and shows them in the
     * shared adapter.
     */
    private synchronized void requestAdvertisements(final String latitude, final String longitude) {
        // format location data as request url
        String url = "http://api.geo-ads.example/adversiment/search/geo-location/" + latitude + "/" + longitude;

        JsonArrayRequest req = new JsonArrayRequest(
                url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Each response replaces the whole geo list.
                        geoLocationAdvertisements.clear();
                        for (int i = 0; i < response.length(); i++) {
                            try {

                                JSONObject ad = response.getJSONObject(i);
                                Advertisement ad2 = new Advertisement();
                                ad2.id = ad.getInt("id");
                                ad2.productName = ad.getString("product_name");
                                if (!ad.isNull("product_image_url")) {
                                    ad2.productImageUrl = ad.getString("product_image_url");
                                }
                                ad2.description = ad.getString("description");
                                ad2.priority = ad.getInt("priority");
                                // Geo ads carry a distance but no beacon; a missing distance
                                // throws and skips the item.
                                ad2.locationDistance = ad.getDouble("distance");

                                geoLocationAdvertisements.add(ad2);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Update the list with the ads found for the current location.
                        adapter.updateAdvertisements(geoLocationAdvertisements);

                        // This also closes the progress dialog opened for beacon ads, so whichever
                        // response arrives first closes it.
                        dismissProgressDialog();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d("ERROR", error.toString());

                        dismissProgressDialog();

                        // Shares the one-dialog flag with the beacon requests.
                        if (isAdded() && !getActivity().isFinishing() && !errorMessageWasDisplayed) {
                            new android.support.v7.app.AlertDialog.Builder(getActivity())
                                    .setMessage(br.net.evviria.showb.R.string.ads_request_error)
                                    .setPositiveButton(br.net.evviria.showb.R.string.ok, null)
                                    .show();

                            errorMessageWasDisplayed = true;
                        }
                    }
                }
        );

        // Force the cache for this URL to get invalidated.
        ShowbApp.getInstance().getRequestQueue().getCache().invalidate(url, true);

        ShowbApp.getInstance().addToRequestQueue(req);
    }
}
