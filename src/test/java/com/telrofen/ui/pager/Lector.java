package com.telrofen.ui.pager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.telrofen.Dispositivo;
import com.telrofen.DispositivoPrueba;
import com.telrofen.datos.modelo.Documento;
import com.telrofen.entitlements.TiendaPrueba;
import com.telrofen.utils.Callback;
import com.telrofen.utils.Progreso;
import com.telrofen.web.TaskDescargarDocumento;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Test harness of the reader: an edition stored as the rack stores it (document XML from the server through
 * Database.documentoDeXML, then its page images onto storage) and VistaDocumento opened on it.
 */
class Lector {

    /** The reader desdeElRack opened last. */
    private static ActivityController<VistaDocumento> lector;

    /**
     * Parameters and the edition from the server, with every resource on storage.
     */
    static Documento edicion(long id) throws Exception {
        DispositivoPrueba.preparar();
        Documento documento = new TaskDescargarDocumento(id, false).execute().get();
        final AtomicBoolean hecho = new AtomicBoolean();
        documento.descargar(new Callback<Progreso>() {
            @Override
            public void callback(Progreso progreso) {
                hecho.set(progreso.terminado());
            }
        });
        for (int i = 0; i < 400 && !hecho.get(); i++) {
            Thread.sleep(25);
        }
        return documento;
    }

    /**
     * The reader on an edition as a user reaches it: the app started and logged in, the edition bought in the store,
     * its cover tapped in the rack, the edition downloaded and opened.
     */
    static VistaDocumento desdeElRack(long id) throws Exception {
        Activity rack = Dispositivo.abrirApp();
        TiendaPrueba.comprar("edicion_" + id);
        Intent intent = Dispositivo.abrirEdicion(rack, id, new ArrayList<String>());
        lector = Robolectric.buildActivity(VistaDocumento.class, intent).setup();
        asentar(lector.get().getWindow().getDecorView());
        return lector.get();
    }

    /** Turns the device holding the reader desdeElRack opened, as to "+land" or "+port". */
    static void girar(String orientacion) throws InterruptedException {
        RuntimeEnvironment.setQualifiers(orientacion);
        lector.configurationChange();
        asentar(lector.get().getWindow().getDecorView());
    }

    static VistaDocumento abrir(long id, String cajon) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VistaDocumento.class)
                .putExtra(VistaDocumento.EXTRA_DOCUMENTO_ID, id);
        if (cajon != null) {
            intent.putExtra(VistaDocumento.EXTRA_CAJON, cajon);
        }
        VistaDocumento vista = Robolectric.buildActivity(VistaDocumento.class, intent).setup().get();
        asentar();
        return vista;
    }

    /**
     * Lets background tasks finish and the main looper run what they post, about 3 s of device time.
     */
    static void asentar() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
    }

    /**
     * As asentar, drawing a frame each step as the device would, so scrollers (the pager's settle) advance.
     */
    static void asentar(View vista) throws InterruptedException {
        Canvas lienzo = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            vista.getRootView().draw(lienzo);
            Thread.sleep(30);
        }
    }

    static <T extends View> List<T> vistas(View raiz, Class<T> tipo) {
        List<T> lista = new ArrayList<>();
        if (tipo.isInstance(raiz)) {
            lista.add(tipo.cast(raiz));
        }
        if (raiz instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) raiz).getChildCount(); i++) {
                lista.addAll(vistas(((ViewGroup) raiz).getChildAt(i), tipo));
            }
        }
        return lista;
    }

    static <T extends View> T vista(Activity actividad, Class<T> tipo) {
        return vistas(actividad.getWindow().getDecorView(), tipo).get(0);
    }

    /**
     * One-finger drag from one point to another of a view, in steps.
     */
    static void arrastrar(View vista, float x0, float y0, float x1, float y1) throws InterruptedException {
        long inicio = SystemClock.uptimeMillis();
        vista.dispatchTouchEvent(MotionEvent.obtain(inicio, inicio, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            vista.dispatchTouchEvent(MotionEvent.obtain(inicio, inicio + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        vista.dispatchTouchEvent(MotionEvent.obtain(inicio, inicio + 110, MotionEvent.ACTION_UP, x1, y1, 0));
        asentar(vista);
    }

    /**
     * A tap in the middle of a view, dispatched from the window as a finger would.
     */
    static void tocar(View vista) throws InterruptedException {
        int[] xy = new int[2];
        vista.getLocationInWindow(xy);
        float x = xy[0] + vista.getWidth() / 2f;
        float y = xy[1] + vista.getHeight() / 2f;
        View raiz = vista.getRootView();
        long inicio = SystemClock.uptimeMillis();
        raiz.dispatchTouchEvent(MotionEvent.obtain(inicio, inicio, MotionEvent.ACTION_DOWN, x, y, 0));
        raiz.dispatchTouchEvent(MotionEvent.obtain(inicio, inicio + 50, MotionEvent.ACTION_UP, x, y, 0));
        asentar(raiz);
    }

    /**
     * Two fingers around a point, moving apart horizontally from one distance to another.
     */
    static void pellizcar(View vista, float x, float y, float desde, float hasta) throws InterruptedException {
        long inicio = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] dedos = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        dedos[1].id = 1;
        MotionEvent.PointerCoords[] puntos = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i <= 11; i++) {
            float d = (desde + (hasta - desde) * Math.min(i, 10) / 10) / 2;
            puntos[0].x = x - d;
            puntos[1].x = x + d;
            puntos[0].y = puntos[1].y = y;
            int accion = i == 0 ? MotionEvent.ACTION_DOWN : i == 1 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : i == 11 ? MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            vista.dispatchTouchEvent(MotionEvent.obtain(inicio, inicio + i * 20, accion, i == 0 ? 1 : 2, dedos, puntos, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        vista.dispatchTouchEvent(MotionEvent.obtain(inicio, inicio + 240, MotionEvent.ACTION_UP, x - hasta / 2, y, 0));
        asentar(vista);
    }

    static void foto(Activity actividad, String nombre) throws Exception {
        foto(actividad.getWindow().getDecorView(), nombre);
    }

    static void foto(View decor, String nombre) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream salida = new FileOutputStream(new File("target", nombre + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, salida);
        }
    }
}
