package fans.efika.app;

public final class R {
  private R() {}

  public static final class color {
    public static int efika_accent = 2130837508;
    public static int efika_bg = 2130837509;
    public static int efika_surface = 2130837510;

    private color() {}
  }

  public static final class drawable {
    public static int efika_home_widget_bg = 2130968577;
    public static int efika_home_widget_button_bg = 2130968578;
    public static int efika_home_widget_cover_bg = 2130968579;
    public static int efika_home_widget_eq_bar_bg = 2130968580;
    public static int efika_home_widget_eq_bg = 2130968581;
    public static int efika_home_widget_panel_bg = 2130968582;
    public static int efika_home_widget_play_active_bg = 2130968583;
    public static int efika_home_widget_play_bg = 2130968584;
    public static int efika_home_widget_reaction_bg = 2130968585;
    public static int efika_home_widget_room_bg = 2130968586;
    public static int efika_home_widget_spectrum_bg = 2130968587;
    public static int efika_home_widget_stop_active_bg = 2130968588;
    public static int ic_efika_notification = 2130968595;
    public static int ic_launcher_background = 2130968596;
    public static int ic_launcher_foreground = 2130968597;
    public static int ic_notify_next = 2130968598;
    public static int ic_notify_pause = 2130968599;
    public static int ic_notify_play = 2130968600;
    public static int ic_notify_previous = 2130968601;
    public static int ic_notify_stop = 2130968602;
    public static int pwa_maskable_512 = 2130968692;

    private drawable() {}
  }

  public static final class id {
    public static int efika_widget_cover_image = 2131034158;
    public static int efika_widget_cover_note = 2131034159;
    public static int efika_widget_dislike = 2131034160;
    public static int efika_widget_eq = 2131034161;
    public static int efika_widget_eq_band_next = 2131034162;
    public static int efika_widget_eq_band_prev = 2131034163;
    public static int efika_widget_eq_band_title = 2131034164;
    public static int efika_widget_eq_bar = 2131034165;
    public static int efika_widget_eq_close = 2131034166;
    public static int efika_widget_eq_gain_down = 2131034167;
    public static int efika_widget_eq_gain_up = 2131034168;
    public static int efika_widget_eq_panel = 2131034169;
    public static int efika_widget_eq_panel_title = 2131034170;
    public static int efika_widget_eq_preset = 2131034171;
    public static int efika_widget_eq_reset = 2131034172;
    public static int efika_widget_label = 2131034173;
    public static int efika_widget_like = 2131034174;
    public static int efika_widget_love = 2131034175;
    public static int efika_widget_main_content = 2131034176;
    public static int efika_widget_play = 2131034177;
    public static int efika_widget_positive_total = 2131034178;
    public static int efika_widget_room_next = 2131034179;
    public static int efika_widget_room_prev = 2131034180;
    public static int efika_widget_room_title = 2131034181;
    public static int efika_widget_root = 2131034182;
    public static int efika_widget_spectrum = 2131034183;
    public static int efika_widget_stop = 2131034184;
    public static int efika_widget_subtitle = 2131034185;
    public static int efika_widget_title = 2131034186;

    private id() {}
  }

  public static final class layout {
    public static int efika_home_widget = 2131165185;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131230720;
    public static int ic_launcher_background = 2131230721;
    public static int ic_launcher_foreground = 2131230722;
    public static int ic_launcher_round = 2131230723;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131361793;
    public static int efika_notification_channel_name = 2131361804;

    private string() {}
  }

  public static final class style {
    public static int Theme_Efika = 2131427338;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 2131558400;
    public static int data_extraction_rules = 2131558401;
    public static int efika_file_paths = 2131558402;
    public static int efika_home_widget_info = 2131558403;
    public static int network_security_config = 2131558404;

    private xml() {}
  }
}
