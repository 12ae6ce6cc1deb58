/*
 * Names the app or connection step where a mobile failure or diagnostic was recorded, from
 * bootstrap through tunnel health, payment and network changes.
 */
package org.amnezia.awg.svyazora;

public enum MobileDiagnosticStage {
    APP_BOOTSTRAP,
    APP_EXIT,
    MAIN_UI,
    LOCATION_LOAD,
    ACCESS_STATUS,
    TRIAL_TERMS,
    NOTIFICATION_PERMISSION,
    MARKETING_ATTRIBUTION,
    PROVISION_REQUEST,
    PROVISION_POLL,
    CONFIG_PARSE,
    PROFILE_CREATE,
    VPN_PERMISSION,
    TUNNEL_START,
    HANDSHAKE,
    TUNNEL_HEALTH,
    PAYMENT,
    UPDATE,
    NETWORK_CHANGE;
}
