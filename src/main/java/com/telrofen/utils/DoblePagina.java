package com.telrofen.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;

import com.telrofen.Configuracion;
import com.telrofen.datos.modelo.Pagina;
import com.telrofen.web.DescargaListener;
import com.telrofen.web.Descargas;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

/**
 * Joins a page and the next one side by side into the double-truck image (pathPaginaDT of the
 * first). The result is the file, or null when a page is missing or memory runs out.
 */
public class DoblePagina extends AsyncTask<Void, Void, File> {
    private final Pagina pagina1;
    private final Pagina pagina2;

    public DoblePagina(Pagina pagina1, Pagina pagina2) {
        this.pagina1 = pagina1;
        this.pagina2 = pagina2;
    }

    @Override
    protected File doInBackground(Void... params) {
        File destino = pagina1.pathPaginaDT();
        // Another task may already have made it.
        if (destino.exists()) {
            return destino;
        }
        Bitmap izquierda = null;
        Bitmap derecha = null;
        Bitmap doble = null;
        try {
            izquierda = BitmapFactory.decodeFile(descargada(pagina1).getAbsolutePath());
            derecha = BitmapFactory.decodeFile(descargada(pagina2).getAbsolutePath());
            if (izquierda == null || derecha == null || isCancelled()) {
                return null;
            }
            doble = Bitmap.createBitmap(izquierda.getWidth() + derecha.getWidth(),
                    Math.max(izquierda.getHeight(), derecha.getHeight()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(doble);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(izquierda, 0, 0, null);
            canvas.drawBitmap(derecha, izquierda.getWidth(), 0, null);
            // Written aside and renamed, so a reader never sees a half-written image.
            File temporal = new File(destino.getParentFile(), destino.getName() + ".tmp" + Thread.currentThread().getId());
            OutputStream salida = new FileOutputStream(temporal);
            try {
                doble.compress(Bitmap.CompressFormat.JPEG, 90, salida);
            } finally {
                salida.close();
            }
            if (!temporal.renameTo(destino)) {
                FileUtils.deleteQuietly(temporal);
            }
            return destino.exists() ? destino : null;
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            Configuracion.v("No se pudo unir la doble pagina {0}: {1}", pagina1.idPagina, e.getMessage());
            return null;
        } finally {
            for (Bitmap b : new Bitmap[]{izquierda, derecha, doble}) {
                if (b != null) {
                    b.recycle();
                }
            }
        }
    }

    /**
     * The page file, downloaded first when it is not on storage yet (the next page may still be
     * on its way).
     */
    private static File descargada(Pagina pagina) {
        File archivo = pagina.pathPagina();
        if (!archivo.exists()) {
            final CountDownLatch fin = new CountDownLatch(1);
            Descargas.descargar(pagina.urlPagina(), archivo, new DescargaListener(false) {
                @Override
                public void exito(URL url) {
                    fin.countDown();
                }

                @Override
                public void fracaso(URL url, String mensaje) {
                    fin.countDown();
                }
            });
            try {
                fin.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return archivo;
    }
}
