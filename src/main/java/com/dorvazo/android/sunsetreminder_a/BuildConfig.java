package com.dorvazo.android.sunsetreminder_a;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
