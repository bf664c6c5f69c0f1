/*
 * Copies the stored consent answer into PolyPlusConfig, then switches the cosmetics service on or
 * off from that copy and reloads it. apply reads only the config and never the consent file, so
 * syncConfig has to run first for a fresh answer to take effect.
 */
package org.melmevik.polyplus.client.privacy

import org.melmevik.oneconfig.internal.cosmetics.CosmeticsService
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.privacy.PrivacyConsent

/** Keeps the online service in line with the player's privacy consent. */
object PrivacyEnforcement {
    fun syncConfig() {
        PolyPlusConfig.privacyAccepted = PrivacyConsent.accepted
        PolyPlusConfig.privacyTermsVersion = PrivacyConsent.termsVersion
        PolyPlusConfig.privacyPolicyVersion = PrivacyConsent.privacyVersion
    }

    /** The cosmetics service runs only with consent; without it, it is switched off and emptied. */
    fun apply() {
        CosmeticsService.enabled = PolyPlusConfig.privacyAccepted
        CosmeticsService.reload()
    }
}
