/*
 * Shows the EdicionMultirack rows in the database as a horizontal strip of images, with a
 * ProgressBar to their right. actualizarMultirack rebuilds the strip from a fresh query. It hides
 * the whole view when Parametros disables the multirack or the list is empty, marks the selected
 * edition, and passes the ProgressBar to QuitarAnimBotonMultiRack.iniciar to restart its count. A
 * tap posts CAMBIO_MULTIRACK with the tapped EdicionMultirack and repaints the selection.
 */
package com.telrofen.ui.rack;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.telrofen.Configuracion;
import com.telrofen.Parametros;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.modelo.EdicionMultirack;
import com.telrofen.ui.racknd.QuitarAnimBotonMultiRack;
import com.telrofen.utils.Almacenamiento;
import com.telrofen.utils.NotifyDataChange;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Franja de revistas del multirack: una imagen por EdicionMultirack (las que TaskObtenerMultirack
 * bajó) y una animación de carga hasta que las portadas están colocadas. Al tocar una se avisa
 * "CAMBIO_MULTIRACK" con esa EdicionMultirack.
 */
public class VistaMultirack extends LinearLayout implements View.OnClickListener
{
	/**
	 * One ImageView per edition, each tagged with its EdicionMultirack, which onClick and
	 * marcarSeleccionada read back.
	 */
	private final LinearLayout ediciones;
	private final ProgressBar cargando;

	public VistaMultirack(Context context) {
		super(context);
		setBackgroundColor(Color.BLACK);

		HorizontalScrollView scroll = new HorizontalScrollView(context);
		ediciones = new LinearLayout(context);
		scroll.addView(ediciones, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		// Width 0 with weight 1 lets the scroll take whatever width the ProgressBar leaves.
		addView(scroll, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));

		cargando = new ProgressBar(context);
		addView(cargando, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void actualizarMultirack() {
		ediciones.removeAllViews();
		List<EdicionMultirack> lista;
		try {
			lista = DatabaseHelper.get(EdicionMultirack.class).queryForAll();
		} catch (SQLException e) {
			Configuracion.v("No se pudo leer el multirack", e);
			// A failed read is treated as an empty list, which hides the strip below.
			lista = Collections.emptyList();
		}
		setVisibility(Parametros.get().isRack_tiene_multirack() && !lista.isEmpty() ? VISIBLE : GONE);

		int margen = Configuracion.dipApx(2);
		for (EdicionMultirack edicion : lista) {
			ImageView imagen = new ImageView(getContext());
			File archivo = archivoImagen(edicion);
			// When the file is missing, the image stays blank but is still tagged and clickable.
			if (archivo != null && archivo.exists())
				imagen.setImageBitmap(BitmapFactory.decodeFile(archivo.getPath()));
			imagen.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imagen.setTag(edicion);
			imagen.setOnClickListener(this);
			LayoutParams params = new LayoutParams(Configuracion.dipApx(90), LayoutParams.MATCH_PARENT);
			params.setMargins(margen, margen, margen, margen);
			ediciones.addView(imagen, params);
		}
		marcarSeleccionada();
		// Each rebuild resets the cover count and shows the ProgressBar again.
		QuitarAnimBotonMultiRack.iniciar(cargando);
	}

	@Override
	public void onClick(View v) {
		// The highlight repainted next follows whatever Configuracion.getIdRevistaMultirack
		// returns right after posting.
		NotifyDataChange.postNotification(NotifyDataChange.CAMBIO_MULTIRACK, v.getTag());
		marcarSeleccionada();
	}

	private void marcarSeleccionada() {
		for (int i = 0; i < ediciones.getChildCount(); i++) {
			View imagen = ediciones.getChildAt(i);
			boolean seleccionada = ((EdicionMultirack) imagen.getTag()).edicion == Configuracion.getIdRevistaMultirack();
			// The selected edition gets light gray and the others dark gray.
			imagen.setBackgroundColor(seleccionada ? Color.LTGRAY : Color.DKGRAY);
		}
	}

	/**
	 * El mismo archivo en el que TaskObtenerMultirack guarda la imagen.
	 */
	private static File archivoImagen(EdicionMultirack edicion) {
		String imagen_android = edicion.imagen_android;
		// On any screen other than "smartphone", "_tablet.png" is appended to the name returned by
		// Configuracion.quitarExtension. An empty name skips this and later fails as a URL.
		if (imagen_android.length() > 0 && !Configuracion.tamanoScreen().equals("smartphone"))
			imagen_android = Configuracion.quitarExtension(imagen_android).concat("_tablet.png");
		try {
			URL url = new URL(imagen_android);
			return FileUtils.getFile(Almacenamiento.pathMultirack(), url.getFile().substring(url.getPath().lastIndexOf('/')));
		} catch (MalformedURLException e) {
			// Null tells the caller to leave the image blank.
			return null;
		}
	}
}
