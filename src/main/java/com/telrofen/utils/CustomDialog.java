/*
 * Shows an indeterminate, cancelable progress dialog and closes it after a set number of seconds,
 * with no work done in the background. onPreExecute builds and shows the dialog, and
 * onPostExecute, which runs on the UI thread, schedules the dismiss.
 */
package com.telrofen.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

public class CustomDialog extends AsyncTask<Void, Void, Void> {

    private Context activity;
    /**
     * Static field, so a newer dialog replaces the reference; each task's pending dismiss closes
     * its own dialog.
     */
    public static ProgressDialog progressDialog;
    private ProgressDialog dialogo;
    private String mensaje,titulo;
    private int duracion;

    public CustomDialog(Activity activity, String titulo, String mensaje, int duracionDialogo){
        this.activity = activity;
        this.titulo = titulo;
        this.mensaje = mensaje;
        this.duracion = duracionDialogo;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = dialogo = new ProgressDialog(activity);

        if(titulo != null){
            progressDialog.setTitle(titulo);
        }

        if(mensaje != null){
            progressDialog.setMessage(mensaje);

        }

        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }


    @Override
    protected Void doInBackground(Void... params) {return null;}

    @Override
    protected void onPostExecute(Void result) {

        // The Handler is created in onPostExecute, so it binds to the UI thread's looper and the
        // dismiss runs there.
        Handler handler = new Handler();

        // duracion is in seconds: 3 gives a 3000 ms delay, and 0 dismisses on the next pass of the
        // loop.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialogo.dismiss();
            }
        }, (this.duracion)*1000);

    }
}
