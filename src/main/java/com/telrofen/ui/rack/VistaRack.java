/*
 * Runs a portrait screen built from three stacked parts: a fixed-height multirack strip, a row of
 * three tab buttons inflated from one of two layouts depending on the theme, and a frame that
 * holds the current tab's view. The selected tab is kept in three public static flags, which
 * clickBotonTab, onBackPressed, onResume and recrear all read or write. onStart rebuilds the whole
 * layout and onStop empties it, so the views exist only between those calls, and onResume refills
 * the frame from the flags. Back presses step from contact to my editions to editions, and then a
 * second press within 3000 ms leaves.
 */
package com.telrofen.ui.rack;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Toast;

import com.telrofen.Configuracion;
import com.telrofen.entitlements.Entitlements;
import com.telrofen.estadisticas.Analytics;
import com.telrofen.nativo.R;
import com.telrofen.notificaciones.GCMObtenerRegID;
import com.telrofen.utils.Almacenamiento;
import com.telrofen.utils.Conectividad;
import com.telrofen.utils.CustomDialog;
import com.telrofen.web.TaskObtenerParametros;

public class VistaRack extends Activity
{	
	/**
	 * Root vertical layout, created once in onCreate but filled by cargarContenido on each onStart
	 * and emptied in onStop.
	 */
	private LinearLayout contenido;
	/**
	 * True until the first onResume picks the entry animation; it is saved and restored, so a
	 * recreated activity keeps the value it had.
	 */
	private boolean traslacionInicial; 
	public static Bundle savedInstanceState;
	
	/**
	 * A new frame is made on each onStart, and onDestroy sets it to null.
	 */
	private static FrameLayout vistaTabActual;
	public static VistaMisEdiciones vistaMisEdiciones;
	public static VistaContacto vistaContacto;
	public static VistaEdiciones vistaEdiciones;
	/**
	 * Each tab switch sets exactly one of these to true, but onStart only sets tab_ediciones, so
	 * onResume checks contacto first, then misediciones.
	 */
	public static boolean tab_ediciones, tab_misediciones, tab_contacto;
	
	private VistaMultirack multirack;
	private Toast toast;
	/**
	 * Milliseconds of the last exit hint; the starting 0 means the first back press on the
	 * editions tab always shows the hint.
	 */
	private long lastBackPressTime = 0;
	
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.traslacionInicial = true;

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			setTheme(android.R.style.Theme_Holo_NoActionBar);
		} else {
			setTheme(android.R.style.Theme_Material_NoActionBar);
		}
		Configuracion.cargarConfiguracion(getApplicationContext());
		// Flags low resolution when the x value from tamanoPantalla is 540 or less.
		Configuracion.setPantallaBajaResolucion(Configuracion.tamanoPantalla(this).x <= 540);
		TaskObtenerParametros.cargarParametros();
		
		// Left empty here; cargarContenido gives it its orientation, background and children.
		this.contenido = new LinearLayout(this);

		/****Registro*GCM******/
		if (Conectividad.tieneInternet())
			GCMObtenerRegID.obtenerGuardarRegID();
		/***********************/
		
		this.dialogoInicial();
		
		Analytics.evento("aplicacion", "inicio", "", 0);
		Analytics.pantalla("Home Screen");
	}

	private void dialogoInicial()
	{
		String cargandoGuardados = Configuracion.getString(R.string.cargando_portadas);

		(new CustomDialog(this, null, cargandoGuardados, 3)).execute();
	}

	private void cargarContenido()
	{
		contenido.setOrientation(LinearLayout.VERTICAL);
		contenido.setBackgroundColor(Color.BLACK);
		
		multirack = new VistaMultirack(this);
		// Height of 60 dip with weight 0 keeps the strip fixed, while the frame below gets height
		// 0 and weight 1 and so takes all remaining space.
		LayoutParams params =  new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Configuracion.dipApx(60), 0);
		multirack.setLayoutParams(params);
		
		LinearLayout tabs = vistaTabs(contenido);
		
		vistaTabActual = new FrameLayout(this);
		vistaTabActual.setBackgroundColor(Color.DKGRAY);
		params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
		vistaTabActual.setLayoutParams(params);
		
		contenido.addView(multirack);
		contenido.addView(tabs);
		contenido.addView(vistaTabActual);
		
		setContentView(contenido);
	}
	
	/**
	 * The container is passed only so the inflater can resolve layout params; attachToRoot is
	 * false and the caller adds the row itself.
	 */
	private LinearLayout vistaTabs(LinearLayout contenedor)
	{
		LinearLayout layout;
		if (Configuracion.white_theme())
			layout = (LinearLayout) this.getLayoutInflater().inflate(R.layout.botones_tabs_white_theme, contenedor, false);
		else
			layout = (LinearLayout) this.getLayoutInflater().inflate(R.layout.botones_tabs, contenedor, false);
		layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		return layout;
	}
	
	/**
	 * Recolors all three buttons by comparing ids with the pressed view, then sets the flags and
	 * shows the matching tab; an id matching none of the branches recolors the buttons but leaves
	 * the flags and frame as they were.
	 */
	public void clickBotonTab(View v)
	{	
		View botones[];
		if (Configuracion.white_theme()) {
			botones = new View[]
				{
					findViewById(R.id.boton_rack_ediciones_theme_white),
					findViewById(R.id.boton_rack_mis_theme_white),
					findViewById(R.id.boton_rack_contacto_theme_white)
				}; 
		} else {
			botones = new View[]
				{
					findViewById(R.id.boton_rack_ediciones),
					findViewById(R.id.boton_rack_mis),
					findViewById(R.id.boton_rack_contacto)
				}; 
		}
		for (View boton : botones)
		{
			if (Configuracion.white_theme())
				if (boton.getId() == v.getId())
					boton.setBackgroundResource(R.color.btn_rack_seleccionado_theme_white);
				else
					boton.setBackgroundResource(R.color.btn_rack_regular_theme_white);
			else
				if (boton.getId() == v.getId())
					boton.setBackgroundResource(R.color.btn_rack_seleccionado);
				else
					boton.setBackgroundResource(R.color.btn_rack_regular);
		}
		
		int idBoton = v.getId();
		
		if (Configuracion.white_theme()) {
			if (idBoton == R.id.boton_rack_ediciones_theme_white)
			{
				tab_ediciones = true;
				tab_misediciones = false;
				tab_contacto = false;
				mostrarEdiciones();
			} else if (idBoton == R.id.boton_rack_mis_theme_white)
			{
				tab_ediciones = false;
				tab_misediciones = true;
				tab_contacto = false;
				mostrarMisEdiciones();
			} else if (idBoton == R.id.boton_rack_contacto_theme_white)
			{
				tab_ediciones = false;
				tab_misediciones = false;
				tab_contacto = true;
				mostrarContacto();
			}
		} else {
			if (idBoton == R.id.boton_rack_ediciones)
			{
				tab_ediciones = true;
				tab_misediciones = false;
				tab_contacto = false;
				mostrarEdiciones();
			} else if (idBoton == R.id.boton_rack_mis)
			{
				tab_ediciones = false;
				tab_misediciones = true;
				tab_contacto = false;
				mostrarMisEdiciones();
			} else if (idBoton == R.id.boton_rack_contacto)
			{
				tab_ediciones = false;
				tab_misediciones = false;
				tab_contacto = true;
				mostrarContacto();
			}
		}
	}
	
	public void mostrarEdiciones()
	{
		// Skips the rebuild when the frame already shows this tab, so repeated clicks or resumes
		// keep the existing view; only this tab calls actualizar on its new view.
		if (vistaTabActual.getChildAt(0) instanceof VistaEdiciones) 
			return;
		
		vistaTabActual.removeAllViews();
		
		vistaEdiciones = new VistaEdiciones(this);
		vistaEdiciones.actualizar();
		vistaTabActual.addView(vistaEdiciones);
	}
	
	private void mostrarMisEdiciones()
	{
		if (vistaTabActual.getChildAt(0) instanceof VistaMisEdiciones)
			return;
		
		vistaTabActual.removeAllViews();
		vistaMisEdiciones = new VistaMisEdiciones(this);
		vistaTabActual.addView(vistaMisEdiciones);
	}
	
	private void mostrarContacto()
	{
		if (vistaTabActual.getChildAt(0) instanceof VistaContacto)
			return;
		
		vistaTabActual.removeAllViews();
		vistaContacto = new VistaContacto(this);
		vistaTabActual.addView(vistaContacto);
	}
	
	/**
	 * Used when onResume restores the contact tab, because that path sets the frame without a
	 * click and so without clickBotonTab's recoloring.
	 */
	private void colorBotonContacto() {
		if (Configuracion.white_theme()) {
			findViewById(R.id.boton_rack_contacto_theme_white).setBackgroundResource(R.color.btn_rack_seleccionado_theme_white);
			findViewById(R.id.boton_rack_ediciones_theme_white).setBackgroundResource(R.color.btn_rack_regular_theme_white);
		} else {
			findViewById(R.id.boton_rack_contacto).setBackgroundResource(R.color.btn_rack_seleccionado);
			findViewById(R.id.boton_rack_ediciones).setBackgroundResource(R.color.btn_rack_regular);
		}
	}

	private void colorBotonMisEdiciones() {
		if (Configuracion.white_theme()) {
			findViewById(R.id.boton_rack_mis_theme_white).setBackgroundResource(R.color.btn_rack_seleccionado_theme_white);
			findViewById(R.id.boton_rack_ediciones_theme_white).setBackgroundResource(R.color.btn_rack_regular_theme_white);
			findViewById(R.id.boton_rack_contacto_theme_white).setBackgroundResource(R.color.btn_rack_regular_theme_white);
		} else {
			findViewById(R.id.boton_rack_mis).setBackgroundResource(R.color.btn_rack_seleccionado);
			findViewById(R.id.boton_rack_ediciones).setBackgroundResource(R.color.btn_rack_regular);
			findViewById(R.id.boton_rack_contacto).setBackgroundResource(R.color.btn_rack_regular);
		}
	}

	/**
	 * Used when back moves from my editions to editions.
	 */
	private void colorBotonEdiciones() {
		if (Configuracion.white_theme()) {
			findViewById(R.id.boton_rack_ediciones_theme_white).setBackgroundResource(R.color.btn_rack_seleccionado_theme_white);
			findViewById(R.id.boton_rack_mis_theme_white).setBackgroundResource(R.color.btn_rack_regular_theme_white);
		} else {
			findViewById(R.id.boton_rack_ediciones).setBackgroundResource(R.color.btn_rack_seleccionado);
			findViewById(R.id.boton_rack_mis).setBackgroundResource(R.color.btn_rack_regular);
		}
	}
	
	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		// Only TRASLACION_INICIAL is read back in onRestoreInstanceState; the tab flags are held
		// in the static fields.
		outState.putBoolean("tab_ediciones", tab_ediciones);
		outState.putBoolean("tab_misediciones", tab_misediciones);
		outState.putBoolean("tab_contacto", tab_contacto);
		outState.putBoolean("TRASLACION_INICIAL", this.traslacionInicial);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Falls back to the current value when the key is absent.
		this.traslacionInicial = savedInstanceState.getBoolean("TRASLACION_INICIAL", this.traslacionInicial);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		tab_ediciones = true;
		this.cargarContenido();
		Analytics.iniciar(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (this.traslacionInicial)
		{
			// The first resume slides in with one pair of animations, and every later resume uses
			// the opposite pair.
			this.overridePendingTransition(R.anim.transicion_mover_derecha, R.anim.transicion_empujar_izquierda);
			this.traslacionInicial = false;
		}
		else
			this.overridePendingTransition(R.anim.transicion_mover_izquierda, R.anim.transicion_empujar_derecha);
		
		// multirack is created by cargarContenido in onStart, which runs before every onResume, so
		// it is set here.
		multirack.actualizarMultirack();

		// Started on each resume and stopped only in onDestroy.
		Entitlements.getEntitlements().startHelper(this);

		/***Recargar las vistas***/
		if (tab_contacto) {
			mostrarContacto();
			colorBotonContacto();
		} else if (tab_misediciones) {
			mostrarMisEdiciones();
			colorBotonMisEdiciones();
		} else
			mostrarEdiciones();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cleanup runs before System.exit ends the process, which also resets all static fields.
		Entitlements.getEntitlements().stopHelper();
		Almacenamiento.eliminarArchivosCompartir();

		vistaTabActual = null;
		multirack = null;
		System.exit(0);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		(this.contenido).removeAllViews();
		Analytics.parar(this);
	}
/****************COMPRAS*******************************************************/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// When the entitlements helper consumes the result, super is called a second time;
		// otherwise a message goes to Configuracion.v.
		if (Entitlements.getEntitlements().handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Configuracion.v("Sin respuesta de Compras");
		}
	}
/*************************************************************************************/
	public static void recrear() {
		// vistaMisEdiciones is assigned in mostrarMisEdiciones, which runs whenever this flag is
		// turned on in the shown code.
		if (tab_misediciones)
			vistaMisEdiciones.actualizar();
	}
	
	/*****Salida de la app*******/
	@Override
	public void onBackPressed() {
		if (tab_contacto) {
			tab_ediciones = false;
			tab_misediciones = true;
			tab_contacto = false;
			mostrarMisEdiciones();
			colorBotonMisEdiciones();
		} else if (tab_misediciones) {
			tab_ediciones = true;
			tab_misediciones = false;
			tab_contacto = false;
			mostrarEdiciones();
			colorBotonEdiciones();
		} else if (tab_ediciones && this.lastBackPressTime < System.currentTimeMillis() - 3000) {
			toast = Toast.makeText(this, R.string.atras_salir, Toast.LENGTH_SHORT);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.show();
			this.lastBackPressTime = System.currentTimeMillis();
		} else {
			// With no toast ever shown, only the default back handling runs.
			if (toast != null) {
				toast.cancel();
				tab_ediciones = false;
				tab_misediciones = false;
				tab_contacto = false;
				finish();
			}
			super.onBackPressed();
		}
	}
}
