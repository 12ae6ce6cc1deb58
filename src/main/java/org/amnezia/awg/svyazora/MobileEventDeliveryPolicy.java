package org.amnezia.awg.svyazora;

import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

public abstract class MobileEventDeliveryPolicy {
    public static final Set<String> EXPLICIT_SCHEMA_ERRORS = SetsKt.setOf(new String[]{"schema_error", "invalid_schema", "invalid_event_schema"});

    /**
     * Any 2xx is accepted. Only status 400 together with a listed schema error code is
     * quarantined. Everything else retries, so ("invalid_schema", 400) is quarantined, while
     * ("invalid_schema", 422) and (null, 500) retry.
     */
    public static MobileEventDeliveryDecision classify(String errorCode, int statusCode) {
        return 200 <= statusCode && statusCode < 300 ? MobileEventDeliveryDecision.ACCEPTED : (statusCode != 400 || !CollectionsKt.contains(EXPLICIT_SCHEMA_ERRORS, errorCode)) ? MobileEventDeliveryDecision.RETRY : MobileEventDeliveryDecision.QUARANTINE_INVALID_SCHEMA;
    }
}
