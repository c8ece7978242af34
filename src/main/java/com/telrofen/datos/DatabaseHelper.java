/*
 * Keeps one SQLite open helper for the app and hands out ORMLite Daos from it, each with its key
 * typed as Long. sharedHelper builds the helper on first use from Configuracion.appContext and
 * builds a new one when that context object changes; get goes through it, so every Dao comes from
 * the current helper. onCreate creates each table in TABLAS, and onUpgrade drops them all and then
 * calls onCreate, so stored rows do not survive a version change.
 */
package com.telrofen.datos;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.telrofen.Configuracion;
import com.telrofen.datos.modelo.Articulo;
import com.telrofen.datos.modelo.Aviso;
import com.telrofen.datos.modelo.Cajon;
import com.telrofen.datos.modelo.Documento;
import com.telrofen.datos.modelo.EdicionMultirack;
import com.telrofen.datos.modelo.Efecto;
import com.telrofen.datos.modelo.EfectoDato;
import com.telrofen.datos.modelo.Elemento;
import com.telrofen.datos.modelo.Item;
import com.telrofen.datos.modelo.Layer;
import com.telrofen.datos.modelo.Multimedia;
import com.telrofen.datos.modelo.Pagina;
import com.telrofen.datos.modelo.Partida;
import com.telrofen.datos.modelo.Portada;
import com.telrofen.datos.modelo.Seccion;

import java.sql.SQLException;

/**
 * Base de datos de la app, una por proceso, sobre Configuracion.appContext.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String NOMBRE = "nativo.db";
    /**
     * Raising VERSION makes the open helper run onUpgrade, which drops and rebuilds every table in
     * TABLAS.
     */
    private static final int VERSION = 1;

    /**
     * Tables created by onCreate and dropped by onUpgrade; a model missing here gets no table.
     */
    private static final Class<?>[] TABLAS = {
            Portada.class, Documento.class, Pagina.class, Seccion.class, Cajon.class,
            Elemento.class, Item.class, Articulo.class, Multimedia.class, Layer.class,
            Efecto.class, EfectoDato.class, Aviso.class, EdicionMultirack.class, Partida.class
    };

    private static DatabaseHelper helper;

    private final Context contexto;

    private DatabaseHelper(Context contexto) {
        super(contexto, NOMBRE, null, VERSION);
        this.contexto = contexto;
    }

    /**
     * Se crea al primer uso, o de nuevo si cambió el contexto de la app.
     */
    public static synchronized DatabaseHelper sharedHelper() {
        // The context is compared by reference, so a different context object, even an equal one,
        // yields a new helper.
        if (helper == null || helper.contexto != Configuracion.appContext) {
            helper = new DatabaseHelper(Configuracion.appContext);
        }
        return helper;
    }

    /**
     * Throws SQLException when the Dao cannot be built; DaoEnabledPlus catches it and only logs.
     */
    public static <T> Dao<T, Long> get(Class<T> clase) throws SQLException {
        return sharedHelper().getDao(clase);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // A failing table stops the loop: the tables before it stay created, the rest are
            // skipped, and the error is only logged.
            for (Class<?> tabla : TABLAS) {
                TableUtils.createTable(connectionSource, tabla);
            }
        } catch (SQLException e) {
            Configuracion.e("No se pudo crear la base de datos {0}", e);
        }
    }

    /**
     * Todo lo guardado se vuelve a descargar, así que se rehacen las tablas.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            for (Class<?> tabla : TABLAS) {
                // true ignores errors from tables that do not exist yet, so an upgrade over a
                // partial schema still goes on.
                TableUtils.dropTable(connectionSource, tabla, true);
            }
        } catch (SQLException e) {
            Configuracion.e("No se pudo actualizar la base de datos {0}", e);
        }
        // Runs even after a failed drop; creating a table that still exists then fails and is
        // logged by onCreate.
        onCreate(database, connectionSource);
    }
}
