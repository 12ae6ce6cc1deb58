/*
 * Ranks queued event JSON objects so the least important entry can be located. Failure events rank
 * 2, other functional events 1, and non-functional events 0.
 */
package org.amnezia.awg.svyazora;

import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class MobileEventQueuePolicy {
    public static final Set<String> failureEvents = SetsKt.setOf(new String[]{"app_bootstrap_failed", "registration_failed", "app_crash", "app_anr", "app_low_memory_exit", "app_resource_exit", "location_load_failed", "access_status_failed", "notification_permission_denied", "vpn_permission_denied", "tunnel_health_failed", "connect_failed", "connection_dropped", "disconnect_failed", "support_report_failed", "update_download_failed", "payment_plans_failed", "payment_open_failed", "payment_status_failed", "network_reconnect_failed"});

    /**
     * Returns the first index holding the strictly lowest priority. For example, priorities [1, 0,
     * 2, 0] give 1. An empty array returns 0.
     */
    public static int lowestPriorityIndex(JSONArray array) {
        int lowestPriority = Integer.MAX_VALUE;
        int lowestPriorityIndex = 0;
        for (int i = 0; i < array.length(); i++) {
            int priority = priority(array.optJSONObject(i));
            if (priority < lowestPriority) {
                lowestPriorityIndex = i;
                lowestPriority = priority;
            }
        }
        return lowestPriorityIndex;
    }

    public static int priority(JSONObject event) {
        String eventName = event != null ? event.optString("eventName") : null;
        // A missing functional flag counts as true, and so does a non-object element that
        // optJSONObject returns as null, giving priority 1.
        boolean functional = event != null ? event.optBoolean("functional", true) : true;
        if (CollectionsKt.contains(failureEvents, eventName)) {
            return 2;
        }
        return functional ? 1 : 0;
    }
}
