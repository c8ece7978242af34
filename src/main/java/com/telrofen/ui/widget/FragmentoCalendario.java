/*
 * Reads the Efecto whose id is in the arguments, copies its EfectoDato rows into fechas and sorts
 * them by orden. It shows each row's text in a ListView, and a message takes the list's place when
 * there are no rows. Tapping a row with a non-empty url opens it in DialogoWeb unless one is
 * already open. Row position and index in fechas match, and the click handler relies on that.
 */
package com.telrofen.ui.widget;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.DatabaseUtils;
import com.telrofen.datos.modelo.Efecto;
import com.telrofen.datos.modelo.EfectoDato;
import com.telrofen.nativo.R;
import com.telrofen.utils.Callback;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Power-Flip calendar: the entries of the effect (EXTRA_EFECTO), one row per datum in its
 * order, showing its text. An entry with a url opens it in DialogoWeb when tapped.
 */
public class FragmentoCalendario extends Fragment
{

    /**
     * An absent argument reads as 0 in onCreateView.
     */
    public static final String EXTRA_EFECTO = "EXTRA_EFECTO";

    /**
     * Kept in display order, so a list position indexes straight into it.
     */
    private final List<EfectoDato> fechas = new ArrayList<>();

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Cleared because the view can be created again on the same fragment, which would
        // duplicate rows.
        fechas.clear();

        try
        {
            Efecto efecto = DatabaseHelper.get(Efecto.class).queryForId(getArguments().getLong(EXTRA_EFECTO, 0));

            if(efecto != null)
            {
                DatabaseUtils.iterarCollecion(efecto.datos, new Callback<EfectoDato>()
                {
                    @Override public void callback(EfectoDato dato)
                    {
                        fechas.add(dato);
                    }
                });
            }
        }
        catch(SQLException e)
        {
            // Rows read before the failure stay, and an empty result shows the message.
            e.printStackTrace();
        }

        Collections.sort(fechas, new Comparator<EfectoDato>()
        {
            @Override public int compare(EfectoDato a, EfectoDato b)
            {
                // Orders by orden ascending with comparisons rather than subtraction. For example,
                // 3, 1, 2 becomes 1, 2, 3. Collections.sort is stable, so equal orden keeps read
                // order.
                return a.orden < b.orden ? -1 : (a.orden == b.orden ? 0 : 1);
            }
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);

        for(EfectoDato dato : fechas)
        {
            // The adapter holds only the text, and the datum is found again by position.
            adapter.add(dato.texto);
        }

        FrameLayout layout = new FrameLayout(getActivity());

        layout.setBackgroundColor(Color.WHITE);

        ListView lista = new ListView(getActivity());

        lista.setAdapter(adapter);

        lista.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // position matches fechas because the adapter was filled from it in the same
                // order.
                String url = fechas.get(position).url;

                // Rows with no url do nothing, and a second tap while DialogoWeb.isShowing() is
                // true opens nothing.
                if(!TextUtils.isEmpty(url) && !DialogoWeb.isShowing())
                {
                    DialogoWeb.newInstance(url).show(getFragmentManager(), "website");
                }
            }
        });

        TextView vacio = new TextView(getActivity());

        vacio.setText(R.string.calendario_sin_fechas);

        vacio.setTextColor(Color.DKGRAY);

        vacio.setGravity(Gravity.CENTER);

        // Both views share the FrameLayout, and setEmptyView below shows one and hides the other.
        layout.addView(lista);

        layout.addView(vacio);

        // The list shows the message in its place when the effect has no entries.
        lista.setEmptyView(vacio);

        return layout;
    }
}
