package com.rarepebble.dietdiary;

public final class R {
    private R() {
    }

    public static final class array {
        private array() {
        }

        public static int changelog = 0x7f030000;
        public static int feedback_dialog_options = 0x7f030001;
        public static int pref_totals_tap_option_names = 0x7f030002;
        public static int pref_totals_tap_option_values = 0x7f030003;
        public static int pref_widget_style_names = 0x7f030004;
        public static int pref_widget_style_values = 0x7f030005;
        public static int share_formats = 0x7f030006;
        public static int share_reports = 0x7f030007;
    }

    public static final class attr {
        private attr() {
        }

        public static int calculatorBackspace = 0x7f04004f;
        public static int calculatorExit = 0x7f040050;
        public static int click_remove_id = 0x7f040059;
        public static int collapsed_height = 0x7f04005e;
        public static int drag_enabled = 0x7f04008c;
        public static int drag_handle_id = 0x7f04008d;
        public static int drag_scroll_start = 0x7f04008e;
        public static int drag_start_mode = 0x7f04008f;
        public static int drop_animation_duration = 0x7f04009b;
        public static int fling_handle_id = 0x7f0400b1;
        public static int float_alpha = 0x7f0400b2;
        public static int float_background_color = 0x7f0400b3;
        public static int isDark = 0x7f0400d2;
        public static int lightText = 0x7f0400e2;
        public static int loadingOverlayBackground = 0x7f0400f3;
        public static int loadingOverlayBackgroundOpaque = 0x7f0400f4;
        public static int max_drag_scroll_speed = 0x7f0400fa;
        public static int navDrawerBackground = 0x7f0400ff;
        public static int remove_animation_duration = 0x7f04012c;
        public static int remove_enabled = 0x7f04012d;
        public static int remove_mode = 0x7f04012e;
        public static int slide_shuffle_speed = 0x7f040145;
        public static int sort_enabled = 0x7f040146;
        public static int toolbarPopupTheme = 0x7f040187;
        public static int track_drag_sort = 0x7f04018f;
        public static int use_default_controller = 0x7f040193;
    }

    public static final class color {
        private color() {
        }

        public static int bar_bad = 0x7f060021;
        public static int bar_bad_background = 0x7f060022;
        public static int bar_good = 0x7f060023;
        public static int bar_good_background = 0x7f060024;
        public static int bar_no_target = 0x7f060025;
        public static int black = 0x7f060026;
        public static int dark_accent = 0x7f06003c;
        public static int dark_primary = 0x7f06003d;
        public static int dark_primary_dark = 0x7f06003e;
        public static int dark_window_background = 0x7f06003f;
        public static int dark_window_overlay = 0x7f060040;
        public static int graph_column_highlight = 0x7f06004a;
        @SuppressWarnings("unused")
        public static int green400 = 0x7f06004c;
        public static int green500 = 0x7f06004d;
        public static int green700 = 0x7f06004e;
        public static int green900 = 0x7f06004f;
        public static int green950 = 0x7f060050;
        public static int grey = 0x7f060051;
        public static int grey800 = 0x7f060052;
        public static int grey850 = 0x7f060053;
        public static int grey900 = 0x7f060054;
        public static int item_drag_background = 0x7f060057;
        public static int item_selection_background = 0x7f060058;
        public static int light_accent = 0x7f060059;
        public static int light_primary = 0x7f06005a;
        public static int light_primary_dark = 0x7f06005b;
        public static int loadingOverlayDarkTheme = 0x7f06005c;
        public static int loadingOverlayDarkThemeOpaque = 0x7f06005d;
        public static int loadingOverlayLightTheme = 0x7f06005e;
        public static int loadingOverlayLightThemeOpaque = 0x7f06005f;
        public static int orange500 = 0x7f06006f;
        public static int red500 = 0x7f060079;
        public static int red800 = 0x7f06007a;
        public static int search_hit_highlight = 0x7f06007d;
        public static int snackbarGrey = 0x7f060082;
        public static int snackbar_close_colour = 0x7f060083;
        public static int translucent_grey = 0x7f06008c;
        public static int transparent = 0x7f06008d;
        public static int warning_text = 0x7f06008e;
        public static int white = 0x7f06008f;
        public static int widget_background = 0x7f060090;
        public static int widget_green = 0x7f060091;
        public static int widget_red = 0x7f060092;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int activity_horizontal_margin = 0x7f070051;
        public static int activity_vertical_margin = 0x7f070052;
        public static int calculator_button_size = 0x7f070053;
        public static int calculator_large_text_size = 0x7f070054;
        public static int drag_handle_width = 0x7f07005e;
        public static int floating_action_button_diameter = 0x7f070062;
        public static int floating_action_button_elevation = 0x7f070063;
        public static int floating_action_button_margin = 0x7f070064;
        public static int form_field_spacing = 0x7f070065;
        public static int grid_height = 0x7f070066;
        public static int list_item_height = 0x7f070072;
        public static int list_item_height_large = 0x7f070073;
        public static int list_side_padding = 0x7f070074;
        public static int nav_drawer_item_height = 0x7f070076;
        public static int nav_drawer_separator_margin = 0x7f070077;
        public static int nav_drawer_side_padding = 0x7f070078;
        public static int nav_drawer_text_inset = 0x7f070079;
        public static int padding_large = 0x7f070089;
        public static int padding_medium = 0x7f07008a;
        public static int padding_small = 0x7f07008b;
        public static int preference_item_height = 0x7f07008e;
        public static int widget_preview_height = 0x7f0700a2;
        public static int widget_preview_margin = 0x7f0700a3;
        public static int widget_preview_size = 0x7f0700a4;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int drawer_shadow = 0x7f08006b;
        public static int ic_access_time_grey600_24dp = 0x7f08006e;
        public static int ic_add_grey600_24dp = 0x7f08006f;
        public static int ic_add_white_24dp = 0x7f080070;
        public static int ic_attach_money_grey600_24dp = 0x7f080072;
        public static int ic_backspace_black_24dp = 0x7f080073;
        public static int ic_backspace_white_24dp = 0x7f080074;
        public static int ic_check_white_24dp = 0x7f08007b;
        public static int ic_clear_grey600_24dp = 0x7f08007c;
        public static int ic_close_white_24dp = 0x7f08007d;
        public static int ic_combine_selection = 0x7f08007e;
        public static int ic_create_white_24dp = 0x7f08007f;
        public static int ic_delete_white_24dp = 0x7f080080;
        public static int ic_divide_gray600_24dp = 0x7f080081;
        public static int ic_drag_handle = 0x7f080082;
        public static int ic_equalizer_grey600_24dp = 0x7f080083;
        public static int ic_info_grey600_24dp = 0x7f080084;
        public static int ic_launcher = 0x7f080085;
        public static int ic_remaining = 0x7f080086;
        public static int ic_remaining_inverse = 0x7f080087;
        public static int ic_scc = 0x7f080088;
        public static int ic_search_grey600_36dp = 0x7f080089;
        public static int ic_search_white_24dp = 0x7f08008a;
        public static int ic_settings_grey600_24dp = 0x7f08008b;
        public static int ic_share_grey600_24dp = 0x7f08008c;
        public static int ic_share_white_24dp = 0x7f08008d;
        public static int ic_shortcut = 0x7f08008e;
        public static int ic_skip_next_grey600_24dp = 0x7f08008f;
        public static int ic_skip_previous_grey600_24dp = 0x7f080090;
        public static int ic_sort_white_24dp = 0x7f080091;
        public static int ic_statistics_grey = 0x7f080092;
        public static int ic_today_grey600_24dp = 0x7f080093;
        public static int ic_total = 0x7f080094;
        public static int ic_total_inverse = 0x7f080095;
        public static int ic_undelete_white_24dp = 0x7f080096;
        public static int ic_up_pointer = 0x7f080097;
        public static int list_selector = 0x7f080098;
        public static int widget_preview = 0x7f0800ab;
    }

    public static final class id {
        private id() {
        }

        public static int LinearLayout1 = 0x7f090003;
        public static int RelativeLayout1 = 0x7f090005;
        public static int actionbarDoneText = 0x7f09003b;
        public static int actionbar_delete = 0x7f09003c;
        public static int actionbar_discard = 0x7f09003d;
        public static int actionbar_done = 0x7f09003e;
        public static int addFieldButton = 0x7f090042;
        public static int averageType = 0x7f09004c;
        public static int barRow30 = 0x7f09004d;
        public static int barRow365 = 0x7f09004e;
        public static int barRow7 = 0x7f09004f;
        public static int barRowAll = 0x7f090050;
        public static int bestDaysOnTarget = 0x7f090052;
        public static int buttonTable = 0x7f090056;
        public static int calculateButton = 0x7f090057;
        public static int calculatorAdd = 0x7f090058;
        public static int calculatorBackspace = 0x7f090059;
        public static int calculatorDivide = 0x7f09005a;
        public static int calculatorEquals = 0x7f09005b;
        public static int calculatorMultiply = 0x7f09005c;
        public static int calculatorSubtract = 0x7f09005d;
        public static int calculatorValue = 0x7f09005e;
        public static int checkAdjustTargets = 0x7f090063;
        public static int checkShow = 0x7f090064;
        public static int clearSearchButton = 0x7f090068;
        public static int clickRemove = 0x7f090069;
        public static int click_remove = 0x7f09006a;
        public static int clickableBackground = 0x7f09006b;
        public static int conflictingMinMaxMessage = 0x7f090070;
        public static int content = 0x7f090071;
        public static int context_combine_selection = 0x7f090073;
        public static int context_copy_selection = 0x7f090074;
        public static int context_delete_selection = 0x7f090075;
        public static int context_edit_selection = 0x7f090076;
        public static int context_undelete_selection = 0x7f090077;
        public static int currentDaysOnTarget = 0x7f090078;
        public static int desiredUnits = 0x7f09007e;
        public static int displayRemaining = 0x7f090081;
        public static int drag_handle = 0x7f090082;
        public static int drawer_layout = 0x7f090083;
        public static int duplicateNameMessage = 0x7f090084;
        public static int editName = 0x7f090085;
        public static int editTargetMax = 0x7f090086;
        public static int editTargetMin = 0x7f090087;
        public static int editUnits = 0x7f090088;
        public static int empty_diary_initial_instructions = 0x7f09008b;
        public static int entryCount = 0x7f09008e;
        public static int entryTime = 0x7f09008f;
        public static int fieldContainer = 0x7f090092;
        public static int fieldName = 0x7f090093;
        public static int fieldValue = 0x7f090094;
        public static int firstDateButton = 0x7f090098;
        public static int flingRemove = 0x7f090099;
        public static int floatingActionButton = 0x7f09009a;
        public static int formatButton = 0x7f09009c;
        public static int goToGraphDateButton = 0x7f0900a0;
        public static int icon = 0x7f0900a7;
        public static int itemName = 0x7f0900af;
        public static int item_root = 0x7f0900b0;
        public static int lastDateButton = 0x7f0900b2;
        public static int left_drawer = 0x7f0900b4;
        public static int loadingOverlay = 0x7f0900ba;
        public static int maxTargetAdjustmentRow = 0x7f0900bd;
        public static int maxTargetAdjustmentText = 0x7f0900be;
        public static int menu_paste = 0x7f0900c0;
        public static int menu_share = 0x7f0900c1;
        public static int menu_show_deleted_items = 0x7f0900c2;
        public static int name = 0x7f0900c6;
        public static int noDataMessage = 0x7f0900c8;
        public static int nutrientName = 0x7f0900ce;
        public static int onDown = 0x7f0900d1;
        public static int onLongPress = 0x7f0900d2;
        public static int onMove = 0x7f0900d3;
        public static int onTargetStats = 0x7f0900d4;
        public static int originalUnits = 0x7f0900d5;
        public static int page = 0x7f0900d6;
        public static int pager = 0x7f0900d7;
        public static int progressBar = 0x7f0900dd;
        public static int progressBar1 = 0x7f0900de;
        public static int progressPanel = 0x7f0900df;
        public static int progressText = 0x7f0900e0;
        public static int progress_bar = 0x7f0900e1;
        public static int progress_text = 0x7f0900e4;
        public static int removeButton = 0x7f0900e7;
        public static int reportButton = 0x7f0900e8;
        public static int root = 0x7f0900ed;
        public static int search = 0x7f0900f5;
        public static int searchButton = 0x7f0900f6;
        public static int searchText = 0x7f0900f7;

        public static int selection_marker = 0x7f090105;
        public static int shareButton = 0x7f090106;
        public static int shareDatesPanel = 0x7f090107;
        public static int snackBar = 0x7f09010c;
        public static int snackBarCloseButton = 0x7f09010d;
        public static int snackBarMessageText = 0x7f09010e;
        public static int sort = 0x7f09010f;
        public static int suggestInFutureCheck = 0x7f09011c;
        public static int tab_strip = 0x7f090120;
        public static int targetUnitsText = 0x7f09012e;
        public static int text = 0x7f09012f;
        public static int textView = 0x7f090133;
        public static int time = 0x7f090135;
        public static int timeButton = 0x7f090136;
        public static int timeIcon = 0x7f090137;
        public static int toolbar = 0x7f09013b;
        public static int totalBar = 0x7f09013e;
        public static int totalDot = 0x7f09013f;
        public static int totalIcon = 0x7f090140;
        public static int totalLabel = 0x7f090141;
        public static int totalsBlock = 0x7f090142;
        public static int totalsPanel = 0x7f090143;
        public static int totalsPanelScroller = 0x7f090144;
        public static int value = 0x7f09014e;
        public static int values = 0x7f090150;
        public static int widgetPreview1 = 0x7f090157;
        public static int widgetPreview2 = 0x7f090158;
        public static int widgetPreviewWallpaper = 0x7f090159;
    }

    public static final class layout {
        private layout() {
        }

        public static int actionbar_discard_done = 0x7f0c001c;
        @SuppressWarnings("unused")
        public static int actionbar_search_view = 0x7f0c001d;
        public static int activity_base_toolbar = 0x7f0c001e;
        public static int activity_calculator = 0x7f0c001f;
        public static int activity_changelog = 0x7f0c0020;
        public static int activity_edit = 0x7f0c0021;

        public static int activity_edit_field = 0x7f0c0022;
        public static int activity_graph = 0x7f0c0023;
        public static int activity_main = 0x7f0c0024;
        public static int activity_manage_fields = 0x7f0c0025;
        public static int activity_share = 0x7f0c0026;
        public static int activity_stats = 0x7f0c0027;
        public static int activity_widget_settings = 0x7f0c0028;
        public static int autocomplete_item = 0x7f0c0029;
        public static int calculator = 0x7f0c002a;
        public static int drag_handle = 0x7f0c002e;
        public static int drag_list = 0x7f0c002f;
        public static int entry_edit_time_button = 0x7f0c0030;
        public static int entry_item = 0x7f0c0031;
        public static int entry_list = 0x7f0c0032;
        public static int field_item = 0x7f0c0034;
        public static int field_list_item = 0x7f0c0035;
        public static int floating_action_button = 0x7f0c0036;
        public static int food_list_item = 0x7f0c0037;
        public static int fragment_manage_items = 0x7f0c0038;
        public static int item_list_item = 0x7f0c003c;
        public static int list_footer_spacer = 0x7f0c003d;
        public static int loading_overlay = 0x7f0c003e;
        public static int nav_drawer_item = 0x7f0c003f;
        public static int nav_drawer_separator = 0x7f0c0040;
        public static int progress = 0x7f0c0061;
        public static int progress_panel = 0x7f0c0062;
        public static int selection_marker = 0x7f0c0066;
        public static int share_dates_row = 0x7f0c0067;
        public static int share_format_row = 0x7f0c0068;
        public static int snackbar = 0x7f0c0069;
        public static int stats_item = 0x7f0c006a;
        public static int stats_item_bar = 0x7f0c006b;
        public static int toolbar = 0x7f0c006d;
        public static int totals_item = 0x7f0c006e;
        public static int widget_icon = 0x7f0c006f;
        public static int widget_modern_no_shadow = 0x7f0c0070;
        public static int widget_modern_with_shadow = 0x7f0c0071;
    }

    public static final class menu {
        private menu() {
        }

        public static int activity_main = 0x7f0d0000;
        public static int activity_manage_items = 0x7f0d0001;
        public static int activity_search = 0x7f0d0002;
        public static int activity_stats = 0x7f0d0003;
        public static int entry_context_menu = 0x7f0d0004;
        public static int item_context_menu = 0x7f0d0005;
    }

    public static final class plurals {
        private plurals() {
        }

        public static int field_delete_confirmation_fmt = 0x7f0e0000;
    }

    public static final class string {
        private string() {
        }

        public static int about_changelog = 0x7f10001b;
        public static int about_faq = 0x7f10001c;
        public static int about_feedback = 0x7f10001d;
        public static int about_forum = 0x7f10001e;
        public static int about_premium_features = 0x7f10001f;
        public static int about_privacy = 0x7f100020;
        public static int actionbar_cancel = 0x7f100021;
        public static int actionbar_done = 0x7f100022;
        public static int add_field = 0x7f100023;
        public static int all_time = 0x7f100024;

        public static int app_launcher_label = 0x7f100026;
        public static int app_name = 0x7f100027;
        public static int app_widget_label = 0x7f100028;
        public static int averages = 0x7f100029;
        public static int back_a_week = 0x7f10002a;
        public static int best = 0x7f10002b;
        public static int button_buy = 0x7f10002c;
        public static int button_continue = 0x7f10002d;
        public static int button_delete = 0x7f10002e;
        public static int button_dont_buy = 0x7f10002f;
        public static int button_install = 0x7f100030;
        public static int button_more_info = 0x7f100031;
        public static int button_yes_im_sure = 0x7f100032;
        public static int calculate_portion = 0x7f100033;
        public static int calculator_desired_units = 0x7f100034;
        public static int calculator_give_me = 0x7f100035;

        public static int calculator_help = 0x7f100036;
        public static int calculator_suggest_in_future = 0x7f100037;
        public static int calculator_this_item = 0x7f100038;
        public static int calculator_this_units = 0x7f100039;
        public static int calculator_use_result = 0x7f10003a;

        public static int calories = 0x7f100042;
        public static int cholesterol = 0x7f100043;
        public static int close = 0x7f100044;

        public static int confirm_dialog_are_you_sure = 0x7f100057;
        public static int conflicting_min_max_warning = 0x7f100058;
        public static int consecutive_days_on_target = 0x7f100059;
        public static int content_description_drag_handle = 0x7f10005a;
        public static int context_combine = 0x7f10005b;
        public static int context_combine_selected_items = 0x7f10005c;
        public static int context_copy = 0x7f10005d;
        public static int context_copy_selection = 0x7f10005e;
        public static int context_delete = 0x7f10005f;
        public static int context_delete_selection = 0x7f100060;
        public static int context_edit = 0x7f100061;
        public static int context_edit_selected_item = 0x7f100062;
        public static int context_undelete_selection = 0x7f100063;

        public static int count = 0x7f100065;
        public static int current = 0x7f100066;
        public static int date = 0x7f100067;
        public static int dialog_backup_complete_fmt = 0x7f100068;
        public static int dialog_backup_failed = 0x7f100069;
        public static int dialog_backup_progress = 0x7f10006a;
        public static int dialog_delete_complete = 0x7f10006b;
        public static int dialog_delete_confirm_title = 0x7f10006c;
        public static int dialog_delete_failed_fmt = 0x7f10006d;
        public static int dialog_delete_progress = 0x7f10006e;
        public static int dialog_delete_warning = 0x7f10006f;
        public static int dialog_delete_warning_message = 0x7f100070;
        public static int dialog_restore_confirm = 0x7f100071;
        public static int dialog_restore_failed_fmt = 0x7f100072;
        public static int dialog_restore_progress = 0x7f100073;
        public static int dialog_restore_sucessful = 0x7f100074;
        public static int dialog_restore_warning = 0x7f100075;
        public static int drawer_close = 0x7f100076;
        public static int drawer_open = 0x7f100077;
        public static int duplicate_field_warning = 0x7f100078;
        public static int editfield_adjust_at_most = 0x7f100079;
        public static int editfield_adjust_hint = 0x7f10007a;
        public static int editfield_adjust_target = 0x7f10007b;
        public static int editfield_display_remaining = 0x7f10007c;
        public static int editfield_hint_name = 0x7f10007d;
        public static int editfield_show = 0x7f10007e;
        public static int editfield_target_max = 0x7f10007f;
        public static int editfield_target_min = 0x7f100080;
        public static int editfield_units = 0x7f100081;
        public static int editpage_name = 0x7f100082;
        public static int editpage_optional = 0x7f100083;
        public static int editpage_unknown = 0x7f100084;
        public static int empty_diary_initial_instructions = 0x7f100085;
        public static int energy = 0x7f100086;

        public static int feature_unavailable = 0x7f100088;
        public static int feature_unavailable_widget_settings = 0x7f100089;
        public static int feedback_cta = 0x7f10008a;
        public static int feedback_declined_message = 0x7f10008b;
        public static int feedback_dialog_title = 0x7f10008c;
        public static int feedback_email_prompt_toast = 0x7f10008d;
        public static int feedback_email_subject = 0x7f10008e;
        public static int feedback_rating_prompt_toast = 0x7f10008f;
        public static int fibre = 0x7f100090;

        public static int food_database_install_prompt = 0x7f100091;
        public static int forward_a_week = 0x7f100092;
        public static int go_to_date = 0x7f100093;

        public static int how_much = 0x7f100094;
        public static int html_footer = 0x7f100095;
        public static int last_30_days = 0x7f100096;
        public static int last_365_days = 0x7f100097;
        public static int last_7_days = 0x7f100098;
        @SuppressWarnings("unused")
        public static int manage_TEST_undo_purchase = 0x7f100099;
        public static int manage_backup = 0x7f10009a;
        public static int manage_delete_all_diary_data = 0x7f10009b;
        public static int manage_delete_all_diary_data_summary = 0x7f10009c;
        public static int manage_delete_all_diary_entries = 0x7f10009d;
        public static int manage_delete_all_diary_entries_summary = 0x7f10009e;
        public static int manage_delete_data = 0x7f10009f;
        public static int manage_delete_data_summary = 0x7f1000a0;
        public static int manage_delete_old_diary_entries = 0x7f1000a1;
        public static int manage_delete_old_diary_entries_confirm = 0x7f1000a2;
        public static int manage_delete_old_diary_entries_summary = 0x7f1000a3;
        public static int manage_delete_recent_diary_entries = 0x7f1000a4;
        public static int manage_delete_recent_diary_entries_confirm = 0x7f1000a5;
        public static int manage_delete_recent_diary_entries_summary = 0x7f1000a6;
        public static int manage_delete_unused_items = 0x7f1000a7;
        public static int manage_delete_unused_items_summary = 0x7f1000a8;
        public static int manage_restore = 0x7f1000a9;
        public static int manage_share = 0x7f1000aa;

        public static int menu_about = 0x7f1000ab;
        public static int menu_manage = 0x7f1000ac;
        public static int menu_paste = 0x7f1000ad;
        public static int menu_paste_entries = 0x7f1000ae;
        public static int menu_purchase = 0x7f1000af;
        public static int menu_search = 0x7f1000b0;
        public static int menu_settings = 0x7f1000b1;
        public static int menu_share = 0x7f1000b2;
        public static int menu_show_deleted_items = 0x7f1000b3;
        public static int menu_sort = 0x7f1000b4;
        public static int menu_sort_alpha = 0x7f1000b5;
        public static int menu_sort_usage = 0x7f1000b6;
        public static int n_a = 0x7f1000b7;
        public static int name = 0x7f1000b8;
        public static int new_features = 0x7f1000b9;
        public static int no_data = 0x7f1000ba;
        public static int no_recent_data = 0x7f1000bb;
        public static int no_search_results_fmt = 0x7f1000bc;

        public static int placeholder_average_type = 0x7f1000be;
        public static int placeholder_date_locked = 0x7f1000bf;
        public static int placeholder_field_name = 0x7f1000c0;
        public static int placeholder_field_value = 0x7f1000c1;
        public static int placeholder_item_name = 0x7f1000c2;
        public static int placeholder_progress_fraction = 0x7f1000c3;
        public static int placeholder_snackbar_text = 0x7f1000c4;
        public static int placeholder_time = 0x7f1000c5;
        public static int placeholder_units = 0x7f1000c6;
        public static int placeholder_values_text = 0x7f1000c7;
        public static int plus_new_field = 0x7f1000c8;
        @SuppressWarnings("unused")
        public static int pref_automatically_switch_to_today = 0x7f1000c9;
        public static int pref_automatically_switch_to_today_summary = 0x7f1000ca;
        public static int pref_category_appearance = 0x7f1000cb;
        public static int pref_category_time = 0x7f1000cc;
        public static int pref_category_totals_bar = 0x7f1000cd;
        public static int pref_dark_theme = 0x7f1000ce;
        public static int pref_double_tapping_the_totals_bar = 0x7f1000cf;
        public static int pref_field_settings = 0x7f1000d0;
        public static int pref_field_settings_summary = 0x7f1000d1;
        public static int pref_key_category_widget_background_colour = 0x7f1000d2;
        public static int pref_key_category_widget_label_colour = 0x7f1000d3;
        public static int pref_key_widget_colour_background_off_target = 0x7f1000d4;
        public static int pref_key_widget_colour_background_on_target = 0x7f1000d5;
        public static int pref_key_widget_colour_label_off_target = 0x7f1000d6;
        public static int pref_key_widget_colour_label_on_target = 0x7f1000d7;
        public static int pref_key_widget_colour_value_off_target = 0x7f1000d8;
        public static int pref_key_widget_colour_value_on_target = 0x7f1000d9;
        public static int pref_key_widget_style = 0x7f1000da;
        public static int pref_key_widget_text_shadow = 0x7f1000db;
        public static int pref_long_pressing_the_totals_bar = 0x7f1000dc;
        public static int pref_show_item_values = 0x7f1000dd;
        public static int pref_show_item_values_summary = 0x7f1000de;
        public static int pref_show_time = 0x7f1000df;
        public static int pref_show_time_summary = 0x7f1000e0;
        public static int pref_tapping_the_totals_bar = 0x7f1000e1;
        public static int pref_text_shadow = 0x7f1000e2;
        public static int pref_totals_double_tap_option_default = 0x7f1000e3;
        public static int pref_totals_press_option_default = 0x7f1000e4;
        public static int pref_totals_tap_option_default_new = 0x7f1000e5;
        public static int pref_totals_tap_option_default_old = 0x7f1000e6;
        public static int pref_update_time = 0x7f1000e7;
        public static int pref_update_time_summary = 0x7f1000e8;
        public static int pref_widget_background_colour = 0x7f1000e9;
        public static int pref_widget_label_colour = 0x7f1000ea;
        public static int pref_widget_off_target = 0x7f1000eb;
        public static int pref_widget_on_target = 0x7f1000ec;
        public static int pref_widget_settings = 0x7f1000ed;
        public static int pref_widget_style = 0x7f1000ee;
        public static int pref_widget_style_default = 0x7f1000ef;
        public static int pref_widget_value_colour = 0x7f1000f0;
        public static int protein = 0x7f1000f2;

        public static int purchase_feature_list_noprice = 0x7f1000f3;
        public static int purchase_feature_list_pricefmt = 0x7f1000f4;
        public static int purchase_pending = 0x7f1000f5;
        public static int purchase_setup_failed = 0x7f1000f6;

        public static int remaining = 0x7f1000f7;
        public static int remove_field = 0x7f1000f8;
        public static int replace_confirmation_message = 0x7f1000f9;
        public static int same_as_on_target = 0x7f1000fa;
        public static int same_as_on_target_colour = 0x7f1000fb;
        public static int sat_fat = 0x7f1000fc;
        public static int search_items = 0x7f1000fd;

        public static int select_field = 0x7f1000ff;
        public static int share_chooser_title = 0x7f100100;
        public static int share_collecting_data = 0x7f100101;
        public static int share_failed_fmt = 0x7f100102;
        public static int share_first_date = 0x7f100103;
        public static int share_format = 0x7f100104;
        public static int share_format_sqlite = 0x7f100105;
        public static int share_intro = 0x7f100106;
        public static int share_last_date = 0x7f100107;
        public static int share_name_db = 0x7f100108;
        public static int share_name_entries = 0x7f100109;
        public static int share_name_items = 0x7f10010a;
        public static int share_name_statistics = 0x7f10010b;
        public static int share_name_totals = 0x7f10010c;
        public static int share_report = 0x7f10010d;
        public static int share_share = 0x7f10010e;
        public static int share_title = 0x7f10010f;
        public static int shared_user_label = 0x7f100110;
        public static int sodium = 0x7f100111;
        public static int starch = 0x7f100112;

        public static int sugars = 0x7f100114;
        public static int thanks_for_buying = 0x7f100116;
        public static int thanks_purchase_pending = 0x7f100117;
        public static int time = 0x7f100118;
        public static int title_activity_about = 0x7f100119;
        public static int title_activity_calculator = 0x7f10011a;
        public static int title_activity_changelog = 0x7f10011b;
        public static int title_activity_edit = 0x7f10011c;
        public static int title_activity_edit_field = 0x7f10011d;
        public static int title_activity_graphs = 0x7f10011e;
        public static int title_activity_main = 0x7f10011f;
        public static int title_activity_manage_data = 0x7f100120;
        public static int title_activity_manage_data_delete = 0x7f100121;
        public static int title_activity_manage_fields = 0x7f100122;
        public static int title_activity_manage_items = 0x7f100123;
        public static int title_activity_search_results = 0x7f100124;
        public static int title_activity_settings = 0x7f100125;
        public static int title_activity_share = 0x7f100126;
        public static int title_activity_stats = 0x7f100127;
        public static int title_activity_widget_settings = 0x7f100128;
        public static int title_select_field = 0x7f100129;
        public static int today = 0x7f10012a;
        public static int tomorrow = 0x7f10012b;
        public static int total = 0x7f10012c;
        public static int total_carbs = 0x7f10012d;
        public static int total_fat = 0x7f10012e;
        public static int widget_preview_nutrient = 0x7f100131;
        public static int yesterday = 0x7f100132;
    }

    public static final class style {
        private style() {
        }

        public static int CalculatorButton = 0x7f1100a2;
        public static int CalculatorText = 0x7f1100a3;
        public static int CalculatorTextButton = 0x7f1100a4;
        public static int MyListViewDark = 0x7f1100a5;
        public static int MyListViewLight = 0x7f1100a6;

        public static int Theme_MyDark = 0x7f110134;
        public static int Theme_MyLight = 0x7f110135;

        public static int Theme_MyStartup = 0x7f110136;
        public static int Theme_MyTransparentDark = 0x7f110137;
        public static int Theme_MyTransparentLight = 0x7f110138;

        public static int capsLabelAbove = 0x7f11018e;
        public static int editScreenButton = 0x7f11018f;
        public static int formSpacer = 0x7f110190;
        public static int formSpacerAcross = 0x7f110191;
        public static int shareFormButton = 0x7f110192;
        public static int statsSubHeading = 0x7f110193;
        public static int toolbarTitle = 0x7f110194;
        public static int totalsPanelSeparatorBar = 0x7f110195;
        public static int widgetBackground = 0x7f110196;
        public static int widgetLabelNoShadow = 0x7f110197;
        public static int widgetLabelWithShadow = 0x7f110198;
        public static int widgetRoot = 0x7f110199;
        public static int widgetValueNoShadow = 0x7f11019a;
        public static int widgetValueWithShadow = 0x7f11019b;
    }

    public static final class styleable {
        private styleable() {
        }

        public static int DragSortListView_click_remove_id = 0x00000000;
        public static int DragSortListView_collapsed_height = 0x00000001;
        public static int DragSortListView_drag_enabled = 0x00000002;
        public static int DragSortListView_drag_handle_id = 0x00000003;
        public static int DragSortListView_drag_scroll_start = 0x00000004;
        public static int DragSortListView_drag_start_mode = 0x00000005;
        public static int DragSortListView_drop_animation_duration = 0x00000006;
        public static int DragSortListView_fling_handle_id = 0x00000007;
        public static int DragSortListView_float_alpha = 0x00000008;
        public static int DragSortListView_float_background_color = 0x00000009;
        public static int DragSortListView_max_drag_scroll_speed = 0x0000000a;
        public static int DragSortListView_remove_animation_duration = 0x0000000b;
        public static int DragSortListView_remove_enabled = 0x0000000c;
        public static int DragSortListView_remove_mode = 0x0000000d;
        public static int DragSortListView_slide_shuffle_speed = 0x0000000e;
        public static int DragSortListView_sort_enabled = 0x0000000f;
        public static int DragSortListView_track_drag_sort = 0x00000010;
        public static int DragSortListView_use_default_controller = 0x00000011;
        public static int[] DragSortListView = {0x7f040059, 0x7f04005e, 0x7f04008c, 0x7f04008d, 0x7f04008e, 0x7f04008f, 0x7f04009b, 0x7f0400b1, 0x7f0400b2, 0x7f0400b3, 0x7f0400fa, 0x7f04012c, 0x7f04012d, 0x7f04012e, 0x7f040145, 0x7f040146, 0x7f04018f, 0x7f040193};
    }

    public static final class xml {
        private xml() {
        }

        public static int about = 0x7f130000;
        public static int appwidget_info = 0x7f130001;

        public static int filepaths = 0x7f130003;
        public static int manage_data_delete = 0x7f130004;
        public static int manage_data_menu = 0x7f130005;
        public static int preferences = 0x7f130006;
        public static int widget_preferences = 0x7f130007;
    }
}
