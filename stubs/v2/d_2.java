// Stand-in for the consent SDK's entry point that MainActivity.onCreate calls; no consent service
// can be had here.
package v2;

import android.content.Context;
import android.util.Log;

public class d_2 {
    public static void a(Context context) {
        Log.i("Consent", "consent information requested");
    }
}
