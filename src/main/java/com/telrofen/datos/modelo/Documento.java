package com.telrofen.datos.modelo;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.telrofen.datos.DaoEnabledPlus;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.DatabaseUtils;
import com.telrofen.utils.Almacenamiento;
import com.telrofen.utils.Callback;
import com.telrofen.utils.Progreso;
import com.telrofen.web.DescargaListener;
import com.telrofen.web.Descargas;
import com.telrofen.web.RecursoWeb;

import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;

/**
 * An edition downloaded to the device. The id is the id of its Portada.
 */
@DatabaseTable
public class Documento extends DaoEnabledPlus<Documento, Long> {
  @DatabaseField(id = true)
  public long idDocumento;

  @DatabaseField
  public boolean test;

  @DatabaseField
  public String fechaModificacionStr;

  @DatabaseField
  public Date fechaModificacion;

  @DatabaseField
  public String periodoStr;

  @DatabaseField
  public Date periodo;

  @DatabaseField
  public String titulo_edicion_rack;

  /**
   * Saved once every resource is on the device, so later opens skip the file scan.
   */
  @DatabaseField
  public boolean recursosCompletos;

  public long tamañoDocumento;

  @ForeignCollectionField
  public ForeignCollection<Pagina> paginas;

  @ForeignCollectionField
  public ForeignCollection<Efecto> efectos;

  @ForeignCollectionField
  public ForeignCollection<Partida> partidas;

  @Override
  public Long getId() {
    return idDocumento;
  }

  /**
   * Rows and files of the edition.
   */
  @Override
  public void borrar() throws SQLException {
    borrarRegistroDB();
    FileUtils.deleteQuietly(Almacenamiento.pathDocumento(idDocumento));
  }

  /**
   * Only the rows: the files stay, so a new download skips the ones already there.
   */
  public void borrarRegistroDB() throws SQLException {
    borrarLista(paginas);
    borrarLista(efectos);
    // Cajones are not a collection of the document.
    DeleteBuilder<Cajon, Long> builder = DatabaseHelper.get(Cajon.class).deleteBuilder();
    builder.where().eq("idDocumento", idDocumento);
    builder.delete();
    delete();
  }

  public List<RecursoWeb> listaDeRecursos() {
    final List<RecursoWeb> lista = new ArrayList<RecursoWeb>();
    DatabaseUtils.iterarCollecion(paginas, new Callback<Pagina>() {
      @Override
      public void callback(Pagina pagina) {
        lista.addAll(pagina.listaDeRecursos());
      }
    });
    return lista;
  }

  public String grupoDescarga() {
    return "documento_" + idDocumento;
  }

  /**
   * Queues every resource. The callback runs on the download threads after each success or
   * failure; with no resources it runs once, finished.
   */
  public void descargar(final Callback<Progreso> callback) {
    final List<RecursoWeb> recursos = listaDeRecursos();
    final int total = recursos.size();
    final AtomicInteger hechos = new AtomicInteger();
    if (total == 0) {
      callback.callback(new Progreso(0, 0));
      return;
    }
    DescargaListener listener = new DescargaListener() {
      @Override
      public void exito(URL url) {
        callback.callback(new Progreso(hechos.incrementAndGet(), total));
      }

      @Override
      public void fracaso(URL url, String mensaje) {
        callback.callback(new Progreso(hechos.incrementAndGet(), total));
      }
    };
    for (RecursoWeb recurso : recursos) {
      if (recurso.getFuente() == null) {
        // Descargas can't fetch a null URL: counted as failed.
        listener.fracaso(null, null);
      } else {
        Descargas.descargar(recurso.getFuente(), recurso.getDestino(), listener, grupoDescarga());
      }
    }
  }
}
