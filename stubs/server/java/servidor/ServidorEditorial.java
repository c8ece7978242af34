// Stand-in for the magazine publisher's server (HTTPS web services): that server can't be reached here.
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the publisher's server (the magazine's web services, its sign-in service and its licence server).
 * HTTPS on stub.ip port 443 for the two host names the app names (services.revistas.example and
 * www.services.example), with the self-signed certificate that tools/stub-settings.sh makes. Every answer is
 * computed from the catalogue folder (stubs/server/catalogo, see Catalogo) and the request. Device registrations, IP
 * checks and notification clicks are appended to target/stub-registro.log.
 * Started alone with: mvn -B -q test-compile exec:java@servidor [-Dstub.ip=127.0.0.2]
 */
public class ServidorEditorial implements HttpHandler {
    public static final String CATALOGO = "stubs/server/catalogo";
    public static final String ALMACEN = "target/stub-keystore.p12";
    public static final String REGISTRO = "target/stub-registro.log";
    private static final char[] CLAVE_ALMACEN = "changeit".toCharArray();

    private final Catalogo catalogo;
    private final File registro;

    ServidorEditorial(Catalogo catalogo, File registro) {
        this.catalogo = catalogo;
        this.registro = registro;
    }

    public static void main(String[] args) throws Exception {
        String ip = args.length > 0 ? args[0] : "127.0.0.1";
        iniciar(ip);
        System.out.println("Servidor de la editorial en https://" + ip + ":443/xmlpaginas/ (catálogo " + CATALOGO + ")");
    }

    /** Starts the server on ip:443 and returns it running. */
    public static HttpsServer iniciar(String ip) throws IOException, GeneralSecurityException {
        HttpsServer servidor = HttpsServer.create(new InetSocketAddress(ip, 443), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(contextoSSL()));
        servidor.createContext("/", new ServidorEditorial(new Catalogo(new File(CATALOGO)), new File(REGISTRO)));
        servidor.setExecutor(Executors.newFixedThreadPool(4));
        servidor.start();
        return servidor;
    }

    private static SSLContext contextoSSL() throws IOException, GeneralSecurityException {
        KeyStore almacen = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ALMACEN)) {
            almacen.load(in, CLAVE_ALMACEN);
        }
        // The JDK's own TLS, whatever providers the JVM (Robolectric) put first.
        KeyManagerFactory claves = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        claves.init(almacen, CLAVE_ALMACEN);
        SSLContext contexto = SSLContext.getInstance("TLS", "SunJSSE");
        contexto.init(claves.getKeyManagers(), null, null);
        return contexto;
    }

    @Override
    public void handle(HttpExchange intercambio) throws IOException {
        try {
            atender(intercambio);
        } catch (RuntimeException e) {
            e.printStackTrace();
            responder(intercambio, 500, "text/plain", "Error".getBytes(StandardCharsets.UTF_8));
        } finally {
            intercambio.close();
        }
    }

    private void atender(HttpExchange intercambio) throws IOException {
        String ruta = intercambio.getRequestURI().getPath().replaceAll("/+", "/");
        String consulta = intercambio.getRequestURI().getRawQuery();
        Map<String, String> p = parametros(consulta);
        String cuerpo = leer(intercambio.getRequestBody());
        p.putAll(parametros(cuerpo));
        String host = intercambio.getRequestHeaders().getFirst("Host");
        String base = "https://" + (host == null ? "services.revistas.example" : host.replaceAll(":443$", "")) + "/xmlpaginas";
        if (!ruta.startsWith("/xmlpaginas/")) {
            responder(intercambio, 404, "text/plain", "No encontrado".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String nombre = ruta.substring("/xmlpaginas/".length());
        long edicion = numero(p.get("edicion"));
        switch (nombre) {
            case "get_parametros.php":
                texto(intercambio, "application/json", catalogo.parametros(edicion, base));
                return;
            case "get_portadas.php":
                texto(intercambio, "text/xml", catalogo.portadas(edicion, "1".equals(p.get("test")), p.get("usuario"), p.get("password")));
                return;
            case "get_documento.php":
            case "get_documento_simple.php":
                texto(intercambio, "text/xml", catalogo.documento(numero(p.get("id")), base));
                return;
            case "get_avisos.php":
                texto(intercambio, "text/xml", catalogo.avisos(edicion));
                return;
            case "get_multirack.php":
                texto(intercambio, "application/json", catalogo.multirack(base));
                return;
            case "get_stickers.php":
                texto(intercambio, "application/json", catalogo.stickers(edicion, base));
                return;
            case "get_suscripciones.php":
                texto(intercambio, "application/json", catalogo.suscripciones(edicion));
                return;
            case "login.php":
                texto(intercambio, "application/json", catalogo.login(p.get("email"), p.get("password")));
                return;
            case "verificar_suscripcion.php":
                texto(intercambio, "application/json", Catalogo.rechazo("Suscripción", "Usuario o contraseña sin suscripción vigente"));
                return;
            case "verificar_codigo.php":
                texto(intercambio, "application/json", Catalogo.rechazo("Código", "Código no válido"));
                return;
            case "registro_dispositivo.php":
            case "clicks_notificacion.php":
                anotar(nombre + " " + consulta);
                texto(intercambio, "text/plain", "OK");
                return;
            case "api_get_valida_ip.php":
                anotar(nombre + " " + consulta);
                texto(intercambio, "text/xml", catalogo.validaIp(p.get("ip")));
                return;
            default:
                byte[] archivo = catalogo.archivo(nombre);
                if (archivo == null) {
                    responder(intercambio, 404, "text/plain", "No encontrado".getBytes(StandardCharsets.UTF_8));
                } else {
                    responder(intercambio, 200, Catalogo.tipoDeArchivo(nombre), archivo);
                }
        }
    }

    private synchronized void anotar(String linea) throws IOException {
        registro.getParentFile().mkdirs();
        try (Writer w = new OutputStreamWriter(new java.io.FileOutputStream(registro, true), StandardCharsets.UTF_8)) {
            w.write(new Date() + " " + linea + "\n");
        }
    }

    private static void texto(HttpExchange intercambio, String tipo, String texto) throws IOException {
        responder(intercambio, 200, tipo + "; charset=UTF-8", texto.getBytes(StandardCharsets.UTF_8));
    }

    private static void responder(HttpExchange intercambio, int codigo, String tipo, byte[] datos) throws IOException {
        intercambio.getResponseHeaders().set("Content-Type", tipo);
        // Edits to the catalogue show at once (the app installs an HTTP cache).
        intercambio.getResponseHeaders().set("Cache-Control", "no-store");
        intercambio.sendResponseHeaders(codigo, datos.length == 0 ? -1 : datos.length);
        try (OutputStream out = intercambio.getResponseBody()) {
            out.write(datos);
        }
    }

    private static String leer(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream datos = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) {
            datos.write(b, 0, n);
        }
        return new String(datos.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parametros(String consulta) throws IOException {
        Map<String, String> p = new HashMap<>();
        if (consulta == null || consulta.isEmpty()) {
            return p;
        }
        for (String par : consulta.split("&")) {
            int i = par.indexOf('=');
            if (i > 0) {
                p.put(URLDecoder.decode(par.substring(0, i), "UTF-8"), URLDecoder.decode(par.substring(i + 1), "UTF-8"));
            }
        }
        return p;
    }

    private static long numero(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
