package ai.elbedor.app;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7f050035;

    public static int window_background = 0x7f05005c;

    private color() {}
  }

  public static final class drawable {
    public static int ic_arrow_back = 0x7f070057;

    public static int ic_building = 0x7f070058;

    public static int ic_camera = 0x7f07005f;

    public static int ic_check_circle = 0x7f070060;

    public static int ic_chevron_right = 0x7f070061;

    public static int ic_failure = 0x7f070062;

    public static int ic_history = 0x7f070063;

    public static int ic_launcher_monochrome = 0x7f070064;

    public static int ic_logout = 0x7f070065;

    public static int ic_person = 0x7f070066;

    public static int ic_progress_info = 0x7f070067;

    public static int ic_qr_code_scanner = 0x7f070068;

    public static int ic_router = 0x7f070069;

    public static int ic_settings = 0x7f07006a;

    public static int ic_verified = 0x7f07006b;

    public static int ic_videocam = 0x7f07006c;

    public static int ic_videocam_off = 0x7f07006d;

    public static int ic_visibility = 0x7f07006e;

    public static int ic_visibility_off = 0x7f07006f;

    public static int ic_warning = 0x7f070070;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_foreground = 0x7f0c0001;

    private mipmap() {}
  }

  public static final class string {
    public static int action_back = 0x7f0e001b;

    public static int action_cancel = 0x7f0e001c;

    public static int action_refresh = 0x7f0e001d;

    public static int action_retry = 0x7f0e001e;

    public static int app_name = 0x7f0e0022;

    public static int avatar_description = 0x7f0e0023;

    public static int camera_mode_audio = 0x7f0e002b;

    public static int camera_mode_battery_allow = 0x7f0e002c;

    public static int camera_mode_battery_later = 0x7f0e002d;

    public static int camera_mode_battery_text = 0x7f0e002e;

    public static int camera_mode_battery_text_coloros = 0x7f0e002f;

    public static int camera_mode_battery_title = 0x7f0e0030;

    public static int camera_mode_bitrate = 0x7f0e0031;

    public static int camera_mode_cellular_banner = 0x7f0e0032;

    public static int camera_mode_cellular_continue = 0x7f0e0033;

    public static int camera_mode_cellular_text = 0x7f0e0034;

    public static int camera_mode_cellular_title = 0x7f0e0035;

    public static int camera_mode_create = 0x7f0e0036;

    public static int camera_mode_deleted = 0x7f0e0037;

    public static int camera_mode_forbidden = 0x7f0e0038;

    public static int camera_mode_live = 0x7f0e0039;

    public static int camera_mode_loading = 0x7f0e003a;

    public static int camera_mode_logout_text = 0x7f0e003b;

    public static int camera_mode_logout_title = 0x7f0e003c;

    public static int camera_mode_name_hint = 0x7f0e003d;

    public static int camera_mode_no_places = 0x7f0e003e;

    public static int camera_mode_offline = 0x7f0e003f;

    public static int camera_mode_open_settings = 0x7f0e0040;

    public static int camera_mode_other_account = 0x7f0e0041;

    public static int camera_mode_permission_text = 0x7f0e0042;

    public static int camera_mode_permission_title = 0x7f0e0043;

    public static int camera_mode_places_header = 0x7f0e0044;

    public static int camera_mode_preview_unavailable = 0x7f0e0045;

    public static int camera_mode_settings_failed = 0x7f0e0046;

    public static int camera_mode_start = 0x7f0e0047;

    public static int camera_mode_status_connected = 0x7f0e0048;

    public static int camera_mode_status_connecting = 0x7f0e0049;

    public static int camera_mode_status_failure = 0x7f0e004a;

    public static int camera_mode_status_reconnecting = 0x7f0e004b;

    public static int camera_mode_stop = 0x7f0e004c;

    public static int camera_offline = 0x7f0e004d;

    public static int camera_online = 0x7f0e004e;

    public static int camera_status_unknown = 0x7f0e004f;

    public static int cameras_empty = 0x7f0e0050;

    public static int cameras_loading = 0x7f0e0051;

    public static int home_places_header = 0x7f0e0060;

    public static int home_places_loading = 0x7f0e0061;

    public static int home_router_footer = 0x7f0e0062;

    public static int home_router_setup = 0x7f0e0063;

    public static int home_settings_description = 0x7f0e0064;

    public static int home_user_failed = 0x7f0e0065;

    public static int home_user_loading = 0x7f0e0066;

    public static int link_failed = 0x7f0e0069;

    public static int link_no_browser = 0x7f0e006a;

    public static int live_archive = 0x7f0e006b;

    public static int live_archive_footer = 0x7f0e006c;

    public static int live_camera = 0x7f0e006d;

    public static int live_connect_failed = 0x7f0e006e;

    public static int live_connecting = 0x7f0e006f;

    public static int live_place = 0x7f0e0070;

    public static int live_reconnecting = 0x7f0e0071;

    public static int live_stalled = 0x7f0e0072;

    public static int live_status = 0x7f0e0073;

    public static int live_unavailable = 0x7f0e0074;

    public static int login_code_placeholder = 0x7f0e0075;

    public static int login_scan_qr = 0x7f0e0076;

    public static int login_submit = 0x7f0e0077;

    public static int login_subtitle = 0x7f0e0078;

    public static int login_title = 0x7f0e0079;

    public static int logo_description = 0x7f0e007a;

    public static int phone_camera_background_refused = 0x7f0e00bf;

    public static int phone_camera_channel_broadcast = 0x7f0e00c0;

    public static int phone_camera_channel_stopped = 0x7f0e00c1;

    public static int phone_camera_insecure_url = 0x7f0e00c2;

    public static int phone_camera_no_permission = 0x7f0e00c3;

    public static int phone_camera_notification_text = 0x7f0e00c4;

    public static int phone_camera_notification_title = 0x7f0e00c5;

    public static int phone_camera_stopped_title = 0x7f0e00c6;

    public static int phone_camera_unsupported = 0x7f0e00c7;

    public static int places_empty = 0x7f0e00c8;

    public static int qr_camera_rationale = 0x7f0e00c9;

    public static int qr_camera_unavailable_text = 0x7f0e00ca;

    public static int qr_camera_unavailable_title = 0x7f0e00cb;

    public static int qr_close = 0x7f0e00cc;

    public static int qr_foreign_code = 0x7f0e00cd;

    public static int qr_hint = 0x7f0e00ce;

    public static int qr_open_settings = 0x7f0e00cf;

    public static int qr_permission_denied_title = 0x7f0e00d0;

    public static int qr_settings_failed = 0x7f0e00d1;

    public static int qr_title = 0x7f0e00d2;

    public static int settings_done = 0x7f0e00d7;

    public static int settings_logout = 0x7f0e00d8;

    public static int settings_logout_action = 0x7f0e00d9;

    public static int settings_logout_confirm = 0x7f0e00da;

    public static int settings_title = 0x7f0e00db;

    public static int settings_version = 0x7f0e00dc;

    public static int setup_bind = 0x7f0e00dd;

    public static int setup_bind_footer = 0x7f0e00de;

    public static int setup_bind_header = 0x7f0e00df;

    public static int setup_bind_question = 0x7f0e00e0;

    public static int setup_binding = 0x7f0e00e1;

    public static int setup_bound_no_tunnel = 0x7f0e00e2;

    public static int setup_bound_with_tunnel = 0x7f0e00e3;

    public static int setup_cancel = 0x7f0e00e4;

    public static int setup_done = 0x7f0e00e5;

    public static int setup_footer = 0x7f0e00e6;

    public static int setup_header = 0x7f0e00e7;

    public static int setup_interface = 0x7f0e00e8;

    public static int setup_local_network_rationale = 0x7f0e00e9;

    public static int setup_login_hint = 0x7f0e00ea;

    public static int setup_no = 0x7f0e00eb;

    public static int setup_password_hide = 0x7f0e00ec;

    public static int setup_password_hint = 0x7f0e00ed;

    public static int setup_password_show = 0x7f0e00ee;

    public static int setup_place = 0x7f0e00ef;

    public static int setup_progress = 0x7f0e00f0;

    public static int setup_public_key = 0x7f0e00f1;

    public static int setup_router_fallback = 0x7f0e00f2;

    public static int setup_running = 0x7f0e00f3;

    public static int setup_saved_to_flash = 0x7f0e00f4;

    public static int setup_start = 0x7f0e00f5;

    public static int setup_start_over = 0x7f0e00f6;

    public static int setup_start_over_confirm = 0x7f0e00f7;

    public static int setup_start_over_confirm_text = 0x7f0e00f8;

    public static int setup_yes = 0x7f0e00f9;

    public static int tab_camera_mode = 0x7f0e0101;

    public static int tab_objects = 0x7f0e0102;

    private string() {}
  }

  public static final class style {
    public static int Theme_Elbedor = 0x7f0f010e;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f110000;

    public static int network_security_config = 0x7f110001;

    private xml() {}
  }
}
