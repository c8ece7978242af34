/*
 * Downloads a document's XML and turns it into a Documento through Database.documentoDeXML. The
 * boolean picks the simple or the full HTTPS document endpoint.
 */
package com.telrofen.web;

import android.os.AsyncTask;
import android.support.annotation.WorkerThread;

import com.telrofen.datos.Database;
import com.telrofen.datos.modelo.Documento;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Baja un documento remoto.
 */
public class TaskDescargarDocumento extends AsyncTask<Void,Void,Documento>{
    
    /**
     * Holds any exception thrown by the download, in which case doInBackground returns null;
     * subclasses can read it once the task ends.
     */
    protected Throwable error;
    private long idDocumento;
    private boolean usaUrlSimple;
    
    public TaskDescargarDocumento(final long idDocumento, boolean usarUrlSimple) {
    	this.idDocumento = idDocumento;
    	this.usaUrlSimple = usarUrlSimple;
    }
    
	@Override
	protected Documento doInBackground(Void... params) {
		try {
			return descargarDocumento(idDocumento, usaUrlSimple);
		} catch (Exception e) {
			error = e;
			return null;
		}
	}
	
	/**
	 * Static, so any worker thread can call it directly; unlike doInBackground, it lets parse and
	 * I/O errors propagate.
	 */
	@WorkerThread
	public static Documento descargarDocumento(final long idDocumento, final boolean usarUrlSimple) throws SAXException, IOException {
		return Database.documentoDeXML(usarUrlSimple
				? Webservices.xmlDeDocumentoSimpleHTTPS(idDocumento)
				: Webservices.xmlDeDocumentoHTTPS(idDocumento));
	}
}
