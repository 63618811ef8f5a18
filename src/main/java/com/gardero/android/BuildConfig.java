package com.gardero.android;

/**
 * Build-time constants for this application.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.gardero.android";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "0.2.4";  // |> App release string
    public static final int VERSION_CODE = 6;           // |> Numerical app version
}
