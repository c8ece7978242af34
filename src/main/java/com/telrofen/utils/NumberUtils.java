/*
 * Parsing that never throws: any failure, including null text, yields zero.
 */
package com.telrofen.utils;

import java.math.BigDecimal;

/**
 * Numbers read from the servers' XML. A null, empty or malformed text reads as 0.
 */
public class NumberUtils {

    public static long aLong(String texto) {
        try {
            // Surrounding spaces are trimmed first, so " 42 " reads as 42. A null text throws a
            // NullPointerException, which is caught here as a RuntimeException.
            return Long.parseLong(texto.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public static int aInt(String texto) {
        try {
            return Integer.parseInt(texto.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public static float aFloat(String texto) {
        try {
            return Float.parseFloat(texto.trim());
        } catch (RuntimeException e) {
            // Text such as "abc" raises NumberFormatException, which is a RuntimeException, so it
            // reads as 0.
            return 0;
        }
    }

    public static BigDecimal aBigDecimal(String texto) {
        try {
            // The scale of the text is kept, so "1.50" stays 1.50 rather than becoming 1.5.
            return new BigDecimal(texto.trim());
        } catch (RuntimeException e) {
            return BigDecimal.ZERO;
        }
    }
}
