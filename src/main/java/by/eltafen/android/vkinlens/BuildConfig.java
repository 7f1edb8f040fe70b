package by.eltafen.android.vkinlens;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
