package ru.dorlemex.app;

public final class R {
  private R() {}

  public static final class string {
    public static int project_id = 2131427437;
    public static int gcm_defaultSenderId = 2131427362;
    public static int google_api_key = 2131427363;
    public static int google_app_id = 2131427364;
    public static int google_storage_bucket = 2131427366;
    public static int google_crash_reporting_api_key = 2131427365;

    private string() {}
  }

  public static final class drawable {
    public static int ic_menu = 2131099676;
    public static int ic_orders = 2131099677;
    public static int ic_profile = 2131099678;
    public static int papa_pizza = 2131099692;

    private drawable() {}
  }
}
