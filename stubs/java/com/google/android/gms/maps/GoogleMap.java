// Stand-in for the Google Maps client library (play-services-maps): no map service is reachable here.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A map without tiles: it keeps its markers, camera target and zoom, and writes them on the
 * fragment's placeholder so they show.
 */
public final class GoogleMap {

    private final TextView vista;
    private final List<MarkerOptions> marcadores = new ArrayList<MarkerOptions>();
    private LatLng objetivo;
    private float zoom;

    GoogleMap(TextView vista) {
        this.vista = vista;
    }

    public void addMarker(MarkerOptions opciones) {
        marcadores.add(opciones);
        mostrar();
    }

    public void animateCamera(CameraUpdate update) {
        objetivo = update.objetivo;
        zoom = update.zoom;
        mostrar();
    }

    /** No location here to show. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public List<MarkerOptions> getMarcadores() {
        return marcadores;
    }

    public LatLng getObjetivo() {
        return objetivo;
    }

    public float getZoom() {
        return zoom;
    }

    private void mostrar() {
        StringBuilder texto = new StringBuilder();
        for (MarkerOptions marcador : marcadores) {
            texto.append(marcador.getTitle()).append(" (").append(marcador.getPosition()).append(")\n");
        }
        if (objetivo != null) {
            texto.append("centro ").append(objetivo).append(" zoom ").append(zoom);
        }
        vista.setText(texto);
    }
}
