package com.fennotia.gogoonline;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
