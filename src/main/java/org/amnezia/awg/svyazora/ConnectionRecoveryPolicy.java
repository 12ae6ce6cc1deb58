/*
 * Groups the mobile error codes treated as stealth failures and the rule that a reconnect counts
 * as verified only when both tunnel and health checks pass.
 */
package org.amnezia.awg.svyazora;

import java.util.Set;

import kotlin.collections.SetsKt;

public abstract class ConnectionRecoveryPolicy {
    public static final Set<MobileErrorCode> STEALTH_ERRORS = SetsKt.setOf(new MobileErrorCode[]{MobileErrorCode.TUNNEL_FAILED, MobileErrorCode.HANDSHAKE_TIMEOUT, MobileErrorCode.HANDSHAKE_FAILED, MobileErrorCode.DNS_CHECK_FAILED, MobileErrorCode.HTTPS_CHECK_FAILED, MobileErrorCode.UNEXPECTED_EGRESS, MobileErrorCode.API_TIMEOUT});

    /**
     * Both flags must be true; for example, a verified tunnel with a failed health check gives
     * false.
     */
    public static boolean reconnectVerified(boolean tunnelVerified, boolean healthVerified) {
        return tunnelVerified && healthVerified;
    }
}
