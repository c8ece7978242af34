package com.telrofen.ui;

import android.content.res.Configuration;

/**
 * Host of the Power-Flip screens, opened while the reader is in landscape. The fragment class
 * comes in the extra "ActividadDeFragmentoPF.CLASS". Turning the device back to portrait closes
 * it, which returns to the page.
 */
public class ActividadDeFragmentoPF extends ActividadDeFragmento
{

    public static final String EXTRA_CLASS = "ActividadDeFragmentoPF.CLASS";

    @Override protected String claveClase()
    {
        return EXTRA_CLASS;
    }

    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        // The fragments hear of the change first; some of them close the screen themselves.
        super.onConfigurationChanged(newConfig);

        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            finish();
        }
    }
}
