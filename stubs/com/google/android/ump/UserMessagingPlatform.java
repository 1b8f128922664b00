// Stand-in for the consent SDK's entry point that MainActivity.onCreate calls; no consent service
// can be had here.
package com.google.android.ump;

import android.content.Context;
import android.util.Log;

public class UserMessagingPlatform {
    /**
     * Returns nothing, whereas the SDK returns a ConsentInformation.
     */
    public static void getConsentInformation(Context context) {
        Log.i("Consent", "consent information requested");
    }
}
