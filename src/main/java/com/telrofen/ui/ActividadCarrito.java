/*
 * Builds the cart screen of one edition once, in onCreate: it loads the Documento named by the
 * intent, walks its partidas to add one text line and one amount to the running total for each,
 * then binds the lines to the list and the total to its label. When the document is not found or
 * the read fails, the list stays empty, its empty view shows and the total reads zero.
 */
package com.telrofen.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telrofen.Configuracion;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.DatabaseUtils;
import com.telrofen.datos.modelo.Documento;
import com.telrofen.datos.modelo.Partida;
import com.telrofen.nativo.R;
import com.telrofen.ui.pager.VistaDocumento;
import com.telrofen.utils.Callback;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The cart of one edition: a line per Partida (quantity, item and price) and the total.
 */
public class ActividadCarrito extends AppCompatActivity {
    /**
     * Sum of price times quantity over all lines, built up inside the iteration callback.
     */
    private BigDecimal total = BigDecimal.ZERO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.carrito);
        setContentView(R.layout.actividad_carrito);
        // Without the extra the id is 0.
        long idDocumento = getIntent().getLongExtra(VistaDocumento.EXTRA_DOCUMENTO_ID, 0);
        final List<String> lineas = new ArrayList<>();
        try {
            Documento documento = DatabaseHelper.get(Documento.class).queryForId(idDocumento);
            if (documento != null) {
                DatabaseUtils.iterarCollecion(documento.partidas, new Callback<Partida>() {
                    @Override
                    public void callback(Partida partida) {
                        // The foreign item carries only its id until refreshed; its title and
                        // price are read next.
                        partida.item.refresh();
                        lineas.add(getString(R.string.linea_carrito, partida.cantidad, partida.item.titulo, partida.item.precio));
                        // A line of 3 at 2.50 adds 7.50 to the total.
                        total = total.add(partida.item.precio.multiply(BigDecimal.valueOf(partida.cantidad)));
                    }
                });
            }
        } catch (SQLException e) {
            Configuracion.v("No se pudo leer el carrito {0}", e.getMessage());
        }
        ListView lista = (ListView) findViewById(R.id.lista_carrito);
        lista.setEmptyView(findViewById(R.id.carrito_vacio));
        lista.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lineas));
        ((TextView) findViewById(R.id.total_carrito)).setText(getString(R.string.total_carrito, total));
    }
}
