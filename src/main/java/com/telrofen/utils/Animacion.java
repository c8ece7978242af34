package com.telrofen.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.Button;

import com.telrofen.Configuracion;
import com.telrofen.nativo.R;
import com.telrofen.ui.pager.VistaDocumento;

/**
 * Fades of the comfortable-reading launch button.
 */
public class Animacion {

    public static void mostrarLanzarLecturaComoda(Button boton) {
        boton.setAlpha(0f);
        boton.setVisibility(View.VISIBLE);
        // The listener left by ocultarLanzarLecturaComoda is cleared, so it does not run again.
        boton.animate().alpha(1f).setDuration(Configuracion.getInt(R.integer.duracion_corta)).setListener(null);
    }

    /**
     * Once the fade ends, the document hides the button and, when asked, opens the reading screen.
     */
    public static void ocultarLanzarLecturaComoda(Button boton, final boolean lanzaActividad,
                                                  final VistaDocumento vistaDocumento) {
        boton.animate().alpha(0f).setDuration(Configuracion.getInt(R.integer.duracion_corta))
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        vistaDocumento.actividadLecturaComoda(lanzaActividad);
                    }
                });
    }
}
