package io.github.weltaria.messagecenter;

/** Build-time constants for the app (versionName/versionCode). */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "io.github.weltaria.messagecenter";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.5.25";
    public static final int VERSION_CODE = 96;
}
