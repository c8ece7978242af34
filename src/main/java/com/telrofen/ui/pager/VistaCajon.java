/*
 * Stacks the VistaPagina of each page in a cajon one screen-height apart and moves between them by
 * scrolling the group itself, so a scrollY of index times height shows that page. Touch
 * interception decides when a vertical drag belongs to the cajon rather than its pages;
 * onTouchEvent follows the finger and cambiarPagina settles on a page. The pager calls mostrar and
 * ocultar as this position comes and goes, and while it is shown each page change reports the new
 * page to the VistaDocumento.
 */
package com.telrofen.ui.pager;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.telrofen.Configuracion;
import com.telrofen.datos.Database;
import com.telrofen.datos.modelo.Documento;
import com.telrofen.datos.modelo.Efecto;
import com.telrofen.datos.modelo.Pagina;
import com.telrofen.nativo.R;
import com.telrofen.ui.Ocultable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * One position of the document pager: the pages of a cajon stacked vertically, one screen each.
 * A vertical swipe moves between them unless a page is zoomed. Only the page on screen shows its
 * full image; it is the document's current page (setPaginaCajon).
 */
@SuppressLint("ViewConstructor")
public class VistaCajon extends ViewGroup implements Ocultable {
    /**
     * Static, so one zoomed page blocks vertical swipes in every cajon at once.
     */
    private static boolean paginaEnZoom = false;

    private final VistaDocumento vistaDocumento;
    private final BigDecimal cajon;
    private final List<VistaPagina> paginas = new ArrayList<>();
    /**
     * Touch slop in pixels: vertical movement below it still counts as a tap.
     */
    private final int umbral;
    /**
     * Index of the page on screen; it stays 0 for an empty cajon.
     */
    private int actual = 0;
    /**
     * Whether the pager has this position shown; page changes reveal the new page only while this
     * is true.
     */
    private boolean mostrando = false;
    private float inicioX;
    private float inicioY;

    public VistaCajon(VistaDocumento vistaDocumento, Documento documento, BigDecimal cajon, Efecto efecto) {
        super(vistaDocumento);
        this.vistaDocumento = vistaDocumento;
        this.cajon = cajon;
        umbral = ViewConfiguration.get(vistaDocumento).getScaledTouchSlop();
        for (Pagina pagina : Database.paginasDeCajonEnDocumento(documento.idDocumento, cajon)) {
            VistaPagina vistaPagina = new VistaPagina(vistaDocumento, pagina.privado);
            vistaPagina.setPagina(pagina, efecto);
            paginas.add(vistaPagina);
            addView(vistaPagina);
        }
    }

    public BigDecimal getCajon() {
        return cajon;
    }

    public static void setPaginaEnZoom(boolean enZoom) {
        paginaEnZoom = enZoom;
    }

    /**
     * Zero-based page within the cajon, clamped to the pages it has.
     */
    public void gotoPage(int pagina) {
        if (!paginas.isEmpty()) {
            // With 3 pages, 7 goes to page 2 and -1 to page 0.
            cambiarPagina(Math.max(0, Math.min(pagina, paginas.size() - 1)), false);
        }
    }

    @Override
    public void mostrar() {
        mostrando = true;
        // Guards the empty cajon, where there is no page to show or report.
        if (actual < paginas.size()) {
            paginas.get(actual).mostrar();
            vistaDocumento.setPaginaCajon(paginas.get(actual).getPagina());
        }
    }

    @Override
    public void ocultar() {
        mostrando = false;
        for (VistaPagina vistaPagina : paginas) {
            vistaPagina.ocultar();
        }
    }

    private void cambiarPagina(int destino, boolean animar) {
        // Only the page being left is hidden here; the new one is revealed by mostrar below.
        if (destino != actual) {
            paginas.get(actual).ocultar();
            actual = destino;
        }
        int y = actual * getHeight();
        if (animar) {
            // Animates the scrollY property from wherever the drag left it to the page's offset.
            ObjectAnimator.ofInt(this, "scrollY", getScrollY(), y)
                    .setDuration(Configuracion.getInt(R.integer.duracion_corta)).start();
        } else {
            scrollTo(0, y);
        }
        if (mostrando) {
            mostrar();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Every page gets exactly the cajon's own size, so each fills one screen.
        int ancho = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int alto = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (VistaPagina vistaPagina : paginas) {
            vistaPagina.measure(ancho, alto);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int alto = b - t;
        for (int i = 0; i < paginas.size(); i++) {
            // Page i spans from i times alto to (i+1) times alto; with alto 1000 the third page
            // sits from 2000 to 3000.
            paginas.get(i).layout(0, i * alto, r - l, (i + 1) * alto);
        }
        if (changed) {
            // After a size change, such as a rotation, the scroll is recomputed so the same page
            // stays in view.
            scrollTo(0, actual * alto);
        }
    }

    /**
     * A one-finger move that is mostly vertical is taken from the pages; pinches and taps stay
     * theirs.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (paginas.size() < 2 || paginaEnZoom) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The start point is kept here because the pages may consume the down event before
            // onTouchEvent would see it.
            inicioX = event.getX();
            inicioY = event.getY();
            return false;
        }
        float dy = Math.abs(event.getY() - inicioY);
        // Takes over only a single-finger move past the slop that is steeper than it is wide, e.g.
        // 30 down and 10 across.
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1
                && dy > umbral && dy > Math.abs(event.getX() - inicioX);
    }

    /**
     * The pages follow the finger; on release a drag of more than a fifth of the height moves to
     * the next or previous page, otherwise the current page settles back.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        if (paginas.size() < 2) {
            return false;
        }
        float dy = event.getY() - inicioY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                inicioX = event.getX();
                inicioY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging up gives a negative dy, which raises scrollY and pulls the next page
                // into view.
                scrollTo(0, (int) (actual * getHeight() - dy));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int destino = actual;
                // With a height of 1000 the threshold is 200: releasing 250 up goes to the next
                // page, 150 up settles back. Cancel is handled like a release.
                if (dy < -getHeight() / 5f && actual < paginas.size() - 1) {
                    destino++;
                } else if (dy > getHeight() / 5f && actual > 0) {
                    destino--;
                }
                cambiarPagina(destino, true);
                break;
            default:
                break;
        }
        return true;
    }
}
