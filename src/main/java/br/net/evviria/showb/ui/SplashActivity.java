/*
 * Shows the app version and a message, then decides which screen to open next. When API
 * configuration is enabled, load first fetches scan and notification settings into the shared
 * Configuration singleton; either listener, or the disabled branch, then calls startMainActivity.
 * That method opens LoginActivity when no user id is saved, and otherwise calls getUserData, which
 * fetches the user and opens MainActivity even if the fetch fails. Each branch starts the next
 * screen and finishes this one.
 */
package br.net.evviria.showb.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import br.net.evviria.showb.R;
import br.net.evviria.showb.ShowbApp;
import br.net.evviria.showb.model.AdBeacon;
import br.net.evviria.showb.model.Configuration;
import br.net.evviria.showb.model.User;
import br.net.evviria.showb.utils.Config;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity
{
    private Configuration configuration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Left empty if the package lookup fails, so the version label shows blank.
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView txtVersion = (TextView) findViewById(R.id.txtVersion);
        txtVersion.setText(versionName);

        TextView txtMessage = (TextView) findViewById(R.id.txtMessage);
        txtMessage.setText(R.string.splash_message);

        configuration = Configuration.getInstance();
        load();
    }

    /**
     * Loads the Configuration from the API when enabled, then continues to the next screen.
     */
    public void load()
    {
        if (Config.LOAD_FROM_API_CONFIG)
        {
            // Defaults are set before the request goes out, so Configuration already holds usable
            // values while the response is pending.
            configuration.setDefaultValues();

            String url = "http://api.service.example/app-config";

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>()
            {
                @Override
                public void onResponse(JSONObject response)
                {
                    try
                    {
                        // Values are read as ints and stored as strings; getInt throws if a key is
                        // missing or not numeric, which jumps to the catch below.
                        configuration.BACKGROUND_BETWEEN_SCAN_PERIOD =
                                String.valueOf(response.getInt("BACKGROUND_BETWEEN_SCAN_PERIOD"));
                        configuration.BACKGROUND_SCAN_PERIOD =
                                String.valueOf(response.getInt("BACKGROUND_SCAN_PERIOD"));
                        configuration.FOREGROUND_BETWEEN_SCAN_PERIOD =
                                String.valueOf(response.getInt("FOREGROUND_BETWEEN_SCAN_PERIOD"));
                        configuration.FOREGROUND_SCAN_PERIOD =
                                String.valueOf(response.getInt("FOREGROUND_SCAN_PERIOD"));
                        configuration.NOTIFICATION_TIMEOUT_MIN =
                                String.valueOf(response.getInt("NOTIFICATION_TIMEOUT_MIN"));

                        // The timeout is also saved in its own preferences file, which happens
                        // only once all five keys have been read successfully.
                        SharedPreferences prefs = getSharedPreferences("br.net.evviria.smartgondola.background_monitoring_config", Context.MODE_PRIVATE);
                        prefs.edit().putInt("notificationTimeoutMin", response.getInt("NOTIFICATION_TIMEOUT_MIN")).commit();
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                        // Keys read before the failing one were already assigned, so resetting
                        // here keeps Configuration from mixing server values with defaults.
                        configuration.setDefaultValues();
                    }

                    // Navigation goes ahead after a parse failure too, and the error listener does
                    // the same, so the splash never waits here for good.
                    startMainActivity();
                }
            }, new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    Log.e(Configuration.class.getName(), error.toString());
                    configuration.setDefaultValues();

                    startMainActivity();
                }
            });

            ShowbApp.getInstance().getRequestQueue().getCache().invalidate(url, true);
            ShowbApp.getInstance().addToRequestQueue(request);  // Add the request to the queue
        }
        else
        {
            // With API loading off, Configuration is not touched here and keeps whatever values it
            // already held.
            startMainActivity();
        }
    }
    
    /**
     * Checks if the user has already logged in and start the main activity if so, otherwise start
     * the login activity.
     */
    public void startMainActivity()
    {
        // Get the shared preferences
        SharedPreferences shPref = getSharedPreferences("br.net.evviria.showb.user_info", Context.MODE_PRIVATE);
        // The test is for the key's presence, not its value, so any saved id, 0 included, counts
        // as logged in.
        if (shPref.contains("userID"))
        {
            getUserData();
        }
        else    // If the user is not yet logged in, redirect to Login activity
        {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }

    /**
     * Get the user data from the backend and start the MainActivity
     */
    private void getUserData()
    {
        // Get the shared preferences
        SharedPreferences shPref = getSharedPreferences("br.net.evviria.showb.user_info", Context.MODE_PRIVATE);
        // The default of 0 is only a fallback for getInt, since startMainActivity calls this
        // method only after finding the key.
        final int userID = shPref.getInt("userID", 0);

        String url = "https://api.service.example/user/" + userID;

        JsonObjectRequest userInfoReq = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response) {
                User user = new User();
                try {
                    JSONObject userJson = response.getJSONObject("user");
                    // A "user" object without an "id" is treated like a failed fetch: the saved id
                    // is used and the zone flag is set to false.
                    if (userJson.has("id"))
                    {
                        user.id = userJson.getInt("id");
                        user.name = userJson.getString("name");
                        user.isMBzoneActive = userJson.getBoolean("isMBZoneActive");

                        // Only the first virtual beacon is used; an empty array or an entry
                        // without "uuid" leaves virtualBeacon unset. A missing array throws, and
                        // the catch then resets only id and the zone flag, so the name read above
                        // stays set.
                        JSONArray array = userJson.getJSONArray("virtualBeacons");
                        String uuid = null;
                        if(array.length() > 0) {
                            JSONObject beacon = array.getJSONObject(0);

                            if(beacon.has("uuid")) {
                                uuid = beacon.getString("uuid");
                            }
                        }

                        if(uuid != null) {
                            user.virtualBeacon = new AdBeacon(uuid);
                        }
                    }
                    else // User data not found in the response
                    {
                        user.id = userID;
                        user.isMBzoneActive = false;
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    user.id = userID;
                    user.isMBzoneActive = false;
                }

                // Start Main activity
                Intent startActivity = new Intent(SplashActivity.this, MainActivity.class);
                // Both extras are always set, so MainActivity receives the saved id even when the
                // User holds only the fallback fields.
                startActivity.putExtra("userID", userID);
                startActivity.putExtra("user", user);  // Send user information
                startActivity(startActivity); //Start Main activity

                finish();
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(Configuration.class.getName(), error.toString());
                // On a network or HTTP error, MainActivity still opens with a minimal User built
                // from the saved id.
                User user = new User();
                user.id = userID;
                user.isMBzoneActive = false;

                // Start Main activity
                Intent startActivity = new Intent(SplashActivity.this, MainActivity.class);
                startActivity.putExtra("userID", userID);
                startActivity.putExtra("user", user);  // Send user information
                startActivity(startActivity); //Start Main activity

                finish();
            }
        });

        ShowbApp.getInstance().getRequestQueue().getCache().invalidate(url, true);
        ShowbApp.getInstance().addToRequestQueue(userInfoReq);  // Add the request to the queue
    }
}
