/*
 * Runs the sign-up screen: it binds the form views, re-checks a field each time its text changes,
 * and posts the whole form to the backend when the button is pressed. submitForm checks name,
 * e-mail, password and mobile phone in that order and stops at the first failure; birthday and
 * gender are never checked locally. The server reply either saves the returned user id in shared
 * preferences and opens MainActivity, or puts the per-field messages it returns under the matching
 * inputs. The static helpers take the activity as a parameter and read no fields, so they can be
 * called without an instance of this class.
 */
package br.net.evviria.showb.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.net.evviria.showb.R;
import br.net.evviria.showb.ShowbApp;
import br.net.evviria.showb.adapter.SimpleMaterialSpinnerAdapter;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity extends AppCompatActivity
{
    /**
     * Shown just before the request is queued and dismissed by whichever Volley listener runs,
     * success or error.
     */
    private ProgressDialog signUpProgressDialog;
    private EditText inputName, inputEmail, inputPassword, inputBirthday, inputMobilePhone;
    private Spinner spinnerGender;
    private TextInputLayout inputLayoutName, inputLayoutEmail, inputLayoutPassword, inputLayoutBirthday, inputLayoutMobilePhone;
    private Button btnSignUp;
    private TextView linkLogin;
    /**
     * Kept as a field because getParams later reads the gender value from it via getItemId at the
     * spinner's selected position.
     */
    private SimpleMaterialSpinnerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        // Must run before the listeners below are registered; until it does, every view field is
        // still null and addTextChangedListener would throw a NullPointerException.
        loadComponents();

        // Register text changed listeners in the edit texts
        inputName.addTextChangedListener(new MyTextWatcher(inputName));
        inputEmail.addTextChangedListener(new MyTextWatcher(inputEmail));
        inputPassword.addTextChangedListener(new MyTextWatcher(inputPassword));
        // The birthday watcher is registered, but afterTextChanged has no case for input_birthday,
        // so typing there runs no check.
        inputBirthday.addTextChangedListener(new MyTextWatcher(inputBirthday));
        inputMobilePhone.addTextChangedListener(new MyTextWatcher(inputMobilePhone));
        // -------------

        // Progress dialog
        signUpProgressDialog = new ProgressDialog(this);
        signUpProgressDialog.setMessage(getString(R.string.waiting_login));
        // Not cancelable, so the user cannot close it while the request is pending; only the two
        // response listeners dismiss it.
        signUpProgressDialog.setCancelable(false);

        /*
        * Link to Login Screen
        */
        linkLogin.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startLoginScreen();
            }
        });

        /*
        * Button SignUp
        */
        btnSignUp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                submitForm();
            }
        });
        // -------------------------
    }

    /**
     * Perform all field validation and submits the data to the backend if everything is OK.
     */
    private void submitForm()
    {
        // The first failing check returns at once, so focus lands on the earliest bad field and
        // the later fields keep whatever error state they already had.
        if (!validateName()) return;
        if (!validateEmail()) return;
        if (!validatePassword()) return;
        if (!validateMobilePhone()) return;

        // Validation ok, proceed to the request
        signUpRequest();
    }

    /**
     * Load all the view components
     */
    private void loadComponents()
    {
        inputName = (EditText) findViewById(R.id.input_name);
        inputEmail = (EditText) findViewById(R.id.input_email);
        inputPassword = (EditText) findViewById(R.id.input_password);
        inputBirthday = (EditText) findViewById(R.id.input_birthday);
        inputMobilePhone = (EditText) findViewById(R.id.input_mobile_phone);
        inputLayoutName = (TextInputLayout) findViewById(R.id.input_layout_name);
        inputLayoutEmail = (TextInputLayout) findViewById(R.id.input_layout_email);
        inputLayoutPassword = (TextInputLayout) findViewById(R.id.input_layout_password);
        inputLayoutBirthday = (TextInputLayout) findViewById(R.id.input_layout_birthday);
        inputLayoutMobilePhone = (TextInputLayout) findViewById(R.id.input_layout_mobile_phone);
        btnSignUp = (Button) findViewById(R.id.btn_sign_up);
        spinnerGender = (Spinner) findViewById(R.id.spinner_gender);
        // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList before being
        // handed to the adapter.
        List<String> spinnerArray =  new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.gender)));
        adapter = new SimpleMaterialSpinnerAdapter(spinnerArray, getBaseContext());
        spinnerGender.setAdapter(adapter);
        linkLogin = (TextView) findViewById(R.id.login_link);
    }

    private void startLoginScreen()
    {
        Intent intent = new Intent(SignupActivity.this, LoginActivity.class);
        startActivity(intent);
        // Finishing here takes sign-up off the back stack, so pressing Back on the login screen
        // does not return to it.
        finish();
    }

    private boolean validateName()
    {
        // Trimming makes a whitespace-only name such as "   " count as empty.
        if (inputName.getText().toString().trim().isEmpty())
        {
            inputLayoutName.setError(getString(R.string.err_msg_name_required));
            requestFocus(inputName);
            return false;
        } else
        {
            // Turning error display off clears the message and also removes the space reserved for
            // it under the field.
            inputLayoutName.setErrorEnabled(false);
        }

        return true;
    }

    private boolean validateEmail()
    {
        return validateEmail(this, inputEmail, inputLayoutEmail);
    }

    /**
     * Checks the e-mail field, as sign-up and log-in do, and shows the problem under it
     */
    static boolean validateEmail(AppCompatActivity activity, EditText inputEmail, TextInputLayout inputLayoutEmail)
    {
        String email = inputEmail.getText().toString();

        if (email.trim().isEmpty())
        {
            inputLayoutEmail.setError(activity.getString(R.string.err_msg_email_required));
            requestFocus(activity, inputEmail);
            return false;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
        {
            inputLayoutEmail.setError(activity.getString(R.string.err_msg_email_invalid));
            requestFocus(activity, inputEmail);
            return false;
        } else
        {
            inputLayoutEmail.setErrorEnabled(false);
        }

        return true;
    }

    private boolean validatePassword()
    {
        return validatePassword(this, inputPassword, inputLayoutPassword);
    }

    /**
     * Checks the password field, as sign-up and log-in do, and shows the problem under it
     */
    static boolean validatePassword(AppCompatActivity activity, EditText inputPassword, TextInputLayout inputLayoutPassword)
    {
        String password = inputPassword.getText().toString();

        // A password of six spaces is caught here as required; "abc" passes this test and fails
        // the length check below, since length counts the untrimmed characters.
        if (password.trim().isEmpty())
        {
            inputLayoutPassword.setError(activity.getString(R.string.err_msg_password_required));
            requestFocus(activity, inputPassword);
            return false;
        } else if (password.length() < 6)
        {
            inputLayoutPassword.setError(activity.getString(R.string.err_msg_password_invalid));
            requestFocus(activity, inputPassword);
            return false;
        } else
        {
            inputLayoutPassword.setErrorEnabled(false);
        }

        return true;
    }

    private boolean validateMobilePhone()
    {
        String mobilePhone = inputMobilePhone.getText().toString();

        // The phone number is optional: empty text passes, and anything else must fully match
        // Patterns.PHONE.
        if (mobilePhone.trim().isEmpty() || Patterns.PHONE.matcher(mobilePhone).matches())
        {
            inputLayoutMobilePhone.setErrorEnabled(false);
        } else
        {
            inputLayoutMobilePhone.setError(getString(R.string.err_msg_mobile_phone_invalid));
            requestFocus(inputMobilePhone);
            return false;
        }

        return true;
    }

    private void requestFocus(View view)
    {
        requestFocus(this, view);
    }

    static void requestFocus(AppCompatActivity activity, View view)
    {
        // The keyboard is forced visible only when the view actually took focus; the mode is set
        // on the whole window, not just on this view.
        if (view.requestFocus())
        {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Create the request for signing up the user in the server
     */
    private void signUpRequest()
    {
        // Signup URL
        String url = "https://api.service.example/signup";

        // StringRequest sends the map from getParams as a form-encoded POST body and hands back
        // the raw text, which is parsed as JSON by hand below.
        StringRequest signUpReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                // Hide progress dialog
                signUpProgressDialog.dismiss();

                Log.d(SignupActivity.class.getName(), "Post response: " + response);

                try
                {
                    // Expected reply: a boolean "success"; when true, a "user" object with an int
                    // "id"; otherwise an "errors" object. Any missing key or wrong type throws
                    // JSONException and ends in the toast below.
                    JSONObject jsonResp = new JSONObject(response);
                    if (jsonResp.getBoolean("success"))
                    {
                        int userId = jsonResp.getJSONObject("user").getInt("id");
                        // The id is saved and this activity is finished before MainActivity is
                        // shown.
                        startMainActivity(userId);
                    }
                    else
                    {
                        JSONObject error = jsonResp.getJSONObject("errors");
                        setErrors(error);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    // The application instance is used as the toast context, so the message still
                    // shows if this activity has already gone.
                    Toast.makeText(ShowbApp.getInstance(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Hide progress dialog
                signUpProgressDialog.dismiss();

                // Runs for network failures and for error HTTP statuses; the form keeps its
                // contents so the user can submit again.
                Toast.makeText(ShowbApp.getInstance(), "Error: " + error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }){@Override
        protected Map<String, String> getParams() throws AuthFailureError
        {// Posting parameters to the url
            Map<String, String> params = new HashMap<>();
            long genderId = adapter.getItemId(spinnerGender.getSelectedItemPosition());

            params.put("name", inputName.getText().toString());
            // The e-mail text is sent twice, as both username and email, so server errors for
            // either key are shown under the e-mail field.
            params.put("username", inputEmail.getText().toString());
            params.put("email", inputEmail.getText().toString());
            params.put("password", inputPassword.getText().toString());
            params.put("birthdate", inputBirthday.getText().toString());
            params.put("gender", String.valueOf(genderId));
            params.put("mobile_phone", inputMobilePhone.getText().toString());
            // Sent as Locale.toString(), e.g. "pt_BR" for Portuguese in Brazil.
            params.put("lang", Locale.getDefault().toString());
            params.put("device_os", "Android");
            params.put("device_version", Build.VERSION.RELEASE);

            return  params;
        }
        };

        // Clear all the information already been cached from the server
        ShowbApp.getInstance().getRequestQueue().getCache().invalidate(url, true);

        // We are about the make a new request, show progress dialog
        signUpProgressDialog.show();

        // The dialog is shown before the request is queued, so each listener's dismiss always
        // follows a show.
        ShowbApp.getInstance().addToRequestQueue(signUpReq); // Add the request to the queue
    }

    /**
     * Set the errors from the JsonObject in the screen
     *
     * @param errors The field errors returned by the server
     */
    private void setErrors(JSONObject errors) throws JSONException
    {
        // Each key is handled on its own, so several fields can show errors at once; each one also
        // calls requestFocus, so focus ends on the last one in this order. For example, name and
        // password errors leave the password field focused.
        if (errors.has("name"))
        {
            JSONArray error = errors.getJSONArray("name");
            // Each key maps to an array of messages, and only the first is shown; an empty array
            // throws JSONException to the caller.
            inputLayoutName.setError(error.getString(0));
            requestFocus(inputName);
        }

        if (errors.has("email"))
        {
            JSONArray error = errors.getJSONArray("email");
            inputLayoutEmail.setError(error.getString(0));
            requestFocus(inputEmail);
        }

        // Comes after the email block, so when both keys are present the username message replaces
        // the email message under the same field.
        if (errors.has("username"))
        {
            JSONArray error = errors.getJSONArray("username");
            inputLayoutEmail.setError(error.getString(0));
            requestFocus(inputEmail);
        }

        if (errors.has("password"))
        {
            JSONArray error = errors.getJSONArray("password");
            inputLayoutPassword.setError(error.getString(0));
            requestFocus(inputPassword);
        }

        if (errors.has("mobile_phone"))
        {
            JSONArray error = errors.getJSONArray("mobile_phone");
            inputLayoutMobilePhone.setError(error.getString(0));
            requestFocus(inputMobilePhone);
        }

        if (errors.has("birthdate"))
        {
            JSONArray error = errors.getJSONArray("birthdate");
            inputLayoutBirthday.setError(error.getString(0));
            requestFocus(inputBirthday);
        }

        if (errors.has("gender"))
        {
            JSONArray error = errors.getJSONArray("gender");
            // Gender is a spinner with no TextInputLayout, so its message is shown in an alert
            // dialog instead.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(error.getString(0));
            builder.show();
        }
    }

    /**
     * User successfully signed up, start the main activity
     *
     * @param userID The userID
     */
    private void startMainActivity(int userID)
    {
        startMainActivity(this, userID);
    }

    /**
     * Saves the userID and replaces the activity, as sign-up and log-in do, with the main one
     */
    static void startMainActivity(AppCompatActivity activity, int userID)
    {
        // Saving the information of the user
        saveUserInfo(activity, userID);

        // Starting Main Activity
        Intent newActivity = new Intent(activity, MainActivity.class);
        // The id is passed in the intent as well as being saved in preferences, so MainActivity
        // can read it directly on this launch.
        newActivity.putExtra("userID", userID);
        activity.startActivity(newActivity);

        // Finishing the calling activity means Back from MainActivity does not return to the
        // sign-up or log-in form.
        activity.finish();
    }

    /**
     * Save the userID in the SharedPreferences
     *
     * @param context The context whose preferences hold it
     * @param userID The user ID
     */
    static void saveUserInfo(Context context, int userID)
    {
        // Get the shared preferences and set the userID
        SharedPreferences shPref = context.getSharedPreferences("br.net.evviria.showb.user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shPref.edit();
        editor.putInt("userID", userID);
        // commit writes to disk synchronously on the calling thread, and its boolean result is
        // ignored. SplashActivity checks the same file and "userID" key to decide whether to skip
        // login.
        editor.commit(); //commit changes
    }

    // ------ Private Classes --------------
    private class MyTextWatcher implements TextWatcher
    {
        /**
         * Its id picks which validator runs after each edit.
         */
        private View view;

        private MyTextWatcher(View view)
        {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {

        }

        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {

        }

        public void afterTextChanged(Editable editable)
        {
            // Each edit re-runs only the check for the field that changed; ids with no case, such
            // as the birthday field, do nothing.
            switch (view.getId())
            {
                case R.id.input_name:
                    validateName();
                    break;
                case R.id.input_email:
                    validateEmail();
                    break;
                case R.id.input_password:
                    validatePassword();
                    break;
                case R.id.input_mobile_phone:
                    validateMobilePhone();
                    break;
            }
        }
    }
}
