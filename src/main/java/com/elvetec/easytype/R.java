package com.elvetec.easytype;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 2131099682;

    public static int purple_200 = 2131099736;

    public static int purple_500 = 2131099737;

    public static int purple_700 = 2131099738;

    public static int teal_200 = 2131099751;

    public static int teal_700 = 2131099752;

    public static int white = 2131099757;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2131230843;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;

    public static int ic_launcher_foreground = 2131558401;

    public static int ic_launcher_round = 2131558402;
  }

  public static final class string {
    private string() {}

    public static int accessibility_service_description = 2131623963;

    public static int accounts_cancel = 2131623964;

    public static int accounts_duration = 2131623965;

    public static int accounts_glossary = 2131623966;

    public static int accounts_last_sync = 2131623967;

    public static int accounts_local = 2131623968;

    public static int accounts_not_synced = 2131623969;

    public static int accounts_offline_detail = 2131623970;

    public static int accounts_recordings = 2131623971;

    public static int accounts_sign_in = 2131623972;

    public static int accounts_sign_in_failed = 2131623973;

    public static int accounts_sign_in_google = 2131623974;

    public static int accounts_sign_out_failed = 2131623975;

    public static int accounts_slices = 2131623976;

    public static int accounts_slices_failed = 2131623977;

    public static int accounts_statistics = 2131623978;

    public static int accounts_switch_account = 2131623979;

    public static int accounts_sync_now = 2131623980;

    public static int accounts_syncing = 2131623981;

    public static int alert_ok = 2131623982;

    public static int alert_open_settings = 2131623983;

    public static int app_name = 2131623987;

    public static int glossary_add_placeholder = 2131624031;

    public static int glossary_empty = 2131624032;

    public static int glossary_empty_hint = 2131624033;

    public static int notification_channel_desc = 2131624095;

    public static int notification_channel_name = 2131624096;

    public static int permission_done = 2131624097;

    public static int permission_step1 = 2131624098;

    public static int permission_step2 = 2131624099;

    public static int permission_step3 = 2131624100;

    public static int permission_title = 2131624101;

    public static int recordings_clear_all = 2131624104;

    public static int recordings_clear_confirm = 2131624105;

    public static int recordings_empty = 2131624106;

    public static int row_context_copied = 2131624107;

    public static int row_copy_context = 2131624108;

    public static int row_other_device = 2131624109;

    public static int row_regenerate = 2131624110;

    public static int row_retry = 2131624111;

    public static int settings_accessibility = 2131624114;

    public static int settings_api_test = 2131624115;

    public static int settings_asr_model = 2131624116;

    public static int settings_context_enhancement = 2131624117;

    public static int settings_context_hint = 2131624118;

    public static int settings_context_toggle = 2131624119;

    public static int settings_dashscope_key = 2131624120;

    public static int settings_debug_mode = 2131624121;

    public static int settings_deepseek_key = 2131624122;

    public static int settings_grant = 2131624123;

    public static int settings_lang_auto = 2131624124;

    public static int settings_lang_en = 2131624125;

    public static int settings_lang_zh = 2131624126;

    public static int settings_language = 2131624127;

    public static int settings_microphone = 2131624128;

    public static int settings_openai_key = 2131624129;

    public static int settings_overlay = 2131624130;

    public static int settings_overlay_toggle = 2131624131;

    public static int settings_permissions = 2131624132;

    public static int settings_post_model = 2131624133;

    public static int settings_post_prompt = 2131624134;

    public static int settings_reset_default = 2131624135;

    public static int settings_seconds_per_slice = 2131624136;

    public static int settings_slice_duration = 2131624137;

    public static int settings_test_all = 2131624138;

    public static int status_cancel = 2131624144;

    public static int status_chars = 2131624145;

    public static int status_copy = 2131624146;

    public static int status_done = 2131624147;

    public static int status_idle = 2131624148;

    public static int status_inject = 2131624149;

    public static int status_inject_to = 2131624150;

    public static int status_pause = 2131624151;

    public static int status_paused = 2131624152;

    public static int status_processing = 2131624153;

    public static int status_ready = 2131624154;

    public static int status_recording = 2131624155;

    public static int status_resume = 2131624156;

    public static int status_transcribing = 2131624157;

    public static int tab_accounts = 2131624160;

    public static int tab_debug = 2131624161;

    public static int tab_glossary = 2131624162;

    public static int tab_recordings = 2131624163;

    public static int tab_settings = 2131624164;
  }

  public static final class style {
    private style() {}

    public static int Theme_EasyType = 2131689742;
  }

  public static final class xml {
    private xml() {}

    public static int accessibility_service_config = 2131820544;

    public static int backup_rules = 2131820545;

    public static int data_extraction_rules = 2131820546;

    public static int file_paths = 2131820547;
  }
}
