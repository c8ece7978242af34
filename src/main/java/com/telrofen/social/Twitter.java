/*
 * Shares the app's message, and optionally a page file, directly with the app whose package is
 * twitterPackage. Each public method builds an ACTION_SEND intent and asks the PackageManager for
 * matching activities. It pins the intent to the first one whose package contains twitterPackage,
 * then shows a toast, launches it and records an analytics event. With no match it opens
 * alertaAppNoInstalada instead. Share needs the three-argument constructor, because it turns
 * paginaPath and idPagina into a file, while ShareTapOnText sends text only.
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

public class Twitter{
	
	/**
	 * Used for the package manager, toasts, the alert dialog and every startActivity call.
	 */
	private Activity context;
	/**
	 * Matched by substring against each share target's package, and also appended to the store
	 * details URI.
	 */
	private String twitterPackage = "com.twitter.android";
	private long idPagina;
	private String paginaPath;

	/**
	 * Leaves paginaPath null and idPagina 0, so only ShareTapOnText, which reads neither, has all
	 * its inputs here.
	 */
	public Twitter(Activity c) {
		this.context = c;
	}
	
	public Twitter(Activity c,String path,long idPag) {
		this.context = c;
		paginaPath=path;
		idPagina=idPag;
	}
	
	/**
	 * Sends the message plus the page file as a stream. SharingFileProvider turns the file into a
	 * content URI, and FLAG_GRANT_READ_URI_PERMISSION lets the chosen activity read it.
	 */
	public void Share(){	
		try {
			final String mensaje= Configuracion.mensajeCompartir();
			final File file=CompartirPagina.path(paginaPath, idPagina);
			
			final Uri uri = SharingFileProvider.uriParaArchivo(this.context, file);
			
			Intent intentShared = new Intent(Intent.ACTION_SEND);
			// The MIME type is part of what queryIntentActivities matches, so it decides which
			// share targets come back.
			intentShared.setType("*/*");
			intentShared.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intentShared.putExtra(Intent.EXTRA_TEXT, mensaje);
			intentShared.putExtra(Intent.EXTRA_STREAM, uri);

			// Whether the Twitter app was found among the share targets
			 boolean anyApp = false;

			 PackageManager pm = this.context.getPackageManager();
			  
			 // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the ones an
			 // implicit startActivity could reach.
			 List < ResolveInfo > resInfo = pm.queryIntentActivities(intentShared ,PackageManager.MATCH_DEFAULT_ONLY );
			 for (ResolveInfo ri : resInfo)
			 {
			  String packageName = ri.activityInfo.packageName;
			  String className = ri.activityInfo.name ;
			  // The first hit wins, and since contains() is a substring test, a package such as
			  // com.twitter.android.lite would also pass.
			  if ( packageName.contains( this.twitterPackage )) {
			   anyApp = true;
			   // Pinning the component sends the intent straight to that activity, with no
			   // chooser.
			   intentShared.setClassName(packageName, className );
			   break ;
			  }
			 }
			
			if(anyApp){
				Toast.makeText(context, Configuracion.getString(R.string.social_compartiendo)+Configuracion.getString(R.string.social_twitter),Toast.LENGTH_SHORT).show();
				context.startActivity(intentShared);
				// Runs only if startActivity returned, so a launch that throws records no event.
				Analytics.evento("Correo", "twitter", mensaje, 0L);
			}else{
				alertaAppNoInstalada();
			}
			
		} catch (Exception e) {
			// Any exception is printed and dropped, and no dialog is shown.
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the message alone as plain text, with no file or URI.
	 */
	public void ShareTapOnText(){
		try {
			final String mensaje= Configuracion.mensajeCompartir();
			
			  // create the send intent 
			  Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			  shareIntent.setType("text/plain"); 

			  shareIntent.putExtra(Intent.EXTRA_TEXT, mensaje); 

			  // Whether the Twitter app was found among the share targets
			 boolean anyApp = false;

			 PackageManager pm = this.context.getPackageManager();
			  
			 // Flags 0, unlike Share, so activities without CATEGORY_DEFAULT are also candidates.
			 List < ResolveInfo > resInfo = pm.queryIntentActivities(shareIntent,0 );
			 for (ResolveInfo ri : resInfo)
			 {
			  String packageName = ri.activityInfo.packageName;
			  String className = ri.activityInfo.name ;
			  if ( packageName.contains( this.twitterPackage )) {
			   anyApp = true;
			   shareIntent.setClassName(packageName, className );
			   break ;
			  }
			 }
			  
			 if(anyApp){
				 Toast.makeText(context, Configuracion.getString(R.string.social_compartiendo)+Configuracion.getString(R.string.social_twitter),Toast.LENGTH_SHORT).show();
				 context.startActivity(shareIntent); 
				 Analytics.evento("Correo", "twitter", mensaje, 0L);
			}else{
				 alertaAppNoInstalada();
			 }
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void alertaAppNoInstalada(){
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
   	 	builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(Configuracion.getString(R.string.alerta));
		builder.setMessage(Configuracion.getString(R.string.social_twitter_no_instalada));
		// With cancel turned off, back and outside taps are ignored, so the user must pick one of
		// the two buttons.
		builder.setCancelable(false);
		builder.setPositiveButton(Configuracion.getString(R.string.social_play_store), new OnClickListener() {
			
			public void onClick(DialogInterface arg0, int arg1) {
				// A market: URI opens the store's details page for twitterPackage.
				final Uri uri = Uri.parse("market://details?id=" + twitterPackage);
				final Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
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
