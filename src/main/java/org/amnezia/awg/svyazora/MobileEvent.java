/*
 * Lists the analytics events the mobile app reports, each paired with the string sent over the
 * wire. MobileEventQueuePolicy matches these strings, not the enum names. Its failureEvents set
 * contains the wire names of failure events such as app_crash, connect_failed and
 * network_reconnect_failed, and those get the highest queue priority. A wire name changed here
 * must also change there, or that event silently drops to a lower priority.
 */
package org.amnezia.awg.svyazora;

public enum MobileEvent {
    APP_STARTED("app_started"),
    APP_BOOTSTRAP_FAILED("app_bootstrap_failed"),
    REGISTRATION_FAILED("registration_failed"),
    APP_FIRST_OPEN("app_first_open"),
    APP_OPEN("app_open"),
    APP_UI_READY("app_ui_ready"),
    FIRST_OPEN_IDLE_10S("first_open_idle_10s"),
    CONNECT_BUTTON_READY("connect_button_ready"),
    APP_CRASH("app_crash"),
    APP_ANR("app_anr"),
    APP_LOW_MEMORY_EXIT("app_low_memory_exit"),
    APP_RESOURCE_EXIT("app_resource_exit"),
    LOCATION_LOAD_SUCCESS("location_load_success"),
    LOCATION_LOAD_FAILED("location_load_failed"),
    ACCESS_STATUS_LOADED("access_status_loaded"),
    ACCESS_STATUS_FAILED("access_status_failed"),
    NOTIFICATION_PERMISSION_REQUESTED("notification_permission_requested"),
    NOTIFICATION_PERMISSION_GRANTED("notification_permission_granted"),
    NOTIFICATION_PERMISSION_DENIED("notification_permission_denied"),
    TRIAL_TERMS_DECLINED("trial_terms_declined"),
    VPN_PERMISSION_REQUESTED("vpn_permission_requested"),
    VPN_PERMISSION_GRANTED("vpn_permission_granted"),
    VPN_PERMISSION_DENIED("vpn_permission_denied"),
    CONNECT_CLICKED("connect_clicked"),
    CONNECT_STARTED("connect_started"),
    PROFILE_PROVISIONED("profile_provisioned"),
    HANDSHAKE_VERIFIED("handshake_verified"),
    TUNNEL_HEALTH_STARTED("tunnel_health_started"),
    TUNNEL_HEALTH_SUCCESS("tunnel_health_success"),
    TUNNEL_HEALTH_FAILED("tunnel_health_failed"),
    TRIAL_ACTIVATED("trial_activated"),
    CONNECT_SUCCESS("connect_success"),
    CONNECT_FAILED("connect_failed"),
    CONNECTION_DROPPED("connection_dropped"),
    RECONNECT_SUCCESS("reconnect_success"),
    TRIAL_TERMS_ACCEPTED("trial_terms_accepted"),
    TRIAL_EXPIRED("trial_expired"),
    SUPPORT_OPENED("support_opened"),
    SUPPORT_REPORT_SUBMITTED("support_report_submitted"),
    SUPPORT_REPORT_FAILED("support_report_failed"),
    /**
     * The one constant whose wire name is not its own name lowercased; it is sent as
     * disconnect_clicked.
     */
    DISCONNECT("disconnect_clicked"),
    DISCONNECT_SUCCESS("disconnect_success"),
    DISCONNECT_FAILED("disconnect_failed"),
    SERVER_SELECTED("server_selected"),
    SERVER_FALLBACK("server_fallback"),
    UPDATE_SHOWN("update_shown"),
    UPDATE_CLICKED("update_clicked"),
    UPDATE_DEFERRED("update_deferred"),
    UPDATE_DOWNLOAD_STARTED("update_download_started"),
    UPDATE_DOWNLOAD_FAILED("update_download_failed"),
    UPDATE_INSTALLER_OPENED("update_installer_opened"),
    PAYMENT_PLANS_OPENED("payment_plans_opened"),
    PAYMENT_PLANS_LOADED("payment_plans_loaded"),
    PAYMENT_PLANS_FAILED("payment_plans_failed"),
    PAYMENT_PLAN_SELECTED("payment_plan_selected"),
    PAYMENT_ORDER_CREATED("payment_order_created"),
    PAYMENT_OPENED("payment_opened"),
    PAYMENT_OPEN_FAILED("payment_open_failed"),
    PAYMENT_RETURNED("payment_returned"),
    PAYMENT_STATUS_PENDING("payment_status_pending"),
    PAYMENT_STATUS_FAILED("payment_status_failed"),
    PAYMENT_CONFIRMED("payment_confirmed"),
    PAYMENT_DISMISSED("payment_dismissed"),
    NETWORK_RECONNECT_STARTED("network_reconnect_started"),
    NETWORK_RECONNECT_SUCCESS("network_reconnect_success"),
    NETWORK_RECONNECT_FAILED("network_reconnect_failed");

    /**
     * A lowercase snake_case identifier that queue entries carry in their eventName field.
     */
    public final String wireName;

    MobileEvent(String wireName) {
        this.wireName = wireName;
    }
}
