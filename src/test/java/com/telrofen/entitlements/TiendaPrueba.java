package com.telrofen.entitlements;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

/**
 * Test code only: makes the store stand-in's account own an edition, for jobs behind the purchase
 * check, and has Entitlements query the store again so that it knows.
 */
public class TiendaPrueba {

	public static void comprar(String sku) {
		IabHelper.comprasDePrueba.add(new Purchase("inapp", sku, System.currentTimeMillis(), 0));
		Entitlements.getEntitlements().stopHelper();
		Entitlements.getEntitlements().startHelper(RuntimeEnvironment.getApplication());
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void vaciar() {
		IabHelper.comprasDePrueba.clear();
	}
}
