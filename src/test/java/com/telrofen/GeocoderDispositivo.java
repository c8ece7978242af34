package com.telrofen;

import android.location.Address;
import android.location.Geocoder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the device's geocoding service, the device's part (registered in robolectric.properties): it looks an
 * address up in the table stubs/lugares.txt and answers at once; an address the table does not hold gives no match.
 * Robolectric's own geocoder never answers the synchronous lookup on SDK 35.
 */
@Implements(Geocoder.class)
public class GeocoderDispositivo {
    private static final String LUGARES = "stubs/lugares.txt";
    private static boolean presente = true;

    /** A device without a geocoding service, until the next test. */
    public static void ausente() {
        presente = false;
    }

    @Resetter
    public static void reset() {
        presente = true;
    }

    @Implementation
    protected static boolean isPresent() {
        return presente;
    }

    @Implementation
    protected List<Address> getFromLocationName(String direccion, int maximo) throws IOException {
        List<Address> encontradas = new ArrayList<>();
        for (String linea : FileUtils.readLines(new File(LUGARES), StandardCharsets.UTF_8)) {
            String[] lugar = linea.split("\t");
            if (!linea.startsWith("#") && lugar[0].equalsIgnoreCase(direccion.trim()) && encontradas.size() < maximo) {
                Address address = new Address(Locale.getDefault());
                address.setAddressLine(0, lugar[0]);
                address.setLatitude(Double.parseDouble(lugar[1]));
                address.setLongitude(Double.parseDouble(lugar[2]));
                encontradas.add(address);
            }
        }
        return encontradas;
    }
}
