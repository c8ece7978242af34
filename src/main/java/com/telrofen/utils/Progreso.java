package com.telrofen.utils;

/**
 * Progress of a download: how many of its total resources are done, finished or failed.
 */
public class Progreso {
    private final int progreso;
    private final int total;

    public Progreso(int progreso, int total) {
        this.progreso = progreso;
        this.total = total;
    }

    public int getProgreso() {
        return progreso;
    }

    public int getTotal() {
        return total;
    }

    /** Percentage done, from 0 to 100. Nothing to download counts as done. */
    public float getPorcentage() {
        return total > 0 ? 100f * progreso / total : 100f;
    }

    public boolean terminado() {
        return progreso >= total;
    }
}
