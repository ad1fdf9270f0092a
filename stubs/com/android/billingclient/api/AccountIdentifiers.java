// Stand-in for the Google Play Billing library: the payload a purchase flow attached to its purchase.
package com.android.billingclient.api;

public final class AccountIdentifiers {
    private final String profileId;

    AccountIdentifiers(String profileId) {
        this.profileId = profileId;
    }

    public String getObfuscatedProfileId() {
        return profileId;
    }
}
