package com.telrofen.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.telrofen.ui.widget.ImageViewRecicladora;

/**
 * An image that zooms with a pinch (up to maxZoom times its fitted size) and pans while zoomed.
 * At the fitted size it keeps its own scale type and leaves swipes to a parent pager.
 */
public class TouchImageView extends ImageViewRecicladora {
    private float maxZoom = 3f;
    private float zoom = 1f;
    private ScaleType tipoOriginal;
    private final Matrix matriz = new Matrix();
    private final ScaleGestureDetector escalador;
    private final GestureDetector desplazador;

    public TouchImageView(Context context) {
        super(context);
        escalador = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                escalar(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        desplazador = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distX, float distY) {
                if (zoom > 1f) {
                    matriz.postTranslate(-distX, -distY);
                    ajustar();
                }
                return zoom > 1f;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    private void escalar(float factor, float x, float y) {
        if (getDrawable() == null) {
            return;
        }
        if (zoom == 1f) {
            // Zoom starts from the fitted placement the scale type gave.
            tipoOriginal = getScaleType();
            matriz.set(getImageMatrix());
            setScaleType(ScaleType.MATRIX);
        }
        float nuevo = Math.max(1f, Math.min(zoom * factor, maxZoom));
        matriz.postScale(nuevo / zoom, nuevo / zoom, x, y);
        zoom = nuevo;
        if (zoom == 1f) {
            setScaleType(tipoOriginal);
        } else {
            ajustar();
        }
    }

    /**
     * Keeps the image over the view: centred on an axis where it is smaller, edges clamped
     * otherwise.
     */
    private void ajustar() {
        RectF r = new RectF(getDrawable().getBounds());
        matriz.mapRect(r);
        float dx = r.width() <= getWidth() ? (getWidth() - r.width()) / 2 - r.left
                : Math.max(getWidth() - r.right, Math.min(0, -r.left));
        float dy = r.height() <= getHeight() ? (getHeight() - r.height()) / 2 - r.top
                : Math.max(getHeight() - r.bottom, Math.min(0, -r.top));
        matriz.postTranslate(dx, dy);
        setImageMatrix(matriz);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        escalador.onTouchEvent(event);
        desplazador.onTouchEvent(event);
        // While zoomed the pan is this view's; at the fitted size a pager may take the swipe.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(zoom > 1f);
        }
        return true;
    }
}
