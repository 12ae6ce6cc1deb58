/*
 * Tracks whether a VPN permission request is in flight.
 */
package org.amnezia.awg.svyazora;

public final class VpnPermissionFlow {
    public boolean inFlight;

    public enum Resolution {
        IGNORE,
        GRANTED,
        DENIED;
    }
}
