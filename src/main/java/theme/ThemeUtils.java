package theme;

import android.app.Activity;
import android.content.Intent;

import nl.dordenex.klaverjasscoredemo.R;

/**
 * Keeps the current theme by its appearance name (the id name of its button in the appearance
 * popup, such as "AppThemeDBlue_Large", which is the style AppThemeDBlue.Large).
 */
public class ThemeUtils {
    /**
     * Empty until a theme is selected; applyTheme then sets AppTheme.
     */
    private static String currentTheme = "";

    public static void selectTheme(String themeName) {
        currentTheme = themeName;
    }

    /**
     * Makes the named theme current and restarts the activity in it, the way clickReset restarts
     * it. Nothing happens when the name is the current theme already.
     */
    public static void changeTheme(Activity activity, String themeName) {
        if (themeName.equals(currentTheme)) return;
        currentTheme = themeName;
        activity.finish();
        activity.startActivity(new Intent(activity, activity.getClass()));
    }

    /** Sets the current theme's style, AppTheme for an empty or unknown name. */
    public static void applyTheme(Activity activity) {
        // Id names use '_' where style names use '.', so "AppThemeDBlue_Large" finds
        // AppThemeDBlue.Large. getIdentifier gives 0 for an empty or unknown name.
        int style = activity.getResources().getIdentifier(currentTheme.replace('_', '.'), "style", activity.getPackageName());
        activity.setTheme(style != 0 ? style : R.style.AppTheme);
    }
}
