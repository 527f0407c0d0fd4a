package com.elvitor.connectiontrackerfree;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
