package com.telrofen.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Hosts the support Fragment whose class comes in the extra "ActividadDeFragmento.CLASS". The
 * fragment gets the intent's extras as its arguments and fills the whole content area. The theme
 * gives a framework action bar, which the hosted fragments title and fill with their menus.
 */
public class ActividadDeFragmento extends FragmentActivity
{

    public static final String EXTRA_CLASS = "ActividadDeFragmento.CLASS";

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // After a re-creation the fragment manager restores the fragment by itself.
        if(savedInstanceState == null)
        {
            Class<?> clase = (Class<?>)getIntent().getSerializableExtra(claveClase());

            Fragment fragmento = Fragment.instantiate(this, clase.getName(), getIntent().getExtras());

            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragmento).commit();
        }
    }

    /**
     * The extra that names the fragment class.
     */
    protected String claveClase()
    {
        return EXTRA_CLASS;
    }
}
