package com.telrofen.ui.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.telrofen.DispositivoPrueba;
import com.telrofen.datos.Database;
import com.telrofen.ui.pager.VistaDocumento;
import com.telrofen.utils.Callback;
import com.telrofen.utils.Progreso;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.robolectric.Shadows.shadowOf;

/**
 * The state the widgets' screens start from: the device of DispositivoPrueba (server stand-in, parameters, free
 * storage) and edition 1002 of widgets/documento_1002.xml stored through Database.documentoDeXML, as a download
 * leaves it.
 */
abstract class PruebaWidgets {

    static final long EDICION = 1002;

    @Before public void guardarEdicion() throws Exception {
        DispositivoPrueba.preparar();
        // The device's media decoder: every source plays for a second.
        ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        String xml = IOUtils.toString(getClass().getResourceAsStream("/widgets/documento_1002.xml"), StandardCharsets.UTF_8);
        Database.documentoDeXML(xml.replaceAll(">\\s+<", "><"));
    }

    @After public void terminarTareas() throws InterruptedException {
        DispositivoPrueba.esperarTareas();
    }

    /** Downloads the edition's pages and media, as the rack does before opening it. */
    static void descargarEdicion() throws Exception {
        final AtomicBoolean terminado = new AtomicBoolean();
        Database.documentoConId(EDICION).descargar(new Callback<Progreso>() {
            @Override public void callback(Progreso progreso) {
                terminado.compareAndSet(false, progreso.terminado());
            }
        });
        for (int i = 0; i < 50 && !terminado.get(); i++) {
            esperar(100);
        }
    }

    /** Runs the main looper while background work (downloads, AsyncTasks) finishes. */
    static void esperar(int ms) throws InterruptedException {
        for (int i = 0; i <= ms / 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(i < ms / 100 ? 100 : 0);
        }
    }

    /** Opens the reader on the cajón, as a notification does; in landscape it starts the cajón's effect. */
    static Intent lectorEnCajon(String cajon) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VistaDocumento.class)
                .putExtra("com.telrofen.DOCUMENTO_ID", EDICION).putExtra("com.telrofen.CAJON", cajon);
        VistaDocumento lector = Robolectric.buildActivity(VistaDocumento.class, intent).setup().get();
        esperar(300);
        return shadowOf(lector).getNextStartedActivity();
    }

    /** The first view of the class in the tree under v. */
    static <T extends View> T buscar(View v, Class<T> clase) {
        if (clase.isInstance(v)) {
            return clase.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = buscar(((ViewGroup) v).getChildAt(i), clase);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> abrir(Intent intent) throws Exception {
        Class<T> clase = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(clase, intent).setup();
    }
}
