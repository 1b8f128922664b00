/*
 * Drives MainActivity under Robolectric through its views the way a player would: it sets cell
 * text, clicks cells and header labels, and taps buttons in the popups those clicks open. It then
 * reads texts, colours, focus and stored preferences back. The static helpers at the top find
 * views, press labelled buttons, reach the latest popup and search the log, and MenuTest imports
 * them too. Each test starts its own activity. Preferences are written before a start, so the
 * activity reads them when it is created, and read after an action to see what it stored, so the
 * order of steps within a test matters.
 */
package nl.dordenex.klaverjasscoredemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;

/** The score sheet, driven through the screen as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The pure red that the count is expected to give the text of a rejected cell.
     */
    static final int RED = Color.rgb(255, 0, 0);

    /**
     * Opens the preferences file named KlaverjasScoreDemo, the same file the tests fill before
     * start() and inspect after an action.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("KlaverjasScoreDemo", Context.MODE_PRIVATE);
    }

    /**
     * Runs the activity through create, start and resume and returns it, so its views, toolbar and
     * menu are ready to use.
     */
    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static EditText cell(MainActivity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * Works for any TextView, EditText included, and returns a String so the result compares
     * directly with assertEquals.
     */
    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Presses the layout button that shows this text. */
    static void press(MainActivity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // The search matches every view whose text contains the label, ignoring case, so a second
        // match fails here instead of clicking the wrong view.
        assertEquals(1, found.size());
        found.get(0).performClick();
    }

    static PopupWindow popup() {
        // Robolectric's shadow of the application records each popup window shown and this returns
        // the latest one, so it only sees the popup opened last.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Taps a button in the popup that is showing; the popup closes on it. */
    static void choose(int buttonId) {
        assertTrue(popup().isShowing());
        popup().getContentView().findViewById(buttonId).performClick();
        assertFalse(popup().isShowing());
    }

    static void count(MainActivity activity) {
        press(activity, "Tel op");
    }

    /**
     * True when some log entry for the tag contains every part, in any order. With no parts given,
     * any entry matches; with no entries for the tag, it is false.
     */
    static boolean logged(String tag, String... parts) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> {
            for (String part : parts) if (!item.msg.contains(part)) return false;
            return true;
        });
    }

    @Test
    public void startsOnTheSheetInTheStoredTheme() {
        // The stored name is an appearance name as ThemeUtils keeps it. Its style,
        // AppThemeDBlue.Large, is checked below through the window background and the text size.
        prefs().edit().putString("KlaverjasScoreDemo.Theme", "AppThemeDBlue_Large").apply();
        MainActivity activity = start();

        assertFalse(activity.isFinishing());
        assertEquals("Wij", text(activity, R.id.Wij));
        assertEquals("Zij", text(activity, R.id.Zij));
        // The table number stays hidden while no table name is set.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.Table).getVisibility());
        assertTrue(activity.getSupportActionBar() != null);
        assertEquals(4, ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu().size());
        TypedValue background = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
        assertEquals(activity.getColor(R.color.dblueBackground), background.data);
        // A 20sp text size is reported in pixels, so the expected value is 20 times the scaled
        // density.
        float sp = activity.getResources().getDisplayMetrics().scaledDensity;
        assertEquals(20 * sp, cell(activity, R.id.ZijRoem16).getTextSize(), 0.01);
    }

    @Test
    public void countFillsTheOtherTeamAndSumsPointsAndRoem() {
        MainActivity activity = start();
        // Each row's points add up to 162. Row 1 Wij 100 leaves 162 − 100 = 62 for Zij, and row 2
        // Zij 90 leaves 72 for Wij. Totals add points and roem: Wij 100 + 20 + 72 = 192, and Zij
        // 62 + 90 + 50 = 202.
        cell(activity, R.id.WijPunten01).setText("100");
        cell(activity, R.id.WijRoem01).setText("20");
        cell(activity, R.id.ZijPunten02).setText("90");
        cell(activity, R.id.ZijRoem02).setText("50");
        count(activity);

        assertEquals("62", text(activity, R.id.ZijPunten01));
        assertEquals("72", text(activity, R.id.WijPunten02));
        assertEquals("192", text(activity, R.id.WijTotaal));
        assertEquals("202", text(activity, R.id.ZijTotaal));
    }

    @Test
    public void countMarksWhatScoreRowRejects() {
        MainActivity activity = start();
        // Row 1 sums to 200 and row 2 to 0, neither of them 162, so all four cells are expected
        // red. The 25 roem in row 3 and the four-digit 1000 in row 4 are rejected too.
        cell(activity, R.id.WijPunten01).setText("100");
        cell(activity, R.id.ZijPunten01).setText("100");
        cell(activity, R.id.WijPunten02).setText("0");
        cell(activity, R.id.ZijPunten02).setText("0");
        cell(activity, R.id.WijRoem03).setText("25");
        cell(activity, R.id.WijPunten04).setText("1000");
        cell(activity, R.id.ZijPunten04).setText("62");
        count(activity);

        for (int id : new int[]{R.id.WijPunten01, R.id.ZijPunten01, R.id.WijPunten02, R.id.ZijPunten02,
                R.id.WijRoem03, R.id.WijPunten04}) {
            assertEquals(RED, cell(activity, id).getCurrentTextColor());
        }
        // The over-long cell counts as empty, so the other side's 62 fills it with 100.
        assertEquals("100", text(activity, R.id.WijPunten04));
        // The expected 225 equals 100 + 0 + 25 + 100, so the red cells still count toward the
        // total.
        assertEquals("225", text(activity, R.id.WijTotaal));

        // A mended cell loses its red on the next count.
        cell(activity, R.id.WijRoem03).setText("20");
        // 20 is a roem value the count accepts, as the first test shows.
        count(activity);
        assertNotEquals(RED, cell(activity, R.id.WijRoem03).getCurrentTextColor());
    }

    @Test
    public void countColoursTheRowsWinner() {
        MainActivity activity = start();
        // The colour is read before counting. The losing cell of a row is expected to take this
        // header colour, and the winning cell the greenBackground colour.
        int themeColour = ((ColorDrawable) activity.findViewById(R.id.Wij).getBackground()).getColor();
        int window = activity.getColor(R.color.greenBackground);
        cell(activity, R.id.WijPunten01).setText("100");
        cell(activity, R.id.ZijPunten02).setText("100");
        // 81 leaves 162 − 81 = 81 for Zij, a tie.
        cell(activity, R.id.WijPunten03).setText("81");
        count(activity);

        assertEquals(window, ((ColorDrawable) cell(activity, R.id.WijPunten01).getBackground()).getColor());
        assertEquals(themeColour, ((ColorDrawable) cell(activity, R.id.ZijPunten01).getBackground()).getColor());
        assertEquals(themeColour, ((ColorDrawable) cell(activity, R.id.WijPunten02).getBackground()).getColor());
        assertEquals(window, ((ColorDrawable) cell(activity, R.id.ZijPunten02).getBackground()).getColor());
        // A tie keeps the cells as they were.
        assertFalse(cell(activity, R.id.WijPunten03).getBackground() instanceof ColorDrawable);
    }

    @Test
    public void roemPopupAddsTheChoiceToTheCell() {
        MainActivity activity = start();
        // Each tap on the roem cell opens the roem popup. A plus choice adds to the cell, so 20
        // then 50 gives 70, while op0 sets the cell to 0.
        cell(activity, R.id.ZijRoem05).performClick();
        choose(R.id.bt_plus20);
        cell(activity, R.id.ZijRoem05).performClick();
        choose(R.id.bt_plus50);
        assertEquals("70", text(activity, R.id.ZijRoem05));

        cell(activity, R.id.ZijRoem05).performClick();
        choose(R.id.bt_op0);
        assertEquals("0", text(activity, R.id.ZijRoem05));
    }

    @Test
    public void pointsPopupNulLeavesTheOtherSideToTheCount() {
        MainActivity activity = start();
        // Nul writes 0 and clears the other side's points, so the count then fills Zij with 162 −
        // 0 = 162.
        cell(activity, R.id.ZijPunten03).setText("80");
        cell(activity, R.id.WijPunten03).performClick();
        choose(R.id.bt_nul);
        assertEquals("0", text(activity, R.id.WijPunten03));
        assertEquals("", text(activity, R.id.ZijPunten03));

        count(activity);
        assertEquals("162", text(activity, R.id.ZijPunten03));
    }

    @Test
    public void natMovesBothTeamsRoemToTheOtherTeam() {
        MainActivity activity = start();
        // Nat on Wij's points gives Wij 0 and moves both teams' roem to Zij: 20 + 50 = 70. In row
        // 2 only Wij has roem, and nat on Zij leaves it with Wij.
        cell(activity, R.id.WijRoem01).setText("20");
        cell(activity, R.id.ZijRoem01).setText("50");
        cell(activity, R.id.WijPunten01).performClick();
        choose(R.id.bt_nat_roem);
        assertEquals("0", text(activity, R.id.WijPunten01));
        assertEquals("", text(activity, R.id.WijRoem01));
        assertEquals("70", text(activity, R.id.ZijRoem01));

        cell(activity, R.id.WijRoem02).setText("40");
        cell(activity, R.id.ZijPunten02).performClick();
        choose(R.id.bt_nat_roem);
        assertEquals("0", text(activity, R.id.ZijPunten02));
        assertEquals("40", text(activity, R.id.WijRoem02));
        assertEquals("", text(activity, R.id.ZijRoem02));

        count(activity);
        assertEquals("162", text(activity, R.id.ZijPunten01));
        assertEquals("162", text(activity, R.id.WijPunten02));
        // Wij's total comes from row 2, 162 + 40 = 202; Zij's from row 1, 162 + 70 = 232.
        assertEquals("202", text(activity, R.id.WijTotaal));
        assertEquals("232", text(activity, R.id.ZijTotaal));
    }

    @Test
    public void pitGivesAllPointsAndHundredRoem() {
        MainActivity activity = start();
        // Pit gives the side all 162 points and its own roem plus 100, so 20 + 100 = 120. The
        // other side's roem is cleared, dropping its 50.
        cell(activity, R.id.WijRoem01).setText("20");
        cell(activity, R.id.ZijRoem01).setText("50");
        cell(activity, R.id.WijPunten01).performClick();
        choose(R.id.bt_pit262);
        assertEquals("162", text(activity, R.id.WijPunten01));
        assertEquals("120", text(activity, R.id.WijRoem01));
        assertEquals("", text(activity, R.id.ZijRoem01));

        cell(activity, R.id.ZijRoem02).setText("20");
        cell(activity, R.id.WijRoem02).setText("50");
        cell(activity, R.id.ZijPunten02).performClick();
        choose(R.id.bt_pit262);
        assertEquals("162", text(activity, R.id.ZijPunten02));
        assertEquals("120", text(activity, R.id.ZijRoem02));
        assertEquals("", text(activity, R.id.WijRoem02));

        count(activity);
        // The count fills the other side with 162 − 162 = 0. Each team has one pit row, so each
        // totals 162 + 120 = 282.
        assertEquals("0", text(activity, R.id.ZijPunten01));
        assertEquals("282", text(activity, R.id.WijTotaal));
        assertEquals("282", text(activity, R.id.ZijTotaal));
    }

    @Test
    public void namesPopupEditsTeamAndTableNames() {
        MainActivity activity = start();
        // Clicking the Wij header opens the names popup; a team still under its default name shows
        // an empty field.
        activity.findViewById(R.id.Wij).performClick();
        View names = popup().getContentView();
        assertEquals("", ((EditText) names.findViewById(R.id.WijValue)).getText().toString());
        ((EditText) names.findViewById(R.id.WijValue)).setText("Ons");
        ((EditText) names.findViewById(R.id.TableValue)).setText("3");
        choose(R.id.bt_OK);
        assertEquals("Ons", text(activity, R.id.Wij));
        assertEquals("Zij", text(activity, R.id.Zij));
        assertEquals("3", text(activity, R.id.Table));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.TableLabel).getVisibility());

        // The popup opens with the current names; an empty team name and the default table text
        // fall back to the defaults.
        activity.findViewById(R.id.Table).performClick();
        // The names view kept from the first opening is edited again here, so these steps rely on
        // the second opening showing that same view.
        assertEquals("Ons", ((EditText) names.findViewById(R.id.WijValue)).getText().toString());
        ((EditText) names.findViewById(R.id.WijValue)).setText("");
        ((EditText) names.findViewById(R.id.ZijValue)).setText("Hen");
        ((EditText) names.findViewById(R.id.TableValue)).setText("Tafel");
        choose(R.id.bt_OK);
        assertEquals("Wij", text(activity, R.id.Wij));
        assertEquals("Hen", text(activity, R.id.Zij));
        // The table text "Tafel" is read as no table: the number is empty and hidden.
        assertEquals("", text(activity, R.id.Table));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.Table).getVisibility());

        activity.findViewById(R.id.Zij).performClick();
        // Clear puts the team name back to its default.
        choose(R.id.bt_Clear);
        assertEquals("Zij", text(activity, R.id.Zij));
    }

    @Test
    public void scoreAndNamesSurvivePauseAndANewStart() {
        // The controller is kept so this same activity can be paused, resumed and destroyed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        cell(activity, R.id.WijPunten07).setText("99");
        cell(activity, R.id.ZijRoem16).setText("40");
        // The table label opens the same names popup as the team headers.
        activity.findViewById(R.id.TableLabel).performClick();
        ((EditText) popup().getContentView().findViewById(R.id.ZijValue)).setText("Hen");
        ((EditText) popup().getContentView().findViewById(R.id.TableValue)).setText("7");
        choose(R.id.bt_OK);
        controller.pause().resume();
        assertEquals("99", text(activity, R.id.WijPunten07));
        controller.pause().stop().destroy();

        // A new activity shows what was stored when the first one paused: cells, team name and
        // table alike.
        MainActivity again = start();
        assertEquals("99", text(again, R.id.WijPunten07));
        assertEquals("40", text(again, R.id.ZijRoem16));
        assertEquals("Hen", text(again, R.id.Zij));
        assertEquals("7", text(again, R.id.Table));
        assertEquals(View.VISIBLE, again.findViewById(R.id.Table).getVisibility());
    }

    @Test
    public void touchOutsideTheFocusedCellClearsItsFocusAndCounts() {
        MainActivity activity = start();
        EditText cell = cell(activity, R.id.WijPunten09);
        cell.requestFocus();
        shadowOf(activity).setCurrentFocus(cell); // Robolectric's getCurrentFocus reads what is set here
        cell.setText("100");
        activity.getSystemService(InputMethodManager.class).showSoftInput(cell, 0);
        // A down event at (1, 1), outside the cell, is expected to drop the focus, hide the
        // keyboard and count, so the 100 fills Zij with 62.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));

        assertFalse(cell.hasFocus());
        assertFalse(activity.getWindow().getDecorView().findFocus() instanceof EditText);
        assertFalse(shadowOf(activity.getSystemService(InputMethodManager.class)).isSoftInputVisible());
        assertEquals("62", text(activity, R.id.ZijPunten09));
        assertEquals("62", text(activity, R.id.ZijTotaal));
    }
}
