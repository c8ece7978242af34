/*
 * Measures free space and chooses the storage medium for the app's folders. Three media are
 * handled: an app-private internal folder, <external storage>/Android/data/<package>, and the same
 * path on the first SD card found through environment variables. On API 23 and up, external
 * storage and the SD card count only when Configuracion reports the storage permission. Extending
 * Environment lets getDataDirectory and the other static getters be called unqualified. Folder
 * getters create their folder, one level deep, on each call where it is absent.
 */
package com.telrofen.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.telrofen.Configuracion;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class Almacenamiento extends Environment
{

    /**
     * Free internal space in whole MB, truncated: 4096-byte blocks times 128,000 free blocks is
     * 524,288,000 bytes, which gives 500.
     */
    public static long internoDisponible(){
        StatFs stat = new StatFs(getDataDirectory().getPath());
        long bytesDisponibles;
        // Before API 18 the int getters are widened to long before multiplying, so the product
        // cannot overflow int on partitions over 2 GB.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            bytesDisponibles = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        else
            bytesDisponibles = (long) stat.getBlockSize() * stat.getAvailableBlocks();
        return bytesDisponibles / (1024 * 1024);
    }

    /**
     * Same figure as internoDisponible, in bytes, without the MB division.
     */
    public static long internoDisponibleBytes(){
        StatFs stat = new StatFs(getDataDirectory().getPath());
        long bytesDisponibles;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            bytesDisponibles = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        else
            bytesDisponibles = (long) stat.getBlockSize() * stat.getAvailableBlocks();
        return bytesDisponibles;
    }

    /**
     * Free space of the primary external storage in whole MB, truncated as in internoDisponible.
     */
    public static long externoDisponible(){
        StatFs stat = new StatFs(getExternalStorageDirectory().getPath());
        long bytesDisponibles;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            bytesDisponibles = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        else
            bytesDisponibles = (long) stat.getBlockSize() * stat.getAvailableBlocks();
        return bytesDisponibles / (1024 * 1024);
    }

    /**
     * Bytes variant of externoDisponible.
     */
    public static long externoDisponibleBytes(){
        StatFs stat = new StatFs(getExternalStorageDirectory().getPath());
        long bytesDisponibles;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            bytesDisponibles = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        else
            bytesDisponibles = (long) stat.getBlockSize() * stat.getAvailableBlocks();
        return bytesDisponibles;
    }

    /**
     * Measures the first directory from directoriosSDCard; with none found, get(0) throws
     * IndexOutOfBoundsException, so callers check tieneMemoriaSDCard first, as tieneSuficiente
     * does.
     */
    public static long sdCardDisponible(){
            StatFs stat = new StatFs(directoriosSDCard().get(0).getPath());
            long bytesDisponibles;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                bytesDisponibles = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
            else
                bytesDisponibles = (long) stat.getBlockSize() * stat.getAvailableBlocks();
            return bytesDisponibles / (1024 * 1024);
    }

    /**
     * Bytes variant of sdCardDisponible, with the same need for at least one SD card directory.
     */
    public static long sdCardDisponibleBytes(){
        StatFs stat = new StatFs(directoriosSDCard().get(0).getPath());
        long bytesDisponibles;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            bytesDisponibles = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        else
            bytesDisponibles = (long) stat.getBlockSize() * stat.getAvailableBlocks();
        return bytesDisponibles;
    }

    /**
     * Threshold in MB, the unit of the *Disponible methods, not bytes.
     */
    public static long minimo(){
        return 200;
    }

    /**
     * Threshold in MB that tieneSuficiente compares against.
     */
    public static long recomendado(){
        return 500;
    }

    /**
     * Checks only the medium that new folders would go to, in the order SD card, external,
     * internal; once a medium is present, the media after it are never consulted. The test is
     * strict: exactly 500 MB free returns false.
     */
    public static boolean tieneSuficiente(){
        if(tieneMemoriaSDCard()){
            if(sdCardDisponible() > recomendado())
                return true;
        }else{
            if(tieneMemoriaExterna()){
                if(externoDisponible() > recomendado())
                    return true;
            }else{
                if(internoDisponible() > recomendado())
                    return true;
            }
        }
        return false;
    }

    /**
     * Requires the MEDIA_MOUNTED state; on API 23 and up it also requires the permission flag and
     * returns false without it, whatever the state.
     */
    public static boolean tieneMemoriaExterna(){
        boolean estado =  Environment.MEDIA_MOUNTED.equals(getExternalStorageState());

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Configuracion.isPermisoDeAlmacenamiento()){
           return estado;
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Configuracion.isPermisoDeAlmacenamiento()){
            return false;
        }
        return estado;
    }

    /**
     * A usable SD card means the folder from memoriaSDCard is readable, writable and a directory,
     * and is not the "empty" fallback that memoriaSDCard returns when no card is found. Each of
     * the four calls rebuilds the path and may create the folder. A NullPointerException on the
     * way gives false.
     */
    public static boolean tieneMemoriaSDCard(){

        try {
            boolean estado = memoriaSDCard().canRead()
                    && memoriaSDCard().canWrite()
                    && memoriaSDCard().isDirectory()
                    && !memoriaSDCard().getName().equals("empty");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Configuracion.isPermisoDeAlmacenamiento()){
                return estado;
            }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Configuracion.isPermisoDeAlmacenamiento()){
                return false;
            }
            return estado;
        }catch (NullPointerException e){
            e.getMessage();

        }
        return false;
    }

    /**
     * Context.getDir creates the private "pb88" folder when absent and returns it; every other
     * internal path here is built under it.
     */
    public static File memoriaInterna(){
        return Configuracion.appContext.getDir("pb88", Context.MODE_PRIVATE);
    }

    /**
     * Builds <external root>/Android/data/<package name>. mkdir creates only the last level, and
     * the path is returned even if it could not be created.
     */
    public static File memoriaExterna(){

        File path = new File(getExternalStorageDirectory().getAbsolutePath()
                .concat(File.separator).concat("Android").concat(File.separator)
                .concat("data").concat(File.separator).concat(Configuracion.packageName()));

        if(!path.exists()){
            path.mkdir();
        }
        return path;
    }

    /**
     * Same layout as memoriaExterna, on the first SD card directory. With no directory, or a null
     * along the way, it returns the relative path pb88/empty, whose name tieneMemoriaSDCard
     * rejects.
     */
    public static File memoriaSDCard(){

        List<File> paths = directoriosSDCard();

        try {
            File path = new File(paths.get(0).getAbsolutePath()
                    .concat(File.separator).concat("Android").concat(File.separator)
                    .concat("data").concat(File.separator).concat(Configuracion.packageName()));

            if(!path.exists()){
                path.mkdir();
            }

            return path;

        }catch (NullPointerException | IndexOutOfBoundsException e){
            e.getMessage();
            return new File("pb88","empty");
        }
    }

    /**
     * Reads candidate SD card roots from SECONDARY_STORAGE, or from EMULATED_STORAGE_TARGET when
     * the first is unset or empty. The value is split on colons, entries containing usb, Usb or
     * USB are dropped, and the rest are kept only when readable, a directory and not empty. For
     * example, /storage/sdcard1:/storage/usbdisk keeps at most /storage/sdcard1. With both
     * variables unset, split on null throws and the outer catch returns the empty list.
     */
    public static List<File> directoriosSDCard() {

        List<File> sdCards = new ArrayList<>();

        try {
            String sdCardFiles = System.getenv("SECONDARY_STORAGE");
            if (sdCardFiles == null || sdCardFiles.length() == 0) {
                sdCardFiles = System.getenv("EMULATED_STORAGE_TARGET");
            }

            //SD CARD
            String[] folders = sdCardFiles.split(":");

            for (String file : folders) {

                if (file.contains("usb") || file.contains("Usb") || file.contains("USB")) continue;
                try {
                    File auxFile = new File(file);
                    // listFiles returns null when the folder cannot be listed; the
                    // NullPointerException is caught below and the entry is skipped.
                    if (auxFile.canRead() && auxFile.isDirectory() && auxFile.listFiles().length > 0) {
                        sdCards.add(auxFile);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }catch (Exception e){
            e.getMessage();
        }

        return sdCards;
    }

    /**
     * Returns the folder for document N, e.g. 42. An existing "doc-42" in internal, then external,
     * storage wins, then an existing ".doc-42" in internal, external or SD card storage; otherwise
     * ".doc-42" is created on the preferred medium.
     */
    public static File pathDocumento(long idDocumento){

        String path = "doc-".concat(String.valueOf(idDocumento));

        File interna = FileUtils.getFile(memoriaInterna(), FilenameUtils.getName(path));
        if(!interna.exists()){
            File externa = FileUtils.getFile(memoriaExterna(), FilenameUtils.getName(path));
            if(!externa.exists()){

                path = ".doc-".concat(String.valueOf(idDocumento));
                File carpeta;

                // A ".doc-" folder made before on any medium is kept, so a medium that appears
                // later does not hide the stored document.
                for (File medio : new File[] {memoriaInterna(), memoriaExterna(), memoriaSDCard()}) {
                    if (new File(medio, path).exists()) {
                        return new File(medio, path);
                    }
                }

                // With the emulator debug flag set, new folders always go to internal storage.
                if(Almacenamiento.tieneMemoriaSDCard() && !Configuracion.debugEnEmulador()){
                    carpeta = new File(memoriaSDCard(), path);
                }else if(Almacenamiento.tieneMemoriaExterna() && !Configuracion.debugEnEmulador()){
                    carpeta = new File(memoriaExterna(), path);
                }else{
                    carpeta = new File(memoriaInterna(), path);
                }

                // mkdir is single-level, so the medium's base folder from the getter above must
                // already exist.
                if(!carpeta.exists()){
                    carpeta.mkdir();
                }
                return carpeta;
            }
            else{
                 return externa;
            }
        }
        else{
            return interna;
        }
    }

    /**
     * Looks for the ".doc-N" name only, on all three media, so a folder named only "doc-N" is not
     * seen here. The memoriaExterna and memoriaSDCard calls may create their base folders.
     */
    public static boolean existePathDocumento(long idDocumento) {
        String path =".doc-".concat(String.valueOf(idDocumento));
        File interna = FileUtils.getFile(memoriaInterna(), FilenameUtils.getName(path));
        File externa = FileUtils.getFile(memoriaExterna(), FilenameUtils.getName(path));
        File sd = FileUtils.getFile(memoriaSDCard(), FilenameUtils.getName(path));
        return interna.exists() || externa.exists() || sd.exists();
    }

    /**
     * Internal subfolders are created on each call when absent; the leading dot in the names of
     * the others hides them from ordinary directory listings.
     */
    public static File pathPortadas(){
        File portadas = new File(memoriaInterna(),"portadas");

        if(!portadas.exists()){
            portadas.mkdir();
        }

        return portadas;
    }

    public static File pathMultirack(){
        File multirack = new File(memoriaInterna(),".multirack");

        if(!multirack.exists()){
            multirack.mkdir();
        }

        return multirack;
    }

    public static File pathFiles(){
        File several = new File(memoriaInterna(),".several");

        if(!several.exists()) {
            several.mkdir();
        }

        return several;
    }

    public static File pathParametros(){
        File params = new File(memoriaInterna(),".params");

        if(!params.exists()) {
            params.mkdir();
        }

        return params;
    }

    /**
     * Lives under the internal pb88 folder, apart from Context.getCacheDir.
     */
    public static File pathCache(){
        File cache = new File(memoriaInterna(),".pathCache");

        if(!cache.exists())
            cache.mkdir();

        return cache;
    }

    /**
     * Deletes the files in the public Pictures folder whose names begin with the app name, passed
     * through caracteresEspeciales and with spaces removed. When listFiles returns null, for
     * example without read access, the NullPointerException in the loop is caught and logged as
     * nothing to delete.
     */
    public static void eliminarArchivosCompartir(){
        try {
            String prefijoArchivos = Configuracion.caracteresEspeciales(Configuracion.app_name());
            prefijoArchivos = prefijoArchivos.replace(" ","");

            File[] archivos = getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
            for (File archivo : archivos) {
                if(archivo.getName().startsWith(prefijoArchivos)){
                    Configuracion.v("Clear Cache "+archivo.getName());
                    archivo.delete();
                }
            }
        }catch (Exception e){
            Configuracion.v("Sin archivos compartidos a eliminar");
        }
    }

    /**
     * Recursively deletes the app's folder on the SD card, with everything under it, when the
     * folder exists and tieneMemoriaSDCard holds; failures are swallowed.
     */
    public static void eliminarPathSDCard(){
        try {
            if(memoriaSDCard().exists() && Almacenamiento.tieneMemoriaSDCard()){
                FileUtils.deleteDirectory(memoriaSDCard());
                Configuracion.v("Eliminacion de Directorio: "+memoriaSDCard().getAbsolutePath());
            }
        }catch (NullPointerException | IOException e){
            e.getMessage();
        }
    }
}
