// Stand-in for the Google Mobile Ads SDK's InterstitialAd: a load logs its request and hands
// onAdLoaded an ad on the main looper a second later, as a real load comes back later; showing it
// logs a line.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public class InterstitialAd {
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        Log.i("InterstitialAd", "load " + adUnitId + " " + request);
        // Every load succeeds, and onAdFailedToLoad is never called, unlike the SDK.
        new Handler(Looper.getMainLooper()).postDelayed(() -> callback.onAdLoaded(new InterstitialAd()), 1000);
    }

    public void show(Activity activity) {
        Log.i("InterstitialAd", "show");
    }

    /** The stand-in shows no full-screen content, so the callback is never called. */
    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
    }
}
