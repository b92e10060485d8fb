package com.lanmevex.holoclock;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
