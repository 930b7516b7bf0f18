/*
 * Starts WebViewActivity with a URL in the web_view_content_url extra. It checks that the web view
 * loads exactly that URL while a progress dialog shows, and that an empty URL finishes the
 * activity. open() builds and sets up a new activity on each call, so each test sees only its own
 * intent.
 */
package br.net.evviria.showb.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.webkit.WebView;

import br.net.evviria.showb.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private WebViewActivity open(String url) {
        return Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("web_view_content_url", url)).setup().get();
    }

    @Test
    public void loadsTheGivenPageUnderTheProgressDialog() {
        WebViewActivity activity = open("http://api.service.example/app-config");

        WebView webView = activity.findViewById(R.id.webViewContent);
        assertEquals("http://api.service.example/app-config", shadowOf(webView).getLastLoadedUrl());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void emptyUrlClosesTheScreen() {
        // isFinishing turns true once finish() has run, even inside setup.
        assertTrue(open("").isFinishing());
    }
}
