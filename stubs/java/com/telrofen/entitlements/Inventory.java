// Stand-in for the Play Store's in-app billing service (its client helper): no store is reachable here.
package com.telrofen.entitlements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the store answered: the purchases owned and the catalogue details asked for, by sku.
 */
public class Inventory {

	private final Map<String, Purchase> compras = new LinkedHashMap<String, Purchase>();
	private final Map<String, SkuDetails> detalles = new LinkedHashMap<String, SkuDetails>();

	Inventory() {
	}

	void agregarCompra(Purchase compra) {
		compras.put(compra.getSku(), compra);
	}

	void agregarDetalles(SkuDetails skuDetails) {
		detalles.put(skuDetails.sku, skuDetails);
	}

	public Purchase getPurchase(String sku) {
		return compras.get(sku);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(compras.values());
	}

	public SkuDetails getSkuDetails(String sku) {
		return detalles.get(sku);
	}

	/** Adds the other inventory's purchases and details to this one. */
	public void addInventory(Inventory otro) {
		compras.putAll(otro.compras);
		detalles.putAll(otro.detalles);
	}
}
