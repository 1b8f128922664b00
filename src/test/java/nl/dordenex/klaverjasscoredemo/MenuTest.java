/*
 * Drives the toolbar menu and the "Nieuw spel" button of MainActivity under Robolectric and checks
 * the results. These are stored preferences, permission requests, toasts, restarts, the CSV file
 * in external storage, and the AdView, InterstitialAd and FirebaseAnalytics log entries.
 * Preferences, permission grants and storage state are set before start(), because the activity
 * reads them at creation. Menu items are read through item(), which first runs queued main-thread
 * work. The sheet helpers come from MainActivityTest.
 */
package nl.dordenex.klaverjasscoredemo;

import static nl.dordenex.klaverjasscoredemo.MainActivityTest.cell;
import static nl.dordenex.klaverjasscoredemo.MainActivityTest.choose;
import static nl.dordenex.klaverjasscoredemo.MainActivityTest.count;
import static nl.dordenex.klaverjasscoredemo.MainActivityTest.logged;
import static nl.dordenex.klaverjasscoredemo.MainActivityTest.popup;
import static nl.dordenex.klaverjasscoredemo.MainActivityTest.prefs;
import static nl.dordenex.klaverjasscoredemo.MainActivityTest.press;
import static nl.dordenex.klaverjasscoredemo.MainActivityTest.start;
import static nl.dordenex.klaverjasscoredemo.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/** The menu, new game, ads and analytics. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * The one permission these tests grant, deny and expect to be requested.
     */
    static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    static MenuItem item(MainActivity activity, int id) {
        // Runs the tasks queued on the main looper first, so menu changes posted there are applied
        // before the item is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu().findItem(id);
    }

    /**
     * Runs the item's action as a tap would, without opening the overflow menu.
     */
    static void select(MainActivity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    static void grant(boolean granted) {
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WRITE);
    }

    /**
     * A restart is the activity finishing and a new MainActivity being started from it. When the
     * activity is not finishing, the started-activity check is skipped.
     */
    static boolean restarted(MainActivity activity) {
        return activity.isFinishing()
                && shadowOf(activity).getNextStartedActivity().getComponent().getClassName().equals(MainActivity.class.getName());
    }

    static File[] documents(MainActivity activity) {
        File[] files = new File(activity.getExternalFilesDir(null), "Documents").listFiles();
        // listFiles returns null when the folder does not exist, which is counted as no files.
        return files == null ? new File[0] : files;
    }

    @Test
    public void appearanceChoiceIsStoredAndTheScreenComesBackInIt() {
        MainActivity activity = start();
        select(activity, R.id.action_appearance);
        ViewGroup themes = (ViewGroup) popup().getContentView();
        // The appearance popup holds 12 theme buttons, each with a label.
        assertEquals(12, themes.getChildCount());
        for (int i = 0; i < 12; i++) assertFalse(((Button) themes.getChildAt(i)).getText().toString().isEmpty());
        choose(R.id.AppThemeDBlue_Large);

        // The choice is stored under the name of the chosen button's id.
        assertEquals("AppThemeDBlue_Large", prefs().getString("KlaverjasScoreDemo.Theme", ""));
        assertTrue(logged("FirebaseAnalytics", "RW-Appearance", "AppThemeDBlue_Large"));
        assertTrue(restarted(activity));

        // The new screen is in the theme; choosing it again changes nothing.
        MainActivity again = start();
        // In the restored theme, the Wij header shows the dblue primary colour.
        assertEquals(again.getColor(R.color.dbluePrimary), ((ColorDrawable) again.findViewById(R.id.Wij).getBackground()).getColor());
        select(again, R.id.action_appearance);
        choose(R.id.AppThemeDBlue_Large);
        // A still-running activity shows that choosing the current theme caused no restart.
        assertFalse(again.isFinishing());
    }

    @Test
    public void privacyMenuShowsThePrivacyText() {
        MainActivity activity = start();
        select(activity, R.id.action_privacy);
        assertTrue(popup().isShowing());
        // The privacy text is the first child of the popup's content view.
        TextView privacy = (TextView) ((ViewGroup) popup().getContentView()).getChildAt(0);
        assertEquals(activity.getString(R.string.privacy_text), privacy.getText().toString());
    }

    @Test
    public void personalisedAdsChoiceIsStoredAndDropsNpaFromLaterRequests() {
        MainActivity activity = start();
        // Until personalised ads are chosen, requests carry npa=1 in their extras.
        assertTrue(logged("AdView", "npa=1"));
        select(activity, R.id.action_personalized_ads);
        assertTrue(item(activity, R.id.action_personalized_ads).isChecked());
        assertTrue(prefs().getBoolean("KlaverjasScoreDemo.personalizedAdsEnabled", false));

        // The log is cleared so only the new start's ad requests are searched.
        ShadowLog.clear();
        MainActivity again = start();
        assertTrue(item(again, R.id.action_personalized_ads).isChecked());
        // With personalised ads on, both the banner and the interstitial request carry an empty
        // extras bundle.
        assertTrue(logged("AdView", "Bundle[{}]"));
        assertTrue(logged("InterstitialAd", "Bundle[{}]"));
        assertFalse(logged("AdView", "npa"));

        select(again, R.id.action_personalized_ads);
        assertFalse(item(again, R.id.action_personalized_ads).isChecked());
        assertFalse(prefs().getBoolean("KlaverjasScoreDemo.personalizedAdsEnabled", true));
    }

    @Test
    public void writeResultsAsksForThePermissionAndTurnsOnWhenGranted() {
        MainActivity activity = start();
        select(activity, R.id.action_write_file);
        // Request code 1 is the code passed back to onRequestPermissionsResult below.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The item stays unchecked until the permission result arrives.
        assertFalse(item(activity, R.id.action_write_file).isChecked());

        grant(true);
        // The grant is recorded with the shadow first, so a permission check inside the handler
        // agrees with the result passed in.
        activity.onRequestPermissionsResult(1, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(item(activity, R.id.action_write_file).isChecked());
        assertTrue(prefs().getBoolean("KlaverjasScoreDemo.writeFileEnabled", false));

        select(activity, R.id.action_write_file);
        assertFalse(item(activity, R.id.action_write_file).isChecked());
        assertFalse(prefs().getBoolean("KlaverjasScoreDemo.writeFileEnabled", true));
    }

    @Test
    public void writeResultsPermissionBranches() {
        // Where Android asks for a rationale only the explanation is shown.
        MainActivity activity = start();
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        select(activity, R.id.action_write_file);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(activity.getString(R.string.explainWritePermission), ShadowToast.getTextOfLatestToast());

        // A denial leaves it off.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, false);
        select(activity, R.id.action_write_file);
        activity.onRequestPermissionsResult(1, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(item(activity, R.id.action_write_file).isChecked());
        assertFalse(prefs().getBoolean("KlaverjasScoreDemo.writeFileEnabled", false));

        // With the permission held it turns on at once.
        grant(true);
        select(activity, R.id.action_write_file);
        assertTrue(item(activity, R.id.action_write_file).isChecked());
        assertTrue(prefs().getBoolean("KlaverjasScoreDemo.writeFileEnabled", false));
    }

    @Test
    public void newGameWritesTheResultsThenClearsAndRestarts() throws Exception {
        // Permission, mounted storage and the stored write setting are all in place before the
        // activity is created.
        grant(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        prefs().edit().putBoolean("KlaverjasScoreDemo.writeFileEnabled", true).apply();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        cell(activity, R.id.WijPunten01).setText("100");
        cell(activity, R.id.ZijRoem01).setText("20");
        count(activity);
        press(activity, "Nieuw spel");

        File[] files = documents(activity);
        assertEquals(1, files.length);
        // The file name carries the date and time to the second.
        assertTrue(files[0].getName().matches("KlaverjasScoreDemo \\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d\\.csv"));
        List<String> lines = Files.readAllLines(files[0].toPath());
        assertEquals(21, lines.size());
        assertTrue(lines.get(0).startsWith("\"KlaverjasScoreDemo\";\""));
        // The table name is empty because none was set.
        assertEquals("\"Tafel\";\"\"", lines.get(1));
        assertEquals("\"\";\"Wij\";\"\";\"Zij\";\"\"", lines.get(2));
        // Row 01: Wij has 100 points and no roem; Zij has the 62 filled in by the count plus 20
        // roem.
        assertEquals("\"01\";\"100\";\"\";\"62\";\"20\"", lines.get(4));
        // Totals: Wij 100; Zij 62 + 20 = 82.
        assertEquals("\"\";\"100\";\"\";\"82\";\"\"", lines.get(20));
        assertEquals(String.format(activity.getString(R.string.format_s_Succeeded), files[0]), ShadowToast.getTextOfLatestToast());
        assertTrue(logged("FirebaseAnalytics", "RW-succeeded"));

        assertEquals("", text(activity, R.id.WijPunten01));
        assertTrue(restarted(activity));
        controller.pause().stop().destroy();
        // The cleared sheet was stored, so a new start shows it empty too.
        assertEquals("", text(start(), R.id.ZijRoem01));
    }

    @Test
    public void newGameWithAFullDiskTellsAndClosesTheFile() throws Exception {
        grant(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        prefs().edit().putBoolean("KlaverjasScoreDemo.writeFileEnabled", true).apply();
        MainActivity activity = start();
        // The results file of this second and the next two stands on a full disk.
        File folder = new File(activity.getExternalFilesDir(null), "Documents");
        // The folder must exist before the links can be made in it.
        folder.mkdirs();
        // Builds the same name pattern as the file checked in the previous test, with Locale.UK
        // fixing the digits and separators.
        SimpleDateFormat name = new SimpleDateFormat("'KlaverjasScoreDemo 'yyyy-MM-dd HH-mm-ss'.csv'", Locale.UK);
        long now = System.currentTimeMillis();
        // Links for this second and the next two cover a press that lands in a later second than
        // the one read here.
        for (int second = 0; second < 3; second++) {
            // Writes through such a link go to /dev/full, where on Linux every write fails with a
            // no-space error.
            Files.createSymbolicLink(new File(folder, name.format(new Date(now + second * 1000L))).toPath(), Paths.get("/dev/full"));
        }
        press(activity, "Nieuw spel");
        assertTrue(logged("FirebaseAnalytics", "RW-failed", "value=1"));
        assertTrue(restarted(activity));
        // On Linux, /proc/self/fd lists this process's open descriptors as links to their targets.
        // None may still point at /dev/full once the failure is handled.
        try (Stream<Path> open = Files.list(Paths.get("/proc/self/fd"))) {
            assertFalse(open.anyMatch(fd -> "/dev/full".equals(target(fd))));
        }
    }

    static String target(Path link) {
        try {
            // A descriptor can close between listing and reading. Its failed read then counts as
            // no target.
            return Files.readSymbolicLink(link).toString();
        } catch (Exception gone) {
            return "";
        }
    }

    @Test
    public void newGameOnlyTellsWhenThePermissionIsGone() {
        // Lost while running: it says so, turns writing off and keeps the sheet.
        grant(true);
        // The setting is stored while the permission is held. The permission is then withdrawn
        // after start, while the activity is running.
        prefs().edit().putBoolean("KlaverjasScoreDemo.writeFileEnabled", true).apply();
        MainActivity activity = start();
        cell(activity, R.id.WijPunten01).setText("100");
        grant(false);
        press(activity, "Nieuw spel");
        assertEquals(String.format(activity.getString(R.string.format_s_WritePermission), activity.getString(R.string.lost)), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("KlaverjasScoreDemo.writeFileEnabled", true));
        // The sheet keeps its cell text and the activity does not finish.
        assertEquals("100", text(activity, R.id.WijPunten01));
        assertFalse(activity.isFinishing());

        // Withdrawn before the start: the first press tells once, the next one clears.
        prefs().edit().putBoolean("KlaverjasScoreDemo.writeFileEnabled", true).apply();
        // The permission is still denied from above while the stored setting is on again, so this
        // start finds the permission withdrawn.
        MainActivity next = start();
        press(next, "Nieuw spel");
        assertEquals(String.format(activity.getString(R.string.format_s_WritePermission), activity.getString(R.string.withdrawn)), ShadowToast.getTextOfLatestToast());
        assertFalse(next.isFinishing());
        press(next, "Nieuw spel");
        // The second press clears and restarts, and no file is written.
        assertTrue(restarted(next));
        assertEquals(0, documents(next).length);
    }

    @Test
    public void newGameWithUnmountedStorageTellsAndStillClears() {
        grant(true);
        // Storage is set as removed while permission and setting are on, so only the storage check
        // can fail.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        prefs().edit().putBoolean("KlaverjasScoreDemo.writeFileEnabled", true).apply();
        MainActivity activity = start();
        press(activity, "Nieuw spel");
        assertTrue(logged("FirebaseAnalytics", "RW-failed"));
        assertEquals(0, documents(activity).length);
        assertTrue(restarted(activity));
    }

    @Test
    public void interstitialIsShownAtMostAsOftenAsMaybeShowAdAllows() {
        // Read once, so the stored times below are set relative to it.
        long now = System.currentTimeMillis();
        // Started less than a full window after the last ad: counting shows none.
        MainActivity activity = start();
        // The interstitial is requested at start, with npa=1.
        assertTrue(logged("InterstitialAd", "load", "npa=1"));
        // Idling a second lets the posted load work finish before counting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        count(activity);
        assertFalse(logged("InterstitialAd", "show"));

        // Due: shown once, and not again within its window; the spent ad is dropped and a new one requested.
        prefs().edit().putLong("KlaverjasScoreDemo.LastTimeAdShown", now - 700_000).putLong("KlaverjasScoreDemo.LastTimeAdFail", now - 400_000).apply();
        // The last ad 700 s ago and the last failure 400 s ago are expected to make an ad due at
        // the first count.
        activity = start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Cleared after the load, so only the entries from the counts are counted.
        ShadowLog.clear();
        count(activity);
        count(activity);
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").stream().filter(l -> l.msg.equals("show")).count());
        assertTrue(logged("InterstitialAd", "load"));

        // Ten windows or more ago: the timer is reset and nothing is shown.
        ShadowLog.clear();
        // Only the last-shown time moves, 7,000 s back; the failure time stored above stays.
        prefs().edit().putLong("KlaverjasScoreDemo.LastTimeAdShown", now - 7_000_000).apply();
        activity = start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        count(activity);
        assertFalse(logged("InterstitialAd", "show"));

        // A new game shows one after a shorter window.
        prefs().edit().putLong("KlaverjasScoreDemo.LastTimeAdShown", now - 200_000).apply();
        // The last ad is 200 s old, which is expected to be enough for the new-game path.
        activity = start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        press(activity, "Nieuw spel");
        assertTrue(logged("InterstitialAd", "show"));
    }

    @Test
    public void withoutALoadedInterstitialANewOneIsRequested() {
        long now = System.currentTimeMillis();
        MainActivity activity = start();
        ShadowLog.clear();
        // A fresh start with no stored failure time: counting requests no new interstitial.
        count(activity);
        assertFalse(logged("InterstitialAd", "load"));

        // With a failure 400 s ago, the first count requests one, with npa=1.
        prefs().edit().putLong("KlaverjasScoreDemo.LastTimeAdFail", now - 400_000).apply();
        activity = start();
        ShadowLog.clear();
        count(activity);
        assertTrue(logged("InterstitialAd", "load", "npa=1"));
        count(activity);
        // The second count adds nothing, leaving a single InterstitialAd line after the clear.
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
    }

    @Test
    public void analyticsGetsThePopupAndNewGameEvents() {
        // One popup of each kind plus a new game. Each should log a select_content event with its
        // own item and value.
        MainActivity activity = start();
        activity.findViewById(R.id.Wij).performClick();
        choose(R.id.bt_OK);
        cell(activity, R.id.WijRoem02).performClick();
        choose(R.id.bt_plus40);
        cell(activity, R.id.ZijPunten02).performClick();
        choose(R.id.bt_pit262);
        press(activity, "Nieuw spel");

        assertTrue(logged("FirebaseAnalytics", "select_content", "RW-Name", "RW-namePopup"));
        assertTrue(logged("FirebaseAnalytics", "select_content", "RW-Declare", "value=40"));
        assertTrue(logged("FirebaseAnalytics", "select_content", "RW-Points", "item_id=pit", "value=262"));
        // The reset event carries value 0.
        assertTrue(logged("FirebaseAnalytics", "select_content", "RW-Reset", "Reset scores", "value=0"));
    }
}
