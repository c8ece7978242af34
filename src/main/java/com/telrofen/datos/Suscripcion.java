/*
 * Pairs a store SKU with its description. skuDetails starts null and is only set through
 * setSkuDetails, so getSkuDetails returns null until then.
 */
package com.telrofen.datos;

import com.telrofen.entitlements.SkuDetails;

/**
 * Una suscripción que vende la tienda. La descripción dice su plazo ("mensual", "anual").
 */
public class Suscripcion {
    private final String sku;
    private final String descripcion;
    /**
     * Not final, unlike the other two fields, because it is filled after construction.
     */
    private SkuDetails skuDetails;

    public Suscripcion(String sku, String descripcion) {
        this.sku = sku;
        this.descripcion = descripcion;
    }

    public String getSku() {
        return sku;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public void setSkuDetails(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }
}
