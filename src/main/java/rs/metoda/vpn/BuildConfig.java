package rs.metoda.vpn;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "rs.metoda.vpn";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "sajt";
    public static final int VERSION_CODE = 5;
    public static final String VERSION_NAME = "1.4";
    /** Da li je in-app ažuriranje uključeno. */
    public static final boolean AZURIRANJE = true;
}
