/*
 * Stores one product of a cart Elemento, with the price as a BigDecimal so amounts keep their
 * exact decimals. The foreign Elemento and Documento fields store only the ids of those rows.
 */
package com.telrofen.datos.modelo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.telrofen.datos.DaoEnabledPlus;

import java.math.BigDecimal;

/**
 * A product of a cart element. The id comes from the source data.
 */
@DatabaseTable
public class Item extends DaoEnabledPlus<Item, Long> {
  /**
   * Taken from the data, not generated, so the same product id updates its row on createOrUpdate.
   */
  @DatabaseField(id = true)
  public long id;

  @DatabaseField(foreign = true)
  public Elemento elemento;

  @DatabaseField(foreign = true)
  public Documento documento;

  @DatabaseField
  public String sku;

  @DatabaseField
  public String titulo;

  @DatabaseField
  public String descripcion;

  @DatabaseField
  public BigDecimal precio;

  @Override
  public Long getId() {
    return id;
  }
}
