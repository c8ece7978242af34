/*
 * Returns a content URI for a file under the authority "<package name>.sharing.provider";
 * FileProvider throws IllegalArgumentException for files outside its configured paths.
 */
package com.telrofen.social;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public class SharingFileProvider extends FileProvider {

    public static Uri uriParaArchivo(Activity context, File archivo) {
        String authority = context.getApplication().getPackageName() + ".sharing.provider";
        return FileProvider.getUriForFile(context, authority, archivo);
    }
}
