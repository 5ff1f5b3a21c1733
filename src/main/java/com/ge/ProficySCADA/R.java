package com.ge.ProficySCADA;

public final class R {
	public static final class raw {
		public static final int android_client_user_guide = 2131099648;
		public static final int initial_hosts = 2131099649;
	}
	
    public static final class layout {
        public static final int custom_checkbox = 2130968576;
        public static final int ggcheckbox = 2130968577;
        public static final int ggedittext = 2130968578;
        public static final int main = 2130968579;
    }
    
    public static final class style {
        public static final int GG_Dark = 2131230720;
        public static final int GG_Light = 2131230721;
    }
    
    public static final class id {
        public static final int checkbox1 = 2130903040;
    }
    
    public static final class string {
        public static final int add_connection = 2131165184;
        public static final int address_lower = 2131165185;
        public static final int address_upper = 2131165186;
        public static final int allow_gateway_connections = 2131165187;
        public static final int app_name = 2131165188;
        public static final int app_scheme = 2131165189;
        public static final int app_version = 2131165190;
        public static final int application_lower = 2131165191;
        public static final int application_upper = 2131165192;
        public static final int apply = 2131165193;
        public static final int auto_connect = 2131165194;
        public static final int auto_keyboard = 2131165195;
        public static final int auto_lauch = 2131165196;
        public static final int auto_launch_hint = 2131165197;
        public static final int auto_zoom_off = 2131165198;
        public static final int auto_zoom_on = 2131165199;
        public static final int autozoom = 2131165200;
        public static final int cancel = 2131165201;
        public static final int close_task = 2131165202;
        public static final int close_task_msg = 2131165203;
        public static final int commandline_lower = 2131165204;
        public static final int commandline_upper = 2131165205;
        public static final int company_name = 2131165206;
        public static final int connect = 2131165207;
        public static final int connecting_gateway = 2131165208;
        public static final int connecting_gateway_apps = 2131165209;
        public static final int connecting_gateway_sessions = 2131165210;
        public static final int connecting_host = 2131165211;
        public static final int connection = 2131165212;
        public static final int connection_lower = 2131165213;
        public static final int connection_missing_msg = 2131165214;
        public static final int credential_decrypt_error_msg = 2131165215;
        public static final int credential_decrypt_error_title = 2131165216;
        public static final int credentials = 2131165217;
        public static final int data_missing = 2131165218;
        public static final int default_device_name = 2131165219;
        public static final int delete = 2131165220;
        public static final int delete_connection = 2131165221;
        public static final int delete_connection_msg = 2131165222;
        public static final int description = 2131165223;
        public static final int disconnect = 2131165224;
        public static final int disconnect_msg = 2131165225;
        public static final int dismiss = 2131165226;
        public static final int ec_admin_shutdown = 2131165227;
        public static final int ec_authentication_failed = 2131165228;
        public static final int ec_connection_not_allowed = 2131165229;
        public static final int ec_disconnected = 2131165230;
        public static final int ec_local_pta_not_supported = 2131165231;
        public static final int ec_max_users_exceeded = 2131165232;
        public static final int ec_no_dependent_servers = 2131165233;
        public static final int ec_oidc_browser_required = 2131165234;
        public static final int ec_pta_failed = 2131165235;
        public static final int ec_pta_not_supported = 2131165236;
        public static final int ec_session_creation_failure = 2131165237;
        public static final int ec_session_owner_disconnect_suspend = 2131165238;
        public static final int ec_session_owner_disconnect_terminate = 2131165239;
        public static final int ec_session_shadow_rqst_rps_no_sdown_now = 2131165240;
        public static final int ec_session_shadow_rqst_rsp_no = 2131165241;
        public static final int ec_session_shadow_rqst_rsp_no_dcon = 2131165242;
        public static final int ec_session_shadow_rqst_rsp_no_pgm = 2131165243;
        public static final int ec_session_shadow_rqst_rsp_no_sdown_soon = 2131165244;
        public static final int ec_session_shadow_rqst_rsp_no_tmout = 2131165245;
        public static final int ec_session_shadow_version_not_compatible = 2131165246;
        public static final int edit = 2131165247;
        public static final int edit_connection = 2131165248;
        public static final int gateway = 2131165249;
        public static final int gateway_error = 2131165250;
        public static final int gateway_error_closehost_exception = 2131165251;
        public static final int gateway_error_closehost_failed = 2131165252;
        public static final int gateway_error_getitems_exception = 2131165253;
        public static final int gateway_error_getitems_failed = 2131165254;
        public static final int gateway_error_getsessions_exception = 2131165255;
        public static final int gateway_error_getsessions_failed = 2131165256;
        public static final int gateway_error_launchhost_exception = 2131165257;
        public static final int gateway_error_launchhost_failed = 2131165258;
        public static final int gateway_error_launchitem_exception = 2131165259;
        public static final int gateway_error_launchitem_failed = 2131165260;
        public static final int gateway_error_login_exception = 2131165261;
        public static final int gateway_error_login_failed = 2131165262;
        public static final int gateway_error_logout_exception = 2131165263;
        public static final int gateway_error_logout_failed = 2131165264;
        public static final int gateway_error_msg = 2131165265;
        public static final int help = 2131165266;
        public static final int host = 2131165267;
        public static final int host_connection_close = 2131165268;
        public static final int host_only = 2131165269;
        public static final int imagecompression = 2131165270;
        public static final int logout = 2131165271;
        public static final int logout_close = 2131165272;
        public static final int logout_msg = 2131165273;
        public static final int logout_suspend = 2131165274;
        public static final int logout_title = 2131165275;
        public static final int main_activity_close = 2131165276;
        public static final int need_url = 2131165277;
        public static final int no_pdf = 2131165278;
        public static final int password_lower = 2131165279;
        public static final int password_uppser = 2131165280;
        public static final int pdf_error = 2131165281;
        public static final int pdf_error_string = 2131165282;
        public static final int pdf_viewer = 2131165283;
        public static final int pin_toolbar = 2131165284;
        public static final int port_number = 2131165285;
        public static final int print_preview = 2131165286;
        public static final int reset = 2131165287;
        public static final int reset_app = 2131165288;
        public static final int reset_mgs = 2131165289;
        public static final int reset_title = 2131165290;
        public static final int save = 2131165291;
        public static final int scale_session_resolution = 2131165292;
        public static final int scroll = 2131165293;
        public static final int session_resolution_height = 2131165294;
        public static final int session_resolution_height_hint = 2131165295;
        public static final int session_resolution_width = 2131165296;
        public static final int session_resolution_width_hint = 2131165297;
        public static final int settings = 2131165298;
        public static final int ssl = 2131165299;
        public static final int tasks = 2131165300;
        public static final int title = 2131165301;
        public static final int toolbar_button_keyboard = 2131165302;
        public static final int toolbar_button_tasks = 2131165303;
        public static final int toolbar_button_zoom = 2131165304;
        public static final int type = 2131165305;
        public static final int user_guide = 2131165306;
        public static final int username_lower = 2131165307;
        public static final int username_missing_msg = 2131165308;
        public static final int username_upper = 2131165309;
        public static final int warning_dialog_cancel = 2131165310;
        public static final int warning_dialog_canceling = 2131165311;
        public static final int warning_dialog_no = 2131165312;
        public static final int warning_dialog_ok = 2131165313;
        public static final int warning_dialog_yes = 2131165314;
    }
    
    public static final class drawable {
        public static final int active_tasks = 2130837504;
        public static final int add_server_button = 2130837505;
        public static final int background = 2130837506;
        public static final int background_watermark = 2130837507;
        public static final int btn_check_off = 2130837508;
        public static final int btn_check_on = 2130837509;
        public static final int extended_keyboard_button = 2130837510;
        public static final int ic_launcher = 2130837511;
        public static final int icon = 2130837512;
        public static final int keyboard = 2130837513;
        public static final int landscape = 2130837514;
        public static final int logoff = 2130837515;
        public static final int portrait = 2130837516;
        public static final int server = 2130837517;
        public static final int server_placeholder = 2130837518;
        public static final int settings = 2130837519;
        public static final int toolbar_tasks = 2130837520;
        public static final int v = 2130837521;
        public static final int x = 2130837522;
        public static final int zoom_disabled = 2130837523;
        public static final int zoom_enabled = 2130837524;
    }
    
    public static final class xml {
    	public static final int filepaths = 2131296256;
    }
    
    public static final class mipmap {
    	public static final int main_icon = 2131034112;
    	public static final int main_icon_foreground = 2131034113;
    	public static final int main_icon_round = 2131034114;
    }
    
    public static final class color {
		public static final int main_icon_background = 2130771968;
	}
}
