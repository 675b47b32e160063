/*
 * Starts MainActivity and checks the embedded server's health and IDE page responses. Also checks
 * that the activity's first content view is a WebView loaded from the loopback server with
 * JavaScript on, shown under a visible action bar.
 */
package com.beltatix.app;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void mainActivityServesTheIdeAndShowsIt() throws Exception {
        // startApp returns the activity controller, and get gives the created MainActivity.
        MainActivity a = Host.startApp().get();
        String health = Host.get("/api/health");
        assertTrue(health, health.startsWith("200\n"));
        assertTrue(health, health.contains("\"model\":"));
        assertTrue(health, health.contains("\"version\":\"3.27.0\""));
        String page = Host.get("/");
        assertTrue(page, page.startsWith("200\n") && page.contains("/api/chat"));
        // The WebView must be the first child of the content frame, or the cast fails.
        WebView web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // The same loopback address and port that pairingAddressRules accepts as valid.
        assertEquals("http://127.0.0.1:18763/", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // The theme's action bar sits above the page.
        assertTrue(a.getActionBar() != null && a.getActionBar().isShowing());
    }
}
