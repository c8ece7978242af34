/*
 * Declares five public int constants, fixed at compile time and reached through static access.
 */
package com.telrofen.utils;

public class ConstantesRevistas {

    public static final int SEVEN_DAYS = 517;
    public static final int DUCHE_EVENTOS = 2174;
    public static final int QUE_PASA = 1290;
    public static final int INFONOR_UNIVERSAL = 1382;
    public static final int MONITOREO_INFONOR = 202;

}
