// Stand-in for the magazine publisher's server (HTTPS web services): that server can't be reached here.
package servidor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The publisher's server stand-in's answers, computed from its catalogue folder (read at each request, so edits show
 * at once) and the request. Tab-separated files, '#' lines are comments:
 * revistas.txt (id, name), ediciones.txt (id, magazine, periodo, modificado, title, section of each page, cajón of
 * each page, private pages), secciones.txt, parametros.txt (key, value), usuarios.txt (user, password, login|test),
 * avisos.txt, stickers.txt, ips_aviso.txt, documentos/&lt;id&gt;.xml (an edition's elements, articles, layers and
 * effects), rss.xml; and stubs/productos.txt for the subscriptions.
 */
class Catalogo {
    private final File carpeta;

    Catalogo(File carpeta) {
        this.carpeta = carpeta;
    }

    /** The parameters TaskObtenerParametros reads: one object with every key, values as strings. */
    String parametros(long revista, String base) throws IOException {
        String[] r = fila("revistas.txt", revista);
        if (r == null) {
            return "{\"id_edicion\":\"error\"}";
        }
        StringBuilder json = new StringBuilder("[{\"id_edicion\":\"").append(revista).append('"');
        for (String[] p : tabla("parametros.txt")) {
            String valor = p.length > 1 ? p[1] : "";
            if ("app_name".equals(p[0])) {
                valor = r[1];
            } else if ("url_imagenes".equals(p[0])) {
                valor = base + "/imagenes";
            }
            json.append(",\"").append(p[0]).append("\":\"").append(json(valor)).append('"');
        }
        return json.append("}]").toString();
    }

    /** The covers of a magazine; with test=1 only for a test user of usuarios.txt. */
    String portadas(long revista, boolean test, String usuario, String contrasena) throws IOException {
        if (fila("revistas.txt", revista) == null) {
            return error("respuesta", "Revista no encontrada", 2);
        }
        if (test && !usuarioValido(usuario, contrasena, "test")) {
            return error("respuesta", "Usuario o contraseña incorrectos", 1);
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<portadas>\n");
        int inicio = xml.length();
        // Newest first (ediciones.txt is oldest first): the automatic download takes the first as the newest.
        for (String[] e : tabla("ediciones.txt")) {
            if (Long.parseLong(e[1]) == revista) {
                xml.insert(inicio, new StringBuilder("<portada id=\"").append(e[0]).append("\" modificado=\"").append(e[3])
                        .append("\" periodo=\"").append(e[2]).append("\" producto=\"edicion_").append(e[0])
                        .append("\" productoAndroid=\"edicion_").append(e[0]).append("\" ruta=\"/").append(e[1])
                        .append('-').append(e[0]).append("\" titulo=\"").append(xml(e[4]))
                        .append("\" titulo_edicion_rack=\"").append(xml(e[4])).append("\"/>\n"));
            }
        }
        return xml.append("</portadas>\n").toString();
    }

    /**
     * The document of an edition: its pages (from ediciones.txt) and the elements, articles, layers and effects of
     * documentos/&lt;id&gt;.xml, in the order ParserDocumento needs, one top-level element a line (the extras without whitespace between tags).
     */
    String documento(long id, String base) throws IOException {
        String[] e = fila("ediciones.txt", id);
        if (e == null) {
            return error("documento", "Documento no encontrado", 3);
        }
        String carpetaEdicion = "/" + e[1] + "-" + e[0];
        String[] secciones = e[5].split(",");
        String[] cajones = e[6].split(",");
        List<String> privadas = Arrays.asList(e[7].split(","));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><documento test=\"0\">");
        xml.append("<id_documento>").append(id).append("</id_documento>\n<fecha_actualizacion>").append(e[3])
                .append("</fecha_actualizacion>\n<periodo>").append(e[2]).append("</periodo>\n<titulo_edicion_rack>")
                .append(xml(e[4])).append("</titulo_edicion_rack>\n<secciones>");
        for (String s : new java.util.LinkedHashSet<>(Arrays.asList(secciones))) {
            xml.append(seccion(s, base));
        }
        xml.append("</secciones>\n");
        for (int i = 0; i < secciones.length; i++) {
            int n = i + 1;
            xml.append("<pagina actualizacion=\"").append(e[3]).append("\"><id_pagina>").append(id * 100 + n)
                    .append("</id_pagina><path>").append(carpetaEdicion).append("/pagina_").append(n)
                    .append("</path><numero_pagina>").append(n).append("</numero_pagina><orientacion>V</orientacion>")
                    .append("<thumbnail>").append(carpetaEdicion).append("/miniatura_").append(n)
                    .append("</thumbnail><cajon>").append(cajones[i]).append("</cajon><privado>")
                    .append(privadas.contains(String.valueOf(n)) ? 1 : 0).append("</privado>")
                    .append(seccion(secciones[i], base)).append("</pagina>\n");
        }
        File extras = new File(carpeta, "documentos/" + id + ".xml");
        if (extras.exists()) {
            xml.append(leer(extras).replace("${base}", base).replaceAll(">\\s+<", "><").trim());
        }
        return xml.append("</documento>").toString();
    }

    private String seccion(String id, String base) throws IOException {
        String[] s = fila("secciones.txt", Long.parseLong(id));
        return "<seccion id=\"" + s[0] + "\" nombre=\"" + xml(s[1]) + "\" orden=\"" + s[2] + "\" tipo=\"" + s[3]
                + "\" url=\"" + (s.length > 4 ? xml(s[4].replace("${base}", base)) : "") + "\"/>";
    }

    /** The ad list of a magazine (magazine 0 in avisos.txt: every magazine). */
    String avisos(long revista) throws IOException {
        String[] campos = {"tipo", "dispositivo", "url", "alto", "ancho", "fecha_inicio", "fecha_fin", "secciones",
                "mostrar_a_suscriptor", "autohide", "link"};
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<avisos>\n");
        for (String[] a : tabla("avisos.txt")) {
            long r = Long.parseLong(a[1]);
            if (r == 0 || r == revista) {
                xml.append("<aviso id=\"").append(a[0]).append("\">");
                for (int i = 0; i < campos.length; i++) {
                    String valor = i + 2 < a.length && !"-".equals(a[i + 2]) ? a[i + 2] : "";
                    xml.append('<').append(campos[i]).append('>').append(xml(valor)).append("</").append(campos[i]).append('>');
                }
                xml.append("</aviso>\n");
            }
        }
        return xml.append("</avisos>\n").toString();
    }

    /** The magazines of the multirack: [{"edicion": id, "imagen_android": header image URL}]. */
    String multirack(String base) throws IOException {
        List<String> items = new ArrayList<>();
        for (String[] r : tabla("revistas.txt")) {
            items.add("{\"edicion\":" + r[0] + ",\"imagen_android\":\"" + base + "/imagenes/multirack/" + r[0] + ".png\"}");
        }
        return "[" + String.join(",", items) + "]";
    }

    /** The stickers: [{"id", "id_efecto" (TipoSticker code), "ubicacion" (UR|UL|DR|DL), "url"}]. */
    String stickers(long revista, String base) throws IOException {
        List<String> items = new ArrayList<>();
        if (fila("revistas.txt", revista) != null) {
            for (String[] s : tabla("stickers.txt")) {
                items.add("{\"id\":" + s[0] + ",\"id_efecto\":" + s[1] + ",\"ubicacion\":\"" + s[2] + "\",\"url\":\""
                        + base + "/imagenes/stickers/sticker_" + s[1] + ".png\"}");
            }
        }
        return "[" + String.join(",", items) + "]";
    }

    /** The subscriptions the store sells (type subs of stubs/productos.txt): [{"sku", "descripcion"}]. */
    String suscripciones(long revista) throws IOException {
        List<String> items = new ArrayList<>();
        if (fila("revistas.txt", revista) != null) {
            for (String[] p : tabla(new File(carpeta.getParentFile().getParentFile(), "productos.txt"))) {
                if ("subs".equals(p[1])) {
                    items.add("{\"sku\":\"" + json(p[0]) + "\",\"descripcion\":\"" + json(p[3]) + "\"}");
                }
            }
        }
        return "[" + String.join(",", items) + "]";
    }

    /** Sign-in: {"token": ...} for a login user of usuarios.txt, else {"error": ...}. */
    String login(String email, String contrasena) throws IOException {
        if (!usuarioValido(email, contrasena, "login")) {
            return "{\"error\":\"Usuario o contraseña incorrectos\"}";
        }
        String token = UUID.nameUUIDFromBytes((email + ":" + contrasena).getBytes(StandardCharsets.UTF_8)).toString();
        return "{\"token\":\"" + token + "\"}";
    }

    /** The licence server's answer to every code and subscription check: refused. */
    static String rechazo(String titulo, String mensaje) {
        return "{\"aceptado\":false,\"titulo\":\"" + json(titulo) + "\",\"mensaje\":\"" + json(mensaje) + "\"}";
    }

    /** The IP check: 1 (show the non-personalised ads notice) for the addresses of ips_aviso.txt, else 0. */
    String validaIp(String ip) throws IOException {
        for (String[] f : tabla("ips_aviso.txt")) {
            if (f[0].equals(ip)) {
                return "<respuesta>1</respuesta>";
            }
        }
        return "<respuesta>0</respuesta>";
    }

    /** Files: rss.xml, placeholder pictures under imagenes/ and generated media under media/; null if unknown. */
    byte[] archivo(String nombre) throws IOException {
        if (nombre.equals("rss.xml")) {
            return leer(new File(carpeta, "rss.xml")).getBytes(StandardCharsets.UTF_8);
        }
        Matcher m = Pattern.compile("imagenes/(\\d+)-(\\d+)(/([a-z]+)_(\\d+))?\\.(jpg|png)").matcher(nombre);
        if (m.matches()) {
            String[] e = fila("ediciones.txt", Long.parseLong(m.group(2)));
            if (e == null || !e[1].equals(m.group(1))) {
                return null;
            }
            int color = indice("ediciones.txt", e[0]);
            boolean miniatura = "miniatura".equals(m.group(4));
            String etiqueta = m.group(3) == null ? e[0] : m.group(5);
            return Medios.imagen(miniatura ? 75 : 300, miniatura ? 100 : 400, color, etiqueta, m.group(6));
        }
        m = Pattern.compile("imagenes/stickers/sticker_(\\d+)(_pt)?\\.png").matcher(nombre);
        if (m.matches()) {
            return Medios.imagen(m.group(2) == null ? 64 : 96, 64, -1, m.group(1), "png");
        }
        m = Pattern.compile("imagenes/multirack/(\\d+)(_tablet)?\\.png").matcher(nombre);
        if (m.matches() && fila("revistas.txt", Long.parseLong(m.group(1))) != null) {
            return Medios.imagen(m.group(2) == null ? 320 : 640, 80, indice("revistas.txt", m.group(1)), m.group(1), "png");
        }
        m = Pattern.compile("imagenes/rss/noticia_(\\d+)\\.jpg").matcher(nombre);
        if (m.matches()) {
            return Medios.imagen(120, 90, Integer.parseInt(m.group(1)), m.group(1), "jpg");
        }
        m = Pattern.compile("media/audio_(\\d+)\\.wav").matcher(nombre);
        if (m.matches()) {
            return Medios.audio(Integer.parseInt(m.group(1)));
        }
        m = Pattern.compile("media/video_(\\d+)\\.mp4").matcher(nombre);
        if (m.matches()) {
            return Medios.video(Integer.parseInt(m.group(1)));
        }
        m = Pattern.compile("media/web_(\\d+)\\.zip").matcher(nombre);
        if (m.matches()) {
            return Medios.web(Integer.parseInt(m.group(1)));
        }
        return null;
    }

    static String tipoDeArchivo(String nombre) {
        return nombre.endsWith(".png") ? "image/png" : nombre.endsWith(".jpg") ? "image/jpeg"
                : nombre.endsWith(".wav") ? "audio/wav" : nombre.endsWith(".mp4") ? "video/mp4"
                : nombre.endsWith(".zip") ? "application/zip" : "application/rss+xml; charset=UTF-8";
    }

    private boolean usuarioValido(String usuario, String contrasena, String tipo) throws IOException {
        for (String[] u : tabla("usuarios.txt")) {
            if (u[0].equals(usuario) && u[1].equals(contrasena) && u[2].equals(tipo)) {
                return true;
            }
        }
        return false;
    }

    private static String error(String raiz, String mensaje, int codigo) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + raiz + "><error>" + mensaje + "</error><codigo_error>"
                + codigo + "</codigo_error></" + raiz + ">\n";
    }

    private String[] fila(String archivo, long id) throws IOException {
        for (String[] f : tabla(archivo)) {
            if (f[0].equals(String.valueOf(id))) {
                return f;
            }
        }
        return null;
    }

    private int indice(String archivo, String id) throws IOException {
        List<String[]> filas = tabla(archivo);
        for (int i = 0; i < filas.size(); i++) {
            if (filas.get(i)[0].equals(id)) {
                return i;
            }
        }
        return 0;
    }

    private List<String[]> tabla(String archivo) throws IOException {
        return tabla(new File(carpeta, archivo));
    }

    private static List<String[]> tabla(File archivo) throws IOException {
        List<String[]> filas = new ArrayList<>();
        for (String linea : leer(archivo).split("\n")) {
            if (!linea.trim().isEmpty() && !linea.startsWith("#")) {
                filas.add(linea.split("\t"));
            }
        }
        return filas;
    }

    private static String leer(File archivo) throws IOException {
        return new String(Files.readAllBytes(archivo.toPath()), StandardCharsets.UTF_8);
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
