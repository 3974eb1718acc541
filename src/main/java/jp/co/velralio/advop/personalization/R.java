package jp.co.velralio.advop.personalization;

public final class R {

    public static final class array {
        public static final int disp_where_data_saved = 2130903040;
        public static final int val_where_data_saved = 2130903041;
    }

    public static final class attr {
    }

    public static final class id {
        public static final int cloud_btn_check_tenant = 2131034114;
        public static final int cloud_btn_create_new_tenant = 2131034113;
        public static final int cloud_btn_container = 2131034112;
        public static final int ldap_btn_check_connection = 2131034116;
        public static final int ldap_btn_container = 2131034115;
    }

    public static final class layout {
        public static final int act_service_setting = 2130837504;
        public static final int prefscreen_service = 2130837505;
    }

    public static final class string {
        public static final int app_title = 2130968579;
        public static final int pref_alerttitle_failed = 2130968611;
        public static final int pref_alerttitle_success = 2130968610;
        public static final int pref_btn_cancel = 2130968613;
        public static final int pref_btn_check_connection = 2130968580;
        public static final int pref_btn_check_tenant = 2130968582;
        public static final int pref_btn_close = 2130968614;
        public static final int pref_btn_create_new_tenant = 2130968581;
        public static final int pref_btn_ok = 2130968612;
        public static final int pref_dialog_force_nand = 2130968583;
        public static final int pref_dialog_input_ip_address = 2130968584;
        public static final int pref_dialog_input_startricoh_domain = 2130968585;
        public static final int pref_dialog_input_tenant_id = 2130968586;
        public static final int pref_dialog_input_tenant_password = 2130968587;
        public static final int pref_dispval_cloud = 2130968588;
        public static final int pref_dispval_hdd = 2130968589;
        public static final int pref_dispval_ldap = 2130968590;
        public static final int pref_msg_wait = 2130968609;
        public static final int pref_summary_tenant_pass_not_set = 2130968591;
        public static final int pref_title_cloud_tenant_id = 2130968592;
        public static final int pref_title_cloud_tenant_password = 2130968593;
        public static final int pref_title_is_enabled = 2130968594;
        public static final int pref_title_ldap_server_address = 2130968596;
        public static final int pref_title_logging = 2130968595;
        public static final int pref_title_startricoh_server_address = 2130968597;
        public static final int pref_title_where_data_will_be_saved = 2130968598;
        public static final int pref_val_cloud = 2130968578;
        public static final int pref_val_hdd = 2130968576;
        public static final int pref_val_ldap = 2130968577;
        public static final int pref_warn_clear_id = 2130968600;
        public static final int pref_warn_err_access = 2130968604;
        public static final int pref_warn_err_auth = 2130968606;
        public static final int pref_warn_err_invalid_params_val = 2130968605;
        public static final int pref_warn_err_locked = 2130968607;
        public static final int pref_warn_internal_err = 2130968608;
        public static final int pref_warn_invalid_password = 2130968599;
        public static final int pref_warn_success_check = 2130968602;
        public static final int pref_warn_success_check_connection = 2130968603;
        public static final int pref_warn_success_create = 2130968601;
    }
}
