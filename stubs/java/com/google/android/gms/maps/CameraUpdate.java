// Stand-in for the Google Maps client library (play-services-maps): no map service is reachable here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Where to move the camera: a target and a zoom level.
 */
public final class CameraUpdate {

    final LatLng objetivo;
    final float zoom;

    CameraUpdate(LatLng objetivo, float zoom) {
        this.objetivo = objetivo;
        this.zoom = zoom;
    }
}
