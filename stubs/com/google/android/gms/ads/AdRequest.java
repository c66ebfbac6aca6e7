/* Stand-in for Play services ads: see MobileAds. A request carries nothing anywhere. */
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {

    /** The error code of a request that found no ad to show. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
