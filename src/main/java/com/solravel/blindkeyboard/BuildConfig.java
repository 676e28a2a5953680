package com.solravel.blindkeyboard;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
