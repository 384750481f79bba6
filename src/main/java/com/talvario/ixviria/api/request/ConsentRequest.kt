/*
 * Carries a consent flag; the consent type is CONSENT_VIEW_TRIPS unless a caller passes another.
 */
package com.talvario.ixviria.api.request

data class ConsentRequest(
    val consentType: String = "CONSENT_VIEW_TRIPS",
    val consentInd: Boolean
)
