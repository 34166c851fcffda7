package com.galrelix;

// Written by hand: no Gradle generates BuildConfig in this build.
public final class BuildConfig {
    public static final boolean HAS_VOIP_TYPE = true;
}
