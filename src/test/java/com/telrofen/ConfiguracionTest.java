/*
 * Checks that writing the server's parameter array to the parameters file and loading it with
 * TaskObtenerParametros.cargarParametros changes what Configuracion reports. It also checks that a
 * later error answer changes nothing. The static Parametros instance is cleared before and after
 * each test, so each one starts with nothing loaded.
 */
package com.telrofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telrofen.nativo.R;
import com.telrofen.utils.Almacenamiento;
import com.telrofen.web.TaskObtenerParametros;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Issue 4: the parameters file, loaded by TaskObtenerParametros.cargarParametros(), is what Configuracion answers.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfiguracionTest {

    @Before
    @After
    public void parametrosNuevos() {
        // Parametros is one per process and Robolectric keeps it between tests.
        ReflectionHelpers.setStaticField(Parametros.class, "parametros", null);
    }

    /** One element of the server's array: every key present, empty unless given. */
    private static JSONObject elemento(String... claveValor) throws Exception {
        // Every Parametros.tipo key is set to "" first, so elemento("app_name", "Revista Uno")
        // yields a full element that is empty except for app_name.
        JSONObject json = new JSONObject();
        for (Parametros.tipo tipo : Parametros.tipo.values()) {
            json.put(tipo.name(), "");
        }
        // Arguments are read as key and value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < claveValor.length; i += 2) {
            json.put(claveValor[i], claveValor[i + 1]);
        }
        return json;
    }

    private static void cargar(String texto) throws Exception {
        // The file goes to the same path and name the loader is given, taken from Almacenamiento
        // and the string resource, and is written as ISO-8859-1.
        File archivo = new File(Almacenamiento.pathParametros(), Configuracion.getString(R.string.archivo_parametros));
        FileUtils.writeStringToFile(archivo, texto, StandardCharsets.ISO_8859_1);
        TaskObtenerParametros.cargarParametros();
    }

    @Test
    public void elArchivoDeParametrosEsLoQueRespondeConfiguracion() throws Exception {
        // Before any file is loaded, Configuracion answers with no ads and the app name "Nativo".
        Configuracion.cargarConfiguracion(RuntimeEnvironment.getApplication());
        assertFalse(Configuracion.tienePublicidad());
        assertEquals("Nativo", Configuracion.app_name());

        JSONArray respuesta = new JSONArray()
                .put(elemento("id_edicion", "7001", "app_name", "Revista Uno", "usa_publicidad", "1",
                        "rack_theme_white", "1", "toolbar_con_info", "1", "rack_portadas_limite", "5",
                        "url_imagenes", "https://services.revistas.example/xmlpaginas/imagenes",
                        "racl_formato_fecha_new", "yyyy", "usa_comscore", "1"))
                // A later element overrides what it carries: each flag takes its value ("1" on, "0" or ""
                // off); "" and a non-number keep the earlier texts and numbers.
                .put(elemento("app_name", "Revista Dos", "usa_publicidad", "1", "rack_portadas_limite", "x",
                        "toolbar_con_info", "0", "usa_comscore", "0"));
        cargar(respuesta.toString());

        // Traced through the second element: usa_publicidad "1" keeps ads on, rack_theme_white ""
        // turns white off, toolbar_con_info "0" turns info off, and the limit "x" is no number, so
        // 5 stays.
        assertTrue(Configuracion.tienePublicidad());
        assertFalse(Configuracion.white_theme());
        assertFalse(Configuracion.mostrar_boton_toolbar_info());
        assertFalse(Configuracion.mostrar_boton_toolbar_ayuda());
        assertEquals(5, Configuracion.limite_portadas());
        // app_name is text, so the second element's non-empty value replaces the first's.
        assertEquals("Revista Dos", Configuracion.app_name());
        assertEquals("https://services.revistas.example/xmlpaginas/imagenes", Configuracion.getURLBaseImagenes());
        // The "yyyy" format comes from the first element and survives the second's "", so
        // 2024-03-01 prints as 2024.
        assertEquals("2024", Configuracion.formatoFechaRackNuevo().format(Configuracion.formatoFechaBD().parse("2024-03-01")));
        assertFalse(Configuracion.usaComscore());

        // The server's "no parameters" answer leaves everything as it was.
        cargar("{\"id_edicion\":\"error\"}");
        assertTrue(Configuracion.tienePublicidad());
        assertEquals("Revista Dos", Configuracion.app_name());
        assertEquals(5, Configuracion.limite_portadas());
        // id_edicion 7001 from the first load is unchanged, which shows the error object was not
        // applied.
        assertEquals(7001, Parametros.get().getId_edicion());
    }
}
