/*
 * Lets the user switch a test mode on or off, enter a user and password, and tick a proof-mode box
 * that is enabled only while test mode is checked. onStart fills the controls from stored
 * preferences. With test mode checked and a connection, the accept button starts
 * VerificarContrasena, which requests a covers XML with the credentials. The fragment fields
 * contrasenaCorrecta and edicionTest are written on that background thread and read in
 * onPostExecute. On success, onPostExecute stores the test edition, refetches stickers, saves the
 * preferences through aceptar and closes the activity. Unchecking test mode resets the test
 * edition to 0 and saves at once.
 */
package com.telrofen.ui.rack;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.telrofen.Configuracion;
import com.telrofen.datos.Sticker;
import com.telrofen.nativo.R;
import com.telrofen.utils.Conectividad;
import com.telrofen.utils.NumberUtils;
import com.telrofen.web.TaskObtenerStickers;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Fragmento para introducir la contraseña de edición de test.
 */
public class FragmentoTestMode extends Fragment implements View.OnClickListener
{
    /**
     * Assigned in onCreateView from whichever layout variant is inflated; onStart, aceptar and
     * onClick read them, so they must be set before the fragment starts.
     */
    private CheckBox checkModoTest;
    private CheckBox checkproofMode;
    private EditText textUsuario;
    private EditText textContrasena;
    /**
     * Edition number parsed from a cover path, with 0 meaning none was found. It is only written
     * while still 0, so a value found by an earlier verification in the same fragment instance is
     * kept.
     */
    private long edicionTest = 0;
    /**
     * Written by VerificarContrasena on its background thread and read in its onPostExecute.
     * That result decides whether the preferences are saved.
     */
    private boolean contrasenaCorrecta;

    @Override
    public View onCreateView (@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The two layouts use different view ids, but both branches wire the same fields, click
        // listener and checkbox listener.
        if(Configuracion.white_theme()){

            final View v = inflater.inflate(R.layout.layout_modo_test_white_theme, container, false);

            for (Integer id : Arrays.asList(R.id.boton_aceptar_white_theme, R.id.boton_cancelar_white_theme)) {
                v.findViewById(id).setOnClickListener(this);
            }

            checkModoTest = (CheckBox) v.findViewById(R.id.modo_test_white_theme);
            checkproofMode = (CheckBox) v.findViewById(R.id.proof_mode_white_theme);
            // The proof checkbox starts disabled; the listener below re-enables it whenever test
            // mode becomes checked.
            checkproofMode.setEnabled(false);
            textUsuario = (EditText) v.findViewById(R.id.text_usuario_white_theme);
            textContrasena = (EditText) v.findViewById(R.id.text_contrasena_white_theme);

            checkModoTest.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked == true){
                        checkproofMode.setEnabled(true);
                    } else {
                        checkproofMode.setEnabled(false);
                    }
                }
            });

            return v;
        } else {


            final View v = inflater.inflate(R.layout.layout_modo_test, container, false);

            for (Integer id : Arrays.asList(R.id.boton_aceptar, R.id.boton_cancelar)) {
                v.findViewById(id).setOnClickListener(this);
            }

            checkModoTest = (CheckBox) v.findViewById(R.id.modo_test);
            checkproofMode = (CheckBox) v.findViewById(R.id.proof_mode);
            checkproofMode.setEnabled(false);
            textUsuario = (EditText) v.findViewById(R.id.text_usuario);
            textContrasena = (EditText) v.findViewById(R.id.text_contrasena);
            checkModoTest.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked == true) {
                        checkproofMode.setEnabled(true);
                    } else {
                        checkproofMode.setEnabled(false);
                    }
                }
            });

            return v;
        }
    }

    @Override
    public void onStart() {
        // setChecked fires the listener when the state changes, so restoring a saved checked test
        // mode also re-enables the proof checkbox.
        checkModoTest.setChecked(Configuracion.getPreferenciaBoolean(R.string.pref_modo_test, false));
        checkproofMode.setChecked(Configuracion.getPreferenciaBoolean(R.string.pref_modo_test_proof_mode, false));
        textUsuario.setText(Configuracion.getPreferenciaString(R.string.pref_modo_test_usuario, ""));
        textContrasena.setText(Configuracion.getPreferenciaString(R.string.pref_modo_test_contrasena, ""));
        super.onStart();
    }

    public void aceptar() {
        Configuracion.setPreferenciaBoolean(R.string.pref_modo_test, checkModoTest.isChecked());
        // Proof mode is stored as true only when all three conditions hold; for example, test mode
        // off with proof still ticked stores false.
        boolean modoTestProofMode = checkModoTest.isChecked() && checkproofMode.isChecked() && checkproofMode.isEnabled();
        Configuracion.setPreferenciaBoolean(R.string.pref_modo_test_proof_mode, modoTestProofMode);
        Configuracion.setPreferenciaString(R.string.pref_modo_test_usuario, textUsuario.getText().toString());
        Configuracion.setPreferenciaString(R.string.pref_modo_test_contrasena, textContrasena.getText().toString());
        // Both save paths end here, closing the hosting activity.
        getActivity().finish();
    }

    public void cancelar() {
        getActivity().finish();
    }



    @Override
    public void onClick(View v)
    {
        // Spaces become "@" only in the values sent for verification, so "ana lopez" is sent as
        // "ana@lopez". aceptar stores the raw field text instead.
        String user = textUsuario.getText().toString().replace(" ","@");
        String psw = textContrasena.getText().toString().replace(" ","@");

        if (Configuracion.white_theme()) {

            if (v.getId() == R.id.boton_aceptar_white_theme){
                // Only both fields empty is rejected locally; if just one is empty, the request
                // still goes to the server.
                if(user.isEmpty() && psw.isEmpty() && checkModoTest.isChecked()) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.modo_test_user_pass_incorrecto), Toast.LENGTH_LONG).show();
                    return;
                }
                // Test on with a connection defers saving to VerificarContrasena.onPostExecute.
                // Test on without a connection only shows a toast, saves nothing and keeps the
                // screen open. Test off saves at once.
                if (Conectividad.tieneInternet() && checkModoTest.isChecked() == true ) {

                    VerificarContrasena verificarCont = new VerificarContrasena(user,psw);
                    verificarCont.execute();

                } else if (!Conectividad.tieneInternet() && checkModoTest.isChecked() == true) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.modo_test_sin_conexion), Toast.LENGTH_LONG).show();

                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.modo_test_desactivado), Toast.LENGTH_LONG).show();
                    // The test edition is cleared before stickers are refetched for the regular
                    // magazine id.
                    Configuracion.setEdicionTest(0);
                    recuperarStickers(Configuracion.getIdRevista());
                    aceptar();
                }
            }
            if (v.getId() == R.id.boton_cancelar_white_theme){
                cancelar();
            }



        } else {


            // Same three-way decision as the white-theme branch, keyed on the default layout's
            // button ids.
            if (v.getId() == R.id.boton_aceptar){
                if(user.isEmpty() && psw.isEmpty() && checkModoTest.isChecked()) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.modo_test_user_pass_incorrecto), Toast.LENGTH_LONG).show();
                    return;
                }
                if (Conectividad.tieneInternet() && checkModoTest.isChecked() == true ) {
                    VerificarContrasena verificarCont = new VerificarContrasena(user,psw);
                    verificarCont.execute();

                } else if (!Conectividad.tieneInternet() && checkModoTest.isChecked() == true) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.modo_test_sin_conexion), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.modo_test_desactivado), Toast.LENGTH_LONG).show();
                    Configuracion.setEdicionTest(0);
                    recuperarStickers(Configuracion.getIdRevista());
                    aceptar();
                }
            }
            if (v.getId() == R.id.boton_cancelar){
                cancelar();
            }

        }
    }

    /**
     * Takes the credentials through its constructor and ignores the execute arguments.
     * doInBackground returns the server's error code, or null if none came.
     */
    private class VerificarContrasena extends AsyncTask<String, String, String> {

        private String usuario, password;


        @SuppressWarnings("SameParameterValue")
        public VerificarContrasena(String user, String psw) {
            this.usuario = user;
            this.password = psw;
        }

        @Override
        protected String doInBackground(String... args) {

            String cod_error = null;
            // Reset first, so the result of an earlier run cannot carry over into this one.
            contrasenaCorrecta = false;

            // Obtengo el codigo de error en el caso de que el servidor no nos permita avanzar.
            InputStream entrada = null;
            try {

                // Both credentials are URL-encoded so characters such as "&" or "@" do not break
                // the query string; the test parameter is fixed at 1.
                String url = String.format(Configuracion.defaultLocale(), "https://services.revistas.example/xmlpaginas/get_portadas.php?edicion=%d&usuario=%s&password=%s&test=%d",
                        Configuracion.getIdRevista(), URLEncoder.encode(this.usuario, "UTF-8"), URLEncoder.encode(this.password, "UTF-8"), 1);

                URL portadas = new URL(url);

                XmlPullParserFactory fabrica = XmlPullParserFactory.newInstance();

                // Activar el soporte de espacios de nombre
                fabrica.setNamespaceAware(true);

                // Implementación del parser
                XmlPullParser parser = fabrica.newPullParser();

                // Especificar el flujo de entrada del XML
                entrada = portadas.openStream();
                parser.setInput(entrada, null);

                // Obtener el primer tipo de evento
                int tipoEvento = parser.getEventType();
                // Holds the name of the last start tag seen. It is not cleared at end tags, so
                // text events that come later are attributed to that tag.
                String tagActual = null;

                // Continuar el procesamiento mientras NO se llegue al fin del documento
                while (tipoEvento != XmlPullParser.END_DOCUMENT) {

                    switch (tipoEvento) {
                        case XmlPullParser.START_TAG:
                            // Obten el nombre de la etiqueta actual
                            tagActual = parser.getName();

                            // The edition is read from the cover path between its first character
                            // and the first "-". For "/1234-a.jpg", indexOf gives 5 and
                            // substring(1, 5) gives "1234".
                            if ("portada".equals(tagActual))
                            {
                                String ruta = parser.getAttributeValue(null, "ruta");

                                // Obtengo la edicion desde la ruta
                                if (ruta != null && ruta.length() > 0)
                                {
                                    int posicionGuionBajo = ruta.indexOf("-");
                                    // posicionGuionBajo > 0 rejects paths with no "-" (-1) or a
                                    // leading "-" (0); only the first qualifying cover sets the
                                    // value.
                                    if (edicionTest == 0 && posicionGuionBajo > 0)
                                    {
                                        String stringEdicion = ruta.substring(1, posicionGuionBajo);
                                        edicionTest = NumberUtils.aLong(stringEdicion);
                                    }
                                }
                            }
                            break;

                        // Any text before a codigo_error marks the password correct, and
                        // codigo_error text sets it back to false. Once cod_error is set, later
                        // text changes nothing, so the result is true only if some text arrived
                        // and no codigo_error text did.
                        case XmlPullParser.TEXT:
                            if ("codigo_error".equals(tagActual)) {
                                // Si el servidor devuelve un código de error, la contraseña no es válida
                                cod_error = parser.getText();
                                contrasenaCorrecta = false;
                                Configuracion.v("Modo test", "Usuario y/o Contraseña Incorrecto, error tipo: " + cod_error);
                            } else if (cod_error == null) {
                                contrasenaCorrecta = true;
                            }
                            break;
                    }
                    tipoEvento = parser.next();
                }

            } catch (XmlPullParserException | IOException e) {
                e.printStackTrace();
                // A reply cut short or malformed verifies nothing, whatever text came before.
                contrasenaCorrecta = false;
            } finally {
                IOUtils.closeQuietly(entrada);
            }


            // onPostExecute decides on contrasenaCorrecta, not on this returned code.
            return cod_error;
        }

        @Override
        protected void onPostExecute(String codErro) {

            // The user left the screen before the answer came: there is nothing to show it on.
            if (!isAdded()) {
                return;
            }

            if (contrasenaCorrecta) {

                // A positive edition becomes the active test edition and its stickers are fetched;
                // otherwise the test edition is reset to 0.
                if (edicionTest > 0) {
                    Configuracion.setEdicionTest(edicionTest);
                    // The edition toast and log line appear only in debuggable builds.
                    if (Configuracion.isDebuggable()) {
                        String msg = String.format("Edición Modo Test: %s", edicionTest);
                        Toast t = Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG);
                        t.setGravity(Gravity.CENTER, 0, 0);
                        t.show();

                        Configuracion.v(msg);
                    }

                    recuperarStickers(edicionTest);

                } else {
                    Configuracion.setEdicionTest(0);
                }

                aceptar();

                // finish() inside aceptar only schedules closing, so getActivity() still returns
                // the activity for this toast.
                Toast.makeText(getActivity(), getResources().getString(R.string.modo_test_activo), Toast.LENGTH_LONG).show();

            } else {

                Toast.makeText(getActivity(), getResources().getString(R.string.modo_test_user_pass_incorrecto), Toast.LENGTH_LONG).show();

            }

        }

    }

    /**
     * Starts the download and returns at once; the result is handled in
     * ObtenerGuardarStickers.onPostExecute.
     */
    private void recuperarStickers(long edicion) {

        // Always forced, so images already on storage are downloaded again.
        new ObtenerGuardarStickers(edicion, true).execute();

    }


    /**
     * As a static nested class it holds no reference to the fragment, so the stickers are still
     * stored in Configuracion if the fragment is gone.
     */
    private static class ObtenerGuardarStickers extends TaskObtenerStickers
    {

        ObtenerGuardarStickers(long id, boolean forzar) {
            super(id, forzar);
        }

        @Override
        protected void onPostExecute(List<Sticker> stickers)
        {
            // A null result leaves the previously stored stickers in place.
            if (stickers != null)
                Configuracion.setStickers(stickers);
        }
    }

}
