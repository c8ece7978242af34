/*
 * Walks an ORMLite foreign collection through a closeable iterator, passing each element to a
 * callback and always closing the iterator afterwards. A null collection does nothing, and any
 * error is printed and swallowed.
 */
package com.telrofen.datos;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.telrofen.utils.Callback;

public class DatabaseUtils {

    // Recorre la coleccion con el callback y cierra el iterador al terminar

    public static <T> void iterarCollecion(ForeignCollection<T> collection,
                                           Callback<? super T> callback) {

        if (collection != null) {

            CloseableIterator<T> iterator = null;

            try {
                iterator = collection.closeableIterator();
                while (iterator.hasNext()) {
                    callback.callback(iterator.next());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The iterator is null if opening it failed, and then there is nothing to close.
                if(iterator != null) {
                    try {
                        iterator.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }
}
