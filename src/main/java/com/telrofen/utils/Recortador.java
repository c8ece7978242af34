package com.telrofen.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Point;
import android.graphics.Rect;

import com.telrofen.Configuracion;

import java.io.File;
import java.io.IOException;

/**
 * Decodes only a rectangle of an image file, e.g. the part of a layer an element covers.
 */
public class Recortador {

    public static Bitmap recortar(File archivo, Rect zona) {
        return recortar(archivo, zona, 1, null);
    }

    /**
     * The rectangle is clipped to the image. With a size, the piece is scaled to it. Null when the
     * file cannot be read, the rectangle misses the image or memory runs out.
     */
    public static Bitmap recortar(File archivo, Rect zona, int sampleSize, Point tamano) {
        try {
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(archivo.getAbsolutePath(), false);
            Rect recorte = new Rect(zona);
            boolean dentro = recorte.intersect(0, 0, decoder.getWidth(), decoder.getHeight());
            BitmapFactory.Options opciones = new BitmapFactory.Options();
            opciones.inSampleSize = sampleSize;
            Bitmap pieza = dentro ? decoder.decodeRegion(recorte, opciones) : null;
            decoder.recycle();
            if (pieza != null && tamano != null && tamano.x > 0 && tamano.y > 0) {
                Bitmap escalada = Bitmap.createScaledBitmap(pieza, tamano.x, tamano.y, true);
                if (escalada != pieza) {
                    pieza.recycle();
                }
                pieza = escalada;
            }
            return pieza;
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            Configuracion.v("No se pudo recortar {0}: {1}", archivo, e.getMessage());
            return null;
        }
    }
}
