package org.amnezia.awg.svyazora;

/**
 * Access state for a restored tunnel check; only AUTHORIZED means granted.
 */
public enum RestoredTunnelHealthPolicy$AccessState {
    WAITING,
    AUTHORIZED,
    REJECTED,
    UNAVAILABLE;
}
