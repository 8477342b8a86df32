package com.dalromex.vcall;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
