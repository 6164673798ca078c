package com.selletra.android.main;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
