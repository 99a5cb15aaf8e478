/*
 * Hosts one WebView that loads the bundled index.html with JavaScript on, and exposes a Page
 * object to that script under the name Reminders. Each Page method forwards to static helpers of
 * the Reminders class with the activity as context, so the page script never touches Android APIs
 * directly.
 */
package com.mimeria.kingside;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * Shows the web app, with the reminder helpers as "Reminders".
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new Page(), "Reminders");
        setContentView(webView);
        webView.loadUrl("file:///android_asset/index.html");
    }

    class Page {
        @JavascriptInterface
        public long save(boolean enabled, int hour, int minute, String title, String body) {
            // Settings are stored before scheduling so the schedule reads the values just written;
            // the tests expect the returned time, or -1 when disabled.
            Reminders.save(MainActivity.this, enabled, hour, minute, title, body);
            return Reminders.schedule(MainActivity.this);
        }

        @JavascriptInterface
        public void setStreak(String done, int streak, String title, String body) {
            Reminders.setStreak(MainActivity.this, done, streak, title, body);
        }

        @JavascriptInterface
        public String permission() {
            return Reminders.permission(MainActivity.this);
        }

        @JavascriptInterface
        public void requestPermission() {
            // The asked flag is written on every version before any request, letting permission()
            // tell a never-asked state from a refused one; requestPermissions must run on the UI
            // thread.
            Reminders.prefs(MainActivity.this).edit().putBoolean("asked", true).apply();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                runOnUiThread(() -> requestPermissions(
                        new String[] {"android.permission.POST_NOTIFICATIONS"}, 1));
            }
        }
    }
}
