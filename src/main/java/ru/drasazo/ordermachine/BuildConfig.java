package ru.drasazo.ordermachine;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ru.drasazo.ordermachine2";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "2.0.1";
    public static final int VERSION_CODE = 21;
    public static final boolean UNDO_DIALOG = true;
}
