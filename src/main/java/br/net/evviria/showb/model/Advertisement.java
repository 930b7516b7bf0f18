/*
 * Models one advertisement and talks to the ad service through Volley. The two
 * requestAdvertisements methods queue a GET for the ads near a beacon, and when the response
 * arrives they replace the static advertisements list with parsed entries. The registerFeedback
 * methods POST a score for this ad with the device id and a user id, then report the server's
 * answer in a toast. Each request first expires its cached response so the queue fetches afresh.
 */
package br.net.evviria.showb.model;

import android.util.Log;
import android.widget.Toast;

import br.net.evviria.showb.R;
import br.net.evviria.showb.ShowbApp;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Advertisement {
	public int id;
	public String productName;
	public String description;
	public String productImageUrl;
	public AdBeacon beacon;
	/**
	 * Rows are sorted on this field, highest first; parsed ads keep the default 0.
	 */
	public int priority = 0;
	/**
	 * Shown as the distance for location-based entries, those with a null beacon.
	 */
	public double locationDistance = 0;
	
	/**
	 * Shared by both request methods. Each response assigns a new list object rather than adding
	 * to the old one, so a reference taken earlier still holds the old entries.
	 */
	public static List<Advertisement> advertisements;
	
	/**
	 * The path carries the beacon uuid and the distance. The call only queues the request and
	 * returns at once, so the value returned is whatever list the field held before this response
	 * arrived.
	 */
	private static synchronized List<Advertisement> requestAdvertisements(String beaconUuid, double distance){
		String url = "http://api.adservice.example/advertisements-per-beacon2/" + beaconUuid +"/" + distance;
		JsonArrayRequest jsonObjRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
			
			@Override
			public void onResponse(JSONArray response) {
				advertisements = new ArrayList<Advertisement>();
				for (int i = 0; i < response.length(); i++) {
					// An entry whose id, product_name or description is missing or of the wrong
					// type throws JSONException and is skipped while the rest still load.
					// product_image_url is optional and stays null when it is absent or JSON null.
					try {
						JSONObject o = response.getJSONObject(i);
						Advertisement ad = new Advertisement();
						ad.id = o.getInt("id");
						ad.productName = o.getString("product_name");
						if(!o.isNull("product_image_url")){
							ad.productImageUrl = o.getString("product_image_url");
						}
						ad.description = o.getString("description");
						
						advertisements.add(ad);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			}
		}, new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				VolleyLog.d("ERROR", error.toString());
			}
		});
		
		// invalidate with fullExpire true marks any cached copy of this URL as fully expired, so
		// the queue goes to the network.
		ShowbApp.getInstance().getRequestQueue().getCache().invalidate(url, true);
		ShowbApp.getInstance().addToRequestQueue(jsonObjRequest);
		
		return advertisements;
	}
	/**
	 * Same as the uuid variant, but builds the URL from this beacon and attaches it to every
	 * parsed ad, which makes them beacon-based rows.
	 */
	private static synchronized List<Advertisement> requestAdvertisements(final AdBeacon beacon){
		String url = "http://api.adservice.example/advertisements-per-beacon2/" + beacon.uuid +"/" + beacon.distance;
		JsonArrayRequest jsonObjRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
			
			@Override
			public void onResponse(JSONArray response) {
				advertisements = new ArrayList<Advertisement>();
				for (int i = 0; i < response.length(); i++) {
					try {
						JSONObject o = response.getJSONObject(i);
						Advertisement ad = new Advertisement();
						ad.id = o.getInt("id");
						ad.productName = o.getString("product_name");
						if(!o.isNull("product_image_url")){
							ad.productImageUrl = o.getString("product_image_url");
						}
						ad.description = o.getString("description");
						ad.beacon = beacon;
						
						advertisements.add(ad);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			}
		}, new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				VolleyLog.d("ERROR", error.toString());
			}
		});
		
		ShowbApp.getInstance().getRequestQueue().getCache().invalidate(url, true);
		ShowbApp.getInstance().addToRequestQueue(jsonObjRequest);
		
		return advertisements;
	}
	
	/**
	 * Sends user_id as an empty string; the two-argument form sends a numeric id instead.
	 */
	public void registerFeedback(final int score){
		final String deviceID = ShowbApp.getInstance().AndroidId;
		
		String postURL = "http://api.adservice.example/advertisement/feedback";

		StringRequest postRequest = new StringRequest(Request.Method.POST, postURL,
		        new Response.Listener<String>() {
		            @Override
		            public void onResponse(String response) {
		            	Log.d(Advertisement.class.getName(), "Post response: " + response);
		            	// The body must be JSON with a boolean success field; a body that is not
		            	// JSON or lacks the field only prints a stack trace and shows no toast.
		            	try {
		            		JSONObject postResponse = new JSONObject(response);
		            		String message;
		            		if(postResponse.getBoolean("success")){
		            			message = ShowbApp.getInstance().getString(R.string.feedback_registred_successfully);
		            		}else{
		            			message = ShowbApp.getInstance().getString(R.string.feedback_registred_unsuccessfully);
		            		}
		            		Toast.makeText(ShowbApp.getInstance(), message, Toast.LENGTH_LONG).show();
						} catch (JSONException e) {
							e.printStackTrace();
						}
		            }
		        },
		        new Response.ErrorListener() {
		            @Override
		            public void onErrorResponse(VolleyError error) {
		            	// Network and HTTP failures show the Volley error message instead of the
		            	// server's answer.
		            	Toast.makeText(ShowbApp.getInstance(), "Error: " + error.getMessage(), Toast.LENGTH_LONG).show();
		            }
		        }
		) {
		    @Override
		    protected Map<String, String> getParams() throws AuthFailureError {
		       Map<String, String>  params = new HashMap<String, String>();
		       params.put("advertisement_id", String.valueOf(Advertisement.this.id));
		       params.put("score", String.valueOf(score));
		       params.put("device_id", deviceID);
		       params.put("user_id", "");
		       
		       Log.d(Advertisement.class.getName(), "Post params: " + params.toString());

		       return params;
		    }
		};
		ShowbApp.getInstance().getRequestQueue().getCache().invalidate(postURL, true);
		ShowbApp.getInstance().addToRequestQueue(postRequest);
	}
	
	/**
	 * The adapter's feedback buttons call this with score 5 or 1; a userID of 0 is sent as "0".
	 */
	public void registerFeedback(final int score, final int userID){
		final String deviceID = ShowbApp.getInstance().AndroidId;
		
		String postURL = "http://api.adservice.example/advertisement/feedback";

		StringRequest postRequest = new StringRequest(Request.Method.POST, postURL,
		        new Response.Listener<String>() {
		            @Override
		            public void onResponse(String response) {
		            	Log.d(Advertisement.class.getName(), "Post response: " + response);
		            	try {
		            		JSONObject postResponse = new JSONObject(response);
		            		String message;
		            		if(postResponse.getBoolean("success")){
		            			message = ShowbApp.getInstance().getString(R.string.feedback_registred_successfully);
		            		}else{
		            			message = ShowbApp.getInstance().getString(R.string.feedback_registred_unsuccessfully);
		            		}
		            		Toast.makeText(ShowbApp.getInstance(), message, Toast.LENGTH_LONG).show();
						} catch (JSONException e) {
							e.printStackTrace();
						}
		            }
		        },
		        new Response.ErrorListener() {
		            @Override
		            public void onErrorResponse(VolleyError error) {
		            	Toast.makeText(ShowbApp.getInstance(), "Error: " + error.getMessage(), Toast.LENGTH_LONG).show();
		            }
		        }
		) {
		    @Override
		    protected Map<String, String> getParams() throws AuthFailureError {
		       Map<String, String>  params = new HashMap<String, String>();
		       params.put("advertisement_id", String.valueOf(Advertisement.this.id));
		       params.put("score", String.valueOf(score));
		       params.put("device_id", deviceID);
		       params.put("user_id", String.valueOf(userID));
		       
		       Log.d(Advertisement.class.getName(), "Post params: " + params.toString());

		       return params;
		    }
		};
		ShowbApp.getInstance().getRequestQueue().getCache().invalidate(postURL, true);
		ShowbApp.getInstance().addToRequestQueue(postRequest);
	}
	
}
