package org.calmeza.lab.ar;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
