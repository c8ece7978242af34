/*
 * Builds an alert from the reading activity's current document (its rack title and its period)
 * plus the app's version name, under the app's name. As in the help dialog, a static reference
 * held from newInstance to onDestroyView backs isShowing, so the toolbar can avoid opening a
 * second one.
 */
package com.telrofen.ui;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.telrofen.Configuracion;
import com.telrofen.datos.modelo.Documento;
import com.telrofen.nativo.R;
import com.telrofen.ui.pager.VistaDocumento;

/**
 * The toolbar's info: the edition being read and the app's version.
 */
public class DialogoInfo extends DialogFragment {
    /**
     * The last instance made by newInstance, cleared in onDestroyView.
     */
    private static DialogoInfo dialogoInfo;

    public static DialogoInfo newInstance() {
        dialogoInfo = new DialogoInfo();
        return dialogoInfo;
    }

    public static boolean isShowing() {
        return dialogoInfo != null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host activity must be a VistaDocumento whose document is loaded, since both the cast
        // and the fields read below rely on it.
        Documento documento = ((VistaDocumento) getActivity()).getDocumento();
        String version = "";
        try {
            // If the package lookup fails the version stays empty and the message is still built.
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Configuracion.v("Sin version {0}", e.getMessage());
        }
        String mensaje = getString(R.string.info_edicion, documento.titulo_edicion_rack, documento.periodoStr, version);
        return new AlertDialog.Builder(getActivity())
                .setTitle(Configuracion.app_name())
                .setMessage(mensaje)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dialogoInfo = null;
    }
}
