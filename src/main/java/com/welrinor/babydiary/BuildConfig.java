package com.welrinor.babydiary;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
