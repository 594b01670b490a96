package com.ixdavan.airlertliveboard;

public final class R {

    private R() {
    }

    public static final class id {
        private id() {
        }

        public static int action_airlert_home = 2131230772;
        public static int action_change_key = 2131230780;
        public static int action_check_update = 2131230781;
        public static int action_debug_snapshot = 2131230784;
        public static int action_diag = 2131230785;
        public static int action_discover = 2131230786;
        public static int action_full_board = 2131230788;
        public static int action_open_apk_download = 2131230795;
        public static int action_rebridge = 2131230796;
        public static int action_reload = 2131230797;
        public static int action_saved_messages = 2131230798;
        public static int action_sensor_programmer = 2131230799;
        public static int action_simple_feed = 2131230800;
        public static int askDisclosureBody = 2131230816;
        public static int askDisclosureToggle = 2131230817;
        public static int askQuestion = 2131230818;
        public static int askReply = 2131230819;
        public static int askTradeNote = 2131230820;
        public static int bandPhone = 2131230827;
        public static int bandStrapline = 2131230828;
        public static int brandTitle = 2131230841;
        public static int btnAccept = 2131230842;
        public static int btnAirlertHome = 2131230843;
        public static int btnArcStatus = 2131230844;
        public static int btnAskSend = 2131230845;
        public static int btnAutoFill = 2131230846;
        public static int btnBackLive = 2131230847;
        public static int btnChangeSupplier = 2131230848;
        public static int btnCheckUpdate = 2131230849;
        public static int btnClear = 2131230850;
        public static int btnClosePair = 2131230851;
        public static int btnCreateDevice = 2131230852;
        public static int btnDeleteAccount = 2131230853;
        public static int btnDiscover = 2131230854;
        public static int btnGateAppKey = 2131230855;
        public static int btnGatePair = 2131230856;
        public static int btnGateRegister = 2131230857;
        public static int btnGateSavedInfo = 2131230858;
        public static int btnGateSignIn = 2131230859;
        public static int btnGetStartedBoard = 2131230860;
        public static int btnGetStartedDiscover = 2131230861;
        public static int btnGetStartedProgrammer = 2131230862;
        public static int btnGetStartedShop = 2131230863;
        public static int btnHealthReport = 2131230864;
        public static int btnHomeInfo = 2131230865;
        public static int btnHomeTheme = 2131230866;
        public static int btnMenu = 2131230867;
        public static int btnOfflineBoard = 2131230868;
        public static int btnOfflineDiscover = 2131230869;
        public static int btnOfflineMsgCentre = 2131230870;
        public static int btnOfflineProgrammer = 2131230871;
        public static int btnOfflineRetry = 2131230872;
        public static int btnOfflineSettings = 2131230873;
        public static int btnOfflineShield = 2131230874;
        public static int btnRefreshDiag = 2131230875;
        public static int btnReturnBoard = 2131230876;
        public static int btnReusePrevious = 2131230877;
        public static int btnSave = 2131230878;
        public static int btnSensorProgrammer = 2131230879;
        public static int btnSkip = 2131230880;
        public static int btnTheme = 2131230881;
        public static int callLabel = 2131230884;
        public static int callNumber = 2131230886;
        public static int callRow = 2131230887;
        public static int chipHelp = 2131230900;
        public static int chipProduct = 2131230901;
        public static int chipTrade = 2131230902;
        public static int diagBody = 2131230939;
        public static int diagPoweredBy = 2131230940;
        public static int discoverCall = 2131230948;
        public static int discoverToolbar = 2131230949;
        public static int discoverWeb = 2131230950;
        public static int emptyText = 2131230970;
        public static int gateBody = 2131230996;
        public static int gateCard = 2131230997;
        public static int gateSavedHost = 2131230998;
        public static int groupPickList = 2131231004;
        public static int groupPickUseFp = 2131231005;
        public static int homeBody = 2131231014;
        public static int homeCall = 2131231015;
        public static int homeChrome = 2131231016;
        public static int homeHeading = 2131231017;
        public static int homeKicker = 2131231018;
        public static int homeLegal = 2131231019;
        public static int homePoweredBy = 2131231020;
        public static int homeTitle = 2131231021;
        public static int homeWalkthrough = 2131231022;
        public static int homeWebsite = 2131231023;
        public static int hubName = 2131231027;
        public static int inputKeyId = 2131231038;
        public static int inputSecret = 2131231039;
        public static int inputSupplier = 2131231040;
        public static int inputSupplierLayout = 2131231041;
        public static int logoBadge = 2131231059;
        public static int matchList = 2131231063;
        public static int messageBody = 2131231088;
        public static int messageList = 2131231089;
        public static int metaLine = 2131231090;
        public static int offlineAccount = 2131231143;
        public static int offlineEmpty = 2131231144;
        public static int offlineKicker = 2131231145;
        public static int offlineList = 2131231146;
        public static int offlineNoticeBar = 2131231147;
        public static int offlinePanel = 2131231148;
        public static int offlineStrip = 2131231149;
        public static int offlineStripText = 2131231150;
        public static int offlineSubtitle = 2131231151;
        public static int offlineTitle = 2131231152;
        public static int optionChevron = 2131231169;
        public static int optionIcon = 2131231170;
        public static int optionSecondary = 2131231171;
        public static int optionTitle = 2131231172;
        public static int pairStatus = 2131231177;
        public static int pairWebView = 2131231178;
        public static int progress = 2131231194;
        public static int resolvedName = 2131231201;
        public static int savedAccountsHost = 2131231211;
        public static int savedAccountsLabel = 2131231212;
        public static int severity = 2131231234;
        public static int splashBadge = 2131231252;
        public static int splashByline = 2131231253;
        public static int splashPoweredBy = 2131231254;
        public static int splashStatus = 2131231255;
        public static int statusBar = 2131231273;
        public static int statusText = 2131231274;
        public static int subtitleBar = 2131231279;
        public static int supplierPickHelp = 2131231280;
        public static int supplierPickLogo = 2131231281;
        public static int supplierPickTitle = 2131231282;
        public static int swipeRefresh = 2131231284;
        public static int tealBand = 2131231299;
        public static int tileDemo = 2131231316;
        public static int tileGate = 2131231317;
        public static int tileProducts = 2131231318;
        public static int tileProgrammer = 2131231319;
        public static int titleBand = 2131231322;
        public static int toolbar = 2131231326;
        public static int webView = 2131231356;
        public static int wordmarkBox = 2131231361;
    }


    public static final class drawable {
        private drawable() {
        }

        public static int airlert_badge = 2131165303;
        public static int airlert_logo_badge = 2131165304;
        public static int airlert_mat_outline = 2131165305;
        public static int bg_airlert_logo_badge = 2131165308;
        public static int bg_fp_tile = 2131165309;
        public static int bg_message_row = 2131165310;
        public static int bg_offline_chip = 2131165311;
        public static int bg_option_card = 2131165312;
        public static int bg_return_board_btn = 2131165313;
        public static int bg_supplier_card = 2131165314;
        public static int bg_wordmark_box = 2131165315;
        public static int ic_chevron_right = 2131165338;
        public static int ic_discover = 2131165341;
        public static int ic_launcher_foreground = 2131165343;
        public static int ic_offline_home = 2131165351;
        public static int ic_option_demo = 2131165352;
        public static int ic_option_products = 2131165353;
        public static int ic_option_programmer = 2131165354;
        public static int ic_option_sign_in = 2131165355;
        public static int ic_sensor_ble = 2131165357;
        public static int ic_stat_airlert = 2131165358;
    }


    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class string {
        private string() {
        }

        public static int action_autofill_code = 2131755035;
        public static int action_cancel = 2131755036;
        public static int action_clear_key = 2131755037;
        public static int action_create_device_code = 2131755038;
        public static int action_delete_account = 2131755039;
        public static int action_reuse_previous_device = 2131755040;
        public static int action_save_and_open = 2131755041;
        public static int app_name = 2131755043;
        public static int ask_us = 2131755045;
        public static int ask_us_disclosure = 2131755046;
        public static int ask_us_failed = 2131755047;
        public static int ask_us_need_question = 2131755048;
        public static int ask_us_need_reason = 2131755049;
        public static int ask_us_question = 2131755050;
        public static int ask_us_queued = 2131755051;
        public static int ask_us_reason_help = 2131755052;
        public static int ask_us_reason_product = 2131755053;
        public static int ask_us_reason_trade = 2131755054;
        public static int ask_us_reply = 2131755055;
        public static int ask_us_reply_hint = 2131755056;
        public static int ask_us_save_later = 2131755057;
        public static int ask_us_send = 2131755058;
        public static int ask_us_sent = 2131755059;
        public static int ask_us_title = 2131755060;
        public static int ask_us_trade_note = 2131755061;
        public static int autofill_checking = 2131755062;
        public static int autofill_dialog_hint = 2131755063;
        public static int autofill_dialog_title = 2131755064;
        public static int autofill_no_token = 2131755065;
        public static int demo_title = 2131755083;
        public static int discover_no_browser = 2131755084;
        public static int discover_shortcut_long = 2131755085;
        public static int discover_shortcut_short = 2131755086;
        public static int discover_title = 2131755087;
        public static int error_auth_failed = 2131755089;
        public static int error_missing_fields = 2131755091;
        public static int gate_app_key = 2131755095;
        public static int gate_pair = 2131755096;
        public static int gate_register = 2131755097;
        public static int gate_saved_info = 2131755098;
        public static int gate_saved_label = 2131755099;
        public static int gate_sign_in = 2131755100;
        public static int get_started_open_board = 2131755101;
        public static int get_started_shop = 2131755102;
        public static int get_started_subtitle = 2131755103;
        public static int get_started_title = 2131755104;
        public static int group_pick_failed = 2131755105;
        public static int group_pick_help = 2131755106;
        public static int group_pick_title = 2131755107;
        public static int group_pick_use_fp = 2131755108;
        public static int hint_key_id = 2131755110;
        public static int hint_secret = 2131755111;
        public static int home_body = 2131755112;
        public static int home_call_label = 2131755113;
        public static int home_change_supplier = 2131755114;
        public static int home_heading = 2131755115;
        public static int home_info_ask = 2131755116;
        public static int home_info_body = 2131755117;
        public static int home_info_distribute = 2131755118;
        public static int home_info_title = 2131755119;
        public static int home_kicker = 2131755120;
        public static int home_offline_retry = 2131755121;
        public static int home_offline_strip = 2131755122;
        public static int home_section_options = 2131755123;
        public static int home_section_supplier = 2131755124;
        public static int home_tile_demo = 2131755125;
        public static int home_tile_demo_secondary = 2131755126;
        public static int home_tile_gate = 2131755127;
        public static int home_tile_gate_secondary = 2131755128;
        public static int home_tile_products = 2131755129;
        public static int home_tile_products_secondary = 2131755130;
        public static int home_tile_programmer = 2131755131;
        public static int home_tile_programmer_secondary = 2131755132;
        public static int home_title = 2131755133;
        public static int home_walkthrough = 2131755134;
        public static int live_empty = 2131755137;
        public static int live_refreshing = 2131755138;
        public static int live_title = 2131755139;
        public static int menu_airlert_home = 2131755178;
        public static int menu_change_key = 2131755179;
        public static int menu_discover = 2131755180;
        public static int menu_saved_messages = 2131755181;
        public static int menu_sensor_programmer = 2131755182;
        public static int menu_settings_account = 2131755183;
        public static int menu_simple_feed = 2131755184;
        public static int offline_empty = 2131755247;
        public static int offline_empty_msg_centre = 2131755248;
        public static int offline_home_banner = 2131755249;
        public static int offline_home_retry = 2131755250;
        public static int offline_home_still_offline = 2131755251;
        public static int offline_home_subtitle = 2131755252;
        public static int offline_home_title = 2131755253;
        public static int offline_notice_prefix = 2131755254;
        public static int offline_panel_subtitle = 2131755255;
        public static int offline_panel_title = 2131755256;
        public static int offline_retry = 2131755257;
        public static int offline_shortcut_long = 2131755258;
        public static int offline_shortcut_short = 2131755259;
        public static int offline_tab_board = 2131755260;
        public static int offline_tab_msg_centre = 2131755261;
        public static int offline_tab_settings = 2131755262;
        public static int offline_tab_shield = 2131755263;
        public static int pair_portal_hint = 2131755264;
        public static int pair_portal_resuming = 2131755265;
        public static int pair_portal_sign_in = 2131755266;
        public static int pair_portal_title = 2131755267;
        public static int powered_by_airlert = 2131755273;
        public static int programmer_shortcut_long = 2131755274;
        public static int programmer_shortcut_short = 2131755275;
        public static int sensor_ble_title = 2131755280;
        public static int setup_footer_home = 2131755281;
        public static int setup_open_saved_account = 2131755282;
        public static int setup_pair_for_user = 2131755283;
        public static int setup_saved_accounts = 2131755284;
        public static int setup_subtitle = 2131755285;
        public static int setup_title = 2131755286;
        public static int splash_byline = 2131755289;
        public static int status_almost_done = 2131755290;
        public static int status_checking = 2131755292;
        public static int status_checking_hub = 2131755293;
        public static int status_connecting = 2131755294;
        public static int status_fetching_messages = 2131755295;
        public static int status_loading_board = 2131755296;
        public static int status_no_internet = 2131755297;
        public static int status_retrying = 2131755298;
        public static int status_signing_in = 2131755299;
        public static int status_waiting_for_server = 2131755300;
        public static int supplier_accept = 2131755301;
        public static int supplier_ask_admin = 2131755302;
        public static int supplier_continue = 2131755303;
        public static int supplier_name_label = 2131755304;
        public static int supplier_org_locked = 2131755305;
        public static int supplier_org_title = 2131755306;
        public static int supplier_pick_help = 2131755307;
        public static int supplier_pick_hint = 2131755308;
        public static int supplier_pick_title = 2131755309;
        public static int supplier_skip = 2131755310;
        public static int supplier_using_brand = 2131755311;
        public static int terms_waiver_agree = 2131755312;
        public static int terms_waiver_body = 2131755313;
        public static int terms_waiver_cancel = 2131755314;
        public static int terms_waiver_title = 2131755315;
        public static int theme_dark = 2131755316;
        public static int theme_light = 2131755317;
        public static int theme_short = 2131755318;
        public static int theme_system = 2131755319;
        public static int theme_title = 2131755320;
    }


    public static final class menu {
        private menu() {
        }

        public static int live_board_menu = 2131558400;
        public static int live_web_menu = 2131558401;
    }

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 2131951616;
        public static int shortcuts = 2131951617;
    }

    public static final class color {
        private color() {
        }

        public static int airlert_board_bg = 2131034139;
        public static int airlert_brand_blue = 2131034140;
        public static int airlert_critical = 2131034141;
        public static int airlert_info = 2131034142;
        public static int airlert_ink = 2131034143;
        public static int airlert_navy = 2131034144;
        public static int airlert_sand = 2131034145;
        public static int airlert_teal = 2131034146;
        public static int airlert_warning = 2131034147;
        public static int fp_accent = 2131034214;
        public static int fp_accent_bright = 2131034215;
        public static int fp_action = 2131034216;
        public static int fp_action_ink = 2131034217;
        public static int fp_blue = 2131034218;
        public static int fp_body = 2131034219;
        public static int fp_card = 2131034220;
        public static int fp_cyan = 2131034221;
        public static int fp_focused = 2131034222;
        public static int fp_ground = 2131034223;
        public static int fp_head = 2131034224;
        public static int fp_line = 2131034225;
        public static int fp_logo_blue = 2131034226;
        public static int fp_offline_amber = 2131034227;
        public static int fp_offline_ink = 2131034228;
        public static int fp_raised = 2131034229;
        public static int fp_splash_ground = 2131034230;
        public static int fp_splash_primary = 2131034231;
        public static int fp_splash_secondary = 2131034232;
        public static int fp_surface = 2131034233;
        public static int fp_teal = 2131034234;
        public static int fp_warning = 2131034235;
        public static int ic_launcher_background = 2131034238;
        public static int white = 2131034917;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_diag = 2131427356;
        public static int activity_discover = 2131427357;
        public static int activity_get_started = 2131427358;
        public static int activity_group_pick = 2131427359;
        public static int activity_home = 2131427360;
        public static int activity_live_board = 2131427361;
        public static int activity_live_web = 2131427362;
        public static int activity_offline_home = 2131427363;
        public static int activity_pair_portal = 2131427364;
        public static int activity_setup = 2131427365;
        public static int activity_splash = 2131427366;
        public static int activity_supplier_pick = 2131427367;
        public static int home_gate_body = 2131427384;
        public static int include_call_row = 2131427387;
        public static int include_home_chrome = 2131427388;
        public static int include_option_row = 2131427389;
        public static int item_message = 2131427390;
        public static int sheet_ask_us = 2131427451;
    }

    public static final class style {
        private style() {
        }

        public static int TextAppearance_AIRlert = 2131820954;
        public static int TextAppearance_AIRlert_OptionSecondary = 2131820955;
        public static int TextAppearance_AIRlert_OptionTitle = 2131820956;
        public static int TextAppearance_AIRlert_SectionHead = 2131820957;
        public static int Theme_AIRlertHome = 2131821078;
        public static int Theme_AIRlertLiveBoard = 2131821079;
        public static int Theme_AIRlertSplash = 2131821080;
        public static int Theme_AIRlertSplash_Post = 2131821081;
        public static int Widget_AIRlert_Button = 2131821304;
        public static int Widget_AIRlert_Button_Outlined = 2131821305;
    }
}
