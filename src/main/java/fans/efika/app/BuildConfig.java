package fans.efika.app;

public final class BuildConfig {
  public static final String APPLICATION_ID = "fans.efika.app";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 31;
  public static final String VERSION_NAME = "1.0.12-efika-0053";

  public static final String EFIKA_BASE_URL = "https://music-host.example/";
}
