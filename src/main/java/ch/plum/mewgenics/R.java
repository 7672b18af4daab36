package ch.plum.mewgenics;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f010000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f020000;
        public static int btn_cancel = app_name + 1;
        public static int btn_clear_jit = app_name + 2;
        public static int btn_copy_log = app_name + 3;
        public static int btn_export_log = app_name + 4;
        public static int btn_export_save = app_name + 5;
        public static int btn_import_data = app_name + 6;
        public static int btn_import_save = app_name + 7;
        public static int btn_play = app_name + 8;
        public static int crash_hint_fatal = app_name + 9;
        public static int crash_hint_unexpected = app_name + 10;
        public static int dlg_export_title = app_name + 11;
        public static int dlg_import_title = app_name + 12;
        public static int hdr_diagnostics = app_name + 13;
        public static int hdr_render_res = app_name + 14;
        public static int hdr_saves = app_name + 15;
        public static int hdr_touch = app_name + 16;
        public static int help_footer = app_name + 17;
        public static int imp_bad_pe = app_name + 18;
        public static int imp_cancelled = app_name + 19;
        public static int imp_cannot_write = app_name + 20;
        public static int imp_done = app_name + 21;
        public static int imp_failed = app_name + 22;
        public static int imp_missing_files = app_name + 23;
        public static int imp_no_space = app_name + 24;
        public static int imp_wrong_build = app_name + 25;
        public static int res_full = app_name + 26;
        public static int res_low = app_name + 27;
        public static int res_perf = app_name + 28;
        public static int res_std = app_name + 29;
        public static int save_err_db = app_name + 30;
        public static int save_err_no_tables = app_name + 31;
        public static int save_err_not_sqlite = app_name + 32;
        public static int save_err_open = app_name + 33;
        public static int save_err_overwrite = app_name + 34;
        public static int save_err_write = app_name + 35;
        public static int save_export_failed = app_name + 36;
        public static int save_export_ok = app_name + 37;
        public static int save_import_failed = app_name + 38;
        public static int save_import_ok = app_name + 39;
        public static int save_slot_empty = app_name + 40;
        public static int save_slot_info = app_name + 41;
        public static int save_steamid_aligned = app_name + 42;
        public static int source_imported = app_name + 43;
        public static int source_plum_hub = app_name + 44;
        public static int status_copying = app_name + 45;
        public static int status_data_found = app_name + 46;
        public static int status_importing_slot = app_name + 47;
        public static int status_jit_cache_ready = app_name + 48;
        public static int status_jit_cleared = app_name + 49;
        public static int status_jit_first_run = app_name + 50;
        public static int status_log_copied = app_name + 51;
        public static int status_log_export_failed = app_name + 52;
        public static int status_log_exported = app_name + 53;
        public static int status_log_exporting = app_name + 54;
        public static int status_no_data = app_name + 55;
        public static int status_ready_suffix = app_name + 56;
        public static int status_slot_empty = app_name + 57;
        public static int status_speed = app_name + 58;
        public static int subtitle_aot = app_name + 59;
        public static int subtitle_lazy = app_name + 60;
        public static int touch_help = app_name + 61;
        public static int touch_pill_label = app_name + 62;
    }
}
