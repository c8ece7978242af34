// Stand-in for the Comscore analytics library: no Comscore back end is reachable here.
package com.comscore;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the library for the configured publishers and takes view and hidden events. The events
 * given are kept here in memory, in order, with their type under "ns_type" as the library sends
 * it ("view" or "hidden"), and logged, so a run can read what the app reported.
 */
public class Analytics {

	private static final String TAG = "Comscore";

	private static final Configuration configuracion = new Configuration();
	private static final List<Map<String, String>> eventos =
			Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private static boolean iniciado;

	private Analytics() {
	}

	public static synchronized boolean isInitialized() {
		return iniciado;
	}

	public static Configuration getConfiguration() {
		return configuracion;
	}

	public static synchronized void start(Context context) {
		iniciado = true;
		for (PublisherConfiguration cliente : configuracion.clientes) {
			Log.i(TAG, "iniciado para el publicador " + cliente.publisherId);
		}
	}

	public static void notifyViewEvent(Map<String, String> etiquetas) {
		anotar("view", etiquetas);
	}

	public static void notifyHiddenEvent(EventInfo eventInfo) {
		anotar("hidden", eventInfo.etiquetas);
	}

	private static void anotar(String tipo, Map<String, String> etiquetas) {
		Map<String, String> evento = new LinkedHashMap<String, String>();
		evento.put("ns_type", tipo);
		evento.putAll(etiquetas);
		eventos.add(evento);
		Log.i(TAG, "evento " + evento);
	}

	/** Every event given so far, oldest first. */
	public static List<Map<String, String>> getEventos() {
		synchronized (eventos) {
			return new ArrayList<Map<String, String>>(eventos);
		}
	}
}
