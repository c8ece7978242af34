/*
 * Shows one document page as a view group: a 200x200 thumbnail first, then, once mostrar is
 * called, the full page image with VistaControles overlays and an optional sticker on top. In
 * landscape with a DOUBLE_TRUCK effect, it shows a combined image of this page and the next, and
 * builds that image with a DoblePagina task when the file is missing. Pinch gestures change escala
 * and drags set one-shot offsets, and onLayout applies both through colocarVista. Every AsyncTask
 * it starts goes into tasks, which ocultar and detaching cancel. setPagina must come first, and
 * mostrar and ocultar each return early unless the other ran before.
 */
package com.telrofen.ui.pager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.telrofen.Configuracion;
import com.telrofen.avisos.TaskBannersDoc;
import com.telrofen.datos.Database;
import com.telrofen.datos.Sticker;
import com.telrofen.datos.modelo.Efecto;
import com.telrofen.datos.modelo.Pagina;
import com.telrofen.entitlements.Entitlements;
import com.telrofen.entitlements.TaskPermisos;
import com.telrofen.nativo.R;
import com.telrofen.ui.Ocultable;
import com.telrofen.ui.widget.ActividadLecturaComoda;
import com.telrofen.ui.widget.ImageViewRecicladora;
import com.telrofen.utils.Callback;
import com.telrofen.utils.DoblePagina;
import com.telrofen.utils.ViewUtils;
import com.telrofen.web.DescargaListener;
import com.telrofen.web.Descargas;
import com.telrofen.web.TaskColocarImagen;
import com.telrofen.web.TaskColocarImagenPagina;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Representa una pagina dentro de un documento o muestra miniatura 200x200
 */
@SuppressLint("ViewConstructor")
public class VistaPagina extends ViewGroup implements Ocultable, View.OnLongClickListener, View.OnClickListener {

	/**
	 * Full page image; it is non-null from mostrar until ocultar, and mostrar and ocultar use it
	 * to tell whether the page is shown.
	 */
	private ImageViewRecicladora vistaImagen;
	private ImageViewRecicladora vistaThumbnail;
	private ImageViewRecicladora vistaSticker;
	/**
	 * Overlays laid out over the bounds of vistaImagen; the DT one carries the second page of a
	 * double truck.
	 */
	private VistaControles vistaControles;
	private VistaControles vistaControlesDT;
	private Pagina pagina;
	private Efecto efecto;
	private Sticker sticker;

	/**
	 * Pan delta from the latest onScroll; onLayout adds it to the current position once and then
	 * zeroes it.
	 */
	private float offsetX = 0;
	private float offsetY = 0;
	private boolean estaEnZoom = false;
	private boolean haciendoZoom = false;
	/**
	 * Current zoom scale; it stays NaN until the first layout of vistaImagen sets it to the fit
	 * scale, and ocultar sets it back to NaN so that the fit is computed again.
	 */
	private float escala = Float.NaN;
	/**
	 * Scale captured at pinch start; onScale multiplies it by the detector's factor.
	 */
	private float escalaAnterior = Float.NaN;
	/**
	 * Scale that fits the whole image in the view; it is the lower bound for zoom.
	 */
	private float escalaParaFit = Float.NaN;

	/**
	 * Whether overlays and sticker are visible; onClick flips it.
	 */
	private boolean mostrandoStickers = true;
	private boolean animandoStickers = false;

	private ScaleGestureDetector scaleDetector;
	private GestureDetector panDetector;

	/**
	 * AsyncTasks started by this view, so ocultar and onDetachedFromWindow can cancel them.
	 */
	private List<AsyncTask<?, ?, ?>> tasks = new ArrayList<>();

	/**
	 * Pinch focus in view coordinates, updated on each onScale; the second field holds the focus
	 * as a fraction of the image size, taken at pinch start.
	 */
	private Pair<Float, Float> centroEscala;
	private Pair<Float, Float> centroPorcentajeEscala;
	/**
	 * Shared by all instances: the size of the last thumbnail bitmap decoded by any page.
	 */
	private static float altopag;
	private static float anchopag;
	/**
	 * tieneDT is efectoDT restricted to landscape; onConfigurationChanged recomputes it together
	 * with enPortrait.
	 */
	private boolean efectoDT;
	private boolean enPortrait;
	private boolean tieneDT = false;
	/**
	 * Passed to VistaControles and to the TaskPermisos checks.
	 */
	private boolean privado;

	public Pagina getPagina() {
		return pagina;
	}

	public VistaPagina(Context context, boolean privado) {
		super(context);
		// The detectors are fed from onTouchEvent; this view is also its own click and long-click
		// listener.
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		panDetector = new GestureDetector(context, new PanListener());
		setOnLongClickListener(this);
		setOnClickListener(this);
		this.privado=privado;
	}

	/**
	 * Must run before mostrar or ocultar, because both read pagina; efecto must be non-null here,
	 * since its tipo is read.
	 */
	public void setPagina(Pagina pagina, Efecto efecto) {
		this.pagina = pagina;
		this.efecto = efecto;
		int orientation = getResources().getConfiguration().orientation;
		enPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;
		efectoDT = efecto.tipo() == Efecto.TipoEfecto.DOUBLE_TRUCK;
		tieneDT = efectoDT && orientation == Configuration.ORIENTATION_LANDSCAPE;
		mostrarThumbnail();
	}

	private void mostrarThumbnail() {
		// Drops any software layer that mostrar may have set, because only the thumbnail is on
		// screen now.
		setLayerType(LAYER_TYPE_NONE, null);
		if (vistaThumbnail == null) {
			vistaThumbnail = new ImageViewRecicladora(getContext());
		}
		addView(vistaThumbnail);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER;
		vistaThumbnail.setLayoutParams(layoutParams);
		final File pathPagina = pagina.pathPagina();
		final URL urlPagina = pagina.urlPagina();

		// The download callback holds only a weak reference, so a pending download does not keep
		// the image view alive.
		final WeakReference<ImageViewRecicladora> weakImageView = new WeakReference<>(
				vistaThumbnail);
		Descargas.descargar(urlPagina, pathPagina, new DescargaListener(true) {
			@Override public void exito(URL url) {
				postDescargaPagina(weakImageView, pathPagina);
			}
			@Override public void fracaso(URL url, String msg) {
				// On failure this only logs, so the thumbnail view stays empty.
				Configuracion.v("No se pudo descargar imagen de pagina "+pagina.idPagina);
			}
		});
	}

	/**
	 * Chooses the file for the thumbnail. In double-truck landscape it uses the DT image if one
	 * exists; otherwise it builds one from this page and the next, for example page 5 with page 6.
	 * When no next page exists, as on the last page, it falls back to the single page.
	 */
	private void postDescargaPagina(WeakReference<ImageViewRecicladora> weakImageView,
			File pathPagina) {
		Point tamanoIdeal = new Point(200, 200);
		ImageViewRecicladora vistaThumbnail = weakImageView.get();
		if (vistaThumbnail == null) {
			return;
		}
		//Si esta en apaisado y es un double truck
		if (tieneDT) {
			//Si existe la pagina del double truck
			if (pagina.pathPaginaDT().exists()) {
				prepararThumbnail(vistaThumbnail, pagina.pathPaginaDT(), tamanoIdeal);
			//De lo contrario generar la pagina del double truck
			} else {
				//Obtener la siguiente pagina
				Pagina paginaSiguiente = Database.paginaDocumento(pagina.documento.idDocumento,
						pagina.numeroPagina + 1);
				if (paginaSiguiente != null) {
					DoblePagina dt = new DoblePaginaPostDescarga(VistaPagina.this,
							pagina, paginaSiguiente);
					// With enough RAM the merge runs on the thread pool, in parallel with other
					// tasks; otherwise it goes on the default serial executor.
					if (Configuracion.tieneMinRam()) {
						dt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						dt.execute();
					}
					tasks.add(dt);
				} else {
					prepararThumbnail(vistaThumbnail, pathPagina, tamanoIdeal);
				}
			}
		} else {
			prepararThumbnail(vistaThumbnail, pathPagina, tamanoIdeal);
		}
	}

	/**
	 * Decodes the file into the thumbnail at the given size; the task then records the bitmap size
	 * and calls verificarPathDoubleTruck.
	 */
	private void prepararThumbnail(ImageViewRecicladora vistaThumbnail, File pathPagina,
			Point tamanoIdeal) {
		TaskColocarImagen ajustar = new ColocarImagenYGuardarTamano(this, vistaThumbnail,
				pathPagina,
				tamanoIdeal);
		tasks.add(ajustar);
		ajustar.execute();
	}

	/**
	 * In portrait, builds the double-truck image ahead of time, but only with enough RAM and when
	 * a next page exists, so a later turn to landscape finds pathPaginaDT already on disk.
	 */
	private void  verificarPathDoubleTruck() {

		// en vertical se genera por adelantado la imagen del double truck
		if(efectoDT && enPortrait && ! pagina.pathPaginaDT().exists()){
			Pagina paginaSiguiente = Database.paginaDocumento(pagina.documento.idDocumento,
					pagina.numeroPagina + 1);
			if (paginaSiguiente != null && Configuracion.tieneMinRam()) {
				DoblePagina dt = new DoblePagina(pagina, paginaSiguiente);
				if (Configuracion.tieneMinRam()) {
					dt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					dt.execute();
				}
				tasks.add(dt);
			}

		}
	}

	/**
	 * Scales a child and places it. The thumbnail always gets its own fit scale; vistaImagen gets
	 * escala. Example: a 1080x1920 view with a measured size of 540x960 and no density tag gives a
	 * scale of min(2, 2) = 2, a 1080x1920 result, and centering at 0,0.
	 */
	private void colocarVista(View vista) {
		if (vista == null) {
			return;
		}
		int anchoVista = getWidth();
		int altoVista = getHeight();
		int anchoOriginal = vista.getMeasuredWidth();
		int altoOriginal = vista.getMeasuredHeight();
		// A density tag, read as an Integer, multiplies the measured size before scaling.
		Object densidad = vista.getTag(R.string.key_densidad);
		if (densidad != null) {
			int densidadReal = (Integer) densidad;
			altoOriginal *= densidadReal;
			anchoOriginal *= densidadReal;
		}
		// convertir ancho y alto a la escala de la vista
		float rAltoOriginal = altoOriginal;
		float rAnchoOriginal = anchoOriginal;
		float escalaMinima = Math.min(anchoVista / rAnchoOriginal, altoVista / rAltoOriginal);
		// Sets escala only once, for vistaImagen, and skips it while the ratio is infinite, as
		// when a measured size is zero.
		if (Float.isNaN(escala) && !Float.isInfinite(escalaMinima) && vista == vistaImagen) {
			escala = escalaMinima;
			escalaParaFit = escalaMinima;
		}
		if (vista == vistaImagen) {
			escalaMinima = escala;
		}
		int anchoEscalado = (int) (rAnchoOriginal * escalaMinima);
		int altoEscalado = (int) (rAltoOriginal * escalaMinima);
		int izquierda = vista.getLeft();
		int arriba = vista.getTop();
		if (estaEnZoom) {
			izquierda += offsetX;
			arriba += offsetY;
			// During a pinch, shifts the image so that the point at centroPorcentajeEscala of the
			// scaled size falls back under the finger focus centroEscala.
			if (haciendoZoom) {
				Pair<Float, Float> posCentro = centroEscala;
				float xOrg = posCentro.first;
				float yOrg = posCentro.second;
				float xNew = izquierda + (anchoEscalado * centroPorcentajeEscala.first);
				float yNew = arriba + (altoEscalado * centroPorcentajeEscala.second);
				izquierda -= (xNew - xOrg);
				arriba -= (yNew - yOrg);
			}
			// Clamps the position so no gap shows at an edge; for 2160 scaled pixels in a 1080
			// view, left stays between -1080 and 0.
			izquierda = Math.max(anchoVista - anchoEscalado, Math.min(izquierda, 0));
			arriba = Math.max(altoVista - altoEscalado, Math.min(arriba, 0));
		}
		// In any direction where the scaled image fits, it is centered, and pan offsets are
		// ignored there.
		if (anchoEscalado <= anchoVista) {
			izquierda = (anchoVista - anchoEscalado) / 2;
		}
		if (altoEscalado <= altoVista) {
			arriba = (altoVista - altoEscalado) / 2;
		}
		int derecha = anchoEscalado + izquierda;
		int abajo = altoEscalado + arriba;
		vista.layout(izquierda, arriba, derecha, abajo);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		colocarVista(vistaThumbnail);
		colocarVista(vistaImagen);
		// A pan's delta is applied once; a later layout does not move the page again.
		offsetX = 0;
		offsetY = 0;
		if (vistaControles != null) {
			// The catch covers the case where vistaImagen is null while overlays still exist.
			try {
				vistaControles.layout(vistaImagen.getLeft(), vistaImagen.getTop(),
						vistaImagen.getRight(), vistaImagen.getBottom());
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		if (vistaControlesDT != null) {
			try {
				vistaControlesDT.layout(vistaImagen.getLeft(), vistaImagen.getTop(),
						vistaImagen.getRight(), vistaImagen.getBottom());
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		// The sticker is placed only once the full image, the sticker drawable and the chosen
		// sticker all exist.
		if (vistaImagen == null || vistaSticker == null || vistaSticker.getDrawable() == null
				|| sticker == null) {
			return;
		}
		Drawable dibujable = vistaSticker.getDrawable();
		// The sticker scales with the page; a 100x50 drawable at escala 2 takes 200x100, with its
		// left edge 200 px before the image's right edge.
		int nuevoAncho = (int) (dibujable.getIntrinsicWidth() * escala);
		int nuevoAlto = (int) (dibujable.getIntrinsicHeight() * escala);
		int arriba = vistaImagen.getTop();
		int izquierda = vistaImagen.getRight() - nuevoAncho;
		Sticker.Ubicacion ubicacion = sticker.getUbicacion();
		// Every Ubicacion takes the default branch.
		switch (ubicacion) {
		default:
			// esquina superior derecha de la imagen
			int abajo = nuevoAlto + arriba;
			int derecha = nuevoAncho + izquierda;
			vistaSticker.layout(izquierda, arriba, derecha, abajo);
			break;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Children are measured up to 10000 px so they report their natural size, which
		// colocarVista then scales; the sticker is not measured here.
		super.setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
		int wSpec = MeasureSpec.makeMeasureSpec(10000, MeasureSpec.AT_MOST);
		int hSpec = MeasureSpec.makeMeasureSpec(10000, MeasureSpec.AT_MOST);
		List<View> vistas = Arrays.asList(vistaThumbnail, vistaImagen, vistaControles,
				vistaControlesDT);
		for (View vista : vistas) {
			if (vista != null) {
				vista.measure(wSpec, hSpec);
			}
		}
	}

	@Override
	public void mostrar() {
		if (vistaImagen != null) {
			return;
		}
		// A software layer is used when the configuration asks for software acceleration, when the
		// screen has low resolution, or for a double truck.
		if (Configuracion.aceleracion_por_sw() || Configuracion.getPantallaBajaResolucion()
				|| tieneDT) {
			setLayerType(LAYER_TYPE_SOFTWARE, null);
		}
		vistaImagen = new ImageViewRecicladora(getContext());
		addView(vistaImagen);
		final File pathPagina = pagina.pathPagina();
		final URL urlPagina = pagina.urlPagina();

		// The callback holds this view weakly, so a download that finishes after the page is gone
		// does nothing.
		final WeakReference<VistaPagina> weakEsto = new WeakReference<>(this);

		Descargas.descargar(urlPagina, pathPagina, new DescargaListener(true) {
			@Override public void exito(URL url) {
				if (weakEsto.get() != null) {
					weakEsto.get().prepararImagen();
				}
			}
			@Override public void fracaso(URL url, String msg) {
				Configuracion.v("No se pudo descargar imagen de pagina {0}", urlPagina.toString());
			}
		});
	}

	/**
	 * Follows the same file choice as postDescargaPagina, but for the full image; a missing DT
	 * image is merged first and then shown by DoblePaginaColocar.
	 */
	private void prepararImagen() {
		if (tieneDT) {
			if (pagina.pathPaginaDT().exists()) {
				colocarImagen(pagina.pathPaginaDT());
			} else {
				Pagina paginaSiguiente = Database.paginaDocumento(pagina.documento.idDocumento,
						pagina.numeroPagina + 1);
				if (paginaSiguiente != null) {
					DoblePagina dt = new DoblePaginaColocar(VistaPagina.this,
							pagina, paginaSiguiente);
					if (Configuracion.tieneMinRam()) {
						dt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						dt.execute();
					}
					tasks.add(dt);
				} else {
					colocarImagen(pagina.pathPagina());
				}
			}
		} else {

			colocarImagen(pagina.pathPagina());
		}
	}

	private void colocarImagen(File pathPagina) {
		// The context must be an Activity, and later casts in this method require it to be a
		// VistaDocumento.
		final Point size = Configuracion.tamanoPantalla((Activity) getContext());
		TaskColocarImagenPagina colocarImagen = new TaskColocarImagenPagina(vistaImagen,
				pathPagina,
				size, tieneDT) {
			@Override protected void onPostExecute(final Bitmap bitmap) {
				super.onPostExecute(bitmap);
				// On success the overlays are rebuilt: the old controls and sticker are removed
				// before the new ones are added, so there are no duplicates.
				if (bitmap != null) {
					if (vistaThumbnail != null) {
						// The thumbnail stays for 600 ms after the full bitmap is set. The one
						// shown now is removed, not one that ocultar builds meanwhile.
						final ImageViewRecicladora thumbnail = vistaThumbnail;
						postDelayed(new Runnable() {
							@Override
							public void run() {
								removeView(thumbnail);
							}
						}, 600);
					}
					if (vistaControles != null) {
						removeView(vistaControles);
					}
					if (vistaControlesDT != null) {
						removeView(vistaControlesDT);
					}
					if (vistaSticker != null) {
						removeView(vistaSticker);
					}
					int anchoImagen = bitmap.getWidth();
					int altoImagen = bitmap.getHeight();
					// The rectangle uses the source pixel size: a 800x1200 bitmap decoded with the
					// task's sample size 2 gives 1600x2400.
					int sampleSize = getSampleSize();
					Rect rectanguloImagen = new Rect(0, 0, anchoImagen * sampleSize,
							altoImagen * sampleSize);
					vistaControles = new VistaControles(getContext(), pagina,
							rectanguloImagen, false, tieneDT, privado);
					addView(vistaControles);
					// controles de la segunda pagina del double truck
					if (tieneDT) {
						Pagina pag2 = Database.paginaDocumento(
								pagina.documento.idDocumento, pagina.numeroPagina + 1);
						if (pag2 != null) {
							vistaControlesDT = new VistaControles(getContext(), pag2,
									rectanguloImagen, true, false, privado);
							addView(vistaControlesDT);
						}
					}
				}
				// Picks the first configured sticker whose type matches this effect; it loads only
				// if one matched, now or in an earlier call.
				if (efecto != null) {
					for (Sticker sticker : Configuracion.getStickers()) {
						if (sticker.getTipoDeSticker().esParaPowerFlip(efecto.tipo())) {
							VistaPagina.this.sticker = sticker;
							break;
						}
					}
					if (VistaPagina.this.sticker != null) {
						VistaPagina.this.vistaSticker = new ImageViewRecicladora(
								getContext());
						addView(VistaPagina.this.vistaSticker);
						// In landscape, tapping the sticker opens the power tab of the hosting
						// VistaDocumento.
						if (!enPortrait) {
							VistaPagina.this.vistaSticker.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									((VistaDocumento) getContext()).mostrarPowerTab();
								}
							});
						}
						final WeakReference<ImageViewRecicladora> weakSticker = new WeakReference<>(
								VistaPagina.this.vistaSticker);
						ImageViewRecicladora vistaSticker = weakSticker.get();
						if (vistaSticker != null) {
							File archivoSticker = VistaPagina.this.sticker.getPath();
							// File choice: in portrait, the normal path; in landscape with
							// horizontal editing, the PT variant if it exists, otherwise the
							// normal path; in any other landscape case, null, so no sticker image
							// loads.
							if (!enPortrait && ((VistaDocumento) getContext())
									.isEdicionEnHorizontal()) {
								if (VistaPagina.this.sticker.getPathPT().exists()) {
									archivoSticker = VistaPagina.this.sticker.getPathPT();
								} else {
									archivoSticker = VistaPagina.this.sticker.getPath();
								}
							} else if (!enPortrait) {
								archivoSticker = null;
							}
							if (archivoSticker != null && archivoSticker.exists()) {
								TaskColocarImagen colocar = new TaskColocarImagen(
										vistaSticker, archivoSticker, size, "");
								colocar.execute();
								tasks.add(colocar);
							}
						}
					}
				}
				((VistaDocumento)getContext()).cancelarProgreso();
			}
		};
		tasks.add(colocarImagen);
		colocarImagen.execute();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		buildLayer();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		for (AsyncTask<?, ?, ?> t : tasks) {
			// cancel(false) does not interrupt work already running, but a cancelled AsyncTask
			// skips onPostExecute, so no callback touches this view afterwards.
			t.cancel(false);
		}
		tasks.clear();
	}

	@Override
	public void ocultar() {
		if (vistaImagen == null) {
			return;
		}
		// Cancels pending loads, resets the zoom state so the next layout recomputes the fit,
		// drops every child, and rebuilds the thumbnail state with a new thumbnail view.
		for (AsyncTask<?, ?, ?> t : tasks) {
			t.cancel(false);
		}
		tasks.clear();
		escala = Float.NaN;
		escalaAnterior = Float.NaN;
		setEstaEnZoom(false);
		removeAllViews();
		vistaImagen = null;
		vistaThumbnail = null;
		vistaControles = null;
		vistaControlesDT = null;
		vistaSticker = null;
		mostrarThumbnail();
	}

	@Override
	public boolean onLongClick(View v) {
		// Every branch returns false, so a long press is never consumed.
		if (estaEnZoom) {
			return false;
		}
		if (haciendoZoom) {
			return false;
		}
		if (animandoStickers) {
			return false;
		}

		return false;
	}

	private void mostrarStickers() {

		if (vistaControles == null && vistaSticker == null) {
			return;
		}
		// Fades the overlays in over duracion_corta; they become visible when the animation
		// starts.
		AlphaAnimation anim = new AlphaAnimation(0, 1);
		anim.setDuration(Configuracion.getInt(R.integer.duracion_corta));
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				animandoStickers = true;
				if (vistaControles != null) {
					vistaControles.setVisibility(VISIBLE);
				}
				if (vistaControlesDT != null) {
					vistaControlesDT.setVisibility(VISIBLE);
				}
				if (vistaSticker != null) {
					vistaSticker.setVisibility(VISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				// mostrandoStickers is set 250 ms after the fade ends; onClick has already set it
				// to the same value.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mostrandoStickers = true;
					}
				}, 250);
				animandoStickers = false;
			}
		});
		if (vistaControles != null) {
			vistaControles.startAnimation(anim);
		}
		if (vistaControlesDT != null) {
			vistaControlesDT.startAnimation(anim);
		}
		if (vistaSticker != null) {
			vistaSticker.startAnimation(anim);
		}
	}

	private void ocultarStickers() {
		if (vistaControles == null && vistaSticker == null) {
			return;
		}
		// Fades the overlays out and sets them to GONE only once the fade ends, so they stay
		// visible while fading.
		AlphaAnimation anim = new AlphaAnimation(1, 0);
		anim.setDuration(Configuracion.getInt(R.integer.duracion_corta));
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				animandoStickers = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mostrandoStickers = false;
					}
				}, 250);
				animandoStickers = false;
				if (vistaControles != null) {
					vistaControles.setVisibility(GONE);
				}
				if (vistaControlesDT != null) {
					vistaControlesDT.setVisibility(GONE);
				}
				if (vistaSticker != null) {
					vistaSticker.setVisibility(GONE);
				}
			}
		});
		if (vistaControles != null) {
			vistaControles.startAnimation(anim);
		}
		if (vistaControlesDT != null) {
			vistaControlesDT.startAnimation(anim);
		}

		if (vistaSticker != null) {
			vistaSticker.startAnimation(anim);
		}

	}

	@Override
	public void onClick(View v) {
		// The flag flips at once, so taps alternate even while an animation is still running.
		if (mostrandoStickers) {

			ocultarStickers();

			mostrandoStickers = false;

		} else {

			mostrarStickers();

			mostrandoStickers = true;
		}
	}

	/**
	 *
	 * @param event
	 *            eventos de touch
	 * @return resultado de la operación
	 */
	@Override
	public boolean onTouchEvent(@NonNull MotionEvent event) {
		// The non-short-circuit | makes sure every detector sees every event. Drags go to the pan
		// detector only while zoomed, so at fit scale horizontal drags are left for the pager.
		boolean b = super.onTouchEvent(event);
		boolean c = scaleDetector.onTouchEvent(event);
		if (estaEnZoom) {
			return b | c | panDetector.onTouchEvent(event);
		}
		return b | c;
	}

	/**
	 *
	 * @param event
	 *            el evento de touch
	 * @return verdadero si quiere consumir el evento, false de lo contrario
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Takes multi-finger moves away from child overlays, so pinches reach the scale detector
		// in onTouchEvent.
		return (event.getPointerCount() > 1) && (event.getAction() == MotionEvent.ACTION_MOVE);
	}

	private void setEstaEnZoom(boolean b) {
		// While zoomed, pager scrolling and the banner are off; leaving zoom brings the banner
		// back only in portrait.
		estaEnZoom = b;
		VistaDocumento.CustomViewPager pager = ViewUtils.parentOfType(this,
				VistaDocumento.CustomViewPager.class);
		if (pager != null) {
			pager.setScrollEnabled(!b);
		}
		if (b) {
			TaskBannersDoc.ocultarBanner();
			VistaCajon.setPaginaEnZoom(true);
		} else {
			if(enPortrait)
				TaskBannersDoc.mostrarBanner();
			VistaCajon.setPaginaEnZoom(false);
		}
	}

	public class PanListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distX, float distY) {
			// distX is the previous position minus the current one, so a 30 px drag to the right
			// gives distX = -30 and offsetX = 30.
			offsetX = -distX;
			offsetY = -distY;
			requestLayout();
			return true;
		}
	}

	public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		/**
		 * @param scaleGestureDetector
		 *            el detector de gestos de escala
		 * @return siempre falso, para que el factor de escala siga acumulándose
		 */
		@Override
		public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
			float scale = scaleGestureDetector.getScaleFactor();
			// The factor is relative to the pinch start, so the result is scaled from
			// escalaAnterior, not from the last value. The upper bound is an absolute scale, not a
			// multiple of the fit scale.
			escala = escalaAnterior * scale;
			if (Configuracion.tamanoScreen().equals("smartphone")) {
				escala = Math.min(Math.max(escalaParaFit, escala), 4.0f);
			} else {
				escala = Math.min(Math.max(escalaParaFit, escala), 2.0f);
			}
			// Zoom counts as on only when more than 1% above the fit scale: with a fit of 0.5,
			// above 0.505.
			setEstaEnZoom(escala > escalaParaFit * 1.01);
			centroEscala = new Pair<>(scaleGestureDetector.getFocusX(),
					scaleGestureDetector.getFocusY());
			requestLayout();

			// The reading-mode button is toggled only in debuggable builds.
			if(Configuracion.isDebuggable()){
				if(estaEnZoom)
					((VistaDocumento) getContext()).ocultarBotonLecturaComoda();
				else
				if(ActividadLecturaComoda.tieneElementos(pagina))
					((VistaDocumento) getContext()).mostrarBotonLecturaComoda();
			}

			return false;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
			// escalaAnterior is captured only when TaskPermisos allows the action for this
			// document.
			if (TaskPermisos.EjecutarActionPoint(pagina.documento.idDocumento,privado)) {
				escalaAnterior = escala;
			}
			haciendoZoom = vistaImagen != null;
			if (haciendoZoom) {
				// Stores the focus as a fraction of the image: with the image left at 0, width
				// 1000 and focus x 250, px is 0.25.
				float px = (scaleGestureDetector.getFocusX() - vistaImagen.getLeft())
						/ vistaImagen.getWidth();
				float py = (scaleGestureDetector.getFocusY() - vistaImagen.getTop())
						/ vistaImagen.getHeight();
				centroPorcentajeEscala = new Pair<>(px, py);
			}
			// Without a full image the gesture is refused, so onScale is not called.
			return haciendoZoom;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
			// While zoomed, the parents may not intercept, so drags pan the page instead of
			// paging.
			requestDisallowInterceptTouchEvent(estaEnZoom);
			if(TaskPermisos.EjecutarActionPoint(pagina.documento.idDocumento,privado)) {
				for (ViewParent p = getParent(); p != null; p = p.getParent()) {
					if (p instanceof VistaDocumento.CustomViewPager) {
						((VistaDocumento.CustomViewPager) p).setScrollEnabled(!estaEnZoom);
						break;
					}
				}
			}
			else{
				try {
					String prod_id= Database.productoDeDocumento(pagina.documento.idDocumento);
					// Without permission, a purchase flow starts for the document's product, and
					// pager scrolling is updated only if access is granted.
					Entitlements.getEntitlements().comprar(prod_id, new Callback<Entitlements.Acceso>() {
						@Override
						public void callback(Entitlements.Acceso param) {
							if (param.puedeEntrar) {
								VistaDocumento.CustomViewPager viewPager2 = ViewUtils.parentOfType(
										VistaPagina.this, VistaDocumento.CustomViewPager.class);
								if (viewPager2 != null) {
									viewPager2.setScrollEnabled(!estaEnZoom);
								}
							}
						}
					});
				} catch (SQLException e) {

					Configuracion.v("Error obtener portada {0}", e.getLocalizedMessage());

				}
			}
			// Cleared in every path, so colocarVista stops re-centering on the focus once the
			// pinch ends.
			haciendoZoom = false;
		}
	}

	/**
	 * Both return 0 until some thumbnail has been decoded.
	 */
	public static float altoPagina() {
		return altopag;
	}

	public static float anchoPagina() {
		return anchopag;
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only the flags are updated here; the new tieneDT is used by later calls that read it,
		// such as prepararImagen and postDescargaPagina.
		enPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
		tieneDT = efectoDT && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Thumbnail task that saves the decoded size into the shared static fields and then runs the
	 * double-truck pre-generation check; it holds the page weakly, so it does not keep the page
	 * alive.
	 */
	private static class ColocarImagenYGuardarTamano extends TaskColocarImagen {
		private final WeakReference<VistaPagina> vistaPagina;

		ColocarImagenYGuardarTamano(VistaPagina vistaPagina, ImageViewRecicladora vistaImagen,
				File fuente, Point tamanoIdeal) {
			super(vistaImagen, fuente, tamanoIdeal, "");
			this.vistaPagina = new WeakReference<>(vistaPagina);
		}

		@Override
		protected void onPostExecute(Bitmap input) {
			super.onPostExecute(input);
			if (input != null) {
				VistaPagina.altopag = input.getHeight();
				VistaPagina.anchopag = input.getWidth();
			}
			VistaPagina vistaPagina = this.vistaPagina.get();
			if (vistaPagina == null) {
				return;
			}
			vistaPagina.verificarPathDoubleTruck();
		}
	}

	/**
	 * After the merge, loads the combined image into whatever thumbnail view the page holds at
	 * that time.
	 */
	static class DoblePaginaPostDescarga extends DoblePagina {
		private final WeakReference<VistaPagina> vistaPagina;

		DoblePaginaPostDescarga(VistaPagina vistaPagina, Pagina pag1, Pagina pag2) {
			super(pag1, pag2);
			this.vistaPagina = new WeakReference<>(vistaPagina);
		}

		@Override
		protected void onPostExecute(File result) {
			super.onPostExecute(result);
			Point tamanoIdeal = new Point(200, 200);
			VistaPagina vistaPagina = this.vistaPagina.get();
			if (vistaPagina == null) {
				return;
			}
			if (result != null && result.exists()) {
				vistaPagina.prepararThumbnail(vistaPagina.vistaThumbnail, result, tamanoIdeal);
			}
		}
	}

	/**
	 * After the merge, shows the combined file as the full image through colocarImagen; if the
	 * merge produced no file, nothing is shown.
	 */
	static class DoblePaginaColocar extends DoblePagina {
		private final WeakReference<VistaPagina> vistaPagina;

		DoblePaginaColocar(VistaPagina vistaPagina, Pagina pag1, Pagina pag2) {
			super(pag1, pag2);
			this.vistaPagina = new WeakReference<>(vistaPagina);
		}

		@Override
		protected void onPostExecute(File result) {
			super.onPostExecute(result);

			VistaPagina vistaPagina = this.vistaPagina.get();
			if (vistaPagina == null) {
				return;
			}
			if (result != null && result.exists()) {
				vistaPagina.colocarImagen(result);
			}
		}
	}
}
