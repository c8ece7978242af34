/*
 * Shows the covers of the Documento rows in the database as a grid of rows of three VistaPortada
 * views. actualizar removes every row and rebuilds the grid from a fresh query, so it can run any
 * number of times without duplicating covers.
 */
package com.telrofen.ui.rack;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.telrofen.Configuracion;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.modelo.Documento;
import com.telrofen.datos.modelo.Portada;

import java.sql.SQLException;

/**
 * Las ediciones descargadas, tres portadas por fila. Cada VistaPortada abre su edición al tocarla y
 * la borra con una pulsación larga.
 */
public class VistaMisEdiciones extends ScrollView
{
	/**
	 * Also used as each row's weight sum, so every cover takes one third of the width.
	 */
	private static final int PORTADAS_POR_FILA = 3;
	private final LinearLayout filas;

	public VistaMisEdiciones(Context context) {
		super(context);
		filas = new LinearLayout(context);
		filas.setOrientation(LinearLayout.VERTICAL);
		addView(filas);
		actualizar();
	}

	/**
	 * Example: seven documents with covers give rows of 3, 3 and 1. The last row still has weight
	 * sum 3, so its single cover keeps one third of the width rather than stretching.
	 */
	public void actualizar() {
		filas.removeAllViews();
		LinearLayout fila = null;
		try {
			for (Documento documento : DatabaseHelper.get(Documento.class).queryForAll()) {
				Portada portada = DatabaseHelper.get(Portada.class).queryForId(documento.idDocumento);
				// A document with no Portada row is skipped and takes no slot in the grid.
				if (portada == null)
					continue;
				// A new row starts at the first cover and whenever the current row already holds
				// three.
				if (fila == null || fila.getChildCount() == PORTADAS_POR_FILA) {
					fila = new LinearLayout(getContext());
					fila.setWeightSum(PORTADAS_POR_FILA);
					filas.addView(fila, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Configuracion.dipApx(220)));
				}
				VistaPortada vistaPortada = new VistaPortada(getContext());
				vistaPortada.setPortada(portada);
				fila.addView(vistaPortada, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
			}
		} catch (SQLException e) {
			// Rows added before the failure stay, so the grid can be partial.
			Configuracion.v("No se pudieron leer las ediciones descargadas", e);
		}
	}
}
