// Stand-in for the Google Mobile Ads SDK's FullScreenContentCallback, with the members that
// MainActivity overrides.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void b() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void e() {
    }
}
