package com.belritro.dyh;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
