/*
 * Shows one stored page as swipeable tabs, one per ACTION_POINT element, each tab holding a
 * FragmentoLecturaComoda for that element's article. onCreate loads the page from the intent
 * extras and fills elementos before it builds the toolbar and pager, because the adapter reads
 * elementos for its page count, fragments and titles. Tab titles come from each article's stored
 * title, converted from HTML and shortened. The activity can push a larger or smaller text size to
 * the page fragments, and a tab change calls detenerAudio on one fragment.
 */
package com.telrofen.ui.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;

import com.telrofen.Configuracion;
import com.telrofen.datos.Database;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.DatabaseUtils;
import com.telrofen.datos.modelo.Articulo;
import com.telrofen.datos.modelo.Elemento;
import com.telrofen.datos.modelo.Pagina;
import com.telrofen.nativo.R;
import com.telrofen.utils.Bitmaps;
import com.telrofen.utils.Callback;
import com.telrofen.utils.ParseHTML;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ActividadLecturaComoda extends AppCompatActivity
{

    /**
     * Set in setupPager; the text-size methods and PageChanger read its adapter, so they must not
     * run before onCreate has finished.
     */
    private ViewPager pager;

    /**
     * Intent key for the document id; it is read with getLong, so a missing value becomes 0.
     */
    public static final String EXTRA_DOCUMENTO_ID = "EXTRA_DOCUMENTO_ID";

    /**
     * Intent key for the page number within that document; it is read with getInt, so a missing
     * value becomes 0.
     */
    public static final String EXTRA_NUMERO_PAGINA = "EXTRA_NUMERO_PAGINA";

    /**
     * This screen's tabs, which its adapter reads. onCreate only appends to it, and onDestroy
     * empties it.
     */
    private List<Elemento> elementos = new ArrayList<>();

    /**
     * Page loaded in onCreate; it stays null when the intent has no extras or
     * Database.paginaDocumento finds nothing, and then the pager has no tabs.
     */
    public Pagina pagina;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.transicion_mover_derecha, R.anim.transicion_empujar_izquierda);

        setContentView(R.layout.layout_lectura_comoda);

        // Without extras nothing is loaded and elementos stays empty, so the pager shows no pages.
        if(getIntent().getExtras() != null)
        {
            pagina = Database.paginaDocumento(getIntent().getExtras().getLong(EXTRA_DOCUMENTO_ID), getIntent().getExtras().getInt(EXTRA_NUMERO_PAGINA));

            if(pagina != null)
            {
                // elementos is filled before setupPager attaches the adapter, so the first layout
                // already sees every tab.
                elementos.addAll(articulos(pagina));
            }
        }

        setupToolBar();

        setupPager();
    }

    private void setupToolBar()
    {
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        // The toolbar background bitmap is fitted to the full screen width and to the action bar
        // height found below.
        int ancho = Configuracion.tamanoPantalla(this).x;

        int alto;

        TypedValue tv = new TypedValue();

        // Prefers the theme's actionBarSize attribute, converted from its dimension unit to
        // pixels; only when the theme lacks it is the toolbar's current height used.
        if(getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            alto = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        else
        {
            alto = toolbar.getHeight();
        }

        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.barra_publicacion);

        Bitmap escalado = Bitmaps.scaleCropToFit(bmp, ancho, alto);

        // View.setBackground exists from API 16; below that escalado is not shown and the toolbar
        // keeps its layout background.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            toolbar.setBackground(new BitmapDrawable(getResources(), escalado));
        }

        // scaleCropToFit may hand back the same bitmap; the original is recycled only when a
        // different one came back, because the drawable set above holds escalado.
        if (escalado != bmp) {
            bmp.recycle();
        }

        if(getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            // The title is hidden; the tabs below carry the article names.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    private void setupPager()
    {
        pager = (ViewPager)findViewById(R.id.pager);

        // FragmentStatePagerAdapter keeps only the saved state of fragments that leave the visible
        // range, not the fragments themselves.
        pager.setAdapter(new PagerAdapter(getSupportFragmentManager()));

        pager.addOnPageChangeListener(new PageChanger());

        setupTabs();
    }

    private void setupTabs()
    {
        TabLayout tabs = (TabLayout)findViewById(R.id.tabs);

        tabs.setTabTextColors(ContextCompat.getColorStateList(this, R.color.selector_tabs_lectura_comoda));

        tabs.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.textColorPrimary));

        tabs.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));

        // setupWithViewPager builds one tab per adapter page with getPageTitle as its label, so
        // the adapter must already be set, as setupPager does.
        tabs.setupWithViewPager(pager);

        /** colores de la barra de estado y de navegacion */
        final Window window = getWindow();

        // Bar colours need API 21; the system bar background flag must be on and translucent
        // status off for setStatusBarColor to take effect.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));

            window.setNavigationBarColor(ContextCompat.getColor(this, R.color.navigationBarColor));
        }

        tabs.setTabGravity(TabLayout.GRAVITY_FILL);

        // Scrollable mode lets many article tabs run past the screen width.
        tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
    }

    /**
     * Tells every page fragment to use the larger text. instantiateItem returns the fragment
     * already held for a position or builds one through getItem, so pages not yet shown are
     * reached as well.
     */
    public void fragmentsTextoGrande()
    {
        PagerAdapter adaptador = (PagerAdapter)pager.getAdapter();

        for(int i = 0; i < adaptador.getCount(); i++)
        {
            FragmentoLecturaComoda fragmento = (FragmentoLecturaComoda)adaptador.instantiateItem(pager, i);

            if(fragmento == null)
            {
                continue;
            }

            fragmento.hacerGrande();
        }
    }

    /**
     * Same walk as fragmentsTextoGrande, calling hacerChico on each fragment instead.
     */
    public void fragmentsTextoChico()
    {
        PagerAdapter adaptador = (PagerAdapter)pager.getAdapter();

        for(int i = 0; i < adaptador.getCount(); i++)
        {
            FragmentoLecturaComoda fragmento = (FragmentoLecturaComoda)adaptador.instantiateItem(pager, i);

            if(fragmento == null)
            {
                continue;
            }

            fragmento.hacerChico();
        }
    }

    /**
     * The page's elements that become tabs: only ACTION_POINT ones, in the order
     * pagina.elementos yields them. Every other type is ignored.
     */
    private static List<Elemento> articulos(Pagina pagina)
    {
        final List<Elemento> articulos = new ArrayList<>();

        DatabaseUtils.iterarCollecion(pagina.elementos, new Callback<Elemento>()
        {
            @Override public void callback(Elemento elemento)
            {
                // deTipo turns the stored int type into the enum the switch tests.
                Elemento.TipoElemento e = Elemento.TipoElemento.deTipo(elemento.tipoElemento);

                switch(e)
                {
                    case ACTION_POINT:

                        articulos.add(elemento);

                        break;

                    default:

                        break;
                }
            }
        });

        return articulos;
    }

    /**
     * Whether the page has articles for this screen's tabs.
     */
    public static boolean tieneElementos(Pagina pagina)
    {
        // Builds the whole list only to test emptiness; a page whose elements are all of other
        // types returns false.
        return !articulos(pagina).isEmpty();
    }

    @Override protected void onDestroy()
    {
        super.onDestroy();

        if(elementos != null)
        {
            // After clearing, getCount reports 0 if the adapter is asked again.
            elementos.clear();
        }
    }

    private class PagerAdapter extends FragmentStatePagerAdapter
    {
        public PagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override public Fragment getItem(int posicion)
        {
            Bundle args = new Bundle();

            // Only the article id is passed to the fragment, under EXTRA_ARTICULO; posicion must
            // be within elementos.
            args.putLong("EXTRA_ARTICULO", elementos.get(posicion).articulo.idArticulo);

            FragmentoLecturaComoda fragmento = new FragmentoLecturaComoda();

            fragmento.setArguments(args);

            return fragmento;
        }

        @Override public int getCount()
        {
            return elementos.size();
        }

        @Override public CharSequence getPageTitle(int posicion)
        {
            try
            {
                // Each title is a database lookup by id; on a missing row or an SQLException the
                // tab falls back to its 1-based number, so position 0 reads "1".
                Articulo articulo = DatabaseHelper.get(Articulo.class).queryForId(elementos.get(posicion).articulo.idArticulo);

                if(articulo != null)
                {
                    String nombre = ParseHTML.aTexto(articulo.title);

                    // Titles longer than 35 characters are cut to 32 plus "...", so the label
                    // stays at 35: a 40-character title shows its first 32 characters and the
                    // dots, while a 35-character one is kept whole.
                    if(nombre.length() > 35)
                    {
                        nombre = nombre.substring(0, 32).concat("...");
                    }

                    return nombre;
                }
            }
            catch(SQLException e)
            {
                e.printStackTrace();
            }

            return String.valueOf(posicion + 1);
        }

        @Override public int getItemPosition(Object object)
        {
            // POSITION_NONE makes ViewPager drop and rebuild every page whenever
            // notifyDataSetChanged is called.
            return POSITION_NONE;
        }
    }

    private class PageChanger extends ViewPager.SimpleOnPageChangeListener
    {
        /**
         * The loop breaks after the first non-null fragment, so each tab change calls detenerAudio
         * on one fragment: the one at index 0 whenever it exists.
         */
        @Override public void onPageSelected(int position)
        {
            super.onPageSelected(position);

            PagerAdapter adaptador = (PagerAdapter)pager.getAdapter();

            for(int i = 0; i < adaptador.getCount(); i++)
            {
                FragmentoLecturaComoda fragmento = (FragmentoLecturaComoda)adaptador.instantiateItem(pager, i);

                if(fragmento == null)
                {
                    continue;
                }

                fragmento.detenerAudio();

                break;
            }
        }
    }

}
