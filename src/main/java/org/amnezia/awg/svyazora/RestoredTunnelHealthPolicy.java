/*
 * Holds the per-tunnel state and the access and action choices used when checking a restored
 * tunnel.
 */
package org.amnezia.awg.svyazora;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class RestoredTunnelHealthPolicy {
    /**
     * Access states from the server that count as authorized for keeping a tunnel.
     */
    public static final Set<String> AUTHORIZED_STATES = SetsKt.setOf(new String[]{"TRIAL_PENDING", "TRIAL_ACTIVE", "PAID_ACTIVE", "GRANDFATHERED"});
    public boolean terminalFailureForCurrentTunnel;
    public boolean verificationInFlight;

    public enum AccessState {
        WAITING,
        AUTHORIZED,
        REJECTED,
        UNAVAILABLE;
    }

    public enum Action {
        NONE,
        VERIFY,
        DISCONNECT;
    }
}
