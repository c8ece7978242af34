package com.telrofen.datos.modelo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.telrofen.datos.DaoEnabledPlus;

import java.math.BigDecimal;

/**
 * One row per distinct cajon of a document. The database generates the id: the same cajon value
 * recurs in every document.
 */
@DatabaseTable
public class Cajon extends DaoEnabledPlus<Cajon, Long> {
  @DatabaseField(generatedId = true)
  public long id;

  /**
   * Stored as text, so order it with compareTo, not in SQL.
   */
  @DatabaseField
  public BigDecimal idCajon;

  @DatabaseField
  public long idDocumento;

  @Override
  public Long getId() {
    return id;
  }
}
