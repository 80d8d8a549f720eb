package com.renvavia.foreandroidapp;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
