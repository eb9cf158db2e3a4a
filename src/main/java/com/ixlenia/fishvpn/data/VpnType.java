/*
 * Lists the VPN types, each with the identifier that CharonVpnService passes to the daemon as
 * "type" and the set of features it needs. has() checks whether a feature is in that set.
 */
package com.ixlenia.fishvpn.data;

import java.util.EnumSet;

/**
 * VPN types and the features each one needs.
 */
public enum VpnType {
    /**
     * The only type; it needs a username and password.
     */
    IKEV2_EAP("ikev2-eap", EnumSet.of(VpnTypeFeature.USER_PASS));

    public enum VpnTypeFeature {
        USER_PASS
    }

    private final String identifier;
    private final EnumSet<VpnTypeFeature> features;

    VpnType(String identifier, EnumSet<VpnTypeFeature> features) {
        this.identifier = identifier;
        this.features = features;
    }

    public String getIdentifier() {
        return identifier;
    }

    public boolean has(VpnTypeFeature feature) {
        return features.contains(feature);
    }
}
