package ir.bravolio.app;

/** Build settings; Maven builds release code, so WebView debugging stays off. */
public final class BuildConfig {
    public static final boolean DEBUG = false;

    private BuildConfig() {
    }
}
