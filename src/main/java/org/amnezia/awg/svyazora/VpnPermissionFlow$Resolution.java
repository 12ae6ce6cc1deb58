package org.amnezia.awg.svyazora;

/**
 * Outcome of a VPN permission result: ignored, granted or denied.
 */
public enum VpnPermissionFlow$Resolution {
    IGNORE,
    GRANTED,
    DENIED;
}
