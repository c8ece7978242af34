/*
 * A single lazily created instance holds all run-time settings, reachable through get(): strings,
 * on/off flags and numbers, each with a getter and setter. get() creates the instance on first use
 * under the class lock, so every caller shares one object. Getters and setters read and write
 * fields directly, with no checks and no locking. Readers such as Configuracion see the defaults
 * until a loader calls the setters, and see new values on their next read.
 */
package com.telrofen;

/**
 * The publisher's server parameters of this process. web/TaskObtenerParametros fills it from the
 * parameters file; the name of each tipo constant is both the JSON key of that file and the
 * preference key of the cache. Strings start empty, flags false and numbers 0.
 */
public class Parametros {

    /**
     * values() returns the constants in declaration order. Each name() is a key, so renaming a
     * constant stops older cached preferences and the file's key from matching it.
     */
    public enum tipo {
        id_edicion, dpi_imagen, app_name, url_imagenes,
        url_website, url_faq, url_politicas, mail_contacto,
        usa_solo_orientacion_vertical, usa_modelo_free, usa_modelo_freemium, usa_codigos,
        usa_suscripcion_externa, usa_acceso_sin_producto, rack_tiene_multirack, rack_portadas_limite,
        rack_formato_fecha, racl_formato_fecha_new, rack_portadas_tiene_fecha_limite, rack_portadas_fecha_limite,
        rack_mostrar_ayuda, rack_mostrar_contacto, rack_mostrar_faq, rack_mostrar_politicas,
        rack_theme_white, rack_usa_autodescargas, toolbar_secciones_por_contenido, toolbar_con_website,
        toolbar_con_info, toolbar_con_ayuda, toolbar_con_ediciones, toolbar_con_secciones,
        toolbar_con_compartir, toolbar_boton_a_la_izquierda, usa_publicidad, usa_calificar_aplicacion,
        calificar_boton_no_mostrar, calificar_en_cada_actualizacion, calificar_numero_ejecuciones, calificar_numero_dias,
        aceleracion_por_software, usa_google_analytics, google_analytics_ua, google_analytics_app_name,
        google_analytics_package_name, app_bloquear, app_bloqueo_estricto, app_bloqueo_version_code_nuevo,
        app_bloqueo_version_name_nuevo, app_bloqueo_titulo, app_bloqueo_mensaje, app_bloqueo_url_play_store,
        usa_comscore, comscore_customer_c2, comscore_publisher_secret
    }

    /**
     * Set on the first get() call and never replaced or cleared here, so it lasts for the whole
     * process.
     */
    private static Parametros parametros;

    /**
     * Numeric settings start at 0 until a setter assigns them.
     */
    private int id_edicion;
    private int dpi_imagen;
    /**
     * Strings start as "" so that readers can test length() without a null check;
     * Configuracion.app_name falls back to the resource name on "".
     */
    private String app_name = "";
    private String url_imagenes = "";
    private String url_website = "";
    private String url_faq = "";
    private String url_politicas = "";
    private String mail_contacto = "";
    /**
     * Flags start false, so every feature they switch is off until parameters are set.
     */
    private boolean usa_solo_orientacion_vertical;
    private boolean usa_modelo_free;
    private boolean usa_modelo_freemium;
    private boolean usa_codigos;
    private boolean usa_suscripcion_externa;
    private boolean usa_acceso_sin_producto;
    private boolean rack_tiene_multirack;
    /**
     * Read by Configuracion.limite_portadas; stays 0 until set.
     */
    private int rack_portadas_limite;
    /**
     * SimpleDateFormat pattern read by Configuracion.formatoFechaRack, which uses "MMMM yyyy"
     * while this is empty.
     */
    private String rack_formato_fecha = "";
    /**
     * Read by Configuracion.formatoFechaRackNuevo, which falls back to rack_formato_fecha while
     * this is empty.
     */
    private String rack_formato_fecha_new = "";
    private boolean rack_portadas_tiene_fecha_limite;
    /**
     * Kept as the raw string; nothing here parses it.
     */
    private String rack_portadas_fecha_limite = "";
    private boolean rack_mostrar_ayuda;
    private boolean rack_mostrar_contacto;
    private boolean rack_mostrar_faq;
    private boolean rack_mostrar_politicas;
    private boolean rack_theme_white;
    private boolean rack_usa_autodescargas;
    private boolean toolbar_secciones_por_contenido;
    private boolean toolbar_con_website;
    private boolean toolbar_con_info;
    private boolean toolbar_con_ayuda;
    private boolean toolbar_con_ediciones;
    private boolean toolbar_con_secciones;
    private boolean toolbar_con_compartir;
    private boolean toolbar_boton_a_la_izquierda;
    private boolean usa_publicidad;
    private boolean usa_calificar_aplicacion;
    private boolean calificar_boton_no_mostrar;
    private boolean calificar_en_cada_actualizacion;
    /**
     * Counts that stay 0 until a setter assigns them.
     */
    private int calificar_numero_ejecuciones;
    private int calificar_numero_dias;
    private boolean aceleracion_por_software;
    private boolean usa_google_analytics;
    private String google_analytics_ua = "";
    private String google_analytics_app_name = "";
    private String google_analytics_package_name = "";
    private boolean app_bloquear;
    private boolean app_bloqueo_estricto;
    /**
     * Numeric version code, compared as an int; 0 until set.
     */
    private int app_bloqueo_version_code_nuevo;
    private String app_bloqueo_version_name_nuevo = "";
    private String app_bloqueo_titulo = "";
    private String app_bloqueo_mensaje = "";
    private String app_bloqueo_url_play_store = "";
    /**
     * Camel-case names, unlike the other fields, and their getters follow that style.
     */
    private boolean usaComscore;
    private String comscoreCustomerC2 = "";
    private String comscorePublisherSecret = "";
    private boolean tieneParametros;

    /**
     * The lock on the class stops two threads that call first at the same moment from creating two
     * instances. Every later call also takes the lock before returning the same object.
     */
    public static synchronized Parametros get() {
        if (parametros == null) {
            parametros = new Parametros();
        }
        return parametros;
    }

    public int getId_edicion() {
        return id_edicion;
    }

    public void setId_edicion(int id_edicion) {
        this.id_edicion = id_edicion;
    }

    public int getDpi_imagen() {
        return dpi_imagen;
    }

    public void setDpi_imagen(int dpi_imagen) {
        this.dpi_imagen = dpi_imagen;
    }

    public String getApp_name() {
        return app_name;
    }

    public void setApp_name(String app_name) {
        // Stores the value as given; only the "" default is guaranteed non-null.
        this.app_name = app_name;
    }

    public String getUrl_imagenes() {
        return url_imagenes;
    }

    public void setUrl_imagenes(String url_imagenes) {
        this.url_imagenes = url_imagenes;
    }

    public String getUrl_website() {
        return url_website;
    }

    public void setUrl_website(String url_website) {
        this.url_website = url_website;
    }

    public String getUrl_faq() {
        return url_faq;
    }

    public void setUrl_faq(String url_faq) {
        this.url_faq = url_faq;
    }

    public String getUrl_politicas() {
        return url_politicas;
    }

    public void setUrl_politicas(String url_politicas) {
        this.url_politicas = url_politicas;
    }

    public String getMail_contacto() {
        return mail_contacto;
    }

    public void setMail_contacto(String mail_contacto) {
        this.mail_contacto = mail_contacto;
    }

    public boolean isUsa_solo_orientacion_vertical() {
        return usa_solo_orientacion_vertical;
    }

    public void setUsa_solo_orientacion_vertical(boolean usa_solo_orientacion_vertical) {
        this.usa_solo_orientacion_vertical = usa_solo_orientacion_vertical;
    }

    public boolean isUsa_modelo_free() {
        return usa_modelo_free;
    }

    public void setUsa_modelo_free(boolean usa_modelo_free) {
        this.usa_modelo_free = usa_modelo_free;
    }

    public boolean isUsa_modelo_freemium() {
        return usa_modelo_freemium;
    }

    public void setUsa_modelo_freemium(boolean usa_modelo_freemium) {
        this.usa_modelo_freemium = usa_modelo_freemium;
    }

    public boolean isUsa_codigos() {
        return usa_codigos;
    }

    public void setUsa_codigos(boolean usa_codigos) {
        this.usa_codigos = usa_codigos;
    }

    public boolean isUsa_suscripcion_externa() {
        return usa_suscripcion_externa;
    }

    public void setUsa_suscripcion_externa(boolean usa_suscripcion_externa) {
        this.usa_suscripcion_externa = usa_suscripcion_externa;
    }

    public boolean isUsa_acceso_sin_producto() {
        return usa_acceso_sin_producto;
    }

    public void setUsa_acceso_sin_producto(boolean usa_acceso_sin_producto) {
        this.usa_acceso_sin_producto = usa_acceso_sin_producto;
    }

    public boolean isRack_tiene_multirack() {
        return rack_tiene_multirack;
    }

    public void setRack_tiene_multirack(boolean rack_tiene_multirack) {
        this.rack_tiene_multirack = rack_tiene_multirack;
    }

    public int getRack_portadas_limite() {
        return rack_portadas_limite;
    }

    public void setRack_portadas_limite(int rack_portadas_limite) {
        // No range check: a negative value is stored as is.
        this.rack_portadas_limite = rack_portadas_limite;
    }

    public String getRack_formato_fecha() {
        return rack_formato_fecha;
    }

    public void setRack_formato_fecha(String rack_formato_fecha) {
        // Not validated here. An invalid pattern only fails when Configuracion.formatoFechaRack
        // builds its SimpleDateFormat, with IllegalArgumentException.
        this.rack_formato_fecha = rack_formato_fecha;
    }

    public String getRack_formato_fecha_new() {
        return rack_formato_fecha_new;
    }

    public void setRack_formato_fecha_new(String rack_formato_fecha_new) {
        // Empty means Configuracion.formatoFechaRackNuevo uses the older pattern instead.
        this.rack_formato_fecha_new = rack_formato_fecha_new;
    }

    public boolean isRack_portadas_tiene_fecha_limite() {
        return rack_portadas_tiene_fecha_limite;
    }

    public void setRack_portadas_tiene_fecha_limite(boolean rack_portadas_tiene_fecha_limite) {
        this.rack_portadas_tiene_fecha_limite = rack_portadas_tiene_fecha_limite;
    }

    public String getRack_portadas_fecha_limite() {
        return rack_portadas_fecha_limite;
    }

    public void setRack_portadas_fecha_limite(String rack_portadas_fecha_limite) {
        // Stored as the text it is given; its format is not checked here.
        this.rack_portadas_fecha_limite = rack_portadas_fecha_limite;
    }

    public boolean isRack_mostrar_ayuda() {
        return rack_mostrar_ayuda;
    }

    public void setRack_mostrar_ayuda(boolean rack_mostrar_ayuda) {
        this.rack_mostrar_ayuda = rack_mostrar_ayuda;
    }

    public boolean isRack_mostrar_contacto() {
        return rack_mostrar_contacto;
    }

    public void setRack_mostrar_contacto(boolean rack_mostrar_contacto) {
        this.rack_mostrar_contacto = rack_mostrar_contacto;
    }

    public boolean isRack_mostrar_faq() {
        return rack_mostrar_faq;
    }

    public void setRack_mostrar_faq(boolean rack_mostrar_faq) {
        this.rack_mostrar_faq = rack_mostrar_faq;
    }

    public boolean isRack_mostrar_politicas() {
        return rack_mostrar_politicas;
    }

    public void setRack_mostrar_politicas(boolean rack_mostrar_politicas) {
        this.rack_mostrar_politicas = rack_mostrar_politicas;
    }

    public boolean isRack_theme_white() {
        return rack_theme_white;
    }

    public void setRack_theme_white(boolean rack_theme_white) {
        this.rack_theme_white = rack_theme_white;
    }

    public boolean isRack_usa_autodescargas() {
        return rack_usa_autodescargas;
    }

    public void setRack_usa_autodescargas(boolean rack_usa_autodescargas) {
        this.rack_usa_autodescargas = rack_usa_autodescargas;
    }

    public boolean isToolbar_secciones_por_contenido() {
        return toolbar_secciones_por_contenido;
    }

    public void setToolbar_secciones_por_contenido(boolean toolbar_secciones_por_contenido) {
        this.toolbar_secciones_por_contenido = toolbar_secciones_por_contenido;
    }

    public boolean isToolbar_con_website() {
        return toolbar_con_website;
    }

    public void setToolbar_con_website(boolean toolbar_con_website) {
        this.toolbar_con_website = toolbar_con_website;
    }

    public boolean isToolbar_con_info() {
        return toolbar_con_info;
    }

    public void setToolbar_con_info(boolean toolbar_con_info) {
        this.toolbar_con_info = toolbar_con_info;
    }

    public boolean isToolbar_con_ayuda() {
        return toolbar_con_ayuda;
    }

    public void setToolbar_con_ayuda(boolean toolbar_con_ayuda) {
        this.toolbar_con_ayuda = toolbar_con_ayuda;
    }

    public boolean isToolbar_con_ediciones() {
        return toolbar_con_ediciones;
    }

    public void setToolbar_con_ediciones(boolean toolbar_con_ediciones) {
        this.toolbar_con_ediciones = toolbar_con_ediciones;
    }

    public boolean isToolbar_con_secciones() {
        return toolbar_con_secciones;
    }

    public void setToolbar_con_secciones(boolean toolbar_con_secciones) {
        this.toolbar_con_secciones = toolbar_con_secciones;
    }

    public boolean isToolbar_con_compartir() {
        return toolbar_con_compartir;
    }

    public void setToolbar_con_compartir(boolean toolbar_con_compartir) {
        this.toolbar_con_compartir = toolbar_con_compartir;
    }

    public boolean isToolbar_boton_a_la_izquierda() {
        return toolbar_boton_a_la_izquierda;
    }

    public void setToolbar_boton_a_la_izquierda(boolean toolbar_boton_a_la_izquierda) {
        this.toolbar_boton_a_la_izquierda = toolbar_boton_a_la_izquierda;
    }

    public boolean isUsa_publicidad() {
        return usa_publicidad;
    }

    public void setUsa_publicidad(boolean usa_publicidad) {
        this.usa_publicidad = usa_publicidad;
    }

    public boolean isUsa_calificar_aplicacion() {
        return usa_calificar_aplicacion;
    }

    public void setUsa_calificar_aplicacion(boolean usa_calificar_aplicacion) {
        this.usa_calificar_aplicacion = usa_calificar_aplicacion;
    }

    public boolean isCalificar_boton_no_mostrar() {
        return calificar_boton_no_mostrar;
    }

    public void setCalificar_boton_no_mostrar(boolean calificar_boton_no_mostrar) {
        this.calificar_boton_no_mostrar = calificar_boton_no_mostrar;
    }

    public boolean isCalificar_en_cada_actualizacion() {
        return calificar_en_cada_actualizacion;
    }

    public void setCalificar_en_cada_actualizacion(boolean calificar_en_cada_actualizacion) {
        this.calificar_en_cada_actualizacion = calificar_en_cada_actualizacion;
    }

    public int getCalificar_numero_ejecuciones() {
        return calificar_numero_ejecuciones;
    }

    public void setCalificar_numero_ejecuciones(int calificar_numero_ejecuciones) {
        // Stored without checks; negative values are kept.
        this.calificar_numero_ejecuciones = calificar_numero_ejecuciones;
    }

    public int getCalificar_numero_dias() {
        return calificar_numero_dias;
    }

    public void setCalificar_numero_dias(int calificar_numero_dias) {
        this.calificar_numero_dias = calificar_numero_dias;
    }

    public boolean isAceleracion_por_software() {
        return aceleracion_por_software;
    }

    public void setAceleracion_por_software(boolean aceleracion_por_software) {
        this.aceleracion_por_software = aceleracion_por_software;
    }

    public boolean isUsa_google_analytics() {
        return usa_google_analytics;
    }

    public void setUsa_google_analytics(boolean usa_google_analytics) {
        this.usa_google_analytics = usa_google_analytics;
    }

    public String getGoogle_analytics_ua() {
        return google_analytics_ua;
    }

    public void setGoogle_analytics_ua(String google_analytics_ua) {
        this.google_analytics_ua = google_analytics_ua;
    }

    public String getGoogle_analytics_app_name() {
        return google_analytics_app_name;
    }

    public void setGoogle_analytics_app_name(String google_analytics_app_name) {
        this.google_analytics_app_name = google_analytics_app_name;
    }

    public String getGoogle_analytics_package_name() {
        return google_analytics_package_name;
    }

    public void setGoogle_analytics_package_name(String google_analytics_package_name) {
        this.google_analytics_package_name = google_analytics_package_name;
    }

    public boolean isApp_bloquear() {
        return app_bloquear;
    }

    public void setApp_bloquear(boolean app_bloquear) {
        this.app_bloquear = app_bloquear;
    }

    public boolean isApp_bloqueo_estricto() {
        return app_bloqueo_estricto;
    }

    public void setApp_bloqueo_estricto(boolean app_bloqueo_estricto) {
        this.app_bloqueo_estricto = app_bloqueo_estricto;
    }

    public int getApp_bloqueo_version_code_nuevo() {
        return app_bloqueo_version_code_nuevo;
    }

    public void setApp_bloqueo_version_code_nuevo(int app_bloqueo_version_code_nuevo) {
        // Stored as given, with no comparison to the installed version here.
        this.app_bloqueo_version_code_nuevo = app_bloqueo_version_code_nuevo;
    }

    public String getApp_bloqueo_version_name_nuevo() {
        return app_bloqueo_version_name_nuevo;
    }

    public void setApp_bloqueo_version_name_nuevo(String app_bloqueo_version_name_nuevo) {
        this.app_bloqueo_version_name_nuevo = app_bloqueo_version_name_nuevo;
    }

    public String getApp_bloqueo_titulo() {
        return app_bloqueo_titulo;
    }

    public void setApp_bloqueo_titulo(String app_bloqueo_titulo) {
        this.app_bloqueo_titulo = app_bloqueo_titulo;
    }

    public String getApp_bloqueo_mensaje() {
        return app_bloqueo_mensaje;
    }

    public void setApp_bloqueo_mensaje(String app_bloqueo_mensaje) {
        this.app_bloqueo_mensaje = app_bloqueo_mensaje;
    }

    public String getApp_bloqueo_url_play_store() {
        return app_bloqueo_url_play_store;
    }

    public void setApp_bloqueo_url_play_store(String app_bloqueo_url_play_store) {
        this.app_bloqueo_url_play_store = app_bloqueo_url_play_store;
    }

    public boolean isUsaComscore() {
        return usaComscore;
    }

    public void setUsaComscore(boolean usaComscore) {
        this.usaComscore = usaComscore;
    }

    public String getComscoreCustomerC2() {
        return comscoreCustomerC2;
    }

    public void setComscoreCustomerC2(String comscoreCustomerC2) {
        // Stored as given; the "" default is kept until this is called.
        this.comscoreCustomerC2 = comscoreCustomerC2;
    }

    public String getComscorePublisherSecret() {
        return comscorePublisherSecret;
    }

    public void setComscorePublisherSecret(String comscorePublisherSecret) {
        this.comscorePublisherSecret = comscorePublisherSecret;
    }

    public void setTieneParametros(boolean tieneParametros) {
        // Written only through this setter.
        this.tieneParametros = tieneParametros;
    }
}
