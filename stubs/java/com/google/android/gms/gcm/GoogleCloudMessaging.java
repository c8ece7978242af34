// Stand-in for the Google Cloud Messaging client library (play-services-gcm): the device's messaging service is absent here.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Registers the app with a sender and tells the kind of a received message. The registration id is
 * made from the sender id and the app's package, so the same app and sender always get the same id.
 */
public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final String ACCION_RECIBIR = "com.google.android.c2dm.intent.RECEIVE";

    private static GoogleCloudMessaging instancia;
    private final Context contexto;

    private GoogleCloudMessaging(Context contexto) {
        this.contexto = contexto;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instancia == null) {
            instancia = new GoogleCloudMessaging(context);
        }
        return instancia;
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0 || TextUtils.isEmpty(senderIds[0])) {
            throw new IOException("INVALID_SENDER");
        }
        String origen = contexto.getPackageName() + ":" + TextUtils.join(",", senderIds);
        try {
            byte[] resumen = MessageDigest.getInstance("SHA-256").digest(origen.getBytes(StandardCharsets.UTF_8));
            return senderIds[0] + ":" + Base64.encodeToString(resumen, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * The type of a message delivered by the messaging service, or null for any other intent.
     */
    public String getMessageType(Intent intent) {
        if (!ACCION_RECIBIR.equals(intent.getAction())) {
            return null;
        }
        String tipo = intent.getStringExtra("message_type");
        return tipo != null ? tipo : MESSAGE_TYPE_MESSAGE;
    }
}
