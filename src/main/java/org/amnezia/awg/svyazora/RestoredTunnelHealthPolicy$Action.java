package org.amnezia.awg.svyazora;

/**
 * Step chosen for a restored tunnel: nothing, verify, or disconnect.
 */
public enum RestoredTunnelHealthPolicy$Action {
    NONE,
    VERIFY,
    DISCONNECT;
}
