package ai.braritix.app;

public final class R {
  private R() {}

  public static final class layout {
    public static int activity_main = 0x7F070000;
    private layout() {}
  }

  public static final class id {
    public static int root = 0x7F05003C;
    public static int webview = 0x7F050050;
    public static int progress = 0x7F050038;
    public static int error = 0x7F05002B;
    public static int retry = 0x7F050039;
    private id() {}
  }

  public static final class string {
    public static int app_name = 0x7F090001;
    public static int load_failed = 0x7F09000C;
    public static int retry = 0x7F09000D;
    public static int download_started = 0x7F09000B;
    public static int download_saved = 0x7F09000A;
    public static int download_failed = 0x7F090009;
    public static int settings_title = 0x7F09001C;
    public static int settings_tts = 0x7F09001D;
    public static int settings_tts_pause_media = 0x7F090022;
    public static int settings_tts_pause_media_hint = 0x7F090023;
    public static int settings_tts_enabled = 0x7F09001E;
    public static int settings_tts_scope = 0x7F090027;
    public static int settings_tts_length = 0x7F090021;
    public static int settings_tts_rate = 0x7F090025;
    public static int settings_tts_system = 0x7F090028;
    public static int settings_tts_preview = 0x7F090024;
    public static int settings_tts_sample = 0x7F090026;
    public static int settings_tts_title = 0x7F090029;
    public static int settings_tts_foreground = 0x7F09001F;
    public static int settings_tts_hint = 0x7F090020;
    public static int settings_scope_all = 0x7F090015;
    public static int settings_scope_final = 0x7F090016;
    public static int settings_length_all = 0x7F09000F;
    public static int settings_length_chars = 0x7F090010;
    public static int settings_rate_slow = 0x7F090014;
    public static int settings_rate_normal = 0x7F090013;
    public static int settings_rate_fast = 0x7F090011;
    public static int settings_rate_faster = 0x7F090012;
    public static int settings_battery = 0x7F09000E;
    public static int settings_sync = 0x7F090019;
    public static int settings_sync_enabled = 0x7F09001A;
    public static int settings_status_off = 0x7F090018;
    public static int settings_status_no_account = 0x7F090017;
    public static int sync_idle = 0x7F09002E;
    public static int sync_running = 0x7F090032;
    public static int sync_connecting = 0x7F09002D;
    public static int sync_running_waiting = 0x7F090033;
    public static int sync_needs_login = 0x7F09002F;
    public static int sync_reply_channel = 0x7F090030;
    public static int sync_reply_public = 0x7F090031;
    public static int sync_stop = 0x7F090035;
    public static int sync_settings = 0x7F090034;
    public static int sync_channel = 0x7F09002C;
    public static int sync_active = 0x7F09002B;
    public static int settings_sync_hint = 0x7F09001B;
    private string() {}
  }

  public static final class color {
    public static int background = 0x7F020002;
    public static int text = 0x7F020008;
    public static int text_dim = 0x7F020009;
    public static int progress = 0x7F020007;
    private color() {}
  }

  public static final class style {
    public static int Theme_BrariTix = 0x7F0A000C;
    public static int Theme_BrariTix_Starting = 0x7F0A000D;
    private style() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7F040008;
    public static int ic_splash_icon = 0x7F040009;
    public static int ic_stat_sync = 0x7F04000A;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7F080000;
    public static int ic_launcher_round = 0x7F080001;
    private mipmap() {}
  }
}
