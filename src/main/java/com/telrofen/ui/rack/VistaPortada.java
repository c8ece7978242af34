/*
 * Shows one edition's cover in a rack and turns a tap into either opening the edition or getting
 * it. A tap goes through access checks (entitlement, then a stored external subscription, then a
 * stored code, then purchase) into abrirDescargarEjemplar. That method, through
 * abrirDescargarEjemplarBis, fetches the document record, downloads missing resources, checks for
 * a newer version, or starts VistaDocumento. Most steps share the single progress dialog held in
 * dialogo, so each one dismisses or replaces it before showing its own. A long press or the trash
 * button deletes the stored edition after confirmation. setPortada and setPortadaPrincipal load
 * the cover image and pick the badge drawn over it.
 */
package com.telrofen.ui.rack;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telrofen.Configuracion;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.ParserAvisos;
import com.telrofen.datos.Sticker;
import com.telrofen.datos.modelo.Aviso;
import com.telrofen.datos.modelo.Documento;
import com.telrofen.datos.modelo.Portada;
import com.telrofen.entitlements.Entitlements;
import com.telrofen.entitlements.TaskPermisos;
import com.telrofen.estadisticas.Analytics;
import com.telrofen.nativo.R;
import com.telrofen.ui.Ocultable;
import com.telrofen.ui.pager.VistaDocumento;
import com.telrofen.ui.racknd.FragmentoMisEdiciones;
import com.telrofen.ui.racknd.QuitarAnimBotonMultiRack;
import com.telrofen.ui.racknd.RackND;
import com.telrofen.utils.Almacenamiento;
import com.telrofen.utils.Callback;
import com.telrofen.utils.Conectividad;
import com.telrofen.utils.Progreso;
import com.telrofen.utils.SavePreferences;
import com.telrofen.web.DescargaListener;
import com.telrofen.web.Descargas;
import com.telrofen.web.RecursoWeb;
import com.telrofen.web.RespuestaExterna;
import com.telrofen.web.ServicioSuscripcion;
import com.telrofen.web.TaskActualizarDocumento;
import com.telrofen.web.TaskColocarImagen;
import com.telrofen.web.TaskDescargarDocumento;
import com.telrofen.web.TaskObtenerStickers;
import com.telrofen.web.Webservices;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Vista que muestra un documento a partir de un objeto {@link com.telrofen.datos.modelo.Portada}
 * La portada del ejemplar se muestra y al darle tap inicia la vista para leer el documento
 */
public class VistaPortada extends FrameLayout implements Ocultable {
	
	/**
	 * Edition shown by this view; stays null until setPortada or setPortadaPrincipal is called,
	 * and every touch handler ignores input while it is null.
	 */
	private Portada portada;
	
	/**
	 * Cover image; its badge is set through setListon to a download, test-mode or purchase
	 * drawable, or to null once the edition is stored.
	 */
	private ImageViewPortada vistaImagen;
	/**
	 * Shared progress dialog. getDialogo creates it on demand, and its dismiss listener sets this
	 * field back to null, so a dismissed dialog is never reused.
	 */
	private ProgressDialog dialogo = null;
	/**
	 * Image-placing tasks started by actualizar and actualizarPrincipal, kept so
	 * onDetachedFromWindow can cancel them.
	 */
	private List<AsyncTask<?, ?, ?>> tasks = new ArrayList<>();
	/**
	 * Becomes true once the version check has been started for a complete edition, so the delayed
	 * second pass of abrirDescargarEjemplarBis opens the edition instead of checking again;
	 * abrirEjemplar resets it.
	 */
	private boolean documentoVerificado = false;
	//handler para UI Thread
	private final Handler uiThreadHandler = new Handler(Looper.getMainLooper());
	/**
	 * Reset to 0 when the size dialog of TaskVerificarTamañoDocumento is cancelled or dismissed.
	 */
	private long tamañoDescarga = 0;
	private boolean mostrandoDialogo = false;
	/**
	 * Set to true by the first actualizar call on a dated portada; both branches there start the
	 * title from formatoFechaRackNuevo.
	 */
	public boolean esprimerportada=false;
    /**
     * Result of the last version check, passed to TaskDescargarDocumento when the record has to be
     * fetched again; abrirEjemplar clears it.
     */
    private boolean usaUrlSimple = false;
	private ImageButton trash;

	/**
	 * Inflates the layout that matches the theme, reads the themed view ids, blanks the title,
	 * hides the trash button and wires tap, long press and trash to tapPortada and borrar.
	 */
	public VistaPortada(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		if (Configuracion.white_theme()){
            LayoutInflater.from(context).inflate(R.layout.vista_portada_white_theme, this, true);
            vistaImagen = (ImageViewPortada) findViewById(R.id.imagen_portada_white_theme);

        }else {
            LayoutInflater.from(context).inflate(R.layout.vista_portada, this, true);
            vistaImagen = (ImageViewPortada) findViewById(R.id.imagen_portada);

        }

		// Starts without a badge; actualizar or actualizarPrincipal chooses one after the cover
		// image loads.
		vistaImagen.setListon(null);
		
		// The title is cleared only on a real device, not in the layout editor preview.
		if(!this.isInEditMode()){

            if (Configuracion.white_theme()){
                ((TextView)findViewById(R.id.text_titulo_white_theme)).setText("");

            }else {
                ((TextView) findViewById(R.id.text_titulo)).setText("");
            }

		}
		
		if (Configuracion.white_theme()){
            trash = (ImageButton) findViewById(R.id.trash_white_theme);
        }else{
		    trash = (ImageButton) findViewById(R.id.trash);
        }

		// Hidden at start; the later badge updates in this class also set it to GONE.
		trash.setVisibility(GONE);
		trash.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(VistaPortada.this.portada != null){
					borrar();
				}
			}
		});
		
		vistaImagen.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {

				if(VistaPortada.this.portada != null){
					tapPortada();
				}
			}
		});

		// A long press opens the same delete confirmation as the trash button. Returning true
		// consumes the event, so the tap handler does not also run.
		vistaImagen.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {

				if(VistaPortada.this.portada != null){
					borrar();
				}
				return true;
			}
		});
	}

	public VistaPortada(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VistaPortada(Context context) {
		this(context, null);
	}

	/**
	 * mostrandoDialogo keeps a second tap or long press from stacking another confirmation. It is
	 * set only while the confirmation shows, and cleared by "no", by back and by borrarDocumento.
	 */
	private void borrar() {
		//No mostramos dos veces el dialogo
		if(mostrandoDialogo){
			return;
		}
		
		try {
			// The confirmation appears only when a Documento row exists for this cover; a cover
			// that was never downloaded ignores the request.
			if (DatabaseHelper.get(Documento.class).idExists(portada.idPortada)) {
				mostrandoDialogo = true;
				
				File fileDirDoc = FileUtils.getFile(Almacenamiento.pathDocumento(portada.idPortada));
				long size = 0;
				if (fileDirDoc.exists() && fileDirDoc.isDirectory()) {
					// Integer division gives whole megabytes. For example, 5,500,000 bytes /
					// 1,048,576 = 5 MB, and anything under 1 MB shows as 0.
					size = FileUtils.sizeOfDirectory(fileDirDoc) / (1024*1024);
				}
				String msg = Configuracion.getString(R.string.dialogo_borrar_mensaje).concat(" ").concat(String.valueOf(size)).concat(" MB");
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(Configuracion.getString(R.string.alerta));
				builder.setMessage(msg);
				
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing the flag lets the next long press or trash tap show the
						// confirmation again.
						mostrandoDialogo = false;
					}
				});
				
				builder.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						borrarDocumento();
					}
				});
				
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						mostrandoDialogo = false;
					}
				});
				
				builder.show();
				
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Shows a "deleting" dialog and hands the work to TareaBorrar. The local variable comes from
	 * getDialogo, which also stores it in the dialogo field, so TareaBorrar.onPostExecute
	 * dismisses this same dialog.
	 */
	private void borrarDocumento() {
		// Any earlier dialog is dismissed first so that getDialogo builds a new one for the delete
		// message.
		if(dialogo != null){
			dialogo.dismiss();
			dialogo = null;
		}
		
		mostrandoDialogo = false;
		ProgressDialog dialogo = getDialogo();
		dialogo.setMessage(Configuracion.getString(R.string.borrando));
		dialogo.setCanceledOnTouchOutside(false);
		dialogo.show();
		
		new TareaBorrar(this).execute();
	}
	
	/**
	 * Tapping again is ignored while a progress dialog is showing, so one tap's flow cannot
	 * overlap another's.
	 */
	private void tapPortada() {
		if (dialogo == null || !dialogo.isShowing()) {
            try {
                Documento doc = DatabaseHelper.get(Documento.class).queryForId(portada.idPortada);
                // A missing row means the edition is not stored locally, and without internet it
                // cannot be fetched, so the flow stops after showing the connection message.
                if(doc == null){ //no esta descargado
                    if(!Conectividad.tieneInternet()){ //no hay internet
                        dialogo = getDialogo();
                        dialogo.setMessage(Configuracion.getString(R.string.dialogo_requiere_conexion));
                        dialogo.show();
                        return;
                    }
                }
            }catch(SQLException e){
                // A database error is only logged; the flow goes on to the access check as if the
                // lookup had succeeded.
                Configuracion.v("No se pudo guardar ejemplar", e);
            }
			// The notice refresh runs in the background alongside the access check and does not
			// hold it up.
			if (Conectividad.tieneInternet() && Configuracion.tienePublicidad()) {
				new TasksAvisosDocumento().execute();
			}
			Entitlements.getEntitlements().tieneAcceso(portada.idPortada, Entitlements.Permiso.ABRIR_EJEMPLAR, false, new Callback<Entitlements.Acceso>() {

				@Override
				public void callback(Entitlements.Acceso acceso) {
					// Without entitlement, the fallbacks are tried in order: stored external
					// subscription, then a stored code (only when codes are enabled and the code
					// is non-empty), then purchase.
					if (acceso.puedeEntrar) {
						abrirDescargarEjemplar();
					} else {
						// obtenemos usuario y contraseña de prefrencias
						String usuario = Configuracion.getPreferenciaString(R.string.usuario_suscripcion_ext, "");
						String password = Configuracion.getPreferenciaString(R.string.contrasena_suscripcion_ext, "");
						// obtenemos codigo de preferencias
						String codigo = SavePreferences.getString(VistaPortada.this.getContext(), "codigo_" + "BBMundo");
						if (Configuracion.getPreferenciaBoolean(R.bool.suscripcion_vigente_ok, false)) {
							validaSuscipcionExterna(usuario, password);
						} else if (Configuracion.usaCodigos() && codigo.length() > 0) {
							validaCodigo(codigo);
						} else {
							if(dialogo != null) {
								dialogo.dismiss();
							}
							comprar();
						}
					}
				}
			});
		}
	}

	/**
	 * Verifies the stored external credentials. On acceptance the edition is opened. On rejection
	 * the dialog is closed, and if the subscription flag was still set it is cleared and an expiry
	 * Toast is shown.
	 */
	private void validaSuscipcionExterna(String usuario, String password) {
		dialogo = getDialogo();
		dialogo.setMessage(Configuracion.getString(R.string.verficando_suscripcion));
		dialogo.show();
		ServicioSuscripcion.verificarSuscripcion(usuario, password, new Callback<RespuestaExterna>() {

			@Override
			public void callback(RespuestaExterna respuesta) {
				if (respuesta.aceptado) {
					if(dialogo != null) {
						dialogo.dismiss();
					}
					abrirDescargarEjemplar();
					if(dialogo != null) {
						dialogo.dismiss();
					}
				} else {
					dialogo.dismiss();
					//si ha terminado su subscripcion, se le indica
					if (Configuracion.getPreferenciaBoolean(R.bool.suscripcion_vigente_ok, false) == true) {
						// With the flag cleared, tapPortada skips this branch on later taps and
						// goes on to the code or purchase path.
						Configuracion.setPreferenciaBoolean(R.bool.suscripcion_vigente_ok, false);
						if(dialogo != null) {
							dialogo.dismiss();
						}
						uiThreadHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getContext(), getResources().getString(R.string.suscripcion_expirada), Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			}

		});
	}

	/**
	 * Dismisses and forgets the shared dialog; safe to call when none exists.
	 */
	private void cerrarDialogo() {
		if (dialogo != null) {
			dialogo.dismiss();
			dialogo = null;
		}
	}

	/**
	 * Checks a stored code against this edition's product. A null response just closes the dialog,
	 * and an accepted code opens the edition. Any rejection shows a Toast using the response's
	 * mensaje, then titulo, then the inactive-code text. Two specific mensaje values also trigger
	 * an action.
	 */
	private void validaCodigo(String codigo) {

		dialogo = getDialogo();
		dialogo.setMessage(Configuracion.getString(R.string.verficando_codigo));
		dialogo.show();



		ServicioSuscripcion.verificarCodigo(codigo, portada.producto, true, portada.idPortada, new Callback<RespuestaExterna>() {

			@Override
			public void callback(final RespuestaExterna respuesta) {

				if (respuesta == null){
					cerrarDialogo();
					return;
				}else if (respuesta.aceptado) {

					cerrarDialogo();
					abrirDescargarEjemplar();
					cerrarDialogo();

				} else {
					dialogo.dismiss();

					// An expired product clears the stored code (first overwritten with an empty
					// value, then removed) and deletes the stored edition through borrarDocumento.
					if ("Producto expirado".equals(respuesta.mensaje)){

						SavePreferences.guardarString(Configuracion.appContext, "codigo_"+"BBMundo","");
						SavePreferences.eliminarPreferencia(getContext(),"codigo_"+"BBMundo");
						borrarDocumento();
					}else if("No cuentas con acceso al ejemplar".equals(respuesta.mensaje)){
						// Lack of access to this edition sends the user to purchase, and the Toast
						// below is still shown.
						cerrarDialogo();
						comprar();
					}

					uiThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							String msg = respuesta.mensaje;
							if (msg == null) {
								msg = respuesta.titulo;
							}
							if (msg == null) {
								msg = getResources().getString(R.string.codigo_inactivo);
							}
							Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
						}
					});
				}
			}

		});
	}

	/**
	 * Decides what a tap leads to, in three cases. With no record, it checks space and fetches the
	 * record. With a record but missing resource files, it downloads them behind a cancelable
	 * progress dialog. With a complete record, it checks once for a newer version and then opens
	 * it. Callers must already be showing dialogo, which is dismissed on the early exits.
	 */
	private void abrirDescargarEjemplarBis() {
		Documento documento1 = null;
		try {
			documento1 = DatabaseHelper.get(Documento.class).queryForId(portada.idPortada);
		}catch(SQLException e){
			Configuracion.v("No se pudo guardar ejemplar", e);
		}

		if (documento1 == null) {
			long availMem = Almacenamiento.internoDisponible();
			// internoDisponible at or below 1 counts as having no room to start the download.
			if (availMem <= 1) {
				final String msg = Configuracion.getString(R.string.sin_espacio_descarga);
				uiThreadHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(Configuracion.appContext, msg, Toast.LENGTH_SHORT).show();
					}
				});
				dialogo.dismiss();
				return;
			}
			// The document is not stored yet. This task fetches its record, then
			// TaskVerificarTamañoDocumento reopens the flow. The second pass finds the record
			// and goes on to the resource check.
			TaskDescargarDocumento task = new TaskDescargarDocumento(portada.idPortada, usaUrlSimple) {

				@Override
				protected void onPostExecute(Documento doc) {
					// A null document means the fetch failed; the task's error is logged and an
					// error alert replaces the progress dialog.
					if (doc != null) {
                        new TaskVerificarTamañoDocumento(doc).execute();
					} else {
						Configuracion.v("No se descarga el ejemplar", error);
						dialogo.dismiss();
						new AlertDialog.Builder(getContext()).setMessage(R.string.error_descargando_ejemplar).show();
					}
				}

			};
			task.execute();
		} else {
			final Documento documento = documento1;

            // Para revisar si tiene todos los recursos
            // Asumimos que tiene todos
            boolean tieneElEjemplarCompleto = true;

            // recursosCompletos caches the result of the file scan. The scan stops at the first
            // missing destination file, and when no file is missing the flag is saved so later
            // opens skip the scan.
            if (!documento.recursosCompletos) {
            	for (RecursoWeb rec : documento.listaDeRecursos()) {
            		File destino = rec.getDestino();
            		if (!destino.exists()) {
            			tieneElEjemplarCompleto = false;
            			break;
            		}
            	}

            	if (tieneElEjemplarCompleto) {
            		documento.recursosCompletos = true;
					try {
						documento.update();
					} catch (SQLException e) {
						Configuracion.v("No se pudo guardar que documento tiene todos los recursos");
					}
            	}
            }

			// Missing files start a download. The opening dialog is replaced by one with Cancel
			// and Read-now buttons, and the badge and trash button are hidden during the download.
			if (!tieneElEjemplarCompleto) {
				//actualizamos los sticker que puede incluir el documento
				actualizarStickers();
				// Shared between the dialog listeners on the UI thread and the progress callback;
				// once set, the callback ignores further progress.
				final AtomicBoolean cancelado = new AtomicBoolean(false);
				
				// getDialogo guarantees a dialog exists before it is dismissed. Setting the field
				// to null makes the next getDialogo build a new dialog for the download.
				getDialogo();
				dialogo.dismiss();
				dialogo = null;
				vistaImagen.setListon(null);
				trash.setVisibility(GONE);
				
				final ProgressDialog miDialogo = getDialogo();
				miDialogo.setMessage(Configuracion.getString(R.string.iniciando_descarga));
				miDialogo.setButton(ProgressDialog.BUTTON_NEGATIVE, Configuracion.getString(R.string.cancelar), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				
				// Read now sets the flag and opens the partly downloaded edition. Only the cancel
				// path calls Descargas.cancelar on the download group.
				miDialogo.setButton(ProgressDialog.BUTTON_POSITIVE, Configuracion.getString(R.string.leer_ahora), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancelado.set(true);
						abrirEjemplar(documento);
					}
				});
				
				miDialogo.setCanceledOnTouchOutside(false);
				miDialogo.setCancelable(true);
				// Both the Cancel button and the back key end up here, so the flag is set and the
				// document's download group is cancelled.
				miDialogo.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						Configuracion.v("Descarga de edicion cancelada");
						cancelado.set(true);
						Descargas.cancelar(documento.grupoDescarga());
					}
				});
				miDialogo.show();
				final long tamaño = documento.tamañoDocumento;

				// Each progress report posts a UI update. It stops reacting on low space or lost
				// connection, and on completion it saves the flag, logs the download and opens the
				// edition on the UI thread.
				documento.descargar(new Callback<Progreso>() {
					
					@Override
					public void callback(final Progreso progreso) {
						if (cancelado.get()) {
							return;
						}
						
						uiThreadHandler.post(new Runnable() {
							
							@Override
							public void run() {
								// muestra el progreso de la descarga
								String msg = Configuracion.getString(R.string.descargando_x_x, progreso.getPorcentage());
								if (tamaño == 0) {
									miDialogo.setMessage(msg);
								} else {
									miDialogo.setMessage(msg);
								}
								// Scales getPorcentage by the dialog maximum. For example, a value
								// of 0.42 with a maximum of 100 sets the progress to 42.
								miDialogo.setProgress((int) (miDialogo.getMax() * progreso.getPorcentage()));

								// The isShowing check means only the first report after the
								// problem cancels the dialog and shows the alert. Cancelling also
								// runs the cancel listener, which cancels the download group.
								if (Descargas.cancelarPorEspacio && miDialogo.isShowing()) {
									miDialogo.cancel();
									alertaSinMemoria(documento);
								}

								if (!Conectividad.tieneInternet() && miDialogo.isShowing()) {
									miDialogo.cancel();
									alertaConexionPerdida(documento);
								}
							}
						});
						
						// Checked again on the callback's own thread so that reports arriving
						// before the posted UI check runs are ignored.
						if (Descargas.cancelarPorEspacio || !Conectividad.tieneInternet()) {
							cancelado.set(true);
							return;
						}

						// Progress at or above the total counts as finished; a total of 20 with 20
						// done opens the edition.
						if (progreso.getTotal() <= progreso.getProgreso()) {
							documento.recursosCompletos = true;
							try {
								documento.update();
								Analytics.evento("edicion", "descarga",  portada.periodoStr, 0);
							}catch(SQLException e){
								Configuracion.v("No se pudo guardar que documento tiene todos los recursos");
							}
							// View.post runs the open on the UI thread, because this callback is
							// not run through uiThreadHandler.
							post(new Runnable() {

								@Override
								public void run() {
									abrirEjemplar(documento);
								}
							});
							return;
						}
					}
				});

			} else {
				// El ejemplar está completo: si hay internet y no se ha verificado, revisamos la version del documento
				if(Conectividad.tieneInternet() && !documentoVerificado){
					//primero verificamos si hay alguna version nueva
					if(dialogo != null){
						dialogo.dismiss();
						dialogo = null;
					}
					dialogo = getDialogo();
					dialogo.setMessage(Configuracion.getString(R.string.verificando_actualizaciones));
					dialogo.show();

					TaskActualizarDocumento taskActualizarDoc = new TaskActualizarDocumento(this.getContext(),portada) {

						@Override
						protected void onPostExecute(final Boolean hayVersionNueva) {
							super.onPostExecute(hayVersionNueva);
                            VistaPortada.this.usaUrlSimple = hayVersionNueva;
                            // onPostExecute runs on the main thread, so this Handler posts to the
                            // main looper. The 400 ms delay passes before the second pass runs.
                            new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									abrirDescargarEjemplarBis();
								}
							}, 400);

						}
					};
					taskActualizarDoc.execute();
					// Set right after the check starts, not when it finishes, so the rerun
					// scheduled in onPostExecute always sees it as true.
					documentoVerificado = true;

				} else{
					// Complete and either already checked or offline: the stored copy is opened as
					// is.
					abrirEjemplar(documento);
					vistaImagen.setListon(null);
					trash.setVisibility(GONE);
				}
			}
		}
	}

	/**
	 * Forces a refresh of the sticker list for the current magazine id. The task is static and
	 * holds no reference to this view.
	 */
	private static void actualizarStickers() {
		TaskActualizarStickers task = new TaskActualizarStickers(Configuracion.getIdRevista(), true);
		task.execute();

	}

	/**
	 * Runs abrirDescargarEjemplarBis from onShow, so the opening dialog is on screen before the
	 * synchronous database and file checks begin. Those checks rely on dialogo being set.
	 */
	private void abrirDescargarEjemplar() {
		dialogo = getDialogo();
		dialogo.setMessage(Configuracion.getString(R.string.abriendo_ejemplar));
		dialogo.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				abrirDescargarEjemplarBis();
			}
		});
		dialogo.show();
	}
	
	/**
	 * Dismisses any dialog, logs the open, and starts VistaDocumento with the document id.
	 * NEW_TASK lets the start work even when the view's context is not an Activity. Both per-open
	 * flags are reset so the next tap checks for updates again.
	 */
	private void abrirEjemplar(Documento documento) {
		if(dialogo != null){
			dialogo.dismiss();
		}
		Analytics.evento("edicion", "apertura",  portada.periodoStr, 0);
		Intent intent = new Intent(getContext(), VistaDocumento.class);
		intent.putExtra(VistaDocumento.EXTRA_DOCUMENTO_ID, documento.idDocumento);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		getContext().startActivity(intent);
		documentoVerificado = false;
        usaUrlSimple = false;
	}
	
	/**
	 * Starts a purchase of the Android product. When it grants access, it logs the purchase and
	 * follows the normal open path; otherwise it only closes the dialog.
	 */
	private void comprar() {
		dialogo = getDialogo();
		dialogo.setMessage(Configuracion.getString(R.string.adquiriendo_ejemplar));
		dialogo.show();
		Entitlements ent = Entitlements.getEntitlements();
		ent.comprar(portada.productoAndroid, new Callback<Entitlements.Acceso>() {
			
			@Override
			public void callback(Entitlements.Acceso parameter) {
				if (parameter.puedeEntrar) {
					Analytics.evento("edicion", "compra",  portada.periodoStr, 0);
					if(dialogo != null){
						dialogo.dismiss();
					}
					abrirDescargarEjemplar();
				}else{
					//la compra terminó sin dar acceso
					if(dialogo != null){
						dialogo.dismiss();
					}
				}
			}
		});
	}
	
	/**
	 * setPortada uses actualizar(), which formats with formatoFechaRackNuevo. setPortadaPrincipal uses
	 * actualizarPrincipal(), which formats with formatoFechaRack. Otherwise the two render the same.
	 */
	public void setPortada(Portada value) {
		portada = value;
		actualizar();
	}

    public void setPortadaPrincipal(Portada value){

        portada = value;
        actualizarPrincipal();
    }

    /**
     * Builds the title and loads the cover. titulo_edicion_rack wins if non-empty. Otherwise
     * titulo is used, and one longer than 14 characters becomes its first 11 plus "...", so a
     * 20-character title shows as 14 characters. If both are empty, the formatted date is used.
     * Only the non-rack titles get their first letter upper-cased.
     */
    private void actualizarPrincipal() {
        TextView text_titulo;
        ProgressBar progressBar;

        if (Configuracion.white_theme()){
            text_titulo = (TextView) findViewById(R.id.text_titulo_white_theme);
            progressBar = (ProgressBar) findViewById(R.id.progressBar_portada_white_theme);

        }else {
            text_titulo = (TextView) findViewById(R.id.text_titulo);
            progressBar = (ProgressBar) findViewById(R.id.progressBar_portada);

        }
        // The spinner stays visible until the image task finishes; on download failure nothing
        // here hides it.
        progressBar.setVisibility(VISIBLE);

        if (portada == null || portada.periodo == null) {
            text_titulo.setText("");
            vistaImagen.setImageBitmap(null);
        } else {
            String edicion = "";
            edicion = Configuracion.formatoFechaRack().format(portada.periodo);
            if (portada.titulo_edicion_rack != null && portada.titulo_edicion_rack.length()>0) {
                edicion = portada.titulo_edicion_rack ;
            } else {
                if (portada.titulo != null && portada.titulo.length()>0) {
                    edicion = portada.titulo;
                    if (portada.titulo.length()>14){
                        edicion = portada.titulo.substring(0,11);
                        edicion = edicion.concat("...");
                    }
                }
                if (edicion.length() > 0) {
                    edicion = edicion.substring(0, 1).toUpperCase(Configuracion.locale()).concat(edicion.substring(1));
                }
            }
            text_titulo.setText(edicion);
            text_titulo.setTextSize(15);
            text_titulo.setGravity(Gravity.CENTER_HORIZONTAL);

            vistaImagen.setImageDrawable(null);
            // The URL appends ".jpg" to ruta, while the cached file takes only the last segment of
            // ruta. For example, ruta "ed/portada7" downloads base + "ed/portada7.jpg" into a file
            // named "portada7".
            final String rutaCompleta = String.format("%s%s.jpg", Configuracion.getURLBaseImagenes(), portada.ruta);
            final File path = FileUtils.getFile(Almacenamiento.pathPortadas(), FilenameUtils.getName(portada.ruta));
            try {
                Descargas.descargar(new URL(rutaCompleta), path, new DescargaListener(true) {
                    @Override
                    public void exito(URL fuente) {

                        // getHeight() / 2 is integer division done before widening to float, so a
                        // height of 601 gives 300 for both dimensions.
                        float width = getHeight() / 2;
                        float height = getHeight() / 2;
                        Point puntoDeCorteGrande = new Point((int) height, (int) width);
                        TaskColocarImagen tColocaImagen = new TaskColocarImagen(vistaImagen, path, puntoDeCorteGrande, "") {
                            @Override
                            protected void onPostExecute(Bitmap bm) {
                                super.onPostExecute(bm);
                                progressBar.setVisibility(GONE);
                                // The shared cover counter grows on both success and failure, so
                                // every cover that finishes, either way, is counted once.
                                QuitarAnimBotonMultiRack.setPortadasTerminadas(QuitarAnimBotonMultiRack.getPortadasTerminadas()+1);


                                try {

                                    // Badge choice: a stored edition gets none. Otherwise test
                                    // mode shows the test badge, a download permission shows the
                                    // download badge, and anything else shows the purchase badge.
                                    boolean existeDocumento = DatabaseHelper.get(Documento.class).idExists(portada.idPortada);
                                    if (existeDocumento) {
                                        vistaImagen.setListon(null);
                                        trash.setVisibility(GONE);
                                    } else {
                                        if (Configuracion.getPreferenciaBoolean(R.string.pref_modo_test, false)) {

                                            vistaImagen.setListon( ResourcesCompat.getDrawable(getResources(), R.drawable.descargar_modo_test, null));
                                        } else if(TaskPermisos.descargar(portada.idPortada)) {

                                            vistaImagen.setListon( ResourcesCompat.getDrawable(getResources(), R.drawable.descargar, null));
                                        } else {
                                            vistaImagen.setListon( ResourcesCompat.getDrawable(getResources(), R.drawable.comprar, null));
                                        }
                                        trash.setVisibility(GONE);

                                    }

                                }catch (SQLException e) {

                                    e.printStackTrace();
                                }
                            }
                        };
                        // Registered so the decode can be cancelled if the view leaves the window
                        // before it finishes.
                        tasks.add(tColocaImagen);
                        tColocaImagen.execute();
                    }

                    @Override
                    public void fracaso(URL fuente, String mensaje) {
                        super.fracaso(fuente, mensaje);
                        QuitarAnimBotonMultiRack.setPortadasTerminadas(QuitarAnimBotonMultiRack.getPortadasTerminadas()+1);
                    }
                });
            } catch (MalformedURLException e) {
                Configuracion.i("URL incorrecto de portada ".concat(rutaCompleta));
            }
        }
    }


	/**
	 * Same steps as actualizarPrincipal except for the date format used when neither title is
	 * present.
	 */
	private void actualizar() {

		TextView text_titulo;
		ProgressBar progressBar;
	
		if (Configuracion.white_theme()){
			text_titulo = (TextView) findViewById(R.id.text_titulo_white_theme);
			progressBar = (ProgressBar) findViewById(R.id.progressBar_portada_white_theme);
	
		}else {
			text_titulo = (TextView) findViewById(R.id.text_titulo);
			progressBar = (ProgressBar) findViewById(R.id.progressBar_portada);
	
		}
		
		progressBar.setVisibility(VISIBLE);
		
		if (portada == null || portada.periodo == null) {
			text_titulo.setText("");

			vistaImagen.setImageBitmap(null);
		} else {
			String edicion = "";
			if(!esprimerportada) {
				edicion = Configuracion.formatoFechaRackNuevo().format(portada.periodo);
				esprimerportada = true;
			}if(esprimerportada){
				edicion = Configuracion.formatoFechaRackNuevo().format(portada.periodo);
			}
			if (portada.titulo_edicion_rack != null && portada.titulo_edicion_rack.length()>0) {
				edicion = portada.titulo_edicion_rack ;
			} else {
				if (portada.titulo != null && portada.titulo.length()>0) {
					edicion = portada.titulo;
					if (portada.titulo.length()>14){
						edicion = portada.titulo.substring(0,11);
						edicion = edicion.concat("...");
					}
				}
				if (edicion.length() > 0) {
					edicion = edicion.substring(0, 1).toUpperCase(Configuracion.locale()).concat(edicion.substring(1));
				}
			}
			text_titulo.setText(edicion);
			text_titulo.setTextSize(15);
			text_titulo.setGravity(Gravity.CENTER_HORIZONTAL);

            vistaImagen.setImageDrawable(null);
			final String rutaCompleta = String.format("%s%s.jpg", Configuracion.getURLBaseImagenes(), portada.ruta);
			final File path = FileUtils.getFile(Almacenamiento.pathPortadas(), FilenameUtils.getName(portada.ruta));
			try {
				Descargas.descargar(new URL(rutaCompleta), path, new DescargaListener(true) {
					@Override
					public void exito(URL fuente) {
						
						float width = getHeight() / 2;
						float height = getHeight() / 2;
						Point puntoDeCorteGrande = new Point((int) height, (int) width);
						TaskColocarImagen tColocaImagen = new TaskColocarImagen(vistaImagen, path, puntoDeCorteGrande, "") {
							@Override
							protected void onPostExecute(Bitmap bm) {
								super.onPostExecute(bm);
								progressBar.setVisibility(GONE);
								QuitarAnimBotonMultiRack.setPortadasTerminadas(QuitarAnimBotonMultiRack.getPortadasTerminadas()+1);
								
								
								try {

									boolean existeDocumento = DatabaseHelper.get(Documento.class).idExists(portada.idPortada);
									if (existeDocumento) {
										vistaImagen.setListon(null);
										trash.setVisibility(GONE);
									} else {
										if (Configuracion.getPreferenciaBoolean(R.string.pref_modo_test, false)) {
									
											vistaImagen.setListon( ResourcesCompat.getDrawable(getResources(), R.drawable.descargar_modo_test, null));
										} else if(TaskPermisos.descargar(portada.idPortada)) {
									
											vistaImagen.setListon( ResourcesCompat.getDrawable(getResources(), R.drawable.descargar, null));
										} else {
											vistaImagen.setListon( ResourcesCompat.getDrawable(getResources(), R.drawable.comprar, null));
										}
										trash.setVisibility(GONE);
									
									}
									
								}catch (SQLException e) {
									
									e.printStackTrace();
								}
							}
						};
						tasks.add(tColocaImagen);
						tColocaImagen.execute();
					}
					
					@Override
					public void fracaso(URL fuente, String mensaje) {
						super.fracaso(fuente, mensaje);
						QuitarAnimBotonMultiRack.setPortadasTerminadas(QuitarAnimBotonMultiRack.getPortadasTerminadas()+1);
					}
				});
			} catch (MalformedURLException e) {
				Configuracion.i("URL incorrecto de portada ".concat(rutaCompleta));
			}
		}
		
	}
	
	/**
	 * Cancels every image task with interruption, so a finishing task does not touch a detached
	 * view.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		for(AsyncTask<?, ?, ?> task : tasks){
			task.cancel(true);
		}
	}
	
	public Portada getPortada() {
		return portada;
	}
	
	/**
	 * Lazily creates the shared dialog. The dismiss listener clears the field only if the
	 * dismissed dialog is still the current one, so dismissing an older dialog never drops a newer
	 * one.
	 */
	public ProgressDialog getDialogo() {
		if(this.dialogo == null){
			dialogo = new ProgressDialog(getContext());
			dialogo.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					if(dialogo == dialog){
						dialogo = null;
					}
				}
			});
		}
		return dialogo;
	}


	/**
	 * Replaces the global sticker list only when the fetch returns a list; a null result keeps the
	 * previous stickers.
	 */
	private static class TaskActualizarStickers extends TaskObtenerStickers{
		TaskActualizarStickers(long revistaId, boolean forzar) {
			super(revistaId, forzar);
		}
		
		@Override
		protected void onPostExecute(List<Sticker> result) {
			if(result != null){
				Configuracion.setStickers(result);
			}
		}
	}
	
	/**
	 * Empties the Aviso table, then parses the notices XML into it with ParserAvisos. If the URL
	 * is null or any step throws, the error is logged and the table stays empty.
	 */
	private static class TasksAvisosDocumento extends AsyncTask<String , String, Void>{
		
		@Override
		protected Void doInBackground(String... params) {
			
			try {
				
				DatabaseHelper.get(Aviso.class).deleteBuilder().delete();
				
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setNamespaceAware(true);
				SAXParser parser = factory.newSAXParser();
				XMLReader reader = parser.getXMLReader();
				// sin entidades externas en el XML recibido
				try {
					reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException e) {
					e.printStackTrace();
				}
				ParserAvisos parserAvisos = new ParserAvisos();
				
				URL url = Webservices.urldeAvisosHTTPS();
				reader.setContentHandler(parserAvisos);
				if (url != null) {
					InputSource input = new InputSource(url.openStream());
					reader.parse(input);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
	/**
	 * Shows a "calculating" dialog while the newly fetched record is settled, then reopens the
	 * flow, which now finds the record. doInBackground does no work, so the dialog mainly gives
	 * the user a chance to cancel.
	 */
	private class TaskVerificarTamañoDocumento extends AsyncTask<Void, Void, Void>{
		
		private ProgressDialog dialogoTamaño;
		private Documento documento;
		private HttpURLConnection conn;
		
		public TaskVerificarTamañoDocumento(Documento documento){
			this.documento = documento;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if(dialogo != null && dialogo.isShowing()){
				dialogo.dismiss();
			}
			
			// The placeholder in the message is filled with an empty string.
			String msg = String.format(Configuracion.locale(), Configuracion.getString(R.string.calculando_descarga), "");
			this.dialogoTamaño = new ProgressDialog(getContext());
			dialogoTamaño.setMessage(msg);
			dialogoTamaño.setButton(ProgressDialog.BUTTON_NEGATIVE, Configuracion.getString(R.string.cancelar), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			
			// Cancelling deletes the just-fetched database record, so the next tap starts again
			// from fetching it, and marks the task cancelled.
			dialogoTamaño.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					tamañoDescarga = 0;
					try {
						documento.borrarRegistroDB();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					try {
						if(conn != null){
							conn.disconnect();							
						}
					}catch(NetworkOnMainThreadException e){
						e.printStackTrace();
					}
					
					cancel(true);
				}
			});
			
			dialogoTamaño.show();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(dialogoTamaño.isShowing()){
				dialogoTamaño.dismiss();
				tamañoDescarga = 0;
			}
			// A cancelled task does not reopen the flow.
			if(!isCancelled()){
				abrirDescargarEjemplar();
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}
	}
	
	/**
	 * Holds the view through a weak reference so a pending delete does not keep a detached view
	 * alive; once the view is gone, both phases do nothing.
	 */
	private static class TareaBorrar extends AsyncTask<Void, Void, Void> {
		private final WeakReference<VistaPortada> vistaPortadaReference;
		
		TareaBorrar(VistaPortada vistaPortada){
			this.vistaPortadaReference = new WeakReference<>(vistaPortada);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				VistaPortada vistaPortada = vistaPortadaReference.get();
				if(vistaPortada != null){
					// borramos documento
					Documento documento = DatabaseHelper.get(Documento.class).queryForId(vistaPortada.portada.idPortada);
					// An expired code also comes here for an edition that was never downloaded.
					if(documento != null){
						documento.borrar();
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		
		protected void onPostExecute(Void result) {
			VistaPortada vistaPortada = vistaPortadaReference.get();
			if(vistaPortada == null){
				return;
			}
			if(vistaPortada.dialogo != null){
				vistaPortada.dialogo.dismiss();
				vistaPortada.dialogo = null;
			}
			
			// After deletion the cover shows the same badge a never-downloaded edition gets.
			if(Configuracion.getPreferenciaBoolean(R.string.pref_modo_test, false)){
				
				vistaPortada.vistaImagen.setListon( ResourcesCompat.getDrawable(vistaPortada.getResources(), R.drawable.descargar_modo_test, null));
			}else if(TaskPermisos.descargar(vistaPortada.portada.idPortada)){
				vistaPortada.vistaImagen.setListon( ResourcesCompat.getDrawable(vistaPortada.getResources(), R.drawable.descargar, null));
			}else{
				vistaPortada.vistaImagen.setListon( ResourcesCompat.getDrawable(vistaPortada.getResources(), R.drawable.comprar, null));
			}
			vistaPortada.trash.setVisibility(GONE);
			
			// borramos la imagen del libro
			File fileImg = FileUtils.getFile(Almacenamiento.pathPortadas(), FilenameUtils.getName(vistaPortada.portada.ruta));
			// The cached cover is deleted and reloaded only when online, so an offline user keeps
			// the image instead of being left with nothing to display.
			if(fileImg.exists() && Conectividad.tieneInternet()){
				vistaPortada.vistaImagen.setImageDrawable(null);
				if (fileImg.delete()) {
					vistaPortada.actualizar();
				}
			}
			
			// Refreshes whichever rack screen hosts this view, depending on the context's type and
			// that screen's static flag.
			if(VistaRack.tab_ediciones == false && vistaPortada.getContext() instanceof VistaRack){
				VistaRack.recrear();
			}
			else if(RackND.fragmento_ediciones == false && vistaPortada.getContext() instanceof RackND){
				FragmentoMisEdiciones.actualizar();
			}
		}
	}

	/**
	 * Shown when a download stops for lack of space. It cannot be dismissed without a choice:
	 * Continue opens the partly downloaded edition, and Exit only logs.
	 */
	private void alertaSinMemoria(final Documento documento) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(Configuracion.getString(R.string.alerta));
		builder.setMessage(Configuracion.getString(R.string.sin_espacio_descarga).concat(". ").concat(Configuracion.getString(R.string.continuar).concat("?")));
		builder.setCancelable(false);
		builder.setPositiveButton(Configuracion.getString(R.string.continuar),new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				abrirEjemplar(documento);
			}
		});
		builder.setNegativeButton(Configuracion.getString(R.string.salir),new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Configuracion.v("Cancel");
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Same choice as alertaSinMemoria, shown when the connection drops during a download.
	 */
	private void alertaConexionPerdida(final Documento documento) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(Configuracion.getString(R.string.alerta));
		builder.setMessage(Configuracion.getString(R.string.conexion_perdida).concat(". ").concat(Configuracion.getString(R.string.continuar).concat(" ?")));
		builder.setCancelable(false);
		builder.setPositiveButton(Configuracion.getString(R.string.continuar),new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				abrirEjemplar(documento);
			}
		});
		builder.setNegativeButton(Configuracion.getString(R.string.salir),new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Configuracion.v("Cancel");
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The Ocultable show and hide calls do nothing for a cover.
	 */
	@Override
	public void mostrar() {
		//no se aplica
	}

	@Override
	public void ocultar() {
		//no se aplica
	}


}
