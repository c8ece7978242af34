package com.telrofen.social;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.telrofen.Configuracion;
import com.telrofen.utils.Almacenamiento;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;

public class CompartirPagina {
	
	/**
	 * 
	 * @param idPagina 
	 * El parametro idPagina se utiliza para diferenciar los nombres
	 * de las páginas cuando se pide más de un path 
	 * @throws IOException 
	 */
	public static File path(String rutaPagina, long idPagina) throws IOException {

		Bitmap bitmap = BitmapFactory.decodeFile(rutaPagina);
		File baseSharingFolder = Almacenamiento.getExternalStoragePublicDirectory(Almacenamiento.DIRECTORY_PICTURES);
		if(!baseSharingFolder.exists()) {
			FileUtils.forceMkdir(baseSharingFolder);
		}
		
		String nombreArchivo = Configuracion.caracteresEspeciales(Configuracion.app_name()).replace(" ", "");
		nombreArchivo = nombreArchivo.concat("_").concat(String.valueOf(idPagina)).concat(".jpg"); 
		
		File archivo = FileUtils.getFile(baseSharingFolder, nombreArchivo);

		// An existing file with that name is returned as-is and is never rewritten. A page that
		// can't be decoded writes none, so a later share writes it.
		if(!archivo.exists() && bitmap != null) {
			archivo = new File(baseSharingFolder, nombreArchivo);
			OutputStream fOut = null;
			fOut = new FileOutputStream(archivo);
			
			if (bitmap != null) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
				fOut.flush();
				fOut.close();
				bitmap.recycle();
			}
			
		}
		
		System.gc();
		Runtime.getRuntime().gc();
		return archivo;
	}
}
