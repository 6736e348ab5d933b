package pl.qualanix.edumatrix;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
