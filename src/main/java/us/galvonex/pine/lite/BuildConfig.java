package us.galvonex.pine.lite;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
