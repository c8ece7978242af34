package com.telrofen.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.telrofen.Configuracion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Sharing a page hands the target app a content URI of the provider that it can read.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingFileProviderTest {

    @Test
    public void compartirUnaPaginaDaUnaUriLegible() throws Exception {
        Activity actividad = conWhatsapp();
        File pagina = new File(actividad.getCacheDir(), "pagina_1.png");
        try (FileOutputStream salida = new FileOutputStream(pagina)) {
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, salida);
        }

        new Whatsapp(actividad, pagina.getPath(), 100301).Share();

        Intent enviado = shadowOf(actividad).getNextStartedActivity();
        Uri uri = enviado.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals(actividad.getPackageName() + ".sharing.provider", uri.getAuthority());
        File compartido = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                uri.getLastPathSegment());
        assertTrue(compartido.getName().endsWith("_100301.jpg"));
        try (InputStream entrada = actividad.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(compartido.toPath()), IOUtils.toByteArray(entrada));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void unaPaginaCompartidaAntesDeTenerSuImagenSeCompartePorCompletoDespues() throws Exception {
        Activity actividad = conWhatsapp();
        File pagina = new File(actividad.getCacheDir(), "pagina_2.png");
        // Shared before its image is downloaded: there is nothing to decode yet.
        new Whatsapp(actividad, pagina.getPath(), 100302).Share();
        shadowOf(actividad).getNextStartedActivity();
        try (FileOutputStream salida = new FileOutputStream(pagina)) {
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, salida);
        }

        new Whatsapp(actividad, pagina.getPath(), 100302).Share();

        Uri uri = shadowOf(actividad).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream entrada = actividad.getContentResolver().openInputStream(uri)) {
            assertEquals(40, BitmapFactory.decodeStream(entrada).getWidth());
        }
    }

    /** An activity of the app on a device with WhatsApp, and the sharing provider created. */
    private static Activity conWhatsapp() {
        // A new process: the support library's cache of FileProvider paths starts empty (an
        // earlier test of the run may have filled it with its own folders).
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        Activity actividad = Robolectric.buildActivity(Activity.class).setup().get();
        Configuracion.cargarConfiguracion(actividad);
        // As on a device, the public Pictures folder lies in the external storage.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        // The device creates the provider the manifest declares.
        ProviderInfo declarado = actividad.getPackageManager().resolveContentProvider(
                actividad.getPackageName() + ".sharing.provider", PackageManager.GET_META_DATA);
        Robolectric.buildContentProvider(SharingFileProvider.class).create(declarado);
        ResolveInfo whatsapp = new ResolveInfo();
        whatsapp.activityInfo = new ActivityInfo();
        whatsapp.activityInfo.packageName = "com.whatsapp";
        whatsapp.activityInfo.name = "com.whatsapp.ContactPicker";
        shadowOf(actividad.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("image/jpg"), whatsapp);
        return actividad;
    }
}
