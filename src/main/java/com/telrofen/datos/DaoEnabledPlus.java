package com.telrofen.datos;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.telrofen.Configuracion;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Base de los modelos. Los objetos creados con new ya tienen su Dao, así que create(), update()
 * y delete() funcionan sin pasar por el Dao.
 */
public abstract class DaoEnabledPlus<T, ID> extends BaseDaoEnabled<T, ID> {

    @SuppressWarnings("unchecked")
    public DaoEnabledPlus() {
        try {
            setDao((Dao<T, ID>) DatabaseHelper.get(getClass()));
        } catch (SQLException e) {
            Configuracion.v("Sin Dao para {0}", getClass().getSimpleName());
        }
    }

    public abstract ID getId();

    /**
     * Borra el registro. Los modelos con hijos la sobrescriben para borrarlos antes.
     */
    public void borrar() throws SQLException {
        delete();
    }

    @SuppressWarnings("unchecked")
    public void createOrUpdate() throws SQLException {
        getDao().createOrUpdate((T) this);
    }

    /**
     * Sin excepción: los que la llaman no la esperan. Un error se registra y devuelve 0.
     */
    @Override
    public int refresh() {
        try {
            return super.refresh();
        } catch (SQLException e) {
            Configuracion.v("Error en refresh {0}", e);
            return 0;
        }
    }

    /**
     * Borra cada elemento de la colección (null en objetos que no vienen de la base). Se copia
     * antes, para no borrar con el cursor abierto.
     */
    protected void borrarLista(ForeignCollection<? extends DaoEnabledPlus<?, ?>> lista) throws SQLException {
        if (lista != null) {
            for (DaoEnabledPlus<?, ?> objeto : new ArrayList<DaoEnabledPlus<?, ?>>(lista)) {
                objeto.borrar();
            }
        }
    }
}
