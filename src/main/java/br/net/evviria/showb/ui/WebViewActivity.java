/*
 * Shows the web page whose address arrives in the "web_view_content_url" extra, with JavaScript
 * enabled. A cancelable progress dialog covers the screen until a page finishes loading, and load
 * errors appear as short toasts.
 */
package br.net.evviria.showb.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import br.net.evviria.showb.R;

public class WebViewActivity extends AppCompatActivity {

    private ProgressDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);

        Intent intent = getIntent();

        final String contentUrl = intent.getStringExtra("web_view_content_url");

        // An empty URL closes the screen before the dialog is created, so mDialog stays null;
        // onDestroy checks for that.
        if(contentUrl.isEmpty()) {
            finish();
            return;
        }

        // Progress dialog
        mDialog = new ProgressDialog(this);
        mDialog.setTitle(getString(R.string.progress_dialog_title_requesting_ads));
        mDialog.setMessage(getString(R.string.progress_dialog_body_requesting_ads));
        mDialog.setCancelable(true);

        mDialog.show(); // Show the dialog

        final Activity activity = this;

        WebView webView = (WebView) findViewById(R.id.webViewContent);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // newProgress runs from 0 to 100 and is multiplied by 1000 before it is passed to
                // the dialog.
                mDialog.setProgress(newProgress * 1000);
            }
        });

        WebViewClient wClient = new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(activity, "Oh no! " + description, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // onPageFinished can run more than once, for example after a redirect; dismiss is
                // called only while the dialog still has a window.
                if(mDialog.getWindow() != null)
                    mDialog.dismiss();
            }
        };

        webView.setWebViewClient(wClient);
        webView.loadUrl(contentUrl);
    }

    @Override
    protected void onDestroy() {
        // Dismissing a dialog that is still showing keeps it from outliving the activity's window;
        // it is null when onCreate returned early.
        if (mDialog != null && mDialog.isShowing())
            mDialog.dismiss();
        super.onDestroy();
    }
}
