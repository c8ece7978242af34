// Stand-in for the Play Store's in-app billing service (its client helper): no store is reachable here.
package com.telrofen.entitlements;

/**
 * What the store's catalogue says of one product.
 */
public class SkuDetails {

	final String sku;
	final String tipo;
	private final String precio;

	SkuDetails(String sku, String tipo, String precio) {
		this.sku = sku;
		this.tipo = tipo;
		this.precio = precio;
	}

	public String getPrice() {
		return precio;
	}
}
