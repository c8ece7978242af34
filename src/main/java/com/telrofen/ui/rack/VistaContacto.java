/*
 * Builds a scrolling column of buttons for contact actions: help, FAQ, policies and mail are each
 * added only when their Parametros flag is on, and restoring purchases and test mode are always
 * added. Each button's tag holds its string resource id, and onClick branches on that id to show
 * the help dialog, open a URL in a browser, write a mail, run TaskRecuperarCompras or open
 * FragmentoTestMode. The URLs and mail address are read from Parametros when the button is tapped,
 * not when it is built.
 */
package com.telrofen.ui.rack;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.telrofen.Parametros;
import com.telrofen.entitlements.TaskRecuperarCompras;
import com.telrofen.nativo.R;
import com.telrofen.ui.ActividadDeFragmento;
import com.telrofen.ui.DialogoAyuda;

/**
 * Pestaña de contacto: ayuda, preguntas frecuentes, políticas y correo de contacto según los
 * parámetros rack_mostrar_*, más recuperar compras y el modo test.
 */
public class VistaContacto extends ScrollView implements View.OnClickListener
{
	/**
	 * Holds the buttons, because a ScrollView takes only one direct child.
	 */
	private final LinearLayout entradas;

	public VistaContacto(Context context) {
		super(context);
		entradas = new LinearLayout(context);
		entradas.setOrientation(LinearLayout.VERTICAL);
		addView(entradas);

		Parametros parametros = Parametros.get();
		// La ayuda es un DialogFragment: sólo se ofrece en un rack con fragmentos.
		if (parametros.isRack_mostrar_ayuda() && context instanceof FragmentActivity)
			agregar(R.string.contacto_ayuda);
		if (parametros.isRack_mostrar_faq())
			agregar(R.string.contacto_faq);
		if (parametros.isRack_mostrar_politicas())
			agregar(R.string.contacto_politicas);
		if (parametros.isRack_mostrar_contacto())
			agregar(R.string.contacto_correo);
		// These two are added with no condition, so the list always has at least two buttons.
		agregar(R.string.recuperar_compras);
		agregar(R.string.contacto_modo_test);
	}

	/**
	 * The string id is both the label and the tag that onClick reads back, so every id passed here
	 * needs a matching branch in onClick or its button does nothing.
	 */
	private void agregar(int texto) {
		Button boton = new Button(getContext());
		boton.setText(texto);
		boton.setTag(texto);
		boton.setOnClickListener(this);
		entradas.addView(boton, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void onClick(View v) {
		Context context = getContext();
		// Every button made by agregar carries an Integer tag, so the cast and unboxing hold for
		// any click that reaches here.
		int texto = (Integer) v.getTag();
		if (texto == R.string.contacto_ayuda) {
			// If DialogoAyuda.isShowing() is true, a repeated tap shows nothing new.
			if (!DialogoAyuda.isShowing())
				DialogoAyuda.newInstance().show(((FragmentActivity) context).getSupportFragmentManager(), "ayuda");
		} else if (texto == R.string.contacto_faq) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Parametros.get().getUrl_faq())));
		} else if (texto == R.string.contacto_politicas) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Parametros.get().getUrl_politicas())));
		} else if (texto == R.string.contacto_correo) {
			// ACTION_SENDTO with a mailto URI goes to a mail app with the contact address as
			// recipient.
			context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", Parametros.get().getMail_contacto(), null)));
		} else if (texto == R.string.recuperar_compras) {
			// Starts a new TaskRecuperarCompras on every tap.
			new TaskRecuperarCompras(context).execute();
		} else if (texto == R.string.contacto_modo_test) {
			context.startActivity(new Intent(context, ActividadDeFragmento.class)
					.putExtra(ActividadDeFragmento.EXTRA_CLASS, FragmentoTestMode.class));
		}
	}
}
