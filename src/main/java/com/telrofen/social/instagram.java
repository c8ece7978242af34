/*
 * Sends the message, or the message with a page image, by resolving ACTION_SEND handlers and
 * locking the intent onto the first activity from instagramPackage. Share first turns paginaPath
 * and idPagina into a file and a readable content URI. ShareTapOnText skips that step and sends
 * plain text. In both, a match triggers a toast, the launch and then an analytics call, in that
 * order, while no match falls through to alertaAppNoInstalada. Every exception is caught inside
 * the method and only printed, so callers never see a failure.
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

/**
 * Sends the shared page or message directly to the Instagram app, or points the user to
 * its store page when no matching activity exists.
 */
public class instagram {
	
	/**
	 * Held for the lifetime of the object and used for package queries, toasts, the dialog and
	 * launches.
	 */
	private Activity context;
	/**
	 * Searched for inside each target's package name and reused as the id in the store URI.
	 */
	private String instagramPackage = "com.instagram.android";
	/**
	 * Only Share reads this and paginaPath; both come from the three-argument constructor.
	 */
	private long idPagina;
	private String paginaPath;

	/**
	 * Leaves paginaPath null and idPagina 0, values that only ShareTapOnText can ignore.
	 */
	public instagram(Activity c) {
		this.context = c;
	}
	
	public instagram(Activity c,String path,long idPag) {
		this.context = c;
		paginaPath=path;
		idPagina=idPag;
	}
	
	/**
	 * Builds an image share whose stream is a content URI from SharingFileProvider. The
	 * read-permission flag lets the receiving activity open it without its own access to the file.
	 */
	public void Share(){	
		try {
			final String mensaje= Configuracion.mensajeCompartir();
			final File file=CompartirPagina.path(paginaPath, idPagina);
			
			final Uri uri = SharingFileProvider.uriParaArchivo(this.context, file);
			
			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			// Since only targets accepting an image stream are returned by the query, this type
			// limits which packages the loop can find.
			shareIntent.setType("image/*");
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,mensaje); 
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, mensaje); 
			shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

			// Whether the Instagram app was found among the share targets
			 boolean anyApp = false;

			 PackageManager pm = this.context.getPackageManager();
			  
			 // MATCH_DEFAULT_ONLY drops activities that do not accept CATEGORY_DEFAULT.
			 List < ResolveInfo > resInfo = pm.queryIntentActivities(shareIntent ,PackageManager.MATCH_DEFAULT_ONLY );
			 for (ResolveInfo ri : resInfo)
			 {
			  String packageName = ri.activityInfo.packageName;
			  String className = ri.activityInfo.name ;
			  // contains() rather than equals(): a longer package name that includes instagramPackage
			  // also counts, and the first hit ends the search.
			  if ( packageName.contains( this.instagramPackage )) {
			   anyApp = true;
			   // Setting the class name makes the intent explicit, so it goes to this activity
			   // with no chooser.
			   shareIntent.setClassName(packageName, className );
			   break ;
			  }
			 }
			  
			if(anyApp){
				Toast.makeText(context, Configuracion.getString(R.string.social_compartiendo)+Configuracion.getString(R.string.social_instagram),Toast.LENGTH_SHORT).show();
				// If this throws, the toast is already showing but the analytics call below is
				// skipped.
				context.startActivity(shareIntent);
				Analytics.evento("Correo", "facebook", mensaje, 0L);
			}else{
				alertaAppNoInstalada();
			}
		} catch (Exception e) {
			// The exception is printed and the method returns, with no message to the user.
			e.printStackTrace();
		}
	}
	
	/**
	 * Plain-text share with no stream, URI or permission flag.
	 */
	public void ShareTapOnText(){
		try {
			final String mensaje= Configuracion.mensajeCompartir();
				// create the send intent 
			final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND); 
		  	shareIntent.setType("text/plain");
		  	shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, mensaje);
		  
			// Whether the Instagram app was found among the share targets
			 boolean anyApp = false;
	
			 PackageManager pm = this.context.getPackageManager();
			  
			 // Flags 0 widens the match to activities without CATEGORY_DEFAULT, unlike Share.
			 List < ResolveInfo > resInfo = pm.queryIntentActivities(shareIntent,0 );
			 for (ResolveInfo ri : resInfo)
			 {
			  String packageName = ri.activityInfo.packageName;
			  String className = ri.activityInfo.name ;
			  if ( packageName.contains( this.instagramPackage )) {
			   anyApp = true;
			   shareIntent.setClassName(packageName, className );
			   break ;
			  }
			 }
			  
			if(anyApp){
				Toast.makeText(context, Configuracion.getString(R.string.social_compartiendo)+Configuracion.getString(R.string.social_instagram),Toast.LENGTH_SHORT).show();
				context.startActivity(shareIntent);
				Analytics.evento("Correo", "facebook", mensaje, 0L);
			}else{
				alertaAppNoInstalada();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Shows a modal alert that either opens the store's details page for instagramPackage or
	 * closes.
	 */
	private void alertaAppNoInstalada(){
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
   	 	builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(Configuracion.getString(R.string.alerta));
		builder.setMessage(Configuracion.getString(R.string.social_instagram_no_instalada));
		// The dialog cannot be dismissed by back or an outside tap, so one of the buttons must be
		// chosen.
		builder.setCancelable(false);
		builder.setPositiveButton(Configuracion.getString(R.string.social_play_store), new OnClickListener() {
			
			public void onClick(DialogInterface arg0, int arg1) {
				final Uri uri = Uri.parse("market://details?id=" + instagramPackage);
				final Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
				// NEW_TASK starts the store in a separate task from this Activity.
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
				// Closing is the only effect, so the user stays where the share was attempted.
				dialog.dismiss();
				
			}
		});
		builder.create().show();
	}
}
