/*
 * Shows the images of an article's elements either as a swipeable pager or, when the element's
 * more-info text contains "#autoplay", as an ImageSwitcher that fades to the next image on a
 * timer. The constructor reads the tags from that text, init builds parallel lists of local files
 * and download URLs, and exactly one child, pager or switcher, is added, measured and laid out to
 * fill the view. The first size change sets the pager adapter and starts the timer, detaching
 * cancels the timer and attaching again restarts it. Each image is cropped from its file by
 * bitmapParaPosicion.
 */
package com.telrofen.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.telrofen.Configuracion;
import com.telrofen.datos.modelo.Articulo;
import com.telrofen.datos.modelo.Elemento;
import com.telrofen.datos.modelo.Layer;
import com.telrofen.utils.BitmapAutoreciclableDrawable;
import com.telrofen.utils.Recortador;
import com.telrofen.utils.TouchImageViewFull;
import com.telrofen.web.DescargaListener;
import com.telrofen.web.Descargas;

import java.io.File;
import java.net.URL;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.List;

/**
 * Proyector de imágenes
 */
@SuppressWarnings("deprecation")
public class VistaSlideProyector extends ViewGroup{
//region VARIABLES GLOBALES
    private Elemento elementoSlideProyector =null;
    /**
     * Copy of the article's elements, filled only when premium is true.
     */
    private List<Elemento> elementos=null;
    /**
     * Parallel to urls: index i of both belongs to the same element's layer, and the pager and the
     * timer index both lists by position.
     */
    private List<File> archivos = new ArrayList<File>();
    private List<URL> urls = new ArrayList<URL>();
    /**
     * True only for slide projector elements; otherwise both lists stay empty and the pager shows
     * no pages.
     */
    private boolean premium = false;
    private boolean autoplay=false;
    private boolean loop=false;
    /**
     * Seconds between slides in autoplay, taken from "#t" and never below 1 once parsed.
     */
    private float tiempo=3;
    //Internos
    private ViewPager pager;
    private ImageSwitcher switcher;
    /**
     * Index of the image the switcher shows; it changes only when the next bitmap has actually
     * loaded.
     */
    private int pagina=0;
    private CountDownTimer timer=null;
    /**
     * Makes the first timer tick show the current image instead of advancing.
     */
    private boolean primerPagina=true;
//endregion

//region CONSTRUCTOR
    public VistaSlideProyector(Context context) {
        super(context);
    }

    public VistaSlideProyector(Context context, Elemento elementoSlideProyector) {
        super(context);
        if (elementoSlideProyector.tipoElemento == Elemento.TipoElemento.SLIDE_PROJECTOR.tipo){
            premium=true;
            this.elementoSlideProyector= elementoSlideProyector;
            // Lowercased so the tags match in any case.
            String moreinfo = this.elementoSlideProyector.moreInfo.toLowerCase(Configuracion.defaultLocale());
            autoplay=moreinfo.contains("#autoplay");
            loop =moreinfo.contains("#loop");
            if (moreinfo.contains("#t")){
                // Parsing starts right after "#t", so "#autoplay #t5" gives 5; when no number
                // follows, parse returns null and the default 3 stays.
                Number n = NumberFormat.getNumberInstance(Configuracion.defaultLocale()).parse(moreinfo, new ParsePosition(moreinfo.indexOf("#t")+2));
                if (n!=null){
                    tiempo = n.floatValue();
                    // Clamps short intervals: "#t0" becomes 1 second.
                    tiempo=Math.max(1,tiempo);
                }
            }
            Articulo articulo = this.elementoSlideProyector.articulo;
            // Refreshed before its elements are copied into the new list.
            articulo.refresh();
            this.elementos=new ArrayList<Elemento>(articulo.elementos);
            Configuracion.v(String.format("%s",this.elementoSlideProyector.zona()));
        }
        // Must run after elementos is set, because init iterates over it when premium.
        init();
        if (autoplay){
            switcher=new ImageSwitcher(context);
            switcher.setFactory(new ViewSwitcher.ViewFactory() {
                @Override
                public View makeView() {
                    ImageViewRecicladora v=new ImageViewRecicladora(getContext());
                    if (Configuracion.getPantallaBajaResolucion())
                        v.setLayerType(LAYER_TYPE_SOFTWARE,null);
                    v.setLayoutParams(FrameLayoutParams.matchParentParams());
                    v.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    return v;
                }
            });
            Animation in = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
            Animation out = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
            switcher.setInAnimation(in);
            switcher.setOutAnimation(out);
            // The timer is only created here; onSizeChanged starts it once the view has a size.
            iniciarLooper();
        }else {
            // Without autoplay, "#loop" selects LoopViewPager instead of a plain ViewPager.
            if (loop)
                pager = new LoopViewPager(context);
            else
                pager = new ViewPager(context);
        }

        if (pager!=null) {
            pager.setLayoutParams(FrameLayoutParams.matchParentParams());
            addView(pager);
        }

        if (switcher!=null) {
            switcher.setLayoutParams(FrameLayoutParams.matchParentParams());
            addView(switcher);
        }
    }

    private void iniciarLooper(){
        // For example tiempo 2.5 gives ticks every 2500 ms; the Long.MAX_VALUE countdown keeps the
        // ticks going until cancel.
        long millis = (long) (tiempo * 1000);
        timer=new CountDownTimer(Long.MAX_VALUE,millis) {
            @Override
            public void onTick(long l) {
                // CountDownTimer calls onTick once immediately on start: that first tick shows
                // the current image, which then stays on screen for a full interval.
                if (!primerPagina)
                    siguientePagina();
                else {
                    // When the file is missing this shows nothing, yet the flag below is still
                    // cleared, so the next tick tries to advance.
                    Bitmap bitmap = bitmapParaPosicion(pagina);
                    if (bitmap != null)
                        switcher.setImageDrawable(new BitmapAutoreciclableDrawable(getResources(), bitmap));
                }
                primerPagina = false;
            }

            @Override
            public void onFinish() {

            }
        };
    }

    /**
     * Moves one step forward; with 4 files and pagina 3 it wraps to 0 only when loop is set,
     * otherwise it stays on the last image. A missing file or null bitmap leaves pagina unchanged,
     * so the next tick retries the same index.
     */
    private void siguientePagina(){
        int indice=pagina;
        int size = archivos.size();
        if (size > 0 && (pagina<size-1 || loop)){
            indice ++;
            indice=indice%size;
            if (archivos.get(indice).exists()){
                Bitmap bitmap=bitmapParaPosicion(indice);
                if (bitmap!=null) {
                    switcher.setImageDrawable(new BitmapAutoreciclableDrawable(getResources(), bitmap));
                    pagina = indice;
                }
            }
        }
    }
    @SuppressWarnings("ConstantConditions")
    private void init(){
        // Both lists are rebuilt together so their indexes stay aligned.
        archivos = new ArrayList<>();
        urls = new ArrayList<>();
        if (premium){
                for (Elemento elemento : elementos) {
                    Layer layer = elemento.layer;
                    // The layer is refreshed when it has no path yet, before its file and URL are
                    // read.
                    if (layer.path==null)
                        layer.refresh();
                    archivos.add(layer.pathLayer());
                    urls.add(layer.urlLayer());
                }
            }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // An old width of 0 marks the first size change, so the adapter is set and the timer
        // started only then.
        if (oldw==0){
            if (!autoplay) {
                  // Posted so the adapter is set after the current layout pass, when the pager
                  // already has its size.
                  post(new Runnable() {
                      @Override
                      public void run() {
                          if (pager != null) {
                              pager.setAdapter(new Adapter());
                              pager.getAdapter().notifyDataSetChanged();
                          }
                      }
                  });
            }

            if (timer!=null)
                timer.start();
        }
    }

    /**
     * Crops the element's layer rectangle out of the file; on low-resolution screens it also
     * passes 1 and the element's real width and height. Returns null when the position is out of
     * range or the file does not exist.
     */
    private Bitmap bitmapParaPosicion(int posicion){
        if (posicion<archivos.size()){
            File file = archivos.get(posicion);
            if (file.exists()){
                Rect r = elementoSlideProyector.zonaIntLayer();
                Rect reales =elementoSlideProyector.zonaInt();
                Point p = new Point(reales.width(),reales.height());
                if (Configuracion.getPantallaBajaResolucion())
                    return Recortador.recortar(file,r,1,p);
                else
                    return Recortador.recortar(file, r);
            }
        }
        return null;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Low-resolution screens draw this view through a software layer, as its children do.
        if (Configuracion.getPantallaBajaResolucion())
            setLayerType(LAYER_TYPE_SOFTWARE,null);

        // Only the child that exists for the current mode is laid out, filling the whole view.
        if (autoplay) {
            switcher.layout(0,0,getWidth(),getHeight());
        }else {
            pager.layout(0,0,getWidth(),getHeight());
        }
    }
    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        super.onMeasure(wSpec, hSpec);
        // The child is measured from this view's own measured width and height.
        if (autoplay)
            switcher.measure(getMeasuredWidth() | MeasureSpec.EXACTLY, getMeasuredHeight() | MeasureSpec.EXACTLY);
        else
            pager.measure(getMeasuredWidth() | MeasureSpec.EXACTLY, getMeasuredHeight() | MeasureSpec.EXACTLY);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attached again: the pages recycled their images on the detach, so the adapter makes
        // them anew, and the timer cancelled there starts again.
        if (pager!=null && pager.getAdapter()!=null)
            pager.setAdapter(new Adapter());
        // The timer is null only after a detach, so it is rebuilt and started here directly rather
        // than by onSizeChanged.
        if (autoplay && timer==null){
            iniciarLooper();
            timer.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (timer!=null){
            timer.cancel();
            timer=null;
            // Reset so a timer started later shows the current image on its first tick again.
            primerPagina=true;
        }
    }

    //endregion

//region ADAPTER
  public class Adapter extends PagerAdapter{

        @Override
        public int getCount() {
            // One page per file, so a view that is not premium shows an empty pager.
            return archivos.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Page objects are the views themselves, so removing the object removes the page.
            if (object instanceof View){
                container.removeView((View)object);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is a FrameLayout tagged with its file.
            FrameLayout v = new FrameLayout(getContext());
            if (Configuracion.getPantallaBajaResolucion())
                v.setLayerType(LAYER_TYPE_SOFTWARE,null);
            File file = archivos.get(position);
            v.setTag(file);

            // A present file gets a zoomable image with its cropped bitmap; otherwise the page
            // stays empty and the file is downloaded from the URL at the same index.
            if (file!=null && file.exists()){
                TouchImageViewFull iv = new TouchImageViewFull(getContext());
                if (Configuracion.getPantallaBajaResolucion())
                    iv.setLayerType(LAYER_TYPE_SOFTWARE,null);
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                iv.setLayoutParams(new FrameLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                v.addView(iv);
                Bitmap bitmap = bitmapParaPosicion(position);
                iv.setImageDrawable(new BitmapAutoreciclableDrawable(getResources(),bitmap));
            }else {
                Descargas.descargar(urls.get(position), archivos.get(position),  new DescargaListener() {
                    @Override
                    public void exito(URL url) {
                        //Todo: actualiza la imagen sustituyendo los datos necesarios
                    }
                });
            }
            container.addView(v);
            return v;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Matches because instantiateItem returns the page view as its object.
            return view==object;
        }
    }

//endregion


}
