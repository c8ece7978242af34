/*
 * Decodes a bitmap in the background and fades it into an ImageViewRecicladora. A sample size is
 * first derived from the file's dimensions and an optional size limit, and the file is then
 * decoded with it. When a non-empty ruta is given, the bitmap read from that URL replaces the file
 * result. onPostExecute sets the bitmap only if the view still exists, and records the sample size
 * on it.
 */
package com.telrofen.web;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;

import com.telrofen.Configuracion;
import com.telrofen.nativo.R;
import com.telrofen.ui.widget.ImageViewRecicladora;
import com.telrofen.utils.BitmapAutoreciclableDrawable;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URL;

import org.apache.commons.io.FileUtils;

/**
 * Coloca una imagen en un {@link ImageViewRecicladora}.
 * <p>
 * Esta clase escogerá automaticamente una densidad de imagen como para evitar excesos de memoria.
 * Otra forma de usar densidad es instanciando esta clase directamente y definiendo densidad en el
 * constructor. 
 */
public class TaskColocarImagen extends AsyncTask<Object, Object, Bitmap> {
        
    /**
     * Held weakly so the task does not keep a discarded view alive; both doInBackground and
     * onPostExecute check it for null.
     */
    protected final WeakReference<ImageViewRecicladora> referenciaVistaImagen;
    private final File archivo;
    private int sampleSize;
    private final String ruta;
    private Point limite;

    public TaskColocarImagen(final ImageViewRecicladora vistaImagen,
    		final File archivo, final int sampleSize, final String ruta) {
        referenciaVistaImagen = new WeakReference<ImageViewRecicladora>(vistaImagen);
        this.archivo = archivo;
        this.sampleSize = sampleSize;
        this.ruta = ruta;
    }

    /**
     * Starts from sample size 1 and lets doInBackground raise it until the image fits limite.
     */
    public TaskColocarImagen(final ImageViewRecicladora vistaImagen,
    		final File archivo, final Point limite, final String ruta) {
        this(vistaImagen, archivo, 1, ruta);
        this.limite = limite;
    }

    @Override
    protected Bitmap doInBackground(final Object... params) {
    	// Si la referencia de la imagen es nula, puede que la vista donde se hace visible la imagén ya no exista...
    	if (referenciaVistaImagen.get() == null)
    		return null;
    	// Also runs when the first constructor was used; there limite is null and only the 2048
    	// cap applies. The given sampleSize is only a starting value, which the loop can only
    	// double.
    	sampleSize = sampleSizeParaLimite(archivo, limite, sampleSize);
    	
        final BitmapFactory.Options opciones = new BitmapFactory.Options();
        opciones.inJustDecodeBounds = false;
        opciones.inDither = false;
        opciones.inSampleSize = sampleSize;
        opciones.inScaled = false;
        opciones.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap imagen = null;
        try {
        	if (isCancelled())
        		return null;
			imagen = BitmapFactory.decodeFile(archivo.getAbsolutePath(), opciones);
			if (imagen == null) {
				Configuracion.v("No se pudo decodificar " + archivo.toString());
		        // An undecodable file is deleted so it does not stay on disk.
		        FileUtils.deleteQuietly(archivo);
			}
		} catch (Exception | OutOfMemoryError e) {
			Configuracion.v("Pagina error " + e.getMessage());
		}
		if (ruta != null && !ruta.isEmpty()) {
			try {
				final URL url = new URL(ruta);
				imagen = BitmapFactory.decodeStream(url.openStream());
			} catch (final Exception e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
		}
        
        return imagen;
    }
    
    /**
     * Reads only the image dimensions: with inJustDecodeBounds set, no pixels are allocated and
     * just outWidth and outHeight are filled.
     */
    private static int sampleSizeParaLimite(final File imagen, final Point limite, int sampleSize) {
    	final BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inJustDecodeBounds = true;
    	options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    	BitmapFactory.decodeFile(imagen.getAbsolutePath(), options);
    	
    	final Point tamano = new Point();
    	tamano.y = options.outHeight;
    	tamano.x = options.outWidth;
    	
    	return sampleSizeParaLimite(tamano, limite, sampleSize);
    }
    
    /**
     * Doubles sampleSize until the image, halved once more, fits limite and the sampled image fits
     * 2048 per side, using integer division. Example: 4000x3000 with limite 800x600 gives 1500 >
     * 600 at 1 and 750 > 600 at 2; at 4 the values 375, 500, 750 and 1000 all fit, so 4 is
     * returned. Without limite the same image stops at 2.
     */
    public static int sampleSizeParaLimite(final Point tamano, final Point limite, int sampleSize) {
        int maxAlto = 2048;
        int maxAncho = 2048;
        if (limite != null) {
        	maxAlto = Math.min(limite.y, 2048);
        	maxAncho = Math.min(limite.x, 2048);
        }
        
        while (tamano.y/sampleSize/2 > maxAlto 
        		|| tamano.x/sampleSize/2 > maxAncho
        		|| tamano.y/sampleSize > 2048
        		|| tamano.x/sampleSize > 2048) {
        	sampleSize *= 2;
        }
    	return sampleSize;
    }

    @SuppressWarnings("deprecation")
	@Override
    protected void onPostExecute(final Bitmap bitmap) {
    	if (bitmap != null) {
    		final ImageView imageView = referenciaVistaImagen.get();
    		if (imageView != null) {
                imageView.setImageDrawable(BitmapAutoreciclableDrawable.deBitmap(bitmap));
            	// Stores the chosen sample size on the view under the key_densidad tag.
            	imageView.setTag(R.string.key_densidad, sampleSize);

        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        			imageView.setBackgroundColor(0);
        		}
        		
        		// Fades the view from transparent to opaque over the configured medium duration.
        		ObjectAnimator.ofFloat(imageView, "alpha", 0f, 1f)
    				.setDuration(Configuracion.getInt(R.integer.duracion_media))
    				.start();
    		}
    	}
    	super.onPostExecute(bitmap);
    }
}
