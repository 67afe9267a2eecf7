package com.garlezo.app;

public final class R {
    public static final class anim {
        public static int button_click = 2130771992;
        public static int scale_down = 2130772013;
        public static int scale_up = 2130772014;

    }

    public static final class color {
        public static int accent = 2131034137;
        public static int battery_high = 2131034147;
        public static int battery_low = 2131034148;
        public static int battery_medium = 2131034149;
        public static int error = 2131034209;
        public static int last_scanned_flash = 2131034218;
        public static int primary = 2131034873;
        public static int sheep_cream = 2131034898;
        public static int text_hint = 2131034912;

    }

    public static final class dimen {
    }

    public static final class drawable {
        public static int antenna_pulse_animation = 2131165307;
        public static int ic_antenna_off = 2131165327;
        public static int ic_arrow_left = 2131165332;
        public static int ic_arrow_right = 2131165333;
        public static int scanner_button_disabled = 2131165432;
        public static int scanner_button_modern_loading = 2131165434;
        public static int scanner_button_modern_off = 2131165435;
        public static int scanner_button_modern_on = 2131165436;

    }

    public static final class id {
        public static int buttonAddLastScanned = 2131230818;
        public static int buttonAddManualHeader = 2131230819;
        public static int buttonBack = 2131230820;
        public static int buttonCancel = 2131230821;
        public static int buttonCreateList = 2131230822;
        public static int buttonDelete = 2131230823;
        public static int buttonDeleteList = 2131230824;
        public static int buttonExport = 2131230825;
        public static int buttonForgetGarlezo = 2131230826;
        public static int buttonLanguage = 2131230827;
        public static int buttonLayout = 2131230828;
        public static int buttonLists = 2131230829;
        public static int buttonRefresh = 2131230831;
        public static int buttonRenameDevice = 2131230832;
        public static int buttonSave = 2131230833;
        public static int buttonScanner = 2131230834;
        public static int buttonSettings = 2131230835;
        public static int contentLayout = 2131230863;
        public static int editTextComment = 2131230909;
        public static int editTextConsecutiveLoopRereadValue = 2131230910;
        public static int editTextCountryCode = 2131230911;
        public static int editTextDuration = 2131230912;
        public static int editTextIndicator = 2131230913;
        public static int editTextNumber = 2131230914;
        public static int editTextRetag = 2131230915;
        public static int editTextSearch = 2131230916;
        public static int editTextSleepDuration = 2131230917;
        public static int iconCommented = 2131230962;
        public static int layoutConnectedInfo = 2131230980;
        public static int layoutConsecutiveLoopReread = 2131230981;
        public static int layoutConsecutiveLoopRereadValue = 2131230982;
        public static int layoutDeviceName = 2131230983;
        public static int layoutDuration = 2131230984;
        public static int layoutEmptyChips = 2131230985;
        public static int layoutEmptyState = 2131230986;
        public static int layoutLoading = 2131230987;
        public static int layoutScanArea = 2131230988;
        public static int layoutScanning = 2131230989;
        public static int loadingLayout = 2131230998;
        public static int progressBar = 2131231112;
        public static int progressBarLoading = 2131231113;
        public static int recyclerViewChips = 2131231119;
        public static int recyclerViewDevices = 2131231120;
        public static int recyclerViewLists = 2131231121;
        public static int switchBeepEnabled = 2131231191;
        public static int switchConsecutiveLoopReread = 2131231192;
        public static int switchReadingMode = 2131231193;
        public static int textViewAppVersionValue = 2131231215;
        public static int textViewBatteryLevel = 2131231216;
        public static int textViewChipCode = 2131231217;
        public static int textViewChipCount = 2131231218;
        public static int textViewChipId = 2131231219;
        public static int textViewConnectedDevice = 2131231220;
        public static int textViewConnectionStatus = 2131231221;
        public static int textViewConsecutiveLoopRereadLabel = 2131231222;
        public static int textViewCountryCode = 2131231223;
        public static int textViewCreatedDate = 2131231224;
        public static int textViewDeviceAddress = 2131231225;
        public static int textViewDeviceName = 2131231226;
        public static int textViewDeviceNameValue = 2131231227;
        public static int textViewDisconnectIcon = 2131231228;
        public static int textViewDurationNote = 2131231229;
        public static int textViewFirmwareVersion = 2131231230;
        public static int textViewIndicator = 2131231231;
        public static int textViewLastData = 2131231232;
        public static int textViewLastModified = 2131231233;
        public static int textViewListName = 2131231234;
        public static int textViewLoadingMessage = 2131231235;
        public static int textViewModeBouton = 2131231236;
        public static int textViewModeContinue = 2131231237;
        public static int textViewNoDevices = 2131231238;
        public static int textViewNumber = 2131231239;
        public static int textViewPreview = 2131231240;
        public static int textViewRetag = 2131231241;
        public static int textViewScanDate = 2131231242;
        public static int textViewScanType = 2131231243;
        public static int textViewStats = 2131231244;
        public static int textViewTimestamp = 2131231245;

    }

    public static final class layout {
        public static int activity_device_selection = 2131427356;
        public static int activity_list = 2131427357;
        public static int activity_list_detail = 2131427358;
        public static int activity_main = 2131427359;
        public static int dialog_chip_detail = 2131427376;
        public static int dialog_manual_chip_entry = 2131427377;
        public static int dialog_settings = 2131427378;
        public static int item_chip_list = 2131427381;
        public static int item_device = 2131427382;
        public static int item_scanned_chip = 2131427383;

    }

    public static final class mipmap {
    }

    public static final class string {
        public static int app_version_format = 2131689502;
        public static int beep_apply_error = 2131689506;
        public static int ble_gate_bluetooth_off = 2131689509;
        public static int ble_gate_location_off = 2131689510;
        public static int ble_gate_open_settings = 2131689511;
        public static int ble_gate_permissions_denied = 2131689512;
        public static int ble_gate_permissions_settings = 2131689513;
        public static int ble_gate_retry = 2131689514;
        public static int ble_gate_title = 2131689515;
        public static int button_add = 2131689523;
        public static int button_cancel = 2131689526;
        public static int button_confirm = 2131689527;
        public static int button_create = 2131689528;
        public static int button_delete = 2131689529;
        public static int button_ok = 2131689532;
        public static int button_rename = 2131689533;
        public static int button_save = 2131689534;
        public static int button_save_file = 2131689535;
        public static int button_share = 2131689537;
        public static int chip_add_error = 2131689548;
        public static int chip_added_manually = 2131689549;
        public static int chip_already_exists = 2131689550;
        public static int chip_deleted = 2131689551;
        public static int chip_label = 2131689553;
        public static int chip_saved = 2131689554;
        public static int chip_scanned_at = 2131689555;
        public static int chip_source_manual = 2131689557;
        public static int chip_source_scan = 2131689558;
        public static int connection_status_connected = 2131689564;
        public static int connection_status_disconnected = 2131689565;
        public static int consecutive_loop_reread_apply_error = 2131689567;
        public static int consecutive_loop_reread_invalid = 2131689568;
        public static int consecutive_loop_reread_invalid_range = 2131689569;
        public static int consecutive_loop_reread_toggle_label = 2131689570;
        public static int create_list_dialog_message = 2131689576;
        public static int create_list_dialog_title = 2131689577;
        public static int csv_empty_list = 2131689579;
        public static int csv_export_error = 2131689580;
        public static int csv_save_error = 2131689581;
        public static int csv_saved = 2131689582;
        public static int delete_chip_dialog_message = 2131689584;
        public static int delete_chip_dialog_title = 2131689585;
        public static int delete_list_dialog_message = 2131689586;
        public static int delete_list_dialog_title = 2131689587;
        public static int deletion_error = 2131689588;
        public static int device_name_duplicate = 2131689590;
        public static int device_name_empty = 2131689591;
        public static int device_name_hint = 2131689592;
        public static int device_name_not_set = 2131689593;
        public static int device_name_prompt_message = 2131689594;
        public static int device_name_prompt_title = 2131689595;
        public static int device_name_title = 2131689597;
        public static int device_unknown_name = 2131689598;
        public static int disconnect_confirm = 2131689599;
        public static int disconnect_message = 2131689600;
        public static int disconnect_title = 2131689601;
        public static int empty_list_name = 2131689602;
        public static int export_list_dialog_message = 2131689607;
        public static int export_list_dialog_title = 2131689608;
        public static int general_error = 2131689614;
        public static int invalid_code = 2131689619;
        public static int last_scanned_added = 2131689626;
        public static int garlezo_not_connected = 2131689627;
        public static int garlezo_not_connected_for_scan = 2131689628;
        public static int list_created = 2131689629;
        public static int list_deleted = 2131689631;
        public static int list_name_hint = 2131689632;
        public static int list_not_found = 2131689633;
        public static int list_renamed = 2131689634;
        public static int list_stats_format = 2131689635;
        public static int loop_already_in_list = 2131689638;
        public static int loop_count_format = 2131689639;
        public static int modified_format = 2131689680;
        public static int na = 2131689744;
        public static int permissions_bluetooth_required = 2131689757;
        public static int raw_scan_log_copy = 2131689759;
        public static int raw_scan_log_empty = 2131689760;
        public static int raw_scan_log_title = 2131689761;
        public static int read_duration_apply_error = 2131689762;
        public static int read_duration_hint_text = 2131689764;
        public static int read_duration_invalid = 2131689765;
        public static int read_duration_invalid_range = 2131689766;
        public static int read_duration_read_error = 2131689769;
        public static int read_mode_apply_error = 2131689770;
        public static int read_mode_read_error = 2131689771;
        public static int rename_list_dialog_title = 2131689773;
        public static int scanner_error_start = 2131689777;
        public static int scanner_error_stop = 2131689778;
        public static int scanner_state_change_error = 2131689779;
        public static int scanner_state_corrected = 2131689780;
        public static int scanner_sync_message = 2131689781;
        public static int search_devices = 2131689783;
        public static int searching = 2131689786;
        public static int settings_apply_success = 2131689790;
        public static int settings_language = 2131689792;
        public static int simulated_suffix = 2131689798;
        public static int sleep_duration_apply_error = 2131689799;
        public static int sleep_duration_invalid = 2131689801;
        public static int sleep_duration_invalid_range = 2131689802;
        public static int sleep_duration_read_error = 2131689805;
        public static int turn_on_device = 2131689808;

    }

    public static final class style {
    }

    public static final class xml {
    }
}
