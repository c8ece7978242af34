/*
 * Activity with no screen of its own that reports a notification click and then finishes at once.
 * The id comes from the ID_NOTIFICACION extra, or "0" when extras exist without it; when there are
 * no extras at all, nothing is sent.
 */
package com.telrofen.web;

import android.app.Activity;
import android.os.Bundle;

import com.telrofen.Configuracion;
import com.telrofen.entitlements.Entitlements;
import com.telrofen.utils.URLConnectionGet;

public class TaskClickNotificacion extends Activity{

	public static final String ID_NOTIFICACION = "ID_NOTIFICACION";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Configuracion.cargarConfiguracion(getApplicationContext());
		if (getIntent().getExtras() != null) {
			String id_notificacion = getIntent().getExtras().containsKey(ID_NOTIFICACION) ? getIntent().getExtras().getString(ID_NOTIFICACION) : "0";
			sendClick(id_notificacion);
		}
		finish();
    }

	public void sendClick(String id_notificacion) {
		int edicion = 175;
		String tipo = "android";
		// The query is formatted with Configuracion.locale() and appended to the click endpoint,
		// giving for example ?edicion=175&id=42&tipo=android.
		String parametros = String.format(Configuracion.locale(), "?edicion=%s&id=%s&tipo=%s",edicion,id_notificacion,tipo);
		String url = Webservices.urlClicksNotificacion() + parametros;

		Configuracion.v("ID NOTIFICACIÓN: " + id_notificacion);
		Configuracion.v("EDICION: " + edicion);
		Configuracion.v("TIPO: " + tipo);
		Configuracion.v("URL: " + url);
		try {
			final URLConnectionGet urlConnection = new URLConnectionGet(url);
			urlConnection.execute();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	@Override
    public void onDestroy(){
        super.onDestroy();
		// Stopping the entitlements helper is tied to this activity's destruction, which follows
		// the finish() call in onCreate.
		Entitlements.getEntitlements().stopHelper();
    }
}
