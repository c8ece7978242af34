package com.telrofen.utils;

/**
 * Progress of a download: how many of its total resources are done, finished or failed.
 */
public class Progreso {
    private final long progreso;
    private final long total;

    public Progreso(long progreso, long total) {
        this.progreso = progreso;
        this.total = total;
    }

    public long getProgreso() {
        return progreso;
    }

    public long getTotal() {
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
