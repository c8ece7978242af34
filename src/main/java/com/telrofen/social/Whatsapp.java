/*
 * Shares the app's message, and optionally a page file as an image, with the app whose package is
 * whatsappPackage. Both public methods query the PackageManager for ACTION_SEND handlers and bind
 * the intent to the first activity whose package contains whatsappPackage. They then toast, launch
 * it and log an analytics event. When nothing matches, the user gets a dialog linking to the store
 * page. Share reads the paginaPath and idPagina given to the three-argument constructor, while
 * ShareTapOnText needs only the Activity. Exceptions in either method are printed and otherwise
 * ignored.
 */
package com.telrofen.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import com.telrofen.Configuracion;
import com.telrofen.estadisticas.Analytics;
import com.telrofen.nativo.R;

import java.io.File;
import java.util.List;

public class Whatsapp{
	
	/**
	 * Activity behind every system call here: package queries, toasts, dialog building and
	 * launching.
	 */
	private Activity context;
	/**
	 * Substring-matched against target packages, and used as the id in the store URI.
	 */
	private String whatsappPackage = "com.whatsapp";
	private long idPagina;
	private String paginaPath;

	/**
	 * paginaPath stays null and idPagina 0, so this form fits ShareTapOnText, which needs neither.
	 */
	public Whatsapp(Activity c) {
		this.context = c;
	}
	
	public Whatsapp(Activity c,String path,long idPag) {
		this.context = c;
		paginaPath=path;
		idPagina=idPag;
	}
	
	/**
	 * Sends the message as subject and text, plus the page file as a stream through a content URI
	 * that the receiver is granted read access to.
	 */
	public void Share(){
		try {
			final String mensaje= Configuracion.mensajeCompartir();
			final File file=CompartirPagina.path(paginaPath, idPagina);
			
			final Uri uri = SharingFileProvider.uriParaArchivo(this.context, file);
			
			// create the send intent
			Intent intentShared = new Intent(android.content.Intent.ACTION_SEND);
			// This type shapes the query below, since only activities accepting an image/jpg
			// stream are returned.
			intentShared.setType("image/jpg");
			intentShared.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intentShared.putExtra(android.content.Intent.EXTRA_SUBJECT,mensaje); 
			intentShared.putExtra(android.content.Intent.EXTRA_TEXT, mensaje);
			intentShared.putExtra(Intent.EXTRA_STREAM, uri);
			
			 boolean anyApp = false;

			 PackageManager pm = this.context.getPackageManager();
			  
			 // MATCH_DEFAULT_ONLY limits results to activities that accept CATEGORY_DEFAULT.
			 List < ResolveInfo > resInfo = pm.queryIntentActivities(intentShared ,PackageManager.MATCH_DEFAULT_ONLY );
			 for (ResolveInfo ri : resInfo){
			  String packageName = ri.activityInfo.packageName;
			  String className = ri.activityInfo.name ;
			  // Substring test, so any package containing whatsappPackage qualifies, and the break
			  // keeps the first one listed.
			  if ( packageName.contains( this.whatsappPackage )) {
				   anyApp = true;
				   // An explicit component makes startActivity skip the chooser and open this
				   // activity directly.
				   intentShared.setClassName(packageName, className );
				   break ;
			  }
			 }
			if(anyApp){
				Toast.makeText(context, Configuracion.getString(R.string.social_compartiendo)+Configuracion.getString(R.string.social_whatsapp),Toast.LENGTH_SHORT).show();
				context.startActivity(intentShared);
				// Skipped when startActivity throws, since control jumps to the catch.
				Analytics.evento("Correo", "whatsapp", mensaje, 0L);
			}else{
				 alertaAppNoInstalada();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Text-only variant that carries no file and grants no URI permission.
	 */
	public void ShareTapOnText(){
		try {
			final String mensaje= Configuracion.mensajeCompartir();
				// create the send intent
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, mensaje);
			  
			 boolean anyApp = false;

			 PackageManager pm = this.context.getPackageManager();
			  
			 // Flags 0 also returns activities lacking CATEGORY_DEFAULT, a wider set than Share's
			 // query.
			 List < ResolveInfo > resInfo = pm.queryIntentActivities(intent ,0 );
			 for (ResolveInfo ri : resInfo){
			  String packageName = ri.activityInfo.packageName;
			  String className = ri.activityInfo.name ;
			  if ( packageName.contains( this.whatsappPackage )) {
				   anyApp = true;
				   intent.setClassName(packageName, className );
				   break ;
			  }
			 }
			if(anyApp){
				Toast.makeText(context, Configuracion.getString(R.string.social_compartiendo)+Configuracion.getString(R.string.social_whatsapp),Toast.LENGTH_SHORT).show();
				context.startActivity(intent);
				Analytics.evento("Correo", "whatsapp", mensaje, 0L);
			}else{
				 alertaAppNoInstalada();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Alert whose positive button opens the store page for whatsappPackage and whose negative
	 * button just dismisses it.
	 */
	private void alertaAppNoInstalada(){
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
   	 	builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(Configuracion.getString(R.string.alerta));
		builder.setMessage(Configuracion.getString(R.string.social_whatsapp_no_instalada));
		// Not cancelable, so only the two buttons can close it.
		builder.setCancelable(false);
		builder.setPositiveButton(Configuracion.getString(R.string.social_play_store), new OnClickListener() {
			
			public void onClick(DialogInterface arg0, int arg1) {
				final Uri uri = Uri.parse("market://details?id=" + whatsappPackage);
				final Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
				// FLAG_ACTIVITY_NEW_TASK runs the store activity in its own task.
				rateAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				try {
				    context.startActivity(rateAppIntent);
				} catch (final ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
		builder.setNegativeButton(Configuracion.getString(R.string.salir), new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
			}
		});
		builder.create().show();
	}
}
