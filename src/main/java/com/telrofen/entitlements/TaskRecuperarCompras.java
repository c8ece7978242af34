/*
 * Restores content the user already owns for the current magazine. It loads the magazine's covers
 * from the local database in the background, then, on the UI thread, matches them against the
 * purchases and subscriptions held by Entitlements and downloads each matched document not yet
 * stored. A purchase matches a cover by product SKU, and a subscription purchase in state 0 or 3
 * also matches every cover whose date falls inside a subscription window. A blocking progress
 * dialog is shown in onPreExecute and dismissed only at the end of recuperarDocumento, which then
 * tells the user either that everything was already downloaded or how many downloads started.
 */
package com.telrofen.entitlements;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.telrofen.datos.Database;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.Suscripcion;
import com.telrofen.datos.modelo.Documento;
import com.telrofen.datos.modelo.Portada;
import com.telrofen.nativo.R;
import com.telrofen.ui.rack.VistaRack;
import com.telrofen.ui.racknd.FragmentoMisEdiciones;
import com.telrofen.ui.racknd.RackND;
import com.telrofen.web.TaskDescargarDocumento;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static com.telrofen.Configuracion.getBoolean;
import static com.telrofen.Configuracion.getIdRevista;
import static com.telrofen.Configuracion.getString;
import static com.telrofen.Configuracion.i;
import static com.telrofen.Configuracion.locale;
import static com.telrofen.Configuracion.v;
import static com.telrofen.entitlements.Entitlements.listaDeCompras;
import static com.telrofen.entitlements.Entitlements.suscripciones;
import static java.util.Calendar.DAY_OF_MONTH;
import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.MILLISECOND;
import static java.util.Calendar.MINUTE;
import static java.util.Calendar.SECOND;

public class TaskRecuperarCompras extends AsyncTask<Long, Void, List<Portada>>{

	private Context context;
	/**
	 * Created in onPreExecute and dismissed from recuperarDocumento's callbacks, which run after
	 * it.
	 */
	private ProgressDialog dialogo;
	/**
	 * Counts matched ids whose Documento already exists locally; it is compared with the list size
	 * to choose between the toast and the summary dialog.
	 */
	private int conteoPortadasDescargadas = 0;
	private final Handler uiThreadHandler = new Handler(Looper.getMainLooper());

	public TaskRecuperarCompras(Context context){
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialogo = new ProgressDialog(context);
		dialogo.setTitle(getString(R.string.recuperando_compras));
		dialogo.setMessage(getString(R.string.espere));
		dialogo.setCancelable(false);
		dialogo.setCanceledOnTouchOutside(false);
		dialogo.setIndeterminate(true);
		dialogo.show();
	}

	@Override
	protected List<Portada> doInBackground(Long... paramsLong) {
		List<Portada> portadas = null;
		try {
			portadas = Database.portadas(getIdRevista(), true);
		} catch (SQLException e) {
			e.printStackTrace();
			// With an empty list onPostExecute matches nothing, so the user gets the
			// already-downloaded toast.
			return Collections.emptyList();
		}
		return portadas;
	}

	@Override
	protected void onPostExecute(List<Portada> portadas) {

		// Runs on the UI thread and compares every purchase with every cover, and for subscription
		// purchases also with every known subscription plan.
		List<Purchase> compras = listaDeCompras();
		List<Suscripcion> suscripciones = suscripciones();

		List<Long> recuperarDescarga = new ArrayList<>();

		try{
			for (Purchase purchase : compras) {
				for (Portada portada : portadas) {
					
					if (purchase.getSku().equals(portada.productoAndroid)) {
						recuperarDescarga.add(portada.idPortada);
						i("Recuperar por Compra: "+ portada.periodoStr);
					}

					// When the wallet is configured as unlimited, subscriptions unlock nothing
					// here and only SKU matches count.
					boolean es_WalletIlimitada = getBoolean(R.bool.suscripcion_wallet_ilimitada);
					
					for(Suscripcion suscripcion : suscripciones) {

						// Only subscription purchases in state 0 or 3 (logged as active and
						// expired) are used; other states are skipped.
						if (purchase.getItemType().equals("subs")
						&& !es_WalletIlimitada) {
							int purchaseState = purchase.getPurchaseState();

							if(purchaseState == 0
							|| purchaseState == 3){

								if(purchaseState == 0){
									v("Suscripcion activa " + purchase.getSku());
								}

								if(purchaseState == 3) {
									v("Suscripcion expirada " + purchase.getSku());
								}

								Date portadaPeriodo = portada.periodo;
								Date fechaCompra = new Date(purchase.getPurchaseTime());
								Locale locale = locale();

								Calendar portadaCal = Calendar.getInstance(locale);
								portadaCal.setTime(portadaPeriodo);

								// The cover time is set to 01:01:01.001 so that a cover dated on
								// the purchase day still lies strictly after the window start at
								// 00:00:00.000.
								portadaCal.set(HOUR_OF_DAY, 1);
								portadaCal.set(MINUTE, 1);
								portadaCal.set(SECOND, 1);
								portadaCal.set(MILLISECOND, 1);

								Calendar compraFechaInicioCal = Calendar.getInstance(locale);
								compraFechaInicioCal.setTime(fechaCompra);
								compraFechaInicioCal.set(HOUR_OF_DAY, 0);
								compraFechaInicioCal.set(MINUTE, 0);
								compraFechaInicioCal.set(SECOND, 0);
								compraFechaInicioCal.set(MILLISECOND, 0);

								Calendar compraFechaFinCal = Calendar.getInstance(locale);
								compraFechaFinCal.setTime(fechaCompra);

								// The window ends at 23:59:59 of the purchase day and is then
								// extended by one year when the plan description contains "anual",
								// or by one month when it contains "mensual". With neither word,
								// the window covers only the purchase day in per-day mode, or only
								// the purchase month in monthly mode.
								compraFechaFinCal.set(HOUR_OF_DAY, 23);
								compraFechaFinCal.set(MINUTE, 59);
								compraFechaFinCal.set(SECOND, 59);
								compraFechaFinCal.set(MILLISECOND, 0);

								if(suscripcion.getDescripcion().toLowerCase().contains("anual")){
									compraFechaFinCal.add(Calendar.YEAR, 1);
								}
								if(suscripcion.getDescripcion().toLowerCase().contains("mensual")){
									compraFechaFinCal.add(Calendar.MONTH,1);
								}

								// In per-day mode, a mensual purchase on 15 March gives the window
								// 15 March 00:00 to 15 April 23:59:59. Covers dated 15 March
								// through 15 April are unlocked, and 16 April is not.
								if(getBoolean(R.bool.suscripcion_wallet_ejemplares_diarios)){

									Date portadaPeriodoDateTime = portadaCal.getTime();
									Date compraFechaInicioDateTime = compraFechaInicioCal.getTime();
									Date compraFechaFinDateTime = compraFechaFinCal.getTime();

									if(portadaPeriodoDateTime.after(compraFechaInicioDateTime)
									&& portadaPeriodoDateTime.before(compraFechaFinDateTime)){
										recuperarDescarga.add(portada.idPortada);
									}

								}else{

									// In monthly mode all dates are moved to month boundaries. The
									// same 15 March mensual purchase then spans 1 March 00:00 to
									// 30 April 23:59:59, and each cover is compared as the 1st of
									// its month at 01:01:01, so the March and April covers are
									// unlocked.
									portadaCal.set(DAY_OF_MONTH, 1);
									compraFechaInicioCal.set(DAY_OF_MONTH, 1);
									compraFechaFinCal.set(DAY_OF_MONTH, compraFechaFinCal.getActualMaximum(DAY_OF_MONTH));

									Date portadaPeriodoDateTime = portadaCal.getTime();
									Date compraFechaInicioDateTime = compraFechaInicioCal.getTime();
									Date compraFechaFinDateTime = compraFechaFinCal.getTime();

									if(portadaPeriodoDateTime.after(compraFechaInicioDateTime)
									&& portadaPeriodoDateTime.before(compraFechaFinDateTime)){
										recuperarDescarga.add(portada.idPortada);
									}
								}
							}
						}

					}
				}
			}

		}catch(NullPointerException e){
			// A null met during matching ends the loops early; the ids collected so far are still
			// restored.
			e.printStackTrace();
		}

		recuperarDocumento(recuperarDescarga);

	}

	/**
	 * Checks each matched id against the local Documento table and starts a TaskDescargarDocumento
	 * for each one not found. The lookups run in the inner task's onPreExecute on the UI thread,
	 * and its doInBackground does nothing. As a result, onPostExecute follows right after the
	 * downloads are started, not after they finish.
	 */
	private void recuperarDocumento(final List<Long> documentoDescargar) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				Documento documento;
				for (int i = 0; i < documentoDescargar.size(); i++) {
					documento = null;
					try {
						documento = (Documento) DatabaseHelper.get(Documento.class).queryForId(documentoDescargar.get(i));
					} catch (SQLException e) {
						// A failed lookup leaves documento null, so that id is downloaded rather
						// than counted as present.
						v("No se pudo guardar ejemplar", e);
					}
					if(documento == null){
						new TaskDescargarDocumento(documentoDescargar.get(i), true).execute();
					}else{
						conteoPortadasDescargadas++;
						v("Portada documento ya descargado: " + documentoDescargar.get(i));
					}
				}
			}
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);

				// Refreshes the rack screen that launched the task, unless the static flag
				// tab_ediciones or fragmento_ediciones is set.
				if(!VistaRack.tab_ediciones && context instanceof VistaRack){
					VistaRack.recrear();
				}

				if (!RackND.fragmento_ediciones && context instanceof RackND) {
					FragmentoMisEdiciones.actualizar();
				}

				// Taken when every id was already stored, including when nothing matched and the
				// list is empty; only a toast is shown.
				if (conteoPortadasDescargadas == documentoDescargar.size()) {
					dialogo.dismiss();
					uiThreadHandler.post(new Runnable(){
						@Override
						public void run() {
							Toast.makeText(context, getString(R.string.compras_ya_descargadas), Toast.LENGTH_LONG).show();
						}
					});
				} else {
					// difDescargas is the number of ids not found locally. The dialog waits 3
					// seconds for each of them (for example, 2 downloads give 6000 ms) and then
					// shows that number in its title.
					final int difDescargas = documentoDescargar.size() - conteoPortadasDescargadas;
					//espera la descarga de las portadas
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							dialogo.dismiss();

							android.app.AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setTitle(getString(R.string.compras_recuperadas) + String.valueOf(difDescargas));
							builder.setMessage(getString(R.string.mensaje_compras_recuperadas));
							builder.setCancelable(false);
							builder.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

									// Accepting repeats the same rack refresh as above.
									if(!VistaRack.tab_ediciones && context instanceof VistaRack){
										VistaRack.recrear();
									}

									if(!RackND.fragmento_ediciones && context instanceof RackND) {
										FragmentoMisEdiciones.actualizar();
									}

								}
							});
							builder.create().show();

						}
					}, difDescargas * 3000);

				}

			}
		}.execute();
	}
}
