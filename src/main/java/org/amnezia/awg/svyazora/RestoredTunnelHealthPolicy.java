package org.amnezia.awg.svyazora;

import java.util.Set;

import kotlin.text.CharsKt;

public final class RestoredTunnelHealthPolicy {
    /**
     * Access state strings counted as authorized; matching is exact and case-sensitive.
     */
    public static final Set<String> AUTHORIZED_STATES = CharsKt.setOf(new String[]{"TRIAL_PENDING", "TRIAL_ACTIVE", "PAID_ACTIVE", "GRANDFATHERED"});
    public boolean terminalFailureForCurrentTunnel;
    public boolean verificationInFlight;
}
