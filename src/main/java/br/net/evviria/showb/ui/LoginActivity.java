/*
 * Log-in screen: it checks the e-mail and password fields with SignupActivity's validators, then
 * posts them as form parameters through the app's shared Volley queue. A progress dialog blocks
 * the screen while the request runs, and either listener closes it. A JSON answer whose success is
 * true hands the user's id to SignupActivity.startMainActivity; any other answer has its errors
 * object shown under the fields. The sign-up link replaces this screen with the sign-up one.
 */
package br.net.evviria.showb.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.net.evviria.showb.R;
import br.net.evviria.showb.ShowbApp;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity
{
    private ProgressDialog loginProgressDialog;
    private EditText inputEmail, inputPassword;
    private TextInputLayout inputLayoutEmail, inputLayoutPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        inputEmail = (EditText) findViewById(R.id.input_email);
        inputPassword = (EditText) findViewById(R.id.input_password);
        inputLayoutEmail = (TextInputLayout) findViewById(R.id.input_layout_email);
        inputLayoutPassword = (TextInputLayout) findViewById(R.id.input_layout_password);
        Button btnLogin = (Button) findViewById(R.id.btn_login);
        TextView linkSignup = (TextView) findViewById(R.id.signup_link);

        // Progress dialog
        loginProgressDialog = new ProgressDialog(this);
        loginProgressDialog.setMessage(getString(R.string.waiting_login));
        // Not cancelable, so the dialog stays until one of the request listeners dismisses it.
        loginProgressDialog.setCancelable(false);

        /*
        * Link to Signup Screen
        */
        linkSignup.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startActivity(new Intent(LoginActivity.this, SignupActivity.class));
                // Finishing keeps the log-in screen off the back stack behind sign-up.
                finish();
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                submitForm();
            }
        });
    }

    /**
     * Validates the fields and submits them to the backend if everything is OK.
     */
    private void submitForm()
    {
        // The checks stop at the first failure: with a bad e-mail the password is not checked and
        // no request is sent.
        if (!SignupActivity.validateEmail(this, inputEmail, inputLayoutEmail)) return;
        if (!SignupActivity.validatePassword(this, inputPassword, inputLayoutPassword)) return;

        loginRequest();
    }

    /**
     * Create the request for logging the user in the server
     */
    private void loginRequest()
    {
        String url = "https://api.service.example/login";

        StringRequest loginReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                // Dismissed first, so the dialog closes even when parsing below throws.
                loginProgressDialog.dismiss();

                Log.d(LoginActivity.class.getName(), "Post response: " + response);

                try
                {
                    JSONObject jsonResp = new JSONObject(response);
                    // getBoolean throws JSONException when success is missing or not a boolean,
                    // and the catch turns that into a toast.
                    if (jsonResp.getBoolean("success"))
                    {
                        SignupActivity.startMainActivity(LoginActivity.this, jsonResp.getJSONObject("user").getInt("id"));
                    }
                    else
                    {
                        // An answer without success true is read as field errors; a missing errors
                        // object also ends in the catch.
                        setErrors(jsonResp.getJSONObject("errors"));
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    Toast.makeText(ShowbApp.getInstance(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Network failures and error status codes arrive here. The fields keep their text,
                // so the user can submit again.
                loginProgressDialog.dismiss();

                Toast.makeText(ShowbApp.getInstance(), "Error: " + error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }){@Override
        protected Map<String, String> getParams() throws AuthFailureError
        {// Posting parameters to the url
            Map<String, String> params = new HashMap<>();
            // The single e-mail field is sent as both username and email.
            params.put("username", inputEmail.getText().toString());
            params.put("email", inputEmail.getText().toString());
            params.put("password", inputPassword.getText().toString());

            return params;
        }
        };

        // Fully expires any cached entry stored under this URL before the request goes out.
        ShowbApp.getInstance().getRequestQueue().getCache().invalidate(url, true);

        // Shown before queueing; both listeners dismiss it.
        loginProgressDialog.show();

        ShowbApp.getInstance().addToRequestQueue(loginReq);
    }

    /**
     * Shows the first message of each field error under its field
     *
     * @param errors The field errors returned by the server
     */
    private void setErrors(JSONObject errors) throws JSONException
    {
        // Each key that is present shows only its first message. Username errors also go under the
        // e-mail field, so when both keys come back the username message replaces the e-mail one.
        if (errors.has("email"))
        {
            inputLayoutEmail.setError(errors.getJSONArray("email").getString(0));
            SignupActivity.requestFocus(this, inputEmail);
        }

        if (errors.has("username"))
        {
            inputLayoutEmail.setError(errors.getJSONArray("username").getString(0));
            SignupActivity.requestFocus(this, inputEmail);
        }

        // Password is handled last, so when several fields fail, its requestFocus call is the last
        // one made.
        if (errors.has("password"))
        {
            inputLayoutPassword.setError(errors.getJSONArray("password").getString(0));
            SignupActivity.requestFocus(this, inputPassword);
        }
    }
}
