// Stand-in for the magazine publisher's server (HTTPS web services): that server can't be reached here.
package servidor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.jcodec.api.awt.AWTSequenceEncoder;

/**
 * The publisher's server stand-in's pictures and sounds, made on request: a plain placeholder picture (one solid
 * colour with a number drawn in blocks, no font needed), a short video of it, a short tone and a small web site.
 */
class Medios {
    /** Dark enough for white digits and apart from the ribbons (red, green, orange); -1: the stickers' yellow, black digits. */
    private static final int[] COLORES = {0x1565C0, 0x6A1B9A, 0x00838F, 0x5D4037, 0xAD1457, 0x283593};
    /** Digits 0-9 on a 3x5 grid, row by row. */
    private static final String[] DIGITOS = {"111101101101111", "010110010010111", "111001111100111",
            "111001111001111", "101101111001001", "111100111001111", "111100111101111", "111001001001001",
            "111101111101111", "111101111001111"};

    static byte[] imagen(int ancho, int alto, int color, String numero, String formato) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(dibujar(ancho, alto, color, numero, BufferedImage.TYPE_INT_RGB), formato, out);
        return out.toByteArray();
    }

    /** A one-second video (H.264 in MP4, 5 frames): the picture of n with a white bar growing along its foot. */
    static byte[] video(int n) throws IOException {
        File archivo = File.createTempFile("video", ".mp4");
        try {
            AWTSequenceEncoder codificador = AWTSequenceEncoder.createSequenceEncoder(archivo, 5);
            for (int cuadro = 1; cuadro <= 5; cuadro++) {
                BufferedImage imagen = dibujar(160, 120, n, String.valueOf(n), BufferedImage.TYPE_3BYTE_BGR);
                for (int y = 108; y < 116; y++) {
                    for (int x = 0; x < 32 * cuadro; x++) {
                        imagen.setRGB(x, y, 0xFFFFFF);
                    }
                }
                codificador.encodeImage(imagen);
            }
            codificador.finish();
            return Files.readAllBytes(archivo.toPath());
        } finally {
            archivo.delete();
        }
    }

    private static BufferedImage dibujar(int ancho, int alto, int color, String numero, int tipo) {
        BufferedImage imagen = new BufferedImage(ancho, alto, tipo);
        int fondo = color < 0 ? 0xFDD835 : COLORES[color % COLORES.length];
        int tinta = color < 0 ? 0x000000 : 0xFFFFFF;
        for (int y = 0; y < alto; y++) {
            for (int x = 0; x < ancho; x++) {
                imagen.setRGB(x, y, fondo);
            }
        }
        // Each digit is 3x5 blocks plus one block of space; the number fills at most half the picture.
        int bloque = Math.max(1, Math.min(ancho / 2 / (numero.length() * 4), alto / 2 / 5));
        int x0 = (ancho - (numero.length() * 4 - 1) * bloque) / 2;
        int y0 = (alto - 5 * bloque) / 2;
        for (int d = 0; d < numero.length(); d++) {
            String patron = DIGITOS[numero.charAt(d) - '0'];
            for (int i = 0; i < 15; i++) {
                if (patron.charAt(i) == '1') {
                    int bx = x0 + (d * 4 + i % 3) * bloque;
                    int by = y0 + (i / 3) * bloque;
                    for (int y = by; y < by + bloque; y++) {
                        for (int x = bx; x < bx + bloque; x++) {
                            imagen.setRGB(x, y, tinta);
                        }
                    }
                }
            }
        }
        return imagen;
    }

    /** A one-second tone (WAV, 8 kHz, 8-bit mono), its pitch rising with n. */
    static byte[] audio(int n) {
        int muestras = 8000;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        escribir(out, "RIFF");
        entero(out, 36 + muestras, 4);
        escribir(out, "WAVEfmt ");
        entero(out, 16, 4);
        entero(out, 1, 2);
        entero(out, 1, 2);
        entero(out, 8000, 4);
        entero(out, 8000, 4);
        entero(out, 1, 2);
        entero(out, 8, 2);
        escribir(out, "data");
        entero(out, muestras, 4);
        for (int i = 0; i < muestras; i++) {
            out.write((int) (128 + 100 * Math.sin(2 * Math.PI * 220 * (n + 1) * i / 8000.0)));
        }
        return out.toByteArray();
    }

    /** A small web site as an archive: index.html and its style sheet in css/, with no entries for folders, style first. */
    static byte[] web(int n) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("css/estilo.css"));
            zip.write("body { background: #00838F; color: white; }\n".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write(("<html><head><link rel=\"stylesheet\" href=\"css/estilo.css\"></head><body><h1>Web " + n
                    + "</h1></body></html>\n").getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    private static void escribir(ByteArrayOutputStream out, String s) {
        for (char c : s.toCharArray()) {
            out.write(c);
        }
    }

    private static void entero(ByteArrayOutputStream out, int valor, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((valor >> (8 * i)) & 0xFF);
        }
    }
}
