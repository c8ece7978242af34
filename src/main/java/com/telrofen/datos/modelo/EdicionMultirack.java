package com.telrofen.datos.modelo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.telrofen.datos.DaoEnabledPlus;


/**
 * A magazine of the multirack. edicion is the magazine's id.
 */
@DatabaseTable
public class EdicionMultirack extends DaoEnabledPlus<EdicionMultirack, Long> {
  @DatabaseField(id = true)
  public long edicion;

  /**
   * URL of the header image.
   */
  @DatabaseField
  public String imagen_android;

  @Override
  public Long getId() {
    return edicion;
  }
}
