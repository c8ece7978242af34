/*
 * Shares app content by email through a chooser of apps that handle mailto. The page constructor
 * sets an image path and id for Share, which attaches the JPEG produced by CompartirPagina; the
 * article constructor sets text fields for ShareTapOnText, which builds an HTML table of them.
 * Both methods catch any exception and only print it, and both log an analytics event carrying an
 * invitation text with the store link.
 */
package com.telrofen.social;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import com.telrofen.Configuracion;
import com.telrofen.estadisticas.Analytics;
import com.telrofen.nativo.R;

import java.io.File;

public class Correo {
	private Activity context;
	/**
	 * Set only by the page constructor; null when the article constructor is used.
	 */
	private String paginaPath;
	private long idPagina;
	/**
	 * The article fields are set only by the second constructor; any left null is left out of the
	 * mailed body.
	 */
	private String titulo;
	private String subhead;
	private String autor;
	private String balazo;
	private String contenido;
	
	public Correo(Activity context, String paginaPath, long idPagina) {
		super();
		this.context = context;
		this.paginaPath = paginaPath;
		this.idPagina = idPagina;
	}
	
	public Correo(Activity context, String titulo, String subhead,
			String autor, String balazo, String contenido) {
		super();
		this.context = context;
		this.titulo = titulo;
		this.subhead = subhead;
		this.autor = autor;
		this.balazo = balazo;
		this.contenido = contenido;
	}
	
	/**
	 * The text uses <br /> breaks because it goes through Html.fromHtml before being put in
	 * EXTRA_TEXT.
	 */
	public void Share(){
		try {			
			//Texto para compartir 
			StringBuilder builder = new StringBuilder();
	        builder.append(Configuracion.getString(R.string.social_estoy_leyendo)).append(" ");
	        builder.append(Configuracion.app_name()).append(".<br /><br />");
	        // The localized label is followed by the store listing address for this app's package
	        // name.
	        builder.append(String.format("%s https://play.google.com/store/apps/details?id=%s", 
	        		Configuracion.getString(R.string.social_play_store), Configuracion.packageName()));
	        String texto = builder.toString();

			File archivo = CompartirPagina.path(paginaPath, idPagina);
			Uri urlArchivo = Uri.fromFile(archivo);
			//Intent para compartir
			Intent compartirPorCorreo = new Intent(Intent.ACTION_SENDTO);
			compartirPorCorreo.setType("text/html");
			// The bare mailto: URI limits the chooser to apps that handle email addresses, leaving
			// the recipient empty.
			compartirPorCorreo.setData(Uri.parse("mailto:"));
			compartirPorCorreo.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			compartirPorCorreo.putExtra(Intent.EXTRA_SUBJECT, Configuracion.app_name().concat(" App"));
			compartirPorCorreo.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(texto));
			compartirPorCorreo.putExtra(Intent.EXTRA_STREAM, urlArchivo);
			context.startActivity(Intent.createChooser(compartirPorCorreo, Configuracion.getString(R.string.social_seleccionar)));
			Analytics.evento("Correo", "correo", texto, 0);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rows are added in the order subhead, title, bold balazo, grey author, then content, each
	 * only when non-null, and field text goes in unescaped, so HTML inside it is kept. Example:
	 * with only titulo and contenido set, the table has a 24px title row followed by the content
	 * row.
	 */
	public void ShareTapOnText(){
		try {			
			//Texto para compartir 
			StringBuilder builder = new StringBuilder();
			builder.append(Configuracion.getString(R.string.social_estoy_leyendo));
			builder.append(Configuracion.app_name()).append(": ");
			builder.append(String.format("<a href=\"https://play.google.com/store/apps/details?id=%s\">%s</a>", 
					Configuracion.packageName(), Configuracion.getString(R.string.social_play_store)));
			String estoy_leyendo = builder.toString();
			
			String texto = "<table>";
			if (subhead != null)
				texto += "<tr><td style=\"font-size:20px\">" + subhead + "<br /><br /></td></tr>";
			if (titulo != null)
				texto += "<tr><td style=\"font-size:24px\">" + titulo + "<br /><br /></td></tr>";
			if (balazo != null)
				texto += "<tr><td style=\"font-size:18px\"><b>" + balazo +"</b><br /><br /></td></tr>";
			if (autor != null)
				texto += "<tr><td style=\"color:#808080; font-size:12px\">" + autor + "<br /><br /></td></tr>";
			if (contenido != null)
				texto += "<tr><td>" + contenido +"</td></tr>";
			texto += "</table>";
			
			Uri.fromFile(CompartirPagina.path(paginaPath, idPagina));
			//Intent para compartir
			String subject = titulo;
			// The subject is the title with only the entities listed in replaceText decoded.
			subject = replaceText(subject);
			Intent compartirPorCorreo = new Intent(Intent.ACTION_SENDTO);
			compartirPorCorreo.setType("text/html");
			compartirPorCorreo.setData(Uri.parse("mailto:"));
			compartirPorCorreo.putExtra(Intent.EXTRA_SUBJECT, subject);
			compartirPorCorreo.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("" + texto));
			context.startActivity(Intent.createChooser(compartirPorCorreo, 
					Configuracion.getString(R.string.social_seleccionar)));
			// The event records the invitation text with the store link, not the mailed body.
			Analytics.evento("Correo", "correo", estoy_leyendo, 0);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The subject is plain text and is not run through Html.fromHtml, so only these listed
	 * entities are decoded: "Ni&ntilde;os" becomes "Niños". Any other entity, uppercase accented
	 * vowels included, passes through unchanged. A null input throws.
	 */
	public String replaceText (String texto){
		texto = texto.replace("&aacute;", "\u00E1");
		texto = texto.replace("&eacute;", "\u00E9");
		texto = texto.replace("&iacute;", "\u00ED");
		texto = texto.replace("&oacute;", "\u00F3");
		texto = texto.replace("&uacute;", "\u00FA");
		texto = texto.replace("&Ntilde;", "\u00D1");
		texto = texto.replace("&ntilde;", "\u00F1");
		texto = texto.replace("&#8220;", "\u201C");
		texto = texto.replace("&#8221;", "\u201D");
		texto = texto.replace("&iexcl;", "\u00A1");
		texto = texto.replace("&iquest;", "\u00BF");
		texto = texto.replace("&cent;", "\u00A2");
		texto = texto.replace("&pound;", "\u00A3");
		texto = texto.replace("&reg;", "\u00AE");
		texto = texto.replace("&yen;", "\u00A5");
		texto = texto.replace("&copy;", "\u00A9");
		texto = texto.replace("&ordf;", "\u00AA");
		
		return texto;
	}

	
}
