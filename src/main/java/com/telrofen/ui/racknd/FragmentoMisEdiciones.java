package com.telrofen.ui.racknd;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telrofen.ui.rack.VistaMisEdiciones;

/**
 * Pestaña "mis ediciones" de RackND: las ediciones descargadas.
 */
public class FragmentoMisEdiciones extends Fragment {

	private static VistaMisEdiciones vistaMisEdiciones;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		vistaMisEdiciones = new VistaMisEdiciones(getActivity());
		return vistaMisEdiciones;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		vistaMisEdiciones = null;
	}

	/**
	 * Vuelve a leer las ediciones descargadas si la pestaña está a la vista.
	 */
	public static void actualizar() {
		if (vistaMisEdiciones != null)
			vistaMisEdiciones.actualizar();
	}
}
