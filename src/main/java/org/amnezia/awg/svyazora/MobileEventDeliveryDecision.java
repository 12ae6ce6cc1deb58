/*
 * Outcome of sending an event: accepted, quarantined as schema-invalid, or retried.
 */
package org.amnezia.awg.svyazora;

public enum MobileEventDeliveryDecision {
    ACCEPTED,
    QUARANTINE_INVALID_SCHEMA,
    RETRY;
}
