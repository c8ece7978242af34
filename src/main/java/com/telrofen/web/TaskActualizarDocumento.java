/*
 * Checks whether a stored document has changed on the server and, if so, drops its cached page
 * files and its database record. onPreExecute reads the stored modification date and pages for
 * portada.idPortada. doInBackground streams the simple document XML and compares the remote date
 * and each page's actualizacion attribute against them. onPostExecute deletes the files of the
 * collected pages and then the document record. The steps share state only through the fields, so
 * they depend on AsyncTask calling them in that order.
 */
package com.telrofen.web;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import com.telrofen.Configuracion;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.modelo.Documento;
import com.telrofen.datos.modelo.Pagina;
import com.telrofen.datos.modelo.Portada;
import com.telrofen.estadisticas.Analytics;
import com.telrofen.nativo.R;

import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class TaskActualizarDocumento extends AsyncTask<Void,Void,Boolean>{
	
	/**
	 * Stored modification date of the document; it stays null when no document row matches, and
	 * then reqActualizacion can never become true.
	 */
	private String fechadocDB;
	private List<Pagina> paginaDB;
	/**
	 * Stored pages whose id appears in the remote XML with a different actualizacion value; pages
	 * are only added after the remote date has been found to differ.
	 */
	private List<Pagina> paginasFechaDiferentes;
    private Portada portada;
    private Context context;
    /**
     * Set once the remote fecha_actualizacion text differs from fechadocDB; doInBackground also
     * returns it as the task result.
     */
    private boolean reqActualizacion;
   
    public TaskActualizarDocumento(Context context,Portada portada) {
    	paginasFechaDiferentes=new ArrayList<Pagina>();
    	this.portada=portada;
    	this.context=context;
	}

    @Override
    protected void onPreExecute() {
    	super.onPreExecute();
    	Iterator<Documento> iterator;
		try {
			// Looks the document up by id; if more than one row matched, the loop keeps the last
			// date read.
			iterator = DatabaseHelper.get(Documento.class).queryBuilder().where().in("idDocumento", Long.valueOf(portada.idPortada)).query().iterator();
			while (iterator.hasNext()) {
	    		Documento documento = iterator.next();
	    		fechadocDB=documento.fechaModificacionStr;
			}
	    	// Loads every stored page of the document; these are the candidates matched by id
	    	// while parsing.
	    	paginaDB = DatabaseHelper.get(Pagina.class).queryBuilder().where().in("documento_id", Long.valueOf(portada.idPortada)).query();

		} catch (SQLException e) {
			e.printStackTrace();
		}
    }
    
	@Override
	protected Boolean doInBackground(Void... params) {
		try {
				URL url = Webservices.urlParaDocumentoSimpleHTTPS(portada.idPortada);
				XmlPullParserFactory pullparser = XmlPullParserFactory.newInstance();
				pullparser.setNamespaceAware(true);
				XmlPullParser parser=pullparser.newPullParser();
				if (null != url){ parser.setInput(url.openStream(), null);
				}
					int eventoActual=parser.getEventType();
				    String currentTag = null; 
				    String idPagina = null;
				    String content=null;
				    String pagActualizacion=null;
				    
				    while (eventoActual != XmlPullParser.END_DOCUMENT) {
				        if(eventoActual == XmlPullParser.START_TAG) {
				            // currentTag is cleared on every end tag, so whitespace text between
				            // elements is not taken as a tag's value.
				            currentTag = parser.getName();
				            if("pagina".equals(currentTag)){
				            	// The attribute opens a page entry; id_pagina text is only
				            	// captured while this value is pending.
				            	pagActualizacion=parser.getAttributeValue(null, "actualizacion");
				            }
				            } else if (eventoActual==XmlPullParser.TEXT) {
				            	if("fecha_actualizacion".equals(currentTag)){
				            		content = parser.getText();
				            		// reqActualizacion only becomes true once a
				            		// fecha_actualizacion text has been read. Pages parsed before
				            		// that point fail the reqActualizacion check and are not
				            		// collected. With no stored date there is nothing to update.
				            		if (fechadocDB != null && !fechadocDB.equals(content)) {
				            			reqActualizacion =true;
				            			}
				            	}
				            	if("id_pagina".equals(currentTag) && pagActualizacion!=null){
				            		idPagina = parser.getText();
				            	}
				            } else if (eventoActual == XmlPullParser.END_TAG) {
				            	currentTag = null;
				            }
				        	
				        	// Runs after every parser event, start tags included; once a page's
				        	// attribute and id are both known they are matched against the stored
				        	// pages and the pair is reset. Example: a stored page with idPagina 12
				        	// and actualizacionStr "a", against <pagina
				        	// actualizacion="b"><id_pagina>12</id_pagina>, is collected when
				        	// reqActualizacion is already true.
				        	if (pagActualizacion!=null && idPagina!=null) {
				        		
				        		for (Pagina pagina : paginaDB) {
				        			if (idPagina.equals(String.valueOf(pagina.idPagina)) && !(pagActualizacion.equals(pagina.actualizacionStr)) && reqActualizacion) {
				        				paginasFechaDiferentes.add(pagina);
				        				break;
				        			}
				        		}
				        		pagActualizacion=null;
				        		idPagina=null;
				        		}
				        	eventoActual = parser.next();
				    }
			} catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}
		return reqActualizacion;
	}
	
	@Override
	protected void onPostExecute(Boolean exitoso) {
		// Reads the field rather than the exitoso argument; both hold the value returned by
		// doInBackground.
		if (reqActualizacion) {
			// The Handler is created on the main thread here, so the toast appears there 400 ms
			// later.
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, Configuracion.getString(R.string.actualizando_edicion), Toast.LENGTH_LONG).show();
				}
			}, 400);
			Documento documento =null;
			try {
				documento = DatabaseHelper.get(Documento.class).queryForId(portada.idPortada);
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			Analytics.evento("edicion", "actualizacion", portada.periodoStr, 0l);
			
			if(paginasFechaDiferentes.size()>0 && documento!=null){
				
				Pagina pagina;
				List<RecursoWeb> listaRecursos=null;
				Iterator<Pagina> iteratorPagina = paginasFechaDiferentes.iterator();
				while (iteratorPagina.hasNext()) {
					pagina = iteratorPagina.next();
					// The resource list is taken before any file is deleted, so each resource's
					// destination can still be removed.
					listaRecursos=pagina.listaDeRecursos();
					if(pagina.pathPagina().exists()){
						try {
							FileUtils.forceDelete(pagina.pathPagina());
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (pagina.pathPaginaDT().exists()) {
						try {
							FileUtils.forceDelete(pagina.pathPaginaDT());
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					

					for (RecursoWeb recurso : listaRecursos) {
						if (recurso.getDestino().exists()) {
							try {
								FileUtils.forceDelete(recurso.getDestino());
							} catch (IOException e) {
								e.printStackTrace();
							}
						}							
					}
				}
			}
			
			// The record is removed whenever the document was found, even when no page differed.
			if(documento!=null){

				try {
					documento.borrarRegistroDB();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			// Both lists are released once used, since this task instance is not run again.
			if(paginasFechaDiferentes!= null){
				paginasFechaDiferentes.clear();
				paginasFechaDiferentes=null;
			}
			
			if(paginaDB!= null){
				paginaDB.clear();
				paginaDB=null;
			}
		}
	}
}
