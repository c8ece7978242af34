/*
 * Portrait home activity that loads configuration and parameters, registers for push messages when
 * online, and shows a loading dialog. It then builds a layout with a 60dp multirack strip, a row
 * of tab buttons whose ids depend on the theme, and a frame that holds the current tab. mostrarTab
 * swaps the tab fragment into that frame, and both clickBotonTab and the back key reach it.
 * onResume refreshes the multirack and starts the Entitlements helper, which onDestroy stops. The
 * static fragmento_ediciones lets other code tell whether the covers tab is showing.
 */
package com.telrofen.ui.racknd;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Toast;

import com.telrofen.Configuracion;
import com.telrofen.entitlements.Entitlements;
import com.telrofen.estadisticas.Analytics;
import com.telrofen.nativo.R;
import com.telrofen.notificaciones.GCMObtenerRegID;
import com.telrofen.ui.rack.VistaContacto;
import com.telrofen.ui.rack.VistaEdiciones;
import com.telrofen.ui.rack.VistaMultirack;
import com.telrofen.utils.Almacenamiento;
import com.telrofen.utils.Conectividad;
import com.telrofen.utils.CustomDialog;
import com.telrofen.web.TaskObtenerParametros;

/**
 * Rack de portadas con fragmentos: multirack arriba, pestañas ediciones / mis ediciones / contacto
 * y la pestaña actual debajo.
 */
public class RackND extends FragmentActivity
{
	/** Verdadero mientras se muestran las portadas. */
	public static boolean fragmento_ediciones;

	/**
	 * Created in cargarContenido during onCreate, before the first onResume uses it.
	 */
	private VistaMultirack multirack;
	/**
	 * The first resume plays the entry transition, and every later resume plays the opposite pair.
	 */
	private boolean traslacionInicial = true;
	/**
	 * -1 means no tab yet, so the first mostrarTab(0) always creates a fragment.
	 */
	private int tabActual = -1;
	private Toast toast;
	/**
	 * Starts at 0, so the first back press on tab 0 always shows the toast.
	 */
	private long lastBackPressTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		Configuracion.cargarConfiguracion(getApplicationContext());
		// An x of 540 or less in tamanoPantalla counts as low resolution.
		Configuracion.setPantallaBajaResolucion(Configuracion.tamanoPantalla(this).x <= 540);
		TaskObtenerParametros.cargarParametros();

		if (Conectividad.tieneInternet())
			GCMObtenerRegID.obtenerGuardarRegID();

		(new CustomDialog(this, null, Configuracion.getString(R.string.cargando_portadas), 3)).execute();

		Analytics.evento("aplicacion", "inicio", "", 0);
		Analytics.pantalla("Home Screen");

		cargarContenido();
		mostrarTab(0);
	}

	private void cargarContenido()
	{
		LinearLayout contenido = new LinearLayout(this);
		contenido.setOrientation(LinearLayout.VERTICAL);
		contenido.setBackgroundColor(Color.BLACK);

		multirack = new VistaMultirack(this);
		// Fixed 60dp height with weight 0, so the strip never grows.
		contenido.addView(multirack, new LayoutParams(LayoutParams.MATCH_PARENT, Configuracion.dipApx(60), 0));

		int layoutTabs = Configuracion.white_theme() ? R.layout.botones_tabs_white_theme : R.layout.botones_tabs;
		// The theme chooses the layout and, through the same flag in botones(), the button ids.
		contenido.addView(getLayoutInflater().inflate(layoutTabs, contenido, false));

		FrameLayout vistaTabActual = new FrameLayout(this);
		vistaTabActual.setId(R.id.rack_contenido);
		vistaTabActual.setBackgroundColor(Color.DKGRAY);
		// Height 0 with weight 1 fills what is left under the strip and the tabs.
		contenido.addView(vistaTabActual, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

		setContentView(contenido);
	}

	/**
	 * The array order is the tab index: 0 covers, 1 my editions, 2 contact.
	 */
	private int[] botones()
	{
		if (Configuracion.white_theme())
			return new int[] {R.id.boton_rack_ediciones_theme_white, R.id.boton_rack_mis_theme_white, R.id.boton_rack_contacto_theme_white};
		return new int[] {R.id.boton_rack_ediciones, R.id.boton_rack_mis, R.id.boton_rack_contacto};
	}

	/** Registrado por android:onClick en botones_tabs. */
	public void clickBotonTab(View v)
	{
		int[] botones = botones();
		// A view id not in the array changes nothing.
		for (int tab = 0; tab < botones.length; tab++)
			if (botones[tab] == v.getId())
				mostrarTab(tab);
	}

	/**
	 * 0 ediciones, 1 mis ediciones, 2 contacto. La pestaña que ya se muestra no se vuelve a crear.
	 */
	private void mostrarTab(int tab)
	{
		int[] botones = botones();
		int seleccionado = Configuracion.white_theme() ? R.color.btn_rack_seleccionado_theme_white : R.color.btn_rack_seleccionado;
		int regular = Configuracion.white_theme() ? R.color.btn_rack_regular_theme_white : R.color.btn_rack_regular;
		// Highlights are repainted even when the tab does not change.
		for (int i = 0; i < botones.length; i++)
			findViewById(botones[i]).setBackgroundResource(i == tab ? seleccionado : regular);

		// Set before the early return, so it stays right when the same tab is chosen again.
		fragmento_ediciones = tab == 0;
		if (tab == tabActual)
			return;
		tabActual = tab;

		Fragment fragmento;
		if (tab == 1)
			fragmento = new FragmentoMisEdiciones();
		else if (tab == 2)
			fragmento = new FragmentoContacto();
		else
			fragmento = new FragmentoEdiciones();
		// replace drops the previous tab's fragment from the frame.
		getSupportFragmentManager().beginTransaction().replace(R.id.rack_contenido, fragmento).commit();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Analytics.iniciar(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (traslacionInicial) {
			overridePendingTransition(R.anim.transicion_mover_derecha, R.anim.transicion_empujar_izquierda);
			traslacionInicial = false;
		} else
			overridePendingTransition(R.anim.transicion_mover_izquierda, R.anim.transicion_empujar_derecha);

		// Rebuilding on every resume also restarts the multirack loading count.
		multirack.actualizarMultirack();
		Entitlements.getEntitlements().startHelper(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		Analytics.parar(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Entitlements.getEntitlements().stopHelper();
		Almacenamiento.eliminarArchivosCompartir();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Entitlements sees each result first, and only results it does not handle reach super.
		if (!Entitlements.getEntitlements().handleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}

	/** Contacto vuelve a mis ediciones, mis ediciones a ediciones; en ediciones hay que pulsar dos veces. */
	@Override
	public void onBackPressed()
	{
		// Contact goes back to tab 1 and my editions to tab 0.
		if (tabActual > 0) {
			mostrarTab(tabActual - 1);
		} else if (lastBackPressTime < System.currentTimeMillis() - 3000) {
			toast = Toast.makeText(this, R.string.atras_salir, Toast.LENGTH_SHORT);
			toast.show();
			lastBackPressTime = System.currentTimeMillis();
		} else {
			// toast was made by the earlier press that moved lastBackPressTime off 0.
			toast.cancel();
			finish();
		}
	}

	/** Pestaña de portadas; las vuelve a pedir cada vez que se muestra. */
	public static class FragmentoEdiciones extends Fragment
	{
		private VistaEdiciones vistaEdiciones;

		@Override
		public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			vistaEdiciones = new VistaEdiciones(getActivity());
			return vistaEdiciones;
		}

		@Override
		public void onResume()
		{
			super.onResume();
			// Refreshes the covers each time this tab resumes, not only when it is created.
			vistaEdiciones.actualizar();
		}
	}

	public static class FragmentoContacto extends Fragment
	{
		@Override
		public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			// A new VistaContacto is built each time the view is created, so parameter changes
			// show up.
			return new VistaContacto(getActivity());
		}
	}
}
