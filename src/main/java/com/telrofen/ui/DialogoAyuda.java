/*
 * Shows the help as an alert with a single OK button; a static reference to the last instance made
 * lets the toolbar ask whether a help dialog is already up before making another.
 */
package com.telrofen.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.telrofen.nativo.R;

/**
 * The toolbar's help: how to move through an edition.
 */
public class DialogoAyuda extends DialogFragment {
    /**
     * The last instance made by newInstance, cleared in onDestroyView.
     */
    private static DialogoAyuda dialogoAyuda;

    public static DialogoAyuda newInstance() {
        dialogoAyuda = new DialogoAyuda();
        return dialogoAyuda;
    }

    /**
     * True from newInstance until that instance's view is destroyed, even before show is called.
     */
    public static boolean isShowing() {
        return dialogoAyuda != null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.ayuda)
                .setMessage(R.string.ayuda_texto)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dialogoAyuda = null;
    }
}
