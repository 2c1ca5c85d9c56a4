package com.skt.iwlan;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int lock=0x7f020001;
        public static final int lock_e=0x7f020002;
    }
    public static final class string {
        public static final int app_name=0x7f030000;
        public static final int iwlan=0x7f030001;
        public static final int iwlan_error=0x7f030002;
        public static final int iwlan_running=0x7f030003;
        public static final int iwland_state_connecting=0x7f030004;
        public static final int iwland_state_connected=0x7f030005;
        public static final int iwland_state_disconnecting=0x7f030006;
        public static final int iwland_state_disconnected=0x7f030007;
        public static final int iwlan_add_network_pdg_domain_name_is_alread_exist=0x7f030008;
        public static final int iwlan_wifi_disconnected=0x7f030009;
        public static final int iwlan_vpn_connected=0x7f03000a;
        public static final int iwlan_auth_fail=0x7f03000b;
        public static final int iwlan_no_response=0x7f03000c;
        public static final int iwlan_wrong_profile=0x7f03000d;
        public static final int iwlan_ipc_fail=0x7f03000e;
        public static final int iwlan_wrong_state=0x7f03000f;
        public static final int iwlan_no_memory=0x7f030010;
        public static final int iwlan_daemon_disconnect=0x7f030011;
        public static final int iwlan_daemon_running=0x7f030012;
        public static final int iwlan_network_disconnect=0x7f030013;
        public static final int iwlan_pdg_disconnect=0x7f030014;
        public static final int iwlan_no_usim=0x7f030015;
        public static final int iwlan_default_pdg_name=0x7f030016;
    }
}
