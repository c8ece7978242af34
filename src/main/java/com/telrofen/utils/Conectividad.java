package com.telrofen.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.telrofen.Configuracion;

/**
 * The device's network state, read from the system services of Configuracion.appContext. Callable
 * from any thread.
 */
public class Conectividad {

    private static NetworkInfo redActiva() {
        ConnectivityManager cm = (ConnectivityManager) Configuracion.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public static boolean tieneInternet() {
        NetworkInfo red = redActiva();
        return red != null && red.isConnected();
    }

    public static boolean esPorWifi() {
        NetworkInfo red = redActiva();
        return red != null && red.isConnected() && red.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** The Wi-Fi MAC address, or null when the device gives none. */
    public static String MacAddress() {
        WifiManager wifi = (WifiManager) Configuracion.appContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi != null ? wifi.getConnectionInfo() : null;
        return info != null ? info.getMacAddress() : null;
    }
}
