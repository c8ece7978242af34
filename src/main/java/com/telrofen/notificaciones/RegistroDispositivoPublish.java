/*
 * Reports the device's push registration id to the registration web service. It gathers the
 * Android id, MAC address, edition id, app name, version name and code, and OS version,
 * URL-encodes each as ISO-8859-1, and appends them with the regID as a query string to the service
 * URL. It then sends a GET through URLConnectionGet.
 */
package com.telrofen.notificaciones;

import com.telrofen.Configuracion;
import com.telrofen.utils.Conectividad;
import com.telrofen.utils.URLConnectionGet;
import com.telrofen.web.Webservices;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RegistroDispositivoPublish {

	public static void enviarRegID(String regID) {
        String androidID = Configuracion.AndroidID();
        String mac = Conectividad.MacAddress();
        String edicion = String.valueOf(Configuracion.getIdRevista());
        String app = Configuracion.app_name();
        String versionApp = Configuracion.versionName();
        String codeApp = String.valueOf(Configuracion.versionCode());
        String versionAndroid = Configuracion.versionAndroid();

        String parametros;

        try {
            androidID = URLEncoder.encode(androidID, "ISO-8859-1");
            // Without a MAC address nothing is sent.
            if (mac == null) {
                return;
            }
            mac = URLEncoder.encode(mac, "ISO-8859-1");
            edicion = URLEncoder.encode(edicion, "ISO-8859-1");
            app = URLEncoder.encode(app, "ISO-8859-1");
            versionApp = URLEncoder.encode(versionApp, "ISO-8859-1");
            codeApp = URLEncoder.encode(codeApp, "ISO-8859-1");
            versionAndroid = URLEncoder.encode(versionAndroid, "ISO-8859-1");

            // The regID goes into the query string without encoding, unlike the other values.
            parametros = String.format(Configuracion.locale(), "android_id=%s&macaddres=%s&edicion=%s&app=%s&versionapp=%s&versioncode=%s&androidos=%s&regid=%s", androidID, mac, edicion, app, versionApp, codeApp, versionAndroid, regID);

            String urlRegistro = Webservices.urlRegistroDispositivo().concat(parametros);

            new URLConnectionGet(urlRegistro).execute();

            Configuracion.v("Dispositivo: " + androidID);
        } catch (UnsupportedEncodingException | NullPointerException ex) {
            ex.printStackTrace();
        }
    }
}
