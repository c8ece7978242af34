/*
 * Decodes a page image in the background and fades it into a plain ImageView, following the same
 * steps as TaskColocarImagen but without a remote source. Here the sample size is chosen by an
 * instance method so that it can read tieneDT. Software acceleration, a low-resolution screen or a
 * page with DT force full resolution. getSampleSize exposes the value doInBackground settled on.
 */
package com.telrofen.web;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

import com.telrofen.Configuracion;
import com.telrofen.nativo.R;
import com.telrofen.utils.BitmapAutoreciclableDrawable;

import java.io.File;
import java.lang.ref.WeakReference;

import org.apache.commons.io.FileUtils;

public class TaskColocarImagenPagina extends AsyncTask<Object, Object, Bitmap> {
        
    /**
     * Weak, so a discarded view can be collected while decoding runs; both later steps check it
     * for null.
     */
    private final WeakReference<ImageView> referenciaVistaImagen;
    private final File archivo;
    private int sampleSize;
    private Point limite;

	/**
	 * When true, sampleSizeParaLimite returns 1 whatever the image size.
	 */
	private boolean tieneDT = false;

    /**
     * Leaves limite null and tieneDT false, so only the 2048 cap and the configuration checks
     * limit the sample size.
     */
    public TaskColocarImagenPagina(final ImageView vistaImagen, final File archivo, final int sampleSize) {
        referenciaVistaImagen = new WeakReference<ImageView>(vistaImagen);
        this.archivo = archivo;
        this.sampleSize = sampleSize;
    }

    public TaskColocarImagenPagina(final ImageView vistaImagen, final File archivo, final Point limite, final boolean tieneDT) {
        this(vistaImagen, archivo, 1);
        this.limite = limite;
        this.tieneDT = tieneDT;
    }

    @Override
    protected Bitmap doInBackground(final Object... params) {
    	// Si la referencia de la imagen es nula, puede que la vista donde se hace visible la imagén ya no exista...
    	if (referenciaVistaImagen.get() == null)
    		return null;
    	// Replaces the constructor's sampleSize, which only serves as the starting value for the
    	// doubling loop.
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
        
        return imagen;
    }
    
    /**
     * Returns the constructor value until doInBackground has run, and the derived one after it.
     */
    public int getSampleSize() {
		return sampleSize;
	}
    
    public int sampleSizeParaLimite(final File imagen, final Point limite, final int sampleSizeDefecto) {
    	final BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inJustDecodeBounds = true;
    	options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    	BitmapFactory.decodeFile(imagen.getAbsolutePath(), options);
    	
    	final Point tamano = new Point();
    	tamano.y = options.outHeight;
    	tamano.x = options.outWidth;
    	
    	return sampleSizeParaLimite(tamano, limite, sampleSizeDefecto);
    }
    
    public int sampleSizeParaLimite(final Point tamano, final Point limite, int sampleSize) {
        int maxAlto = 2048;
        int maxAncho = 2048;
        if (limite != null) {
        	maxAlto = Math.min(limite.y, 2048);
        	maxAncho = Math.min(limite.x, 2048);
        }
        
    	// Any of these three conditions skips the loop and decodes at full size, even above 2048.
    	// Otherwise a 3000x5000 image with no limit goes from 1, where 2500 > 2048, to 2, where
    	// the height 2500 still exceeds 2048, and stops at 4 with 625, 375, 1250 and 750.
    	if (Configuracion.aceleracion_por_sw() || Configuracion.getPantallaBajaResolucion() || tieneDT) {			
    			sampleSize = 1;
    	}
    	else {
    		while (tamano.y/sampleSize/2 > maxAlto 
    				|| tamano.x/sampleSize/2 > maxAncho
    				|| tamano.y/sampleSize > 2048
    				|| tamano.x/sampleSize > 2048) {
    			sampleSize *= 2;
    		}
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
        		
        		ObjectAnimator.ofFloat(imageView, "alpha", 0f, 1f)
    				.setDuration(Configuracion.getInt(R.integer.duracion_media))
    				.start();
    		}
    	}
    	super.onPostExecute(bitmap);
    }
}
