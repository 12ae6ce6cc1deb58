/*
 * The stages and end states a payment attempt passes through in the funnel.
 */
package org.amnezia.awg.svyazora;

public enum PaymentFunnelStatus {
    PLANS_OPENED,
    PLANS_LOADED,
    PLAN_SELECTED,
    ORDER_CREATED,
    OPENED,
    RETURNED,
    PENDING,
    PAID,
    FAILED,
    EXPIRED,
    REFUNDED,
    DISMISSED;
}
