/*
 * Shows an address passed in the intent on a Google map, with a marker on it and the my-location
 * layer. onCreate reads the address and the stored element whose fields cache its coordinates;
 * onStart places the marker, either straight from those cached values or after geocoding the
 * address on a background task that also writes the result back to the element. onCreate on
 * Android 6 and later, and every onResume, try to turn on the my-location layer, which needs the
 * map to be ready and location permission granted; a granted permission request retries it. Any
 * configuration change closes the screen.
 */
package com.telrofen.ui.widget;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.telrofen.Configuracion;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.modelo.Elemento;
import com.telrofen.nativo.R;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

public class ActividadMapa extends Activity
{

    /**
     * Intent key for the id (long) of the element whose latitud and longitud fields cache the
     * geocoded point.
     */
    public static final String ELEMENTO = "ELEMENTO";

    /**
     * Intent key for the address text; it becomes the action bar subtitle, the geocoder query and
     * the marker title.
     */
    public static final String DIRECCION = "DIRECCION";

    public static final String EFECTO = "EFECTO";

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION = 2048;

    private MapFragment mapa;

    private String direccion;

    /**
     * Counts calls that found the map not ready; it is never reset, so at most two delayed retries
     * are scheduled in the activity's life.
     */
    private int intentos = 0;

    /**
     * Stays null when the lookup fails or no row matches; geocoding then still works but nothing
     * is cached.
     */
    private Elemento elemento;

    @SuppressLint("InlinedApi") @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.transicion_mover_derecha, R.anim.transicion_empujar_izquierda);

        // The theme is set before setContentView so the inflated layout and the action bar use it.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            setTheme(android.R.style.Theme_Holo);
        }
        else
        {
            setTheme(android.R.style.Theme_Material);
        }

        setContentView(R.layout.layout_mapa);

        // The starting intent must carry extras; getExtras returning null would make this line
        // throw.
        direccion = getIntent().getExtras().getString(DIRECCION);

        String title = getResources().getString(R.string.direccion_obtenida);

        if(getActionBar() != null)
        {
            getActionBar().setTitle(title);

            getActionBar().setSubtitle(direccion);
        }

        /**
         * Obtengo el elemento de donde se obtiene la direccion para guardar en
         * cache la latitud y longitud
        */

        try
        {
            // getLong yields 0 when ELEMENTO is missing, and that id is looked up like any other.
            elemento = DatabaseHelper.get(Elemento.class).queryForId(getIntent().getExtras().getLong(ELEMENTO));
        }
        catch(SQLException e)
        {
            e.printStackTrace();
        }

        mapa = (MapFragment)getFragmentManager().findFragmentById(R.id.mapa);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            permisoUbicacion();
        }
    }

    @Override protected void onStart()
    {
        super.onStart();

        // Runs on every start, including a return from the background, and each successful run
        // adds another marker.
        obtenerDireccion();
    }

    @Override protected void onStop()
    {
        super.onStop();
    }

    @Override protected void onResume()
    {
        super.onResume();

        obtenerUbicacion();
    }

    private void obtenerDireccion()
    {
        // Cached coordinates skip geocoding; a value of exactly 0 in either field counts as not
        // cached, so a point on the equator or the prime meridian is geocoded each time.
        if(elemento != null && elemento.latitud != 0 && elemento.longitud != 0)
        {
            colocarCoordenadas(elemento.latitud, elemento.longitud);

            return;
        }

        // When the map is not ready, another call is scheduled one second later while intentos
        // stays below 3; this call still goes on to geocode, and colocarCoordenadas drops the
        // result if the map is still missing.
        if(mapa.getMap() == null)
        {
            intentos++;

            if(intentos < 3)
            {
                new Handler().postDelayed(new Runnable()
                {
                    @Override public void run()
                    {
                        obtenerDireccion();
                    }
                }, 1000);
            }
        }

        // Geocoder.isPresent is false when the device has no geocoding backend; then no marker is
        // placed.
        if(Geocoder.isPresent())
        {
            AsyncTask<Void, Void, LatLng> task = new AsyncTask<Void, Void, LatLng>()
            {
                // Runs off the main thread because getFromLocationName may go to the network;
                // asking for 1 result means only the best match is used.
                @Override protected LatLng doInBackground(Void... params)
                {
                    if(direccion == null)
                    {
                        return null;
                    }

                    Geocoder coder = new Geocoder(ActividadMapa.this);

                    List<Address> direcciones = null;

                    try
                    {
                        direcciones = coder.getFromLocationName(direccion, 1);
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                    }

                    // An IOException leaves direcciones null, which, like an empty list, yields no
                    // coordinates.
                    if(direcciones == null || direcciones.isEmpty())
                    {
                        return null;
                    }

                    Address address = direcciones.get(0);

                    double latitud = address.getLatitude();

                    double longitud = address.getLongitude();

                    // The result is written back to the element so later visits take the cached
                    // branch; a failed update only loses the cache, not the marker.
                    if(elemento != null)
                    {
                        elemento.latitud = latitud;

                        elemento.longitud = longitud;

                        try
                        {
                            elemento.update();
                        }
                        catch(SQLException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    return new LatLng(latitud, longitud);
                }

                // Runs on the main thread, so the map may be touched here.
                @Override protected void onPostExecute(LatLng resultado)
                {
                    if(resultado != null)
                    {
                        colocarCoordenadas(resultado.latitude, resultado.longitude);

                        return;
                    }

                    Configuracion.v("No se obtiene coordenadas");
                }
            };

            task.execute();
        }

    }

    private void colocarCoordenadas(double latitud, double longitud)
    {
        // getMap returns null until the map is ready; the point is then dropped, with no retry
        // from here.
        GoogleMap googleMap = mapa.getMap();

        if(googleMap == null)
        {
            return;
        }

        LatLng latLng = new LatLng(latitud, longitud);

        googleMap.addMarker(new MarkerOptions().position(latLng).title(direccion));

        // Centres the camera on the marker at zoom level 15, with animation.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
    }

    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        /**
         * Al cambiar la configuracion se cierra el mapa
         */

        finish();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called only from onCreate on Android 6 and later; with the permission already granted it
     * enables the location layer at once, otherwise it asks the user and
     * onRequestPermissionsResult continues.
     */
    private void permisoUbicacion()
    {
        // Below M the check counts as granted.
        int permiso = PackageManager.PERMISSION_GRANTED;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            permiso = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        String[] permisos = {Manifest.permission.ACCESS_FINE_LOCATION};

        if(permiso == PackageManager.PERMISSION_GRANTED)
        {
            obtenerUbicacion();
        }
        else
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                requestPermissions(permisos, REQUEST_LOCATION);
            }
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == REQUEST_LOCATION)
        {
            // An empty grantResults means the request was cancelled; that and a denial both leave
            // the layer off.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                obtenerUbicacion();
            }
        }
    }

    /**
     * Shared by onResume, permisoUbicacion and the permission result; it does nothing until the
     * map is ready.
     */
    private void obtenerUbicacion()
    {
        GoogleMap googleMap = mapa.getMap();

        if(googleMap == null)
        {
            return;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // On Android 6 and later it returns unless both fine and coarse location are granted.
            if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                return;
            }
        }

        // Below Android 6 the permissions were granted at install.
        googleMap.setMyLocationEnabled(true);
    }

}
