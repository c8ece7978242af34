// Stand-in for the Google Maps client library (play-services-maps): no map service is reachable here.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A map fragment whose view is a plain placeholder: one solid area with the map's markers and
 * camera target written on it. getMap answers null until the view exists.
 */
public class MapFragment extends Fragment {

    private GoogleMap mapa;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView vista = new TextView(getActivity());
        vista.setBackgroundColor(Color.rgb(0xC8, 0xE6, 0xC9));
        vista.setTextColor(Color.rgb(0x1B, 0x5E, 0x20));
        vista.setGravity(Gravity.CENTER);
        mapa = new GoogleMap(vista);
        return vista;
    }

    public GoogleMap getMap() {
        return mapa;
    }
}
