/*
 * Shares a page image or a text message by sending it straight to an app whose package name
 * contains facePackage. Each share method builds an ACTION_SEND intent, asks the package manager
 * which activities accept it, and pins the intent to the first match; with no match, a dialog
 * offers to open that package's store page instead. Errors while building or sending are caught
 * and only printed.
 */
package com.telrofen.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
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

public class Facebook {
	private Activity context;
	/**
	 * Matched as a substring of each candidate package name, and also used to build the store link
	 * in the dialog.
	 */
	private String facePackage = "com.facebook.katana";
	private String paginaPath;
	private long idPagina;
	
	/**
	 * Leaves paginaPath null, so only ShareTapOnText suits an instance built this way.
	 */
	public Facebook(Activity context) {
		this.context = context;
	}
	
	public Facebook(Activity context, String paginaPath, long idPagina) {
		super();
		this.context = context;
		this.paginaPath = paginaPath;
		this.idPagina = idPagina;
	}
	
	public void Share(){
		try {			
			String textoParaCompartir = Configuracion.mensajeCompartir();
			File archivo = CompartirPagina.path(paginaPath, idPagina);
			// The image goes out as a content URI with a read grant, so the receiving app can open
			// it without access to the file itself.
			Uri urlArchivo = SharingFileProvider.uriParaArchivo(context, archivo);

			Intent compartirPorFacebook = 
					new Intent(android.content.Intent.ACTION_SEND);
			compartirPorFacebook.setType("image/jpeg");
			compartirPorFacebook.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			compartirPorFacebook.putExtra(Intent.EXTRA_SUBJECT, textoParaCompartir);
			compartirPorFacebook.putExtra(Intent.EXTRA_TEXT, textoParaCompartir);
			compartirPorFacebook.putExtra(Intent.EXTRA_STREAM, urlArchivo);

			boolean encontradoFacebook = false;

			List<ResolveInfo> resInfo = 
					context.getPackageManager().queryIntentActivities(compartirPorFacebook, PackageManager.MATCH_DEFAULT_ONLY);
			for (ResolveInfo info : resInfo) {
				String packageName = info.activityInfo.packageName;
				String className = info.activityInfo.name;
				if (packageName.contains(facePackage)) {
					// Activities whose class name contains "Profile" are skipped, so the first
					// other activity from the matching package is chosen.
					if (!className.contains("Profile")) {
						compartirPorFacebook.setClassName(packageName, className);
						encontradoFacebook = true;
						break;
					}
				}
			}

			if(encontradoFacebook) {
				String msg = Configuracion.getString(R.string.social_compartiendo).
						concat(Configuracion.getString(R.string.social_facebook));
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				context.startActivity(compartirPorFacebook);
				Analytics.evento("Correo", "facebook", textoParaCompartir, 0);
			} else {
				alertaAppNoInstalada();
			}			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void ShareTapOnText(){
		try {			
			String textoParaCompartir = Configuracion.mensajeCompartir();
			
			
			Intent compartirPorFacebook = new Intent(android.content.Intent.ACTION_SEND);
			compartirPorFacebook.setType("text/plain");
			compartirPorFacebook.putExtra(Intent.EXTRA_TEXT, textoParaCompartir);
			
			boolean encontradoFacebook = false;
			
			// buscar si existe facebook.
			List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(
					compartirPorFacebook, 0);
			for (ResolveInfo info : resInfo) {
				String packageName = info.activityInfo.packageName;
				String className = info.activityInfo.name;
				if (packageName.contains(facePackage)) {
					compartirPorFacebook.setClassName(packageName, className);
					encontradoFacebook = true;
					break;
				}
			}
			
			if (encontradoFacebook) {
				String msg = Configuracion.getString(R.string.social_compartiendo).
						concat(Configuracion.getString(R.string.social_facebook));
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				context.startActivity(compartirPorFacebook);
				Analytics.evento("Correo", "facebook", textoParaCompartir, 0);
			} else {
				alertaAppNoInstalada();
			}			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
	private void alertaAppNoInstalada() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(Configuracion.getString(R.string.alerta));
		builder.setMessage(Configuracion.getString(R.string.social_face_no_instalada));
		builder.setCancelable(false);
		builder.setPositiveButton(
				Configuracion.getString(R.string.social_play_store),
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialogo, int boton) {
						Uri uri = Uri.parse("market://details?id=".concat(facePackage));
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							context.startActivity(intent);
						} catch (ActivityNotFoundException anfe) {
							anfe.printStackTrace();
						}
					}
		});
		builder.setNegativeButton(Configuracion.getString(R.string.salir),
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialogo, int boton) {
						dialogo.dismiss();
					}
		});
		builder.create().show();
	}

}
