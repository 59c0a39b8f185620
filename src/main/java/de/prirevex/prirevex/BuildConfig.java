package de.prirevex.prirevex;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
