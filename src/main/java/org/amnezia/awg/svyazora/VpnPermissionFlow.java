package org.amnezia.awg.svyazora;

public final class VpnPermissionFlow {
    /**
     * True while a VPN permission request is outstanding.
     */
    public boolean inFlight;
}
