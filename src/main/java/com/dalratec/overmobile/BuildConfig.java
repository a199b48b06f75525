package com.dalratec.overmobile;

public final class BuildConfig {
    public static final boolean CONTROLLER_ONLY = false;
    public static final String APPLICATION_ID = "com.dalratec.overmobile";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String HOUSE_ORIGIN = "https://origin.example";
    public static final int VERSION_CODE = 13;
    public static final String VERSION_NAME = "1.0.12";
}
