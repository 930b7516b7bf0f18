/*
 * Sets up process-wide services at start-up and hands them out through a static instance. These
 * are a lazily created Volley request queue with an in-memory image loader on top of it, and the
 * beacon manager with one parser layout added. Two static flags record whether the main screen is
 * showing and whether a region entry should still be announced. The screen's resume and pause
 * calls set them, and other code reads them through the static getters. sendNotification builds
 * one notification from a list of ads, using the sound and vibration switches stored in shared
 * preferences.
 */
package br.net.evviria.showb;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.LruCache;

import br.net.evviria.showb.model.Advertisement;
import br.net.evviria.showb.ui.MainActivity;
import br.net.evviria.showb.ui.fragment.FindViaAltBeaconApiFragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.util.List;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;

/**
 * The application: holds the Volley queue, the beacon manager and the state of the main screen
 * that decides when a background notification may be sent.
 */
public class ShowbApp extends Application
{
    public static final String TAG = "ShowbApp";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set in onCreate, so getInstance returns null before the application has been created.
     */
    private static ShowbApp instance;
    /**
     * False until the first adActivityResumed, so isBackgroundMode reports true at start-up.
     */
    private static boolean activityVisible;
    /**
     * Starts true and is set back to true on every resume; setNotifyEnterRegion is the only other
     * writer.
     */
    private static boolean notifyEnterRegion = true;

    public String AndroidId;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    private FindViaAltBeaconApiFragment monitoringActivity;

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
        // Read once at start-up into a public field that callers read and may overwrite.
        AndroidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // The fragment asks for the manager before it has a context, so it must exist already.
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(this);
        // Adds this layout to the manager's parser list; it runs once per process, since onCreate
        // does.
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
    }

    public static synchronized ShowbApp getInstance()
    {
        return instance;
    }

    public RequestQueue getRequestQueue()
    {
        // Created on first use and reused afterwards, on the application context so it does not
        // depend on any activity.
        if (requestQueue == null)
        {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request)
    {
        // Every request gets the same TAG, so they can be cancelled together by tag.
        request.setTag(TAG);
        getRequestQueue().add(request);
    }

    public ImageLoader getImageLoader()
    {
        if (imageLoader == null)
        {
            // sizeOf is not overridden, so the cache counts entries: at most 20 bitmaps stay in
            // memory, and the least recently used is dropped first.
            final LruCache<String, Bitmap> cache = new LruCache<>(20);
            imageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache()
            {
                @Override
                public Bitmap getBitmap(String url)
                {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap)
                {
                    cache.put(url, bitmap);
                }
            });
        }
        return imageLoader;
    }

    public void setMonitoringActivity(FindViaAltBeaconApiFragment fragment)
    {
        monitoringActivity = fragment;
    }

    public static void adActivityResumed()
    {
        activityVisible = true;
        notifyEnterRegion = true;
    }

    public static void adActivityPaused()
    {
        activityVisible = false;
    }

    /**
     * The app is in background mode while the main screen is not shown.
     */
    public static boolean isBackgroundMode()
    {
        return !activityVisible;
    }

    public static boolean isNotifyEnterRegion()
    {
        return notifyEnterRegion;
    }

    public static void setNotifyEnterRegion(boolean notify)
    {
        notifyEnterRegion = notify;
    }

    /**
     * Shows one notification naming the given ads; tapping it brings the main screen back.
     */
    public void sendNotification(List<Advertisement> advertisements)
    {
        StringBuilder names = new StringBuilder();
        for (Advertisement ad : advertisements)
        {
            // A separator goes only between names: ads A and B give "A, B", and an empty list
            // gives empty text.
            if (names.length() > 0) names.append(", ");
            names.append(ad.productName);
        }

        SharedPreferences prefs = getSharedPreferences("br.net.evviria.smartgondola.background_monitoring_config", Context.MODE_PRIVATE);
        int defaults = 0;
        // Both switches default to on. With sound on and vibration off, defaults holds
        // DEFAULT_SOUND alone.
        if (prefs.getBoolean("isNotificationSoundON", true)) defaults |= NotificationCompat.DEFAULT_SOUND;
        if (prefs.getBoolean("isNotificationVibrationON", true)) defaults |= NotificationCompat.DEFAULT_VIBRATE;

        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP returns to an existing main screen instead of stacking a new
        // one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With request code 0 and FLAG_UPDATE_CURRENT, the same pending intent is reused and its
        // extras refreshed on each call.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(names.toString())
                .setDefaults(defaults)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id makes each call replace the previous notification rather than add another
        // one.
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
