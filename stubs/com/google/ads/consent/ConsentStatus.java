/* Stand-in for Google's consent SDK (com.google.ads.consent), which can't be had here. */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
