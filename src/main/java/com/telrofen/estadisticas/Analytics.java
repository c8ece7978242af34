package com.telrofen.estadisticas;

import android.app.Activity;

import com.telrofen.Configuracion;

/**
 * Sends each call to every enabled backend. Starting also initialises Comscore; starting, stopping
 * and dimensions go only to Google Analytics, because Comscore has no equivalent here.
 */
public class Analytics {

	public static void evento(String categoria, String evento, String tag, long valor){
		if(usaGanalytics()){
			GAnalytics.Events(categoria, evento, tag, valor);
		}
		// Comscore drops the event if init has not run.
		if(usaComscore()){
			Comscore.evento(categoria, evento, tag, valor);
		}
	}

	public static void pantalla(String pantalla){
		if(usaGanalytics()) {
			GAnalytics.Screens(pantalla);
		}
		if(usaComscore()){
			Comscore.pantalla(pantalla);
		}
	}

	public static void iniciar(Activity activity){
		Comscore.init(activity.getApplicationContext());
		if(usaGanalytics()) {
			GAnalytics.iniciar(activity);
		}
	}

	public static void parar(Activity activity){
		if(usaGanalytics()) {
			GAnalytics.parar(activity);
		}
	}

	public static void dimension(String pantalla, String valor){
		if(usaGanalytics()) {
			GAnalytics.EventsDimensions(pantalla, valor);
		}
	}

	private static boolean usaComscore(){
		return Configuracion.usaComscore();
	}

	private static boolean usaGanalytics(){
		return Configuracion.usa_google_analytics();
	}
}
