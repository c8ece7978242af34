// Stand-in for the Play Store's in-app billing service (its client helper): no store is reachable here.
package com.telrofen.entitlements;

/**
 * A product the store's account owns. The stand-in store sells nothing, so only test code of this
 * package makes one (see IabHelper.comprasDePrueba).
 */
public class Purchase {

	private final String tipo;
	private final String sku;
	private final long fechaCompra;
	private final int estado;

	/**
	 * @param tipo "inapp" or "subs"
	 * @param fechaCompra epoch milliseconds
	 * @param estado 0 purchased, 3 expired
	 */
	Purchase(String tipo, String sku, long fechaCompra, int estado) {
		this.tipo = tipo;
		this.sku = sku;
		this.fechaCompra = fechaCompra;
		this.estado = estado;
	}

	public String getItemType() {
		return tipo;
	}

	public String getSku() {
		return sku;
	}

	public long getPurchaseTime() {
		return fechaCompra;
	}

	public int getPurchaseState() {
		return estado;
	}

	public String getOrderId() {
		return "prueba." + sku;
	}

	public String getPackageName() {
		return null;
	}

	public String getSignature() {
		return "";
	}
}
