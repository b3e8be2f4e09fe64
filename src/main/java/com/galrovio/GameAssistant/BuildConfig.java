package com.galrovio.GameAssistant;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
