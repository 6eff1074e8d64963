package com.hg.cleanplay;

/**
 * Automatic configuration constants for CleanPlay.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.hg.cleanplay";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.4.3";
    public static final int VERSION_CODE = 282;

    // CleanPlay specific module configuration
    public static final boolean LOG_VERBOSE = DEBUG;
}
