package com.sec.smartcard.manager;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int clearButtonTextSize=0x7f070000;
        public static final int dialPadBtnSize=0x7f070001;
        public static final int pinEntryButtonTextHeight=0x7f070002;
        public static final int pinEntryHeight=0x7f070003;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int smartcard_icon=0x7f020001;
        public static final int transparent_background=0x7f020002;
    }
    public static final class id {
        public static final int ScrollViewAppManage=0x7f090016;
        public static final int action_decrypt=0x7f09001a;
        public static final int action_encrypt=0x7f090019;
        public static final int action_getAllAliases=0x7f09001c;
        public static final int action_getTokenInfo=0x7f09001d;
        public static final int action_getcertchain=0x7f09001b;
        public static final int action_verifyPIN=0x7f090018;
        public static final int cac_bt_connect_view=0x7f090003;
        public static final int cancel_button=0x7f090004;
        public static final int headerText=0x7f090002;
        public static final int helpText1=0x7f090017;
        public static final int imageIcon=0x7f090000;
        public static final int keyboard=0x7f090015;
        public static final int n0=0x7f090012;
        public static final int n1=0x7f090009;
        public static final int n2=0x7f09000a;
        public static final int n3=0x7f09000b;
        public static final int n4=0x7f09000c;
        public static final int n5=0x7f09000d;
        public static final int n6=0x7f09000e;
        public static final int n7=0x7f09000f;
        public static final int n8=0x7f090010;
        public static final int n9=0x7f090011;
        public static final int next_button=0x7f090005;
        public static final int number=0x7f090007;
        public static final int password_entry=0x7f090014;
        public static final int row1=0x7f090008;
        public static final int spacerBottom=0x7f090013;
        public static final int statusTextID=0x7f090006;
        public static final int type_name=0x7f090001;
    }
    public static final class layout {
        public static final int activity_test=0x7f030000;
        public static final int alert_dialog_with_list_view=0x7f030001;
        public static final int bluetooth_pairing_with_smartcard=0x7f030002;
        public static final int pin_entry=0x7f030003;
        public static final int smartcard_association=0x7f030004;
        public static final int smartcard_cert_info_dialog=0x7f030005;
        public static final int smartcard_config_settings=0x7f030006;
        public static final int smartcard_information=0x7f030007;
        public static final int smartcard_view_certificate=0x7f030008;
    }
    public static final class menu {
        public static final int menu_test=0x7f080000;
    }
    public static final class string {
        public static final int Ok=0x7f050000;
        public static final int action_settings=0x7f050034;
        public static final int app_name=0x7f050035;
        public static final int clear=0x7f050001;
        public static final int enterprise_device_admin=0x7f050036;
        public static final int enterprise_device_admin_description=0x7f050037;
        public static final int enterprise_device_admin_summary=0x7f050038;
        public static final int hello_world=0x7f050039;
        public static final int image_icon=0x7f05003a;
        public static final int num_0=0x7f05003b;
        public static final int num_1=0x7f05003c;
        public static final int num_2=0x7f05003d;
        public static final int num_3=0x7f05003e;
        public static final int num_4=0x7f05003f;
        public static final int num_5=0x7f050040;
        public static final int num_6=0x7f050041;
        public static final int num_7=0x7f050042;
        public static final int num_8=0x7f050043;
        public static final int num_9=0x7f050044;
        public static final int permdesc_smartcard_crypto=0x7f050002;
        public static final int permdesc_smartcard_pin_access=0x7f050003;
        public static final int permlab_smartcard_crypto=0x7f050004;
        public static final int permlab_smartcard_pin_access=0x7f050005;
        public static final int sc_choose_your_pin_header=0x7f050006;
        public static final int sc_pin_dialog=0x7f050007;
        public static final int sc_pin_dialog_cardconnectionerror=0x7f050008;
        public static final int sc_pin_dialog_carderror=0x7f050009;
        public static final int sc_pin_dialog_cardexpired=0x7f05000a;
        public static final int sc_pin_dialog_cardlocked=0x7f05000b;
        public static final int sc_pin_dialog_connectionerror=0x7f05000c;
        public static final int sc_pin_dialog_invalidpin=0x7f05000d;
        public static final int sc_pin_dialog_register_message=0x7f05000e;
        public static final int sc_pin_dialog_registererror=0x7f05000f;
        public static final int sc_pin_dialog_registersuccess=0x7f050010;
        public static final int sc_pin_dialog_title=0x7f050011;
        public static final int sc_pin_dialog_unregister_message=0x7f050012;
        public static final int sc_pin_dialog_unregistererror=0x7f050013;
        public static final int sc_pin_dialog_unregistersuccess=0x7f050014;
        public static final int sc_pin_dialog_wait_message=0x7f050015;
        public static final int sc_pin_dialog_wrongcard=0x7f050016;
        public static final int sc_pin_register_errordialog=0x7f050017;
        public static final int sc_view_certs_title=0x7f050018;
        public static final int smartcard_adapter_no_connections=0x7f050045;
        public static final int smartcard_association_title=0x7f050019;
        public static final int smartcard_cancel_label=0x7f05001a;
        public static final int smartcard_config=0x7f05001b;
        public static final int smartcard_configuration=0x7f05001c;
        public static final int smartcard_continue_label=0x7f05001d;
        public static final int smartcard_credential_settings=0x7f05001e;
        public static final int smartcard_cuid=0x7f050046;
        public static final int smartcard_fw_version=0x7f05001f;
        public static final int smartcard_hw_version=0x7f050020;
        public static final int smartcard_info=0x7f050021;
        public static final int smartcard_label=0x7f050022;
        public static final int smartcard_manufacture=0x7f050023;
        public static final int smartcard_model=0x7f050024;
        public static final int smartcard_no_adapters=0x7f050025;
        public static final int smartcard_notregisterd=0x7f050026;
        public static final int smartcard_opt_warning_lockscreen_policy_set=0x7f050027;
        public static final int smartcard_opt_warning_lockscreen_set=0x7f050028;
        public static final int smartcard_register=0x7f050029;
        public static final int smartcard_register_summary=0x7f05002a;
        public static final int smartcard_registered=0x7f05002b;
        public static final int smartcard_sel_adapter=0x7f05002c;
        public static final int smartcard_sel_connection=0x7f050047;
        public static final int smartcard_sel_netadapter=0x7f05002d;
        public static final int smartcard_serial_num=0x7f05002e;
        public static final int smartcard_unregister=0x7f05002f;
        public static final int smartcard_unregister_summary=0x7f050030;
        public static final int smartcard_view_cert=0x7f050031;
        public static final int stms_appgroup=0x7f050048;
        public static final int stms_version=0x7f050032;
        public static final int title_activity_test=0x7f050049;
        public static final int wifi_status=0x7f050033;
    }
    public static final class style {
        public static final int AppTheme=0x7f060000;
        public static final int SecurityPreferenceButton=0x7f060001;
        public static final int SecurityPreferenceButtonContainer=0x7f060002;
        public static final int Theme_Translucent=0x7f060003;
        public static final int deviceDefaultTheme=0x7f060004;
    }
    public static final class xml {
        public static final int credential_agent=0x7f040000;
    }
}
