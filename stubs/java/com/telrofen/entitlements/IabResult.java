// Stand-in for the Play Store's in-app billing service (its client helper): no store is reachable here.
package com.telrofen.entitlements;

/**
 * The store's answer to a request: a response code (0 is success) and a message.
 */
public class IabResult {

	private final int respuesta;
	private final String mensaje;

	public IabResult(int respuesta, String mensaje) {
		this.respuesta = respuesta;
		this.mensaje = mensaje;
	}

	public int getResponse() {
		return respuesta;
	}

	public String getMessage() {
		return mensaje;
	}

	public boolean isSuccess() {
		return respuesta == 0;
	}

	@Override
	public String toString() {
		return "IabResult: " + respuesta + " " + mensaje;
	}
}
