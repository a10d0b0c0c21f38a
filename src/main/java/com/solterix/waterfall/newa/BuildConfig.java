package com.solterix.waterfall.newa;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
