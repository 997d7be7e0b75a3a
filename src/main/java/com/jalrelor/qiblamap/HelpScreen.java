/*
 * Fills the screen with a WebView showing the bundled help page; QiblaMap's help menu item starts
 * this activity.
 */
package com.jalrelor.qiblamap;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

public class HelpScreen extends AppCompatActivity {

    /* *********************************************************************************************
    * Shows the help page, the way aboutDialog shows the about page */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView helpText = new WebView(this);
        // The android_asset prefix reads from the app's assets folder, so no network is needed.
        helpText.loadUrl("file:///android_asset/html/help.html");
        setContentView(helpText);
    }
}
