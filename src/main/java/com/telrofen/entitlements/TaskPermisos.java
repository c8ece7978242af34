package com.telrofen.entitlements;

import com.telrofen.utils.Callback;

/**
 * Consulta síncrona de permisos: Entitlements.tieneAcceso responde a su callback antes de volver.
 */
public class TaskPermisos {

	/**
	 * Si la edición se puede descargar sin comprarla (comprada, gratuita o por suscripción).
	 */
	public static boolean descargar(long idPortada) {
		return puedeEntrar(idPortada, Entitlements.Permiso.INICIAR_AUTODESCARGA, false);
	}

	/**
	 * Si se puede ejecutar un action point de una página (privada o no) del documento.
	 */
	public static boolean EjecutarActionPoint(long idDocumento, boolean privado) {
		return puedeEntrar(idDocumento, Entitlements.Permiso.EJECUTAR_ACTION_POINT, privado);
	}

	private static boolean puedeEntrar(long id, Entitlements.Permiso permiso, boolean previsualizacion) {
		final boolean[] puede = {false};
		Entitlements.getEntitlements().tieneAcceso(id, permiso, previsualizacion, new Callback<Entitlements.Acceso>() {
			@Override
			public void callback(Entitlements.Acceso acceso) {
				puede[0] = acceso.puedeEntrar;
			}
		});
		return puede[0];
	}
}
