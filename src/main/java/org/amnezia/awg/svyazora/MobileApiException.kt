/*
 * Exception whose message joins the HTTP status, API code and response message with ": ", skipping
 * null or blank parts.
 */
package org.amnezia.awg.svyazora

class MobileApiException(
    val apiCode: String?,
    val statusCode: Int,
    val responseMessage: String?,
) : IllegalStateException(
    listOfNotNull(
        "mobile API request failed (HTTP $statusCode)",
        apiCode?.takeIf { it.isNotBlank() },
        responseMessage?.takeIf { it.isNotBlank() },
    ).joinToString(": ")
)
