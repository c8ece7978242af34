package com.telrofen.ui.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Plays the YouTube video whose id comes in the extra "VIDEO_ID", through YouTube's embed page in
 * a full-screen WebView.
 */
public class ActividadYoutube extends Activity
{

    public static final String EXTRA_VIDEO_ID = "VIDEO_ID";

    private WebView vistaWeb;

    @SuppressLint("SetJavaScriptEnabled") @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        vistaWeb = new WebView(this);

        vistaWeb.setBackgroundColor(Color.BLACK);

        vistaWeb.getSettings().setJavaScriptEnabled(true);

        // The player needs a chrome client to play and to go full screen.
        vistaWeb.setWebChromeClient(new WebChromeClient());

        setContentView(vistaWeb);

        vistaWeb.loadUrl("https://www.youtube.com/embed/" + getIntent().getStringExtra(EXTRA_VIDEO_ID) + "?autoplay=1");
    }

    @Override protected void onDestroy()
    {
        super.onDestroy();

        vistaWeb.destroy();
    }
}
