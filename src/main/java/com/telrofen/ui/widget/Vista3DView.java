/*
 * Shows the images of an article's media one at a time and steps through them with a horizontal
 * drag or fling. setArticulo fills three parallel lists, one entry per media item. Each touch move
 * or animation frame adds to the running scroll offset distancia, turns it into an index with
 * indiceActual and hands that image to the ImageSwitcher through actualizar. Bitmaps are decoded
 * from disk on demand, and a file not yet on disk is requested for download instead.
 */
package com.telrofen.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.telrofen.Configuracion;
import com.telrofen.datos.DatabaseUtils;
import com.telrofen.datos.modelo.Articulo;
import com.telrofen.datos.modelo.Multimedia;
import com.telrofen.utils.BitmapAutoreciclableDrawable;
import com.telrofen.utils.Callback;
import com.telrofen.web.DescargaListener;
import com.telrofen.web.Descargas;

import java.io.File;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Vista3DView extends ViewGroup {

    /**
     * archivos, urls and cache are kept the same length and in the same order, so one index picks
     * a file, its URL and its cached bitmap together.
     */
    private List<File> archivos = new ArrayList<>();
    private List<URL> urls = new ArrayList<>();
    /**
     * Soft references let the system reclaim decoded bitmaps under memory pressure;
     * imagenParaPosicion decodes again when a reference comes back empty.
     */
    private List<SoftReference<Bitmap>> cache = new ArrayList<>();
    private ImageSwitcher switcher;
    private int indice = 0;
    /**
     * Accumulated horizontal scroll in pixels; it may run past the width or go negative, since
     * indiceActual wraps it.
     */
    private int distancia = 0;
    private int iniciaScroll = 0;
    private VelocityTracker tracker;
    private int scaledMaximumFlingVelocity;
    private ValueAnimator animator;

    public Vista3DView(Context context) {
        super(context);
        switcher = new ImageSwitcher(context);
        if (Configuracion.getPantallaBajaResolucion())
            switcher.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        switcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                ImageViewRecicladora imageView = new ImageViewRecicladora(getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setLayoutParams(FrameLayoutParams.matchParentParams());
                return imageView;
            }
        });
        addView(switcher);
        tracker = VelocityTracker.obtain();
        scaledMaximumFlingVelocity = ViewConfiguration.get(getContext()).getScaledMaximumFlingVelocity();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (tracker != null) {
            tracker.recycle();
            tracker = null;
        }
    }

    /**
     * Refreshes the article, then appends one entry per media item to each of the three lists and
     * shows the current index; entries from an earlier call stay in the lists.
     */
    public void setArticulo(Articulo articulo) {
        articulo.refresh();
        DatabaseUtils.iterarCollecion(articulo.multimedia, new Callback<Multimedia>() {
            @Override
            public void callback(Multimedia multimedia) {
                archivos.add(multimedia.pathArchivo());
                urls.add(multimedia.urlArchivo());
                cache.add(new SoftReference<Bitmap>(null));
            }
        });
        actualizar();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (Configuracion.getPantallaBajaResolucion()) setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        switcher.layout(0, 0, getWidth(), getHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        switcher.measure(
                MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY)
        );
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Asks the parents not to intercept, so a scrolling container does not take over a
        // horizontal drag.
        requestDisallowInterceptTouchEvent(true);
        // Detaching recycled the tracker; a view attached again takes a new one.
        if (tracker == null) tracker = VelocityTracker.obtain();
        tracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // A new touch restarts the delta base and stops a running fling, so the finger
                // takes over from the animation.
                iniciaScroll = (int) event.getX();
                if (animator != null) animator.cancel();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // The motion is negated: dragging left by 30 px adds 30 to distancia, dragging
                // right subtracts.
                int dx = -(int) (event.getX() - iniciaScroll);
                iniciaScroll = (int) event.getX();
                distancia += dx;
                indice = indiceActual();
                actualizar();
                break;
            }
            case MotionEvent.ACTION_UP: {
                // Velocity is in pixels per 1200 ms, capped at the platform's maximum fling speed;
                // only a speed beyond 300 in either direction starts a fling.
                tracker.computeCurrentVelocity(1200, scaledMaximumFlingVelocity);
                int velocidad = (int) tracker.getXVelocity();
                if (velocidad < -300 || velocidad > 300) {
                    // destino depends on where the finger lifts: at x = 400 a leftward fling gives
                    // min(-200, -150) = -200, so distancia grows by 200; a rightward fling gives
                    // min(200, 150) = 150, so distancia drops by 150.
                    int destino = 0;
                    if (velocidad < -300)
                        destino = Math.min(-(int) event.getX() / 2, -150);
                    if (velocidad > 300)
                        destino = Math.min((int) event.getX() / 2, 150);
                    //interpolar scroll;
                    // The fling carries on from distancia, by destino against its sign: a fling
                    // to the left (destino < 0) makes distancia grow, as dragging left does.
                    animator = ValueAnimator.ofInt(distancia, distancia - destino);
                    animator.setInterpolator(new DecelerateInterpolator());
                    animator.setDuration(1200);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            distancia = (int) animation.getAnimatedValue();
                            indice = indiceActual();
                            actualizar();
                        }
                    });
                    animator.start();

                }
                break;
            }
        }
        super.onTouchEvent(event);
        return true;
    }


    /**
     * Divides distancia by the pixels per image, reduces it modulo the image count and moves a
     * negative result into range. With width 800 and 4 images each image spans 100 px; distancia =
     * -250 gives -2 % 4 = -2, returned as 2.
     */
    private int indiceActual() {
        // sin imágenes no hay índice que calcular
        if (archivos.isEmpty()) return 0;
        int pixelesPorImagen = pixelesPorImagen();
        int res = (distancia / pixelesPorImagen) % archivos.size();
        return res < 0 ? res + archivos.size() : res;
    }

    /**
     * Half the view width is shared among the images, with at least 10 px each so a narrow or not
     * yet laid out view still gives a nonzero divisor: width 40 with 10 images gives 2, raised to
     * 10. Only indiceActual calls it, after its empty check.
     */
    private int pixelesPorImagen() {
        return Math.max((getWidth() / 2) / archivos.size(), 10);
    }

    private void actualizar() {
        mostrarIndice(indice);
    }

    private void mostrarIndice(int indice) {
        if (indice < archivos.size()) switcher.setImageDrawable(imagenParaPosicion(indice));
    }

    private BitmapDrawable imagenParaPosicion(int indice) {
        Bitmap reference = cache.get(indice).get();
        File file = archivos.get(indice);
        // The bitmap is decoded again only if it was collected, or recycled by the image view on
        // a detach, and the file is on disk. A missing file starts a download, and this call
        // returns a drawable with no bitmap.
        if ((reference == null || reference.isRecycled()) && file.exists()) {
            reference = BitmapFactory.decodeFile(file.getAbsolutePath());
            cache.set(indice, new SoftReference<>(reference));
        } else if (!file.exists())
            Descargas.descargar(urls.get(indice), file, new DescargaListener() {
                @Override
                public void exito(URL url) {
                }
            });
        return new BitmapAutoreciclableDrawable(getResources(), reference);
    }

}
