/*
 * Decides whether the user may open an edition, run an action point or start an auto-download, and
 * drives the purchase paths that can grant that access. One lazily created instance owns an
 * IabHelper: startHelper begins billing setup, and onIabSetupFinished then enables buying,
 * requests the inventory asynchronously and launches ObtenerSuscripciones, which fills the static
 * subscription list and keeps the SKUs the store can price. tieneAcceso checks configuration
 * flags, local copies, subscriptions and the cached inventory in turn, and reports an Acceso value
 * through the callback. comprar shows the purchase menu, whose buttons lead to a single-edition or
 * subscription purchase, an external subscription login or a code. Store purchase results come
 * back through handleActivityResult and onIabPurchaseFinished.
 */
package com.telrofen.entitlements;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.telrofen.Configuracion;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.Suscripcion;
import com.telrofen.datos.modelo.Documento;
import com.telrofen.datos.modelo.Portada;
import com.telrofen.nativo.R;
import com.telrofen.ui.pager.VistaDocumento;
import com.telrofen.ui.widget.LinearLayoutParams;
import com.telrofen.utils.Almacenamiento;
import com.telrofen.utils.Callback;
import com.telrofen.utils.NotifyDataChange;
import com.telrofen.utils.SavePreferences;
import com.telrofen.web.RespuestaExterna;
import com.telrofen.web.ServicioSuscripcion;
import com.telrofen.web.TaskObtenerSuscripciones;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class Entitlements
		implements
			IabHelper.OnIabPurchaseFinishedListener,
			IabHelper.OnIabSetupFinishedListener,
			IabHelper.QueryInventoryFinishedListener {
	/**
	 * Result handed to every access or purchase callback; puedeEntrar tells callers whether the
	 * outcome lets the user in, so the six failure or pending values carry false and the other
	 * eight true.
	 */
	public static enum Acceso {
		DESCONOCIDO(false),
		DENEGADO(false),
		REQUIERE_COMPRA(false),
		PENDIENTE(false),
		COMPRA_FALLIDA(false),
		COMPRA_CANCELADA(false),
		ABRIR_EDICION_FREEMIUM(true),
		ABRIR_ACTIONPOINT_PREMIUM(true),
		EDICION_COMPRADA(true),
		SUSCRIPCION_COMPRADA(true),
		SUSCRIPCION_VIGENTE(true),
		CODIGO_ACEPTADO(true),
		ACCESO_GRATUITO(true),
		ACEPTADO_DEBUG(true);

		public final boolean puedeEntrar;

		private Acceso(boolean puedeEntrar) {
			this.puedeEntrar = puedeEntrar;
		}
	}

	/**
	 * Kind of action being checked; tieneAcceso treats ABRIR_EJEMPLAR and INICIAR_AUTODESCARGA
	 * alike and handles EJECUTAR_ACTION_POINT separately in its early branches.
	 */
	public static enum Permiso {
		ABRIR_EJEMPLAR, EJECUTAR_ACTION_POINT, INICIAR_AUTODESCARGA
	}

	/**
	 * Background task that fetches the subscription catalogue and then asks the store for details
	 * of those SKUs. It holds the Entitlements weakly, so a result arriving after the instance is
	 * gone is dropped.
	 */
	private static class ObtenerSuscripciones
			extends
				TaskObtenerSuscripciones {
		private final WeakReference<Entitlements> entitlementsRef;

		ObtenerSuscripciones(Entitlements entitlements) {
			entitlementsRef = new WeakReference<Entitlements>(entitlements);
		}

		@Override
		protected void onPostExecute(List<Suscripcion> result) {
			super.onPostExecute(result);
			Entitlements entitlements = entitlementsRef.get();
			if (entitlements == null) {
				return;
			}

			// The static list is replaced wholesale, so callers of suscripciones() see only the
			// latest fetch.
			suscripciones.clear();
			suscripciones.addAll(result);

			// Cleared before refilling so SKUs the store no longer prices don't linger.
			entitlements.suscripcionesProcesadas.clear();

			List<String> moreSkus = new ArrayList<String>();
			for (Suscripcion sub : result) {
				moreSkus.add(sub.getSku());
				// Any single entry marks subscriptions as present, which makes tieneAcceso stop
				// granting free access to editions without a product.
				entitlements.tieneSuscripciones = true;
			}

			// Store details are requested only after billing setup succeeded; otherwise
			// suscripcionesProcesadas stays empty, and with it empty comprar never shows the
			// subscription button.
			if (entitlements.puedeComprar == true) {
				try {
					// The fetched subscription ids go in as the extra subscription SKUs, and the
					// query finishes before the loop reads its details.
					Inventory completeInventory = entitlements.helper
							.queryInventory(true, null, moreSkus);
					for (Suscripcion suscripcion : suscripciones) {
						String sku = suscripcion.getSku();
						SkuDetails skuDetails = completeInventory
								.getSkuDetails(sku);
						// Only SKUs the store returned details for are kept, so
						// suscripcionesProcesadas is the subset that compraSuscripcion can price
						// and offer.
						if (skuDetails != null) {
							suscripcion.setSkuDetails(skuDetails);
							entitlements.suscripcionesProcesadas.put(sku,
									suscripcion);
						}
					}
				} catch (IabException e) {
					Configuracion.v("Error obteniendo datos de suscripciones {0}",e);
				}
			}
		}
	}

	/**
	 * Single shared instance, created on the first getEntitlements call.
	 */
	private static Entitlements entitlements;
	/**
	 * Callback of the store purchase in flight; compraWallet replaces it after answering any
	 * previous one with DENEGADO, and onIabPurchaseFinished clears it after reporting.
	 */
	private Callback<Acceso> callback;

	private IabHelper helper;
	private Context contexto;

	/**
	 * True only after billing setup succeeds; gates compraWallet, queryInventory and the
	 * SKU-detail lookup.
	 */
	private boolean puedeComprar;
	/**
	 * True once the subscription catalogue returned any entry; reset by stopHelper.
	 */
	private boolean tieneSuscripciones;

	/**
	 * Incremented on each purchase launch so every flow gets its own request code, starting at 0.
	 */
	private int codigoRequest;

	/**
	 * Store inventory merged from each query by actualizarInventario; while it is null the
	 * subscription and single-purchase checks find nothing.
	 */
	private static Inventory inventario;
	/**
	 * Subscription catalogue from the last fetch, shared statically and exposed by
	 * suscripciones().
	 */
	private static List<Suscripcion> suscripciones = new ArrayList<Suscripcion>();

	/**
	 * Cover of the last tieneAcceso call that reached its database lookup; comprar and usarCodigo
	 * read it, so that lookup must have run first.
	 */
	private Portada portada;



	/**
	 * Insertion-ordered map from SKU to the subscriptions the store priced; filled by
	 * ObtenerSuscripciones.
	 */
	private Map<String, Suscripcion> suscripcionesProcesadas = new LinkedHashMap<String, Suscripcion>();
	/**
	 * Lets the verification callbacks show toasts on the main looper.
	 */
	private final Handler uiThreadHandler = new Handler(
			Looper.getMainLooper());


	private Entitlements() {
	}

	/**
	 * Lazy accessor; repeated calls return the same instance.
	 */
	public static Entitlements getEntitlements() {
		if (entitlements == null) {
			entitlements = new Entitlements();
		}
		return entitlements;
	}


	/**
	 * Stores the context on every call but creates and starts the helper only when none exists, so
	 * a call after stopHelper begins a new setup; onIabSetupFinished continues the sequence.
	 */
	public void startHelper(Context context) {
		try{
			contexto = context;
			if (helper == null) {
				String base64EncodedPublicKey = Configuracion.getPublicKey();
				helper = new IabHelper(context, base64EncodedPublicKey);
				helper.startSetup(this);
			}
		}catch(NullPointerException | IllegalArgumentException a){
			a.printStackTrace();
		}
	}

	/**
	 * Releases the helper and resets the per-session flags so a later startHelper starts over; the
	 * static inventory, the subscription list and suscripcionesProcesadas are kept.
	 */
	public void stopHelper() {
		try{
			if (helper != null) {
				puedeComprar = false;
				helper.dispose();
				helper = null;
				contexto = null;
				tieneSuscripciones = false;
			}
		}catch(NullPointerException | IllegalArgumentException a){
			a.printStackTrace();
		}
	}

	/**
	 * Wallet flags read from resources on each tieneAcceso call and reused later by comprar and
	 * compraSuscripcion.
	 */
	private boolean suscripcionIlimitada;
	private boolean suscripcionDiarios;
	/**
	 * The callback is invoked before this method returns. Checks run in priority order: free or
	 * freemium shortcuts, fixed free magazines, editions without a product, local copies,
	 * subscriptions and then a single purchase in the inventory, falling back to REQUIERE_COMPRA.
	 */
	public void tieneAcceso(long idPortada, Permiso permiso,boolean previsualizacion, Callback<Acceso> callback) {
		suscripcionIlimitada = Configuracion.getBoolean(R.bool.suscripcion_wallet_ilimitada);
		suscripcionDiarios = Configuracion.getBoolean(R.bool.suscripcion_wallet_ejemplares_diarios);
		boolean esFree = Configuracion.esFree();
		boolean esFreemium	= Configuracion.esFreemium();
		boolean usaCodigos = Configuracion.usaCodigos();

		Configuracion.v("MOSTRAR DOCUMENTO FREE DE COMPRA: "+esFree);

		// A freemium app opening or auto-downloading an edition outside preview gets
		// ABRIR_EDICION_FREEMIUM at once; esFree grants it here whatever the permission or
		// preview.
		if((!previsualizacion && esFreemium && EnumSet.of(Permiso.ABRIR_EJEMPLAR,Permiso.INICIAR_AUTODESCARGA).contains(permiso)) || esFree){
			callback.callback(Acceso.ABRIR_EDICION_FREEMIUM);
			return;
		}else if((!esFreemium && permiso == Permiso.EJECUTAR_ACTION_POINT) || esFree){
			callback.callback(Acceso.ABRIR_ACTIONPOINT_PREMIUM);
			return;
		}else if((esFreemium && !previsualizacion && permiso == Permiso.EJECUTAR_ACTION_POINT) || esFree){
			callback.callback(Acceso.ABRIR_ACTIONPOINT_PREMIUM);
			return;
		}

		try {
			//Id de ediciones que no necesitan suscripción
			int idRevista = Configuracion.getIdRevista();
			// This return comes before the database lookup, so for these ids the portada field
			// keeps its previous value.
			if(Arrays.asList(1382,1290,202).contains(idRevista)){
				callback.callback(Acceso.ACCESO_GRATUITO);
				return;
			}

			// Stored in the field so a following comprar or usarCodigo acts on this edition.
			portada = (Portada) DatabaseHelper.get(Portada.class).queryForId(idPortada);
			String productoAndroid = portada.productoAndroid;
			// An edition with no Android product is free only when the configuration allows it and
			// no subscription catalogue was loaded; otherwise it goes on to the subscription
			// checks.
			if (TextUtils.isEmpty(productoAndroid) && Configuracion.usa_acceso_sin_producto() && !tieneSuscripciones) {
				callback.callback(Acceso.ACCESO_GRATUITO);
				return;
			}

			// publicacion ya en la base de datos
			if (DatabaseHelper.get(Documento.class).idExists(idPortada) && !esFreemium && !usaCodigos) {
				callback.callback(Acceso.EDICION_COMPRADA);
				return;
			}

			// publicacion descargada pero no en la base de datos
			if (Almacenamiento.existePathDocumento(idPortada) && !esFreemium && !usaCodigos) {
				callback.callback(Acceso.EDICION_COMPRADA);
				return;
			}

			// Limited wallets match the edition date against the purchased window, while unlimited
			// ones accept any active subscription; both helpers answer through the callback
			// themselves and return true when they did.
			if(!suscripcionIlimitada){
				if(suscripcionLimitada(callback, portada))return;
			}else if(suscripcionIlimitada(callback)){
				return;
			}

			// Single-edition fallback: a purchase of the edition's product whose state is 0 counts
			// as bought.
			if (inventario != null) {				
				Purchase purchase = inventario.getPurchase(productoAndroid);
				if (purchase != null && purchase.getPurchaseState() == 0) {
					callback.callback(Acceso.EDICION_COMPRADA);
					return;
				}
			}
			
			callback.callback(Acceso.REQUIERE_COMPRA);
			
		} catch (SQLException e) {
			Configuracion.v("Error al obtener portada en permiso", e);
			callback.callback(Acceso.DENEGADO);
		}
	}

	

	/**
	 * Product names that stand for a subscription instead of a single edition; comprar hides the
	 * single-edition button for them.
	 */
	private static boolean esProductoSuscripcion(String producto) {
		return "suscripcion".equals(producto) || "subscription".equals(producto);
	}

	/**
	 * Grants SUSCRIPCION_VIGENTE when any catalogue SKU has a subs-type purchase in state 0 in the
	 * cached inventory. It returns false without touching the callback when inventario is null or
	 * nothing matches, as with an empty catalogue.
	 */
	private boolean suscripcionIlimitada(Callback<Acceso> callback) {
		if (inventario != null) {
			String sku;
			for (Suscripcion suscripcion : suscripciones) {
				sku = suscripcion.getSku();
				Purchase purchase = inventario.getPurchase(sku);
				if (purchase != null && purchase.getItemType().equals("subs") && purchase.getPurchaseState() == 0) {
					callback.callback(Acceso.SUSCRIPCION_VIGENTE);
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Grants EDICION_COMPRADA when the edition's periodo falls inside the window bought by a
	 * subs-type purchase in state 0 or 3. The result depends only on the inner loop; the outer one
	 * reruns it once per inventory purchase, so with no purchases nothing is checked.
	 */
	private boolean suscripcionLimitada(Callback<Acceso> callback, Portada portada){
		String sku;

		if(inventario !=null){
			for(Purchase compra : inventario.getAllPurchases()){							
				for (Suscripcion suscripcion : suscripciones) {
					sku = suscripcion.getSku();
					Purchase purchaseSub = inventario.getPurchase(sku);
					if (purchaseSub != null && purchaseSub.getItemType().equals("subs")) {
						int state = purchaseSub.getPurchaseState();
						if(state == 0 || state == 3){
							Date periodo = portada.periodo;

							Date purchase = new Date(purchaseSub.getPurchaseTime());

							// día de periodo
							Calendar cPeriodo = Calendar.getInstance(Configuracion.locale());
							cPeriodo.setTime(periodo);
							cPeriodo.set(Calendar.HOUR_OF_DAY, 00);
							cPeriodo.set(Calendar.MINUTE, 00);
							// Second 1 keeps a period on the purchase day strictly after the
							// window start at 00:00:00, because the test below uses after() and
							// not on-or-after.
							cPeriodo.set(Calendar.SECOND, 01);
							cPeriodo.set(Calendar.MILLISECOND, 00);

							// inicio suscripción
							Calendar cCompraFrom = Calendar.getInstance(Configuracion.locale());
							cCompraFrom.setTime(purchase);
							cCompraFrom.set(Calendar.HOUR_OF_DAY, 00);
							cCompraFrom.set(Calendar.MINUTE, 00);
							cCompraFrom.set(Calendar.SECOND, 00);
							cCompraFrom.set(Calendar.MILLISECOND, 00);

							// final suscripción
							Calendar cCompraTo = Calendar.getInstance(Configuracion.locale());
							cCompraTo.setTime(purchase);
							// The end starts at 23:59:59 of the purchase day, so without anual or
							// mensual in the description the window covers that single day.
							cCompraTo.set(Calendar.HOUR_OF_DAY, 23);
							cCompraTo.set(Calendar.MINUTE, 59);
							cCompraTo.set(Calendar.SECOND, 59);
							cCompraTo.set(Calendar.MILLISECOND, 00);

							// Matching is by substring of the lowercased description; a
							// description containing both words gets both a year and a month
							// added.
							if(suscripcion.getDescripcion().toLowerCase().contains("anual")){
								cCompraTo.add(Calendar.YEAR, 1);
							}

							// dia de renovación
							if(suscripcion.getDescripcion().toLowerCase().contains("mensual")){
								cCompraTo.add(Calendar.MONTH, 1);
							}

							// Monthly mode snaps period and start to day 1 and moves the end back
							// a month to that month's last day. Example: a mensual plan bought on
							// 15 March runs from 1 March 00:00:00 to 31 March 23:59:59, so a March
							// edition (1 March 00:00:01) passes and an April one fails.
							if(!Configuracion.getBoolean(R.bool.suscripcion_wallet_ejemplares_diarios)){

								cPeriodo.set(Calendar.DAY_OF_MONTH, 1);
								cCompraFrom.set(Calendar.DAY_OF_MONTH, 1);
								cCompraTo.add(Calendar.MONTH, -1);
								cCompraTo.set(Calendar.DAY_OF_MONTH, cCompraTo.getActualMaximum(Calendar.DAY_OF_MONTH));

								Date dPeriodo = cPeriodo.getTime();
								Date dInicioCompra = cCompraFrom.getTime(); 
								Date dFinCompra = cCompraTo.getTime();

								try{
									Configuracion.v("Suscripcion Mensual/Semanal--------------------------------------");
									Configuracion.v("Datos Suscripcion Edicion: "+ Configuracion.getIdRevista());
									Configuracion.v("Datos Suscripcion App: "+ Configuracion.app_name());
									Configuracion.v("Datos Suscripcion Sku: "+ purchaseSub.getSku());
									Configuracion.v("Datos Suscripcion Inicio: "+ dInicioCompra.toString());
									Configuracion.v("Datos Suscripcion Fin: "+ dFinCompra.toString());
									Configuracion.v("Datos Suscripcion Item Type: "+ purchaseSub.getItemType());
									Configuracion.v("Datos Suscripcion Order id: "+ purchaseSub.getOrderId());
									Configuracion.v("Datos Suscripcion Package: "+ purchaseSub.getPackageName());
									Configuracion.v("Datos Suscripcion Signature: "+ purchaseSub.getSignature());

								}catch(NullPointerException a){
									a.printStackTrace();
								}



								if(dPeriodo.after(dInicioCompra) && dPeriodo.before(dFinCompra)){
									callback.callback(Acceso.EDICION_COMPRADA);
									return  true;
								}
							}else{
								Date dPeriodo = cPeriodo.getTime();
								Date dInicioCompra = cCompraFrom.getTime(); 
								Date dFinCompra = cCompraTo.getTime();

								try{
									Configuracion.v("Suscripcion Diarios--------------------------------------");
									Configuracion.v("Datos Suscripcion Edicion: "+ Configuracion.getIdRevista());
									Configuracion.v("Datos Suscripcion App: "+ Configuracion.app_name());
									Configuracion.v("Datos Suscripcion Sku: "+ purchaseSub.getSku());
									Configuracion.v("Datos Suscripcion Inicio: "+ dInicioCompra.toString());
									Configuracion.v("Datos Suscripcion Fin: "+ dFinCompra.toString());
									Configuracion.v("Datos Suscripcion Item Type: "+ purchaseSub.getItemType());
									Configuracion.v("Datos Suscripcion Order id: "+ purchaseSub.getOrderId());
									Configuracion.v("Datos Suscripcion Package: "+ purchaseSub.getPackageName());
									Configuracion.v("Datos Suscripcion Signature: "+ purchaseSub.getSignature());

								}catch(NullPointerException a){
									a.printStackTrace();
								}


								if(dPeriodo.after(dInicioCompra) && dPeriodo.before(dFinCompra)){
									callback.callback(Acceso.EDICION_COMPRADA);
									return  true;
								}
							}



						}
					}
				}	
			}
		}

		return false;
	}

	/**
	 * Read by comprar to return early, and set back to false by every way the menu closes.
	 */
	private boolean mostrandoMenuCompras = false;
	/**
	 * Builds the purchase menu from dialogo_compra, removes the buttons that don't apply and
	 * routes the chosen one to compraWallet, compraSuscripcion, suscripcionExterna or usarCodigo.
	 * It reads the portada and wallet flag left by tieneAcceso, so tieneAcceso must run first.
	 */
	public void comprar(final String producto, final Callback<Acceso> callback) {
		if(mostrandoMenuCompras){
			return;
		}
		
		if (contexto != null) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(contexto);
			builder.setCancelable(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				builder.setIcon(R.drawable.ic_launcher);
			}
			builder.setTitle(R.string.app_name);

			builder.setNegativeButton(Configuracion.getString(R.string.cancelar), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					mostrandoMenuCompras = false;
				}
			});

			LayoutInflater inflater = LayoutInflater.from(contexto);

			ViewGroup view = (ViewGroup)inflater.inflate(R.layout.dialogo_compra,null,false);

			final View botonComprarEjemplar = view.findViewById(R.id.boton_comprar_ejemplar);
			final View botonComprarSuscripcion = view.findViewById(R.id.boton_comprar_suscripcion);
			final View botonTengoSuscripcion = view.findViewById(R.id.boton_tengo_suscripcion);
			final View botonUsarCodigo = view.findViewById(R.id.boton_usar_codigo);

			if (!Configuracion.usaCodigos()) {
				view.removeView(botonUsarCodigo);
			}

			if (!Configuracion.usaSuscripcionExterna()) {
				view.removeView(botonTengoSuscripcion);
			}

			// A single edition is offered only for a real product id; when the inventory has its
			// details, a space and the store price are appended to the button label.
			if (TextUtils.isEmpty(producto) || esProductoSuscripcion(producto)) {
				view.removeView(botonComprarEjemplar);
			} else {
				SkuDetails skuDetails = inventario != null ? inventario.getSkuDetails(producto) : null;
				if (skuDetails != null) {
					Button botonEjemplar = (Button) botonComprarEjemplar;
					String textoEjemplar = botonEjemplar.getText() + " " + skuDetails.getPrice();
					botonEjemplar.setText(textoEjemplar);
					
					
				}
			}

			// Subscriptions are offered only in unlimited mode or on the configured first cover,
			// and then only if the store priced at least one of them.
			if(suscripcionIlimitada || Configuracion.getPrimerPortada() == portada.idPortada){
				if (suscripcionesProcesadas.isEmpty()) {
					view.removeView(botonComprarSuscripcion);
				}
			}else{
				view.removeView(botonComprarSuscripcion);
			}

			// Also publishes the application context through the static appContext field.
			appContext = contexto.getApplicationContext();
			int idEdicion = appContext.getResources().getInteger(R.integer.id_revista);
			Configuracion.v("ID EDICIÓN: "+idEdicion);
			if(idEdicion == 800){
				view.removeView(botonComprarSuscripcion);
			}
			
			builder.setView(view);
			builder.setCancelable(true);

			final AlertDialog dialog = builder.create();
			// Set by a handled button or by cancel, so the dismiss listener, which runs after
			// either, reports COMPRA_CANCELADA only when the menu closed without a choice and
			// never a second time after a cancel.
			final AtomicBoolean procesado = new AtomicBoolean(false);

			final View.OnClickListener listener = new View.OnClickListener() {
				public void onClick(View v) {
					boolean cerrarPopup = false;
					if (v == botonComprarEjemplar) {
						compraWallet(producto, callback);
						procesado.set(true);
						cerrarPopup = true;
					}
					if (v == botonComprarSuscripcion) {
						compraSuscripcion(callback);
						procesado.set(true);
						cerrarPopup = true;
					}
					if (v == botonTengoSuscripcion) {
						suscripcionExterna(callback);
						procesado.set(true);
						cerrarPopup = true;
					}
					if (v == botonUsarCodigo) {
						usarCodigo(callback);
						procesado.set(true);
						cerrarPopup = true;
					}

					if (cerrarPopup) {
						dialog.dismiss();
					}
					
					mostrandoMenuCompras = false;
				}
			};
			
			botonComprarEjemplar.setOnClickListener(listener);
			botonComprarSuscripcion.setOnClickListener(listener);
			botonTengoSuscripcion.setOnClickListener(listener);
			botonUsarCodigo.setOnClickListener(listener);			

			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					callback.callback(Acceso.COMPRA_CANCELADA);
					procesado.set(true);
					mostrandoMenuCompras = false;
				}
			});

			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (!procesado.get()) {
						callback.callback(Acceso.COMPRA_CANCELADA);
					}
					mostrandoMenuCompras = false;
				}
			});

			dialog.show();
			
		} else {
			callback.callback(Acceso.DENEGADO);
			mostrandoMenuCompras = false;
		}
	}

	private EditText textCodigo;

	/**
	 * Asks for a code prefilled from preferences and checks it with ServicioSuscripcion against
	 * the current cover's product. An accepted code is saved and reported as CODIGO_ACEPTADO; a
	 * null reply or a rejection gives DENEGADO, each with a toast.
	 */
	private void usarCodigo(final Callback<Acceso> callback) {
		if (contexto != null) {
			LayoutInflater inflater = LayoutInflater.from(contexto);
			// Inflates against the document view when the context is a VistaDocumento, so layout
			// parameters resolve, and with no parent otherwise.
			View view = inflater.inflate(R.layout.dialogo_codigo, contexto instanceof VistaDocumento ? ((VistaDocumento) contexto).getViewParaInflate() : null, false);
			textCodigo = (EditText) view.findViewById(R.id.text_codigo);
			textCodigo.setText(Configuracion.getPreferenciaString(R.string.codigo_suscripcion_ext, ""));

			AlertDialog.Builder builder = new AlertDialog.Builder(contexto);
			builder.setCancelable(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				builder.setIcon(R.drawable.ic_launcher);
			}
			builder.setTitle(R.string.app_name);
			builder.setView(view);

			builder.setNegativeButton(Configuracion.getString(R.string.cancelar), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			builder.setPositiveButton(Configuracion.getString(R.string.aceptar), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					final String codigo = textCodigo.getText().toString();

					ServicioSuscripcion.verificarCodigo(codigo, portada.productoAndroid,false,portada.idPortada,new Callback<RespuestaExterna>() {
						public void callback(final RespuestaExterna parameter) {
							if (parameter == null) {
								callback.callback(Acceso.DENEGADO);
								// Only the toast is posted to the main looper; the callback itself
								// runs on whatever thread delivered the reply.
								uiThreadHandler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(contexto, R.string.modo_test_sin_conexion, Toast.LENGTH_SHORT).show();
									}
								});
								return;
							}

							if (parameter.aceptado) {
								uiThreadHandler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(contexto,R.string.codigo_activo,Toast.LENGTH_SHORT).show();
									}
								});

								salvarCodigo(codigo);

								callback.callback(Acceso.CODIGO_ACEPTADO);
							} else {
								uiThreadHandler.post(new Runnable() {
									@Override
									public void run() {
										// Falls back from the reply's message to its title and
										// then to a local string.
										String mensaje = parameter.mensaje;
										if (mensaje == null) {
											mensaje = parameter.titulo;
										}
										if (mensaje == null) {
											mensaje = contexto.getString(R.string.codigo_inactivo);
										}
										Toast.makeText(contexto,mensaje,Toast.LENGTH_LONG).show();
									}
								});

								callback.callback(Acceso.DENEGADO);
							}
						}
					});
				}
			});

			AlertDialog dialog = builder.create();

			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					callback.callback(Acceso.COMPRA_CANCELADA);
				}
			});

			dialog.show();
		}
	}

	private EditText textUsuario;
	private EditText textContrasena;

	/**
	 * Collects a user and password prefilled from preferences and verifies them with
	 * ServicioSuscripcion. Success saves the credentials and the vigente flag and reports
	 * SUSCRIPCION_VIGENTE; failure clears the flag and reports DENEGADO.
	 */
	private void suscripcionExterna(final Callback<Acceso> callback) {
		if (contexto != null) {
			LayoutInflater inflater = LayoutInflater.from(contexto);
			View view = inflater.inflate(R.layout.dialogo_suscripcion, contexto instanceof VistaDocumento ? ((VistaDocumento) contexto).getViewParaInflate() : null, false);
			textUsuario = (EditText) view.findViewById(R.id.text_usuario);
			textUsuario.setText(Configuracion.getPreferenciaString(R.string.usuario_suscripcion_ext, ""));
			textContrasena = (EditText) view.findViewById(R.id.text_contrasena);
			textContrasena.setText(Configuracion.getPreferenciaString(R.string.contrasena_suscripcion_ext, ""));

			AlertDialog.Builder builder = new AlertDialog.Builder(contexto);
			builder.setCancelable(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				builder.setIcon(R.drawable.ic_launcher);
			}
			builder.setTitle(R.string.app_name);
			builder.setView(view);

			builder.setNegativeButton(Configuracion.getString(R.string.cancelar), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();

				}
			});
			builder.setPositiveButton(Configuracion.getString(R.string.aceptar), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String usuario = textUsuario.getText().toString();
					String contrasena = textContrasena.getText().toString();

					// Only a case where both fields are empty is rejected locally; a single filled
					// field still goes to the service.
					if (TextUtils.isEmpty(usuario) && TextUtils.isEmpty(contrasena)) {
						// muestra mensaje
						uiThreadHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(contexto, R.string.suscripcion_user_pass_incorrrecto, Toast.LENGTH_SHORT).show();
							}
						});

						callback.callback(Acceso.DENEGADO);
						return;
					}
					ServicioSuscripcion.verificarSuscripcion(usuario, contrasena, new Callback<RespuestaExterna>() {

						@Override
						public void callback(RespuestaExterna externa) {
							if (externa.aceptado) {
								uiThreadHandler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(contexto, R.string.suscripcion_acceso_completo, Toast.LENGTH_LONG).show();
									}
								});


								// Reads the text fields again, so what gets saved is whatever they
								// hold when the reply arrives.
								salvarSuscripcion();

								callback.callback(Acceso.SUSCRIPCION_VIGENTE);
							} else {
								uiThreadHandler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(contexto, R.string.suscripcion_user_pass_incorrrecto, Toast.LENGTH_SHORT).show();
									}
								});

								Configuracion.setPreferenciaBoolean(R.bool.suscripcion_vigente_ok, false);

								callback.callback(Acceso.DENEGADO);
							}
						}
					});

				}
			});

			AlertDialog dialog = builder.create();

			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					callback.callback(Acceso.COMPRA_CANCELADA);
				}
			});

			dialog.show();
		}
	}

	/**
	 * Lists one button per store-priced subscription, tagged with its SKU; tapping one starts
	 * compraWallet on that SKU. Limited wallets add a message on how the cycle starts, from the
	 * current month or from today.
	 */
	private void compraSuscripcion(final Callback<Acceso> callback) {
		if (contexto == null) {
			callback.callback(Acceso.DENEGADO);
			return;
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(contexto);
		builder.setCancelable(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder.setIcon(R.drawable.ic_launcher);
		}
		builder.setTitle(R.string.app_name);

		builder.setNegativeButton(Configuracion.getString(R.string.cancelar), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		builder.setCancelable(true);
		LinearLayout layout = new LinearLayout(contexto);
		layout.setOrientation(LinearLayout.VERTICAL);
		builder.setView(layout);

		if(!suscripcionIlimitada){

			if(!suscripcionDiarios){
				builder.setMessage("Al activar tu suscripción iniciara el ciclo a partir del mes actual e incluira la edición o las ediciones que correspondan al mes en curso, las ediciones anteriores se tendrán que adquirir por compra individual. ");
			}else{
				builder.setMessage("Al activar tu suscripción iniciara el ciclo a partir de la fecha actual por el periodo seleccionado, si deseas adquirir ejemplares anteriores se tendran que adquirir por compra individual. ");
			}

		}


		final AlertDialog dialogo = builder.create();
		// Marks a chosen SKU so the dismiss that dialogo.dismiss() triggers doesn't also report a
		// cancellation; cancelling reports COMPRA_CANCELADA once, through the dismiss listener.
		final AtomicBoolean procesado = new AtomicBoolean(false);

		final View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				Object tag = v.getTag();
				if (tag instanceof String) {
					procesado.set(true);
					String sku = (String) tag;
					compraWallet(sku, callback);
					dialogo.dismiss();
				} else {
					dialogo.cancel();
				}
			}
		};

		dialogo.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (!procesado.get()) {
					callback.callback(Acceso.COMPRA_CANCELADA);
				}
			}
		});

		// Walks the static catalogue in fetch order but shows only entries that were given store
		// details when added to suscripcionesProcesadas.
		for (Suscripcion suscripcion : suscripciones) {
			String sku = suscripcion.getSku();

			if (suscripcionesProcesadas.containsKey(sku)) {
				String textoBoton = MessageFormat.format("{0} ({1})", suscripcion.getDescripcion(), suscripcion.getSkuDetails().getPrice());

				Button boton = new Button(contexto);
				boton.setText(textoBoton);
				boton.setLayoutParams(new LinearLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				boton.setTag(sku);
				layout.addView(boton);

				boton.setOnClickListener(listener);
			}
		}

		dialogo.show();
	}

	/**
	 * Starts a store purchase flow for producto with a fresh request code. Only one purchase
	 * callback is kept, so a pending one is answered DENEGADO before being replaced. Without
	 * working billing the caller gets DENEGADO at once. The context is cast to Activity, so it
	 * must be one.
	 */
	private void compraWallet(final String producto, final Callback<Acceso> callback) {
		if (puedeComprar) {
			final int request = codigoRequest++;
			if (this.callback != null) {
				this.callback.callback(Acceso.DENEGADO);
			}
			this.callback = callback;

			helper.launchPurchaseFlow((Activity) contexto, producto, request, this,"");
		} else {
			callback.callback(Acceso.DENEGADO);
		}
	}

	/**
	 * The host activity must forward its results here for onIabPurchaseFinished to fire;
	 * startHelper must have created the helper first.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return helper.handleActivityResult(requestCode, resultCode, data);
	}




	@Override
	public void onIabSetupFinished(IabResult result) {
		if (result.isSuccess()) {
			// disparar la consulta del inventario 

			puedeComprar = true;

			// Two lookups start here, the owned-items inventory through the helper and the
			// subscription catalogue task; tieneAcceso uses whatever has arrived by the time it
			// runs.
			helper.queryInventoryAsync(this);
			new ObtenerSuscripciones(this).execute();
		} else {
			puedeComprar = false;
			Configuracion.v("No puede hacer compras ({0})", result.getMessage());
		}
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
		if (result.isSuccess()) {
			if(purchase.getItemType().equals("inapp")){
				callback.callback(Acceso.EDICION_COMPRADA);
			}else{
				callback.callback(Acceso.SUSCRIPCION_COMPRADA);
			}
		} else {
			switch (result.getResponse()) {
			case -1005: // compra cancelada por el usuario
				callback.callback(Acceso.COMPRA_CANCELADA);
				break;
			case 7: // el producto ya fue comprado
				callback.callback(Acceso.EDICION_COMPRADA);
				break;
			default:
				callback.callback(Acceso.COMPRA_FALLIDA);
				break;
			}
		}
		// Cleared so the next compraWallet doesn't deny a callback that has already been answered.
		callback = null;
	}

	/**
	 * Blocking inventory query for extra SKUs, merged into the static inventory; it does nothing
	 * before billing setup succeeds.
	 */
	public void queryInventory(List<String> skuList) {
		if (puedeComprar) {
			try {
				Inventory inventario = helper.queryInventory(true, skuList );
				actualizarInventario(inventario);
				Configuracion.v("Inventario correcto");
			} catch (IabException e) {
				Configuracion.v("Query inventory falla {0}", e.getMessage());
			}
		}
	}
	
	/**
	 * The first result becomes the inventory and later ones are merged into it; either way the
	 * merged inventory is broadcast under the INVENTARIO key.
	 */
	private static void actualizarInventario(Inventory _inventario) {
		if (inventario == null) {
			inventario = _inventario;
		} else {
			inventario.addInventory(_inventario);
		}
		NotifyDataChange.postNotification("INVENTARIO", inventario);
	}
	
	


	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory wholeInventory) {
		if (result.isSuccess()) {
			actualizarInventario(wholeInventory);
		} else {
			Configuracion.v("No se obtuvo inventario {0}", result.getMessage());
		}
	}

	/**
	 * Reads the fields of the most recent suscripcionExterna dialog.
	 */
	private void salvarSuscripcion() {
		Configuracion.setPreferenciaString(R.string.usuario_suscripcion_ext, textUsuario.getText().toString());
		Configuracion.setPreferenciaString(R.string.contrasena_suscripcion_ext, textContrasena.getText().toString());
		Configuracion.setPreferenciaBoolean(R.bool.suscripcion_vigente_ok, true);
	}

	/**
	 * Stores the accepted code under a fixed preference key.
	 */
	private void salvarCodigo(String codigo) {
		SavePreferences.guardarString(Configuracion.appContext, "codigo_".concat("BBMundo"), codigo);
	}

	/**
	 * Needs an inventory to have arrived; with inventario still null the call throws.
	 */
	public static List<Purchase> listaDeCompras(){
		return inventario.getAllPurchases();
	}

	/**
	 * Returns the static list itself, not a copy, so its contents change when a catalogue fetch
	 * completes.
	 */
	public static List<Suscripcion> suscripciones() {
		return suscripciones;
	}

	/**
	 * Set by comprar from the current context.
	 */
	public static Context appContext;

}
