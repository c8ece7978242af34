package com.telrofen.entitlements;

/**
 * Test code only: makes the store stand-in's account own an edition, for jobs behind the purchase
 * check. Entitlements sees it at its next store query (startHelper with a new helper).
 */
public class TiendaPrueba {

	public static void comprar(String sku) {
		IabHelper.comprasDePrueba.add(new Purchase("inapp", sku, System.currentTimeMillis(), 0));
	}

	public static void vaciar() {
		IabHelper.comprasDePrueba.clear();
	}
}
