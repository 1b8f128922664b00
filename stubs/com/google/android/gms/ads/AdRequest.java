// Stand-in for the Google Mobile Ads SDK's AdRequest: it carries the network extras to the log line.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
    private final Bundle networkExtras;

    private AdRequest(Bundle networkExtras) {
        this.networkExtras = networkExtras;
    }

    @Override
    public String toString() {
        return "extras=" + networkExtras;
    }

    public static class Builder {
        private final Bundle networkExtras = new Bundle();

        /**
         * adapterClass is ignored; the SDK keeps extras per adapter class.
         */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.putAll(extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(networkExtras);
        }
    }
}
