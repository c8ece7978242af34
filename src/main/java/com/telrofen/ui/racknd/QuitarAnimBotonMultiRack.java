package com.telrofen.ui.racknd;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.telrofen.Configuracion;
import com.telrofen.nativo.R;
import com.telrofen.ui.rack.VistaEdiciones;

import java.lang.ref.WeakReference;

/**
 * Cuenta las portadas cuya imagen ya se colocó y quita la animación de carga del multirack cuando
 * están todas: la principal más las anteriores que VistaEdiciones guardó en sus preferencias.
 */
public class QuitarAnimBotonMultiRack {

	private static int portadasTerminadas = 0;
	private static WeakReference<View> animacion = new WeakReference<>(null);
	private static final Handler uiThreadHandler = new Handler(Looper.getMainLooper());

	private QuitarAnimBotonMultiRack() {
	}

	/**
	 * Muestra la animación y empieza la cuenta de nuevo.
	 */
	public static synchronized void iniciar(View vistaAnimacion) {
		portadasTerminadas = 0;
		animacion = new WeakReference<>(vistaAnimacion);
		vistaAnimacion.setVisibility(View.VISIBLE);
	}

	public static synchronized int getPortadasTerminadas() {
		return portadasTerminadas;
	}

	public static synchronized void setPortadasTerminadas(int portadas) {
		portadasTerminadas = portadas;
		int anteriores = Configuracion.appContext.getSharedPreferences(VistaEdiciones.class.getSimpleName(), Context.MODE_PRIVATE)
				.getInt(Configuracion.getString(R.string.portadas_a_mostrar), 0);
		if (portadasTerminadas > anteriores) {
			final View vista = animacion.get();
			if (vista != null) {
				uiThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						vista.setVisibility(View.GONE);
					}
				});
			}
		}
	}
}
