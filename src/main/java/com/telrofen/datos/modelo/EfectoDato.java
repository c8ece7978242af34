/*
 * Stores one text or URL entry of an Efecto. Efecto.urlEfecto reads the url of the first entry in
 * its datos collection, and Efecto.borrar deletes these rows before its own.
 */
package com.telrofen.datos.modelo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.telrofen.datos.DaoEnabledPlus;


/**
 * A text or URL of an effect. The database generates the id.
 */
@DatabaseTable
public class EfectoDato extends DaoEnabledPlus<EfectoDato, Long> {
  @DatabaseField(generatedId = true)
  public long idEfectoDato;

  /**
   * Only the Efecto's id is stored; the Efecto's datos collection finds these rows through this
   * column.
   */
  @DatabaseField(foreign = true)
  public Efecto efecto;

  @DatabaseField
  public long documento;

  @DatabaseField
  public String texto;

  @DatabaseField
  public String url;

  @DatabaseField
  public int orden;

  @Override
  public Long getId() {
    return idEfectoDato;
  }
}
