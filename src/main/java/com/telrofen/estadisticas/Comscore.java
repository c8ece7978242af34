/*
 * Forwards events and screen views to the Comscore SDK once this class has started it. init starts
 * the SDK with the configured publisher id and secret, but only when Comscore is enabled and the
 * SDK is not yet running; it then sets inicializado. Until then, evento and pantalla return
 * without sending. Both post their SDK call through a main-looper Handler that is created lazily.
 */
package com.telrofen.estadisticas;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.comscore.EventInfo;
import com.comscore.PublisherConfiguration;
import com.telrofen.Configuracion;

import java.util.Collections;

public class Comscore {

	/**
	 * Set only by this class's init, so if the SDK was started elsewhere, init skips and calls
	 * stay dropped.
	 */
	private static boolean inicializado = false;

	private static Handler mainHandler = null;

	private static Handler getMainHandler(){
		if(mainHandler == null){
			mainHandler = new Handler(Looper.getMainLooper());
		}
		return mainHandler;
	}

	public static void init(Context context){
		if( Configuracion.usaComscore() && !com.comscore.Analytics.isInitialized()){
			PublisherConfiguration conf = new PublisherConfiguration.Builder()
			.publisherId(Configuracion.getComscoreClientC2())
			.publisherSecret(Configuracion.getComscorePublisherSecret())
			.build();
			com.comscore.Analytics.getConfiguration().addClient(conf);
			com.comscore.Analytics.start(context);
			Configuracion.v("Comscore inicializado");
			inicializado = true;
		}
	}

	public static void evento(String categoria, String evento, String tag, long valor){

		if( !inicializado ){
			return;
		}

		final EventInfo eventInfo = new EventInfo();

		eventInfo.setLabel("categoria", categoria);
		eventInfo.setLabel("evento", evento);
		eventInfo.setLabel("tag", tag);

		// SDK notifications are posted to the main looper, so callers may log from any thread.
		// An event is no page view, so it goes as a hidden event.
		getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				com.comscore.Analytics.notifyHiddenEvent(eventInfo);
			}
		});
	}

	public static void pantalla(String pantalla) {
		if( !inicializado ) {
			return;
		}

		getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				// A screen is sent as a view event whose ns_category label is the screen name.
				com.comscore.Analytics.notifyViewEvent(
				Collections.singletonMap("ns_category", pantalla));
			}
		});
	}
}
