/*
 * Keeps a two-team score sheet of 16 rows, each row holding points and roem for Wij and for Zij,
 * and shows the running totals. Every score cell is an EditText bound into scoreCells; tapping a
 * cell opens a popup whose buttons write into that cell, and a cell losing focus runs clickTelOp,
 * which zeroes the static totals and passes every row through scoreRow to validate, colour and sum
 * it. Cell contents, team and table names, theme and option flags are stored in SharedPreferences
 * under keys prefixed with the app name: they are written in onPause and onStop and read back in
 * onCreate, onStart and onResume. clickReset can export the sheet as a semicolon-separated CSV
 * file, then clears the rows and restarts the activity. Ads are requested with a non-personalized
 * extra unless the user opted in, and maybeShowAd spaces interstitials using timestamps that
 * survive restarts.
 */
package nl.dordenex.klaverjasscoredemo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;

import theme.ThemeUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    /**
     * Column indices into scoreCells. Index 0 is never filled, so the layout columns map directly
     * to 1..4.
     */
    private final Integer wijPointsColumn = 1;
    private final Integer wijRoemColumn = 2;
    private final Integer zijPointsColumn = 3;
    private final Integer zijRoemColumn = 4;
    /**
     * Sized 17 by 5 so that rows 1..16 and columns 1..4 can be indexed directly; row 0 and column
     * 0 stay null. Each loop over the sheet runs row from 1 to 16 and depends on this layout.
     */
    private final View[][] scoreCells = new View[17][5];

    // PopUp Menu's en lay-outs
    private PopupWindow roemPopup;
    /**
     * Each popup is created once in onCreate and reused. If its inflation throws there, the
     * exception is caught and the popup stays null.
     */
    private PopupWindow puntenPopup;
    private PopupWindow namesPopup;
    private PopupWindow appearancePopup;
    private PopupWindow privacyPopup;
    /**
     * The inflated popup contents are kept so that the show methods can look up and rewire their
     * buttons each time a popup is opened.
     */
    private View roemPopupView;
    private View puntenPopupView;
    private View namesPopupView;
    private View appearancePopupView;

    // Invoer velden die door popup menu's worden ingevuld
    private EditText roemInput;
    /**
     * The points cell that opened the points popup. applyPuntenChoice finds its row and team by
     * identity through findCellRow.
     */
    private EditText pointsInput;
    /**
     * Name fields inside the names popup. showNamesPopup looks them up and fills them before each
     * opening, and onNamesOk and onNamesClear read them.
     */
    private EditText wijNameInput;
    private EditText zijNameInput;
    private EditText tableNameInput;

    // Eventuele kleurinformatie voor het focus krijgen
    private Drawable savedBackground;
    /**
     * One saved background and padding set serves all cells, because only one cell holds focus at
     * a time. Padding is saved as well because replacing a view's background drawable can replace
     * the padding the original background supplied.
     */
    private int savedPaddingLeft, savedPaddingTop, savedPaddingBottom, savedPaddingRight;

    // Boolean waarde
    private Boolean writeFileEnabled = false; // Het uitschrijven van resultaten opgeslagen?
    /**
     * Set in onCreate when writing was enabled but the storage permission was gone at startup.
     * clickReset reports it once and then clears it.
     */
    private Boolean writeFileWithdrawn = false; // Uitschrijven daadwerkelijk weggehaald?
    /**
     * Loaded from and toggled into preferences. It decides whether each ad request carries the
     * non-personalized extra.
     */
    private Boolean personalizedAdsEnabled = false; // Zijn gepersonaliseerde adds toegestaan?

    // Firebase data
    private FirebaseAnalytics analytics;
    // CSV constants
    final char quoteChar = '"';
    private final String lineBreak = "\r\n";
    /**
     * CRLF ends every CSV record written by writeResultsToFile.
     */
    private final String csvLineBreak = "\r\n";
    final int defaultValue = 1;
    /**
     * Totals
     */
    private static Integer totalWijPoints = 0;
    /**
     * Both totals are static, so they outlive the activity restart in clickReset. scoreRow only
     * ever adds to them, so every summing pass must zero them first.
     */
    private static Integer totalZijPoints = 0;
    /**
     * Holds a loaded interstitial ad, or null when none is loaded yet, loading failed, or the last
     * one was already shown.
     */
    private InterstitialAd interstitialAd;
    /**
     * These initial values are replaced in onStart by the persisted timestamps, which default to
     * 50 seconds before the current time.
     */
    private long lastAdShownTime = System.currentTimeMillis(); // milliseconds
    private long lastAdFailTime = System.currentTimeMillis(); // milliseconds

    private void addRoem100(View view) {
        applyRoemValue(view, 100);
    }

    /**
     * The cell is first set to "0", so applyRoemValue then adds 0 to 0. The cell ends at "0", and
     * the popup is still dismissed and the choice still logged.
     */
    private void clearRoem(View view) {
        roemInput.setText(Integer.toString(0));
        applyRoemValue(view,0);
    }

    /**
     * Remembers the tapped roem cell as the target and rewires the five buttons on each opening;
     * their handlers only read roemInput, so rewiring is harmless. The popup's y position is the
     * cell's bottom edge within its parent, plus 20, minus the scroll offset of scrollView. For
     * example, a bottom of 400 with 150 scrolled gives 270 from the top.
     */
    private void showRoemPopup(View view) {
        // Get the Invoer field to attach the button clicks to
        roemInput = (EditText) view;
        final Button bt_p20;
        bt_p20 = roemPopupView.findViewById(R.id.bt_plus20);
        if (bt_p20 != null) bt_p20.setOnClickListener(b -> addRoem20(b));

        final Button bt_p40;
        bt_p40 = roemPopupView.findViewById(R.id.bt_plus40);
        if (bt_p40 != null) bt_p40.setOnClickListener(b -> addRoem40(b));

        final Button bt_p50;
        bt_p50 = roemPopupView.findViewById(R.id.bt_plus50);
        if (bt_p50 != null) bt_p50.setOnClickListener(b -> addRoem50(b));

        final Button bt_p100;
        bt_p100 = roemPopupView.findViewById(R.id.bt_plus100);
        if (bt_p100 != null) bt_p100.setOnClickListener(b -> addRoem100(b));

        final Button bt_0;
        bt_0 = roemPopupView.findViewById(R.id.bt_op0);
        if (bt_0 != null) bt_0.setOnClickListener(b -> clearRoem(b));

        // Show below the anchor view, horizontally centered
        roemPopup.showAtLocation(view, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, view.getBottom() + 20 - (findViewById(R.id.scrollView)).getScrollY());
    }

    /**
     * The three points shortcuts pass string literals that applyPuntenChoice compares by
     * reference.
     */
    private void chooseNat(View view) {
        applyPuntenChoice(view, "nat");
    }

    private void chooseNul(View view) {
        applyPuntenChoice(view, "nul");
    }

    private void choosePit(View view) {
        applyPuntenChoice(view, "pit");
    }

    /**
     * The checkbox in the write-file action view takes its own taps, so its click is sent through
     * onOptionsItemSelected to get the same permission and toggle handling as the menu item.
     */
    private void onWriteFileCheckClicked(MenuItem item, View view)
    {
        this.onOptionsItemSelected(item);
        return;
    }

    /**
     * Reapplies the stored theme, then refills all 64 cells and the names from preferences. A
     * cell's key is the app name plus ".row", the row number, "val" and the column index; for
     * example, row 3 of Wij roem uses the suffix ".row3val2". A missing key yields an empty cell.
     */
    private void loadState() {
        String appName = getString(R.string.app_name);
        SharedPreferences storedScores = getSharedPreferences(appName, Context.MODE_PRIVATE);
        ThemeUtils.changeTheme(this, storedScores.getString(appName + ".Theme", ""));

        for (Integer row = 1; row <= 16; row++) {
            ((EditText) scoreCells[row][wijPointsColumn]).setText(storedScores.getString(appName + ".row" + row + "val" + wijPointsColumn, ""));
            ((EditText) scoreCells[row][wijRoemColumn]).setText(storedScores.getString(appName + ".row" + row + "val" + wijRoemColumn, ""));
            ((EditText) scoreCells[row][zijPointsColumn]).setText(storedScores.getString(appName + ".row" + row + "val" + zijPointsColumn, ""));
            ((EditText) scoreCells[row][zijRoemColumn]).setText(storedScores.getString(appName + ".row" + row + "val" + zijRoemColumn, ""));
        }

        // Table komt alleen tevoorschijn als het ook daadwerkelijk invoer heeft
        ((TextView) findViewById(R.id.Table)).setText(storedScores.getString(appName + ".Table", ""));
        // The table name and its label are shown only when a non-empty name is stored. Otherwise
        // both become INVISIBLE, which keeps their layout space.
        if (((TextView) findViewById(R.id.Table)).getText().toString().equals("")) {
            findViewById(R.id.Table).setVisibility(View.INVISIBLE);
            findViewById(R.id.TableLabel).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.Table).setVisibility(View.VISIBLE);
            findViewById(R.id.TableLabel).setVisibility(View.VISIBLE);
        }

        // Naam Wij en Zij standaard op Wij en Zij, eventueel ingevuld wijzigen
        String defaultVal = getString(R.string.Wij);
        ((TextView) findViewById(R.id.Wij)).setText(storedScores.getString(appName + ".Wij", defaultVal));
        defaultVal = getString(R.string.Zij);
        ((TextView) findViewById(R.id.Zij)).setText(storedScores.getString(appName + ".Zij", defaultVal));
    }

    /**
     * Writes the 64 cells and the three names under the same keys that loadState reads. onPause
     * calls it.
     */
    private void saveState() {
        String appName = getString(R.string.app_name);

        SharedPreferences storedScores = getSharedPreferences(appName, Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editScore = storedScores.edit();

        for (Integer row = 1; row <= 16; row++) {
            editScore.putString(appName + ".row" + row + "val" + wijPointsColumn, ((EditText) scoreCells[row][wijPointsColumn]).getText().toString());
            editScore.putString(appName + ".row" + row + "val" + wijRoemColumn, ((EditText) scoreCells[row][wijRoemColumn]).getText().toString());
            editScore.putString(appName + ".row" + row + "val" + zijPointsColumn, ((EditText) scoreCells[row][zijPointsColumn]).getText().toString());
            editScore.putString(appName + ".row" + row + "val" + zijRoemColumn, ((EditText) scoreCells[row][zijRoemColumn]).getText().toString());
        }
        // The same editor is used again after this apply, so the name entries below are written by
        // the second apply.
        editScore.apply();

        // Bewaar ook de namen van het Table, en de twee teams
        String Tablestring = ((TextView) findViewById(R.id.Table)).getText().toString();
        editScore.putString(appName + ".Table", Tablestring);
        String Wijstr = ((TextView) findViewById(R.id.Wij)).getText().toString();
        editScore.putString(appName + ".Wij", Wijstr);
        String Zijstr = ((TextView) findViewById(R.id.Zij)).getText().toString();
        editScore.putString(appName + ".Zij", Zijstr);
        editScore.apply();
    }

    /**
     * Tolerates a null item. When the item's action view is a SearchView containing the
     * action_item_checkbox, that checkbox is set to the same state, so the two never disagree.
     */
    private void setMenuItemChecked(MenuItem mi, boolean bChecked) {
        if (mi == null) return;

        mi.setChecked(bChecked);
        SearchView mSearchView = (SearchView) mi.getActionView();

        if (mSearchView != null) {
            final CheckBox cb = mSearchView.findViewById(R.id.action_item_checkbox);
            if (cb != null) {
                cb.setChecked(bChecked);
            }
        }
    }

    /**
     * Yields two quote characters, which is an empty quoted CSV field.
     */
    private String emptyQuotedField() {
        return String.format("%1$c%2$c", quoteChar, quoteChar );
    }

    /**
     * Wraps the text in quote characters; for example, 12 becomes "12".
     */
    private String quoteCsv( String quote ) {
        return String.format("%1$c%2$s%3$c", quoteChar, quote, quoteChar);
    }

    /**
     * Exports the sheet as a CSV file and returns true only after the whole file has been written
     * and closed. It returns false when writing is disabled, the storage is not mounted, the
     * folder cannot be created, or creating or writing the file fails. Each outcome is shown in a
     * toast, and storage and write failures are also logged.
     */
    @SuppressLint("DefaultLocale")
    private Boolean writeResultsToFile() {
        // Only if permission has been granted
        Boolean res = false;
        if ( ! writeFileEnabled )
           return res;

        // Get date as string
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
        Date currentTime = Calendar.getInstance().getTime();
        String csvDateTime = sdf.format(currentTime);

        // Build filename
        String fileName = getString(R.string.app_name) + " " + csvDateTime + ".csv";
        // The timestamp was formatted with Locale.UK so the name does not vary with the device
        // locale. Colons in the time part become hyphens because many file systems reject colons
        // in names.
        fileName = fileName.replace(':', '-'); // Replace colons in time

        // check media is available
        boolean mExternalStorageAvailable;
        String state = Environment.getExternalStorageState();

        // Only a MEDIA_MOUNTED state counts as writable. Any other state shows two toasts and logs
        // a failure with VALUE "0", which tells it apart from a write error, logged with "1".
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media ...
            mExternalStorageAvailable = true;
        } else {
            mExternalStorageAvailable = false;
            Toast.makeText(this, "Failed to write results in file", Toast.LENGTH_LONG).show();
            Toast.makeText(this, String.format(getString(R.string.format_s_NotAbleToCreate), fileName), Toast.LENGTH_LONG).show();

            // Write analytics event
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "RW-failed");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "RW-Write");
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "File write");
            params.putString(FirebaseAnalytics.Param.VALUE, "0");
            analytics.logEvent("select_content", params);
        }

        if (mExternalStorageAvailable) {
            File resultFile;
            Writer fw = null;
            File docRoot;

            // Before Android 10 write to the shared Documents folder,
            // from Android 10 on to the Documents folder in the app's own external files
            if (Build.VERSION.SDK_INT < 29) {
                docRoot = new File(Environment.getExternalStorageDirectory() + "/Documents");
            }
            else {
                docRoot = new File(getExternalFilesDir(null) + "/Documents");
            }

            // mkdirs also creates missing parent folders. A final existence check then decides
            // whether to give up with a toast.
            if (!docRoot.exists()) {
                // make dirs and directory
                docRoot.mkdirs();

                // create the folder
                docRoot.mkdir();

                if (!docRoot.exists())
                {
                    String msg = String.format(getString(R.string.format_s_PathNotExists), docRoot.toString());
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    return res;
                }
            }

            // Create file in folder
            resultFile = new File(docRoot, fileName);

            // A file of the same name exists only when two exports fall within the same second.
            // FileWriter then truncates it rather than appending.
            if (!resultFile.exists()) {
                //create the file
                try {
                    resultFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    String msg = String.format(getString(R.string.format_s_NotAbleToCreate), resultFile.toString());
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    return res;
                }
            }

            // Record layout, with fields separated by semicolons: the app name and time, the table
            // label and name, the team labels and names, a header line, the 16 score rows, and a
            // totals row.
            try {
                //write to file
                fw = new FileWriter(resultFile);

                fw.append(quoteCsv(getString(R.string.app_name)) + ";" + quoteCsv(csvDateTime) + csvLineBreak);
                // If no Table name specified, leave empty
                if (((TextView) findViewById(R.id.Table)).getText().toString().equals("")) {
                    fw.append(quoteCsv(getString(R.string.Table)) + ";" + emptyQuotedField() + csvLineBreak);
                } else {
                    fw.append(quoteCsv(getString(R.string.Table)) + ";" + quoteCsv(((TextView) findViewById(R.id.Table)).getText().toString()) + csvLineBreak);
                }

                String csvLine;
                // A team name still equal to the default label is written as an empty field, and a
                // custom name is written after the label.
                if (((TextView) findViewById(R.id.Wij)).getText().toString().equals(getString(R.string.Wij))) {
                    csvLine = emptyQuotedField() + ";" + quoteCsv(getString(R.string.Wij)) + ";" + emptyQuotedField();
                } else
                {
                    csvLine = emptyQuotedField() + ";" + quoteCsv(getString(R.string.Wij)) + ";" + quoteCsv(((TextView) findViewById(R.id.Wij)).getText().toString());
                }
                if (((TextView) findViewById(R.id.Zij)).getText().toString().equals(getString(R.string.Zij))) {
                    csvLine = csvLine + ";" + quoteCsv(getString(R.string.Zij)) + ";" + emptyQuotedField();
                } else
                {
                    csvLine = csvLine + ";" +  quoteCsv(getString(R.string.Zij)) + ";" + quoteCsv(((TextView) findViewById(R.id.Zij)).getText().toString());
                }
                fw.append(csvLine + csvLineBreak);
                fw.append(emptyQuotedField() + ";" + quoteCsv(getString(R.string.WijPunten)) + ";" + quoteCsv(getString(R.string.WijRoem)) + ";" + quoteCsv(getString(R.string.ZijPunten)) + ";" + quoteCsv(getString(R.string.ZijRoem)) + csvLineBreak);
                for (Integer row = 1; row <= 16; row++) {
                    csvLine = "";
                    // The row number is zero-padded to two digits, so row 7 is written as "07".
                    csvLine = csvLine + quoteCsv(String.format("%1$02d", row)) + ";";
                    csvLine = csvLine + quoteCsv(((EditText)scoreCells[row][wijPointsColumn]).getText().toString()) + ";";
                    csvLine = csvLine + quoteCsv(((EditText)scoreCells[row][wijRoemColumn]).getText().toString()) + ";";
                    csvLine = csvLine + quoteCsv(((EditText)scoreCells[row][zijPointsColumn]).getText().toString()) + ";";
                    csvLine = csvLine + quoteCsv(((EditText)scoreCells[row][zijRoemColumn]).getText().toString()) + csvLineBreak;
                    fw.append(csvLine);
                }
                // The totals row takes the text last written to WijTotaal and ZijTotaal by
                // clickTelOp; nothing is recomputed here. Roem columns and the first field are
                // left empty.
                csvLine = emptyQuotedField() + ";" + quoteCsv(((TextView) findViewById(R.id.WijTotaal)).getText().toString()) + ";" + emptyQuotedField() + ";" + quoteCsv(((TextView) findViewById(R.id.ZijTotaal)).getText().toString()) + ";" + emptyQuotedField();
                fw.append(csvLine + csvLineBreak);

                // Flushing and closing happen before res is set, so a failure while closing still
                // goes to the catch block and the method returns false.
                fw.flush();
                fw.close();
                Toast.makeText(this, String.format(getString(R.string.format_s_Succeeded), resultFile.toString()), Toast.LENGTH_LONG).show();

                // Write analytics event
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "RW-succeeded");
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "RW-Write");
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "File write");
                analytics.logEvent("select_content", params);

                res = true;
            } catch (IOException e) {
                // The writer is closed on a best-effort basis, and errors from that close are only
                // printed. The method then reports the failure and returns false.
                e.printStackTrace();
                if (fw != null) {
                    try {
                        fw.close();
                    } catch (IOException closeError) {
                        closeError.printStackTrace();
                    }
                }
                Toast.makeText(this, String.format(getString(R.string.format_s_NotAbleToCreate), resultFile.toString()), Toast.LENGTH_LONG).show();

                // Write analytics event
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "RW-failed");
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "RW-Write");
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "File write");
                params.putString(FirebaseAnalytics.Param.VALUE, "1");
                analytics.logEvent("select_content", params);
            }
        }
        return res;
    }

    /**
     * Scores one row and adds it to the static totals: Wij gets wp + wr and Zij gets zp + zr.
     */
    private void scoreRow(EditText wp, EditText zp, EditText wr, EditText zr) {
        // All four text colours go back to the Wij header's colour first, so red marks from an
        // earlier pass disappear once the entry becomes valid.
        wp.setTextColor(((TextView) findViewById(R.id.Wij)).getCurrentTextColor());
        zp.setTextColor(((TextView) findViewById(R.id.Wij)).getCurrentTextColor());
        wr.setTextColor(((TextView) findViewById(R.id.Wij)).getCurrentTextColor());
        zr.setTextColor(((TextView) findViewById(R.id.Wij)).getCurrentTextColor());

        String wpstring;
        wpstring = wp.getText().toString();
        Integer wplen;
        wplen = wpstring.length();
        Integer wpval;
        // Only entries of one to three characters are parsed. A longer entry is marked red and
        // counted as zero, and its length is also set to 0, so the checks below treat it like a
        // blank cell. An empty entry counts as zero with length 0.
        if ((wplen > 0) && (wplen < 4)) {
            wpval = Integer.parseInt(wpstring);
        } else {
            if (wplen > 3) wp.setTextColor(Color.rgb(255, 0, 0));
            wpval = 0;
            wplen = 0;
        }

        String zpstring;
        zpstring = zp.getText().toString();
        Integer zplen;
        zplen = zpstring.length();
        Integer zpval;
        if ((zplen > 0) && (zplen < 4)) {
            zpval = Integer.parseInt(zpstring);
        } else {
            if (zplen > 3) zp.setTextColor(Color.rgb(255, 0, 0));
            zpval = 0;
            zplen = 0;
        }

        // Roem values have no separate blank flag, because blank and zero are treated the same in
        // every check below.
        String wrstring;
        wrstring = wr.getText().toString();
        Integer wrval;
        if ((wrstring.length() > 0) && (wrstring.length() < 4)) {
            wrval = Integer.parseInt(wrstring);
        } else {
            if (wrstring.length() > 3) wr.setTextColor(Color.rgb(255, 0, 0));
            wrval = 0;
        }

        String zrstring;
        zrstring = zr.getText().toString();
        Integer zrval;
        if ((zrstring.length() > 0) && (zrstring.length() < 4)) {
            zrval = Integer.parseInt(zrstring);
        } else {
            if (zrstring.length() > 3) zr.setTextColor(Color.rgb(255, 0, 0));
            zrval = 0;
        }

        // Punten moeten tot 162 oplopen of nul zijn
        if ((wpval != 0) && (zpval != 0) && (wpval + zpval != 162)) {
            // Both points are non-zero but do not add up to 162. For example, 100 and 70 turn both
            // cells red, while 100 and 62 pass.
            wp.setTextColor(Color.rgb(255, 0, 0));
            zp.setTextColor(Color.rgb(255, 0, 0));
        } else if ((wplen == 0) && (zpval <= 162) && (zplen != 0)) {
            // Wij is blank and Zij holds at most 162, so Wij gets the remainder. For example, Zij
            // 62 fills in Wij 100, and a four-digit Wij entry, counted as blank, is overwritten in
            // the same way.
            wpval = 162 - zpval;
            wp.setText(Integer.toString(wpval));
        } else if ((zplen == 0) && (wpval <= 162) && (wplen != 0)) {
            // The mirror case: entering 0 for Wij with Zij blank fills Zij with 162, which is how
            // the "nul" and "nat" shortcuts complete a row.
            zpval = 162 - wpval;
            zp.setText(Integer.toString(zpval));
        } else if (!((zpval + wpval == 0) || (zpval + wpval == 162)) || ((zplen > 0) && (wplen > 0) && (zpval + wpval == 0))) {
            // Reached when a sum is neither 0 nor 162, such as Wij 200 with Zij blank, or when
            // both cells hold zeros. For example, "0" and "0" are both red.
            wp.setTextColor(Color.rgb(255, 0, 0));
            zp.setTextColor(Color.rgb(255, 0, 0));
        }

        // Roem is nul of een veelvoud van 10
        if ((wrval != 0) && (((wrval / 10) * 10) != wrval))
        {
            // Integer division exposes non-multiples of 10. For example, 25 / 10 * 10 gives 20,
            // which differs from 25, so the cell turns red; 0 and blank are exempt.
            wr.setTextColor(Color.rgb(255, 0, 0));
        }

        if ((zrval != 0) && (((zrval / 10) * 10) != zrval))
        {
            zr.setTextColor(Color.rgb(255, 0, 0));
        }

        // colour it for winning
        TypedValue background = new TypedValue();
        // windowBackground is used only when it resolves to a colour int. Otherwise 0 is used,
        // which is fully transparent.
        getTheme().resolveAttribute( android.R.attr.windowBackground, background, true);
        int backgroundColor;
        if (background.type >= TypedValue.TYPE_FIRST_COLOR_INT && background.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            backgroundColor = background.data;
        } else {
            backgroundColor = 0;
        }
        // Background color of the team name
        int themeColor = ((ColorDrawable)findViewById(R.id.Wij).getBackground()).getColor();
        // The Wij header's background must be a ColorDrawable for the cast above to work. The
        // winning side's points cell gets the window colour and the losing side's gets the header
        // colour. For example, 100+20 against 62+0 marks Wij as winner. Ties and rows with no
        // points leave both backgrounds as they were.
        if ((wpval + wrval > zpval + zrval) && (wpval > 0)) {
            // Netto meer punten
            wp.setBackgroundColor(backgroundColor);
            zp.setBackgroundColor(themeColor);
        } else if ((wpval + wrval == zpval + zrval) || (wpval + zpval == 0)) {
            // default themed (do nothing)
        } else {
            zp.setBackgroundColor(backgroundColor);
            wp.setBackgroundColor(themeColor);
        }

        // Totalen ophogen
        totalWijPoints = totalWijPoints + wpval + wrval;
        // Each team's total grows by points plus roem for this row. Invalid or too-long entries
        // add 0.
        totalZijPoints = totalZijPoints + zpval + zrval;
    }

    /**
     * Resets text colours and blanks all four cells. Backgrounds set by scoreRow are not touched
     * here.
     */
    private void clearRow(EditText wp, EditText zp, EditText wr, EditText zr) {
        wp.setTextColor(((TextView) findViewById(R.id.Wij)).getCurrentTextColor());
        zp.setTextColor(((TextView) findViewById(R.id.Wij)).getCurrentTextColor());
        wr.setTextColor(((TextView) findViewById(R.id.Wij)).getCurrentTextColor());
        zr.setTextColor(((TextView) findViewById(R.id.Wij)).getCurrentTextColor());
        wp.setText("");
        zp.setText("");
        wr.setText("");
        zr.setText("");
    }

    /**
     * The clicked button's resource entry name serves as the theme key. It is logged, stored under
     * ".Theme", and read again by onCreate and loadState.
     */
    private void onThemeSelected(View view) {
        appearancePopup.dismiss();

        String appearanceId = getResources().getResourceEntryName(view.getId());
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, appearanceId);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "RW-Appearance");
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Appearance changes");
        analytics.logEvent("select_content", params);

        String appName = getString(R.string.app_name);
        SharedPreferences storedScores = getSharedPreferences(appName, Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editScore = storedScores.edit();
        editScore.putString(appName + ".Theme", appearanceId);
        editScore.apply();
        ThemeUtils.changeTheme(this, appearanceId);
    }

    /**
     * Restores the default team labels, empties the table name and hides it with its label, then
     * closes the popup.
     */
    private void onNamesClear(View view) {
        ((TextView) findViewById(R.id.Wij)).setText(getString(R.string.Wij));
        wijNameInput.setText("");
        ((TextView) findViewById(R.id.Zij)).setText(getString(R.string.Zij));
        zijNameInput.setText("");
        ((TextView) findViewById(R.id.Table)).setText("");
        tableNameInput.setText("");
        findViewById(R.id.Table).setVisibility(View.INVISIBLE);
        findViewById(R.id.TableLabel).setVisibility(View.INVISIBLE);
        namesPopup.dismiss();
    }

    /**
     * A blank team name falls back to the default label. A table name equal to the default Table
     * string counts as blank, and a blank table is hidden together with its label.
     */
    private void onNamesOk(View view) {
        String WijStr = wijNameInput.getText().toString();
        if (WijStr.length() > 0) {
            ((TextView) findViewById(R.id.Wij)).setText(WijStr);
        } else {
            ((TextView) findViewById(R.id.Wij)).setText(getString(R.string.Wij));
        }

        String ZijStr = zijNameInput.getText().toString();
        if (ZijStr.length() > 0) {
            ((TextView) findViewById(R.id.Zij)).setText(ZijStr);
        } else {
            ((TextView) findViewById(R.id.Zij)).setText(getString(R.string.Zij));
        }

        String TableStr = tableNameInput.getText().toString();
        // If the table name is set to the default 'Table' text, don't keep it
        if (getString(R.string.Table).compareTo(TableStr) == 0) {
            TableStr = "";
        }
        if (TableStr.length() > 0) {
            ((TextView) findViewById(R.id.Table)).setText(TableStr);
            findViewById(R.id.Table).setVisibility(View.VISIBLE);
            findViewById(R.id.TableLabel).setVisibility(View.VISIBLE);
        } else {
            ((TextView) findViewById(R.id.Table)).setText("");
            findViewById(R.id.Table).setVisibility(View.INVISIBLE);
            findViewById(R.id.TableLabel).setVisibility(View.INVISIBLE);
        }
        namesPopup.dismiss();
    }

    /**
     * Adds val to the number already in the target roem cell, with an empty cell counting as 0.
     * For example, "20" plus 50 becomes "70". The popup closes and the choice is logged with the
     * added amount.
     */
    private void applyRoemValue(View view, Integer val) {
        String roeminputstr;
        roeminputstr = roemInput.getText().toString();
        if( roeminputstr.length() > 0 ) {
            roemInput.setText(Integer.toString(val + Integer.parseInt(roeminputstr)));
        } else {
            roemInput.setText(Integer.toString(val));
        }
        roemPopup.dismiss();

        // Trigger analytics
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, Integer.toString(val));
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "RW-Declare");
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Declare popups");
        params.putString(FirebaseAnalytics.Param.VALUE, Integer.toString(val));
        analytics.logEvent("select_content", params);
    }

    /**
     * Applies a points shortcut to the row and team of pointsInput. Only one of the two blocks
     * runs, because findCellRow returns 0 for the other team's column. The other team's points are
     * blanked so that the next scoreRow pass fills them in.
     */
    @SuppressWarnings("ConstantConditions")
    private void applyPuntenChoice(View view, String val) {
        Integer roem;
        // Trigger analytics
        Bundle params = new Bundle();

        Integer row = findCellRow(pointsInput, wijPointsColumn);
        if (row > 0) {
            // Comparing by reference matches here because chooseNat, chooseNul and choosePit pass
            // string literals, which Java interns.
            if (val == "nul") {
                ((EditText) scoreCells[row][wijPointsColumn]).setText(Integer.toString(0));
                ((EditText) scoreCells[row][zijPointsColumn]).setText("");
                params.putString(FirebaseAnalytics.Param.VALUE, "0");
            } else if (val == "nat") {
                ((EditText) scoreCells[row][wijPointsColumn]).setText(Integer.toString(0));
                ((EditText) scoreCells[row][zijPointsColumn]).setText("");
                String rs;
                rs = ((EditText) scoreCells[row][wijRoemColumn]).getText().toString();
                Integer wijRoem;
                if (rs.length() > 0) {
                    wijRoem = Integer.parseInt(rs);
                } else {
                    wijRoem = 0;
                }

                // Both teams' roem is moved to the other team. For example, Wij roem 20 and Zij
                // roem 50 give Zij roem 70 with Wij roem blank, and VALUE is logged as 70 + 162 =
                // 232.
                rs = ((EditText) scoreCells[row][zijRoemColumn]).getText().toString();
                roem = 0;
                if (rs.length() > 0) {
                    roem = Integer.parseInt(rs);
                }

                // A combined roem of zero leaves the cell blank rather than showing "0".
                if (wijRoem + roem == 0) {
                    ((EditText) scoreCells[row][zijRoemColumn]).setText("");
                } else {
                    ((EditText) scoreCells[row][zijRoemColumn]).setText(Integer.toString(wijRoem + roem));
                }
                ((EditText) scoreCells[row][wijRoemColumn]).setText("");
                params.putString(FirebaseAnalytics.Param.VALUE, Integer.toString((wijRoem + roem) + 162));
            } else if (val == "pit") {
                ((EditText) scoreCells[row][wijPointsColumn]).setText(Integer.toString(162));
                ((EditText) scoreCells[row][zijPointsColumn]).setText("");
                String rs;
                rs = ((EditText) scoreCells[row][wijRoemColumn]).getText().toString();
                Integer wijRoem;
                // "pit" gives the clicked team 162 points and its own roem plus 100, and clears
                // the other team's roem. For example, roem 20 becomes 120, and 282 is logged.
                if (rs.length() > 0) {
                    wijRoem = Integer.parseInt(rs);
                } else {
                    wijRoem = 0;
                }
                ((EditText) scoreCells[row][wijRoemColumn]).setText(Integer.toString(wijRoem + 100));
                ((EditText) scoreCells[row][zijRoemColumn]).setText("");
                params.putString(FirebaseAnalytics.Param.VALUE, Integer.toString((wijRoem + 100) + 162));
            }
        }

        // The same three choices for a Zij cell, with the roles of the two teams swapped.
        row = findCellRow(pointsInput, zijPointsColumn);
        if (row > 0) {
            if (val == "nul") {
                ((EditText) scoreCells[row][zijPointsColumn]).setText(Integer.toString(0));
                ((EditText) scoreCells[row][wijPointsColumn]).setText("");
                params.putString(FirebaseAnalytics.Param.VALUE, "0");
            } else if (val == "nat") {
                ((EditText) scoreCells[row][zijPointsColumn]).setText(Integer.toString(0));
                ((EditText) scoreCells[row][wijPointsColumn]).setText("");
                String rs;
                rs = ((EditText) scoreCells[row][wijRoemColumn]).getText().toString();
                Integer wijRoem;
                if (rs.length() > 0) {
                    wijRoem = Integer.parseInt(rs);
                } else {
                    wijRoem = 0;
                }

                rs = ((EditText) scoreCells[row][zijRoemColumn]).getText().toString();
                roem = 0;
                if (rs.length() > 0) {
                    roem = Integer.parseInt(rs);
                }

                if (wijRoem + roem == 0) {
                    ((EditText) scoreCells[row][wijRoemColumn]).setText("");
                } else {
                    ((EditText) scoreCells[row][wijRoemColumn]).setText(Integer.toString(wijRoem + roem));
                }
                ((EditText) scoreCells[row][zijRoemColumn]).setText("");
                params.putString(FirebaseAnalytics.Param.VALUE, Integer.toString((wijRoem + roem) + 162));
            } else if (val == "pit") {
                ((EditText) scoreCells[row][zijPointsColumn]).setText(Integer.toString(162));
                ((EditText) scoreCells[row][wijPointsColumn]).setText("");
                String rs;
                rs = ((EditText) scoreCells[row][zijRoemColumn]).getText().toString();
                roem = 0;
                if (rs.length() > 0) {
                    roem = Integer.parseInt(rs);
                }
                ((EditText) scoreCells[row][zijRoemColumn]).setText(Integer.toString(roem + 100));
                ((EditText) scoreCells[row][wijRoemColumn]).setText("");
                params.putString(FirebaseAnalytics.Param.VALUE, Integer.toString((roem + 100) + 162));
            }
        }
        // The popup closes whether or not the cell was found. ITEM_ID records the choice, and
        // VALUE stays unset when no row matched.
        puntenPopup.dismiss();

        params.putString(FirebaseAnalytics.Param.ITEM_ID, val);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "RW-Points");
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Points popups");
        analytics.logEvent("select_content", params);
    }

    /*
     * Shows the loaded interstitial ad when it was last shown more than the given
     * number of seconds ago (but less than ten times that long ago).
     * Without a loaded ad, a new one is requested when the last request is more
     * than half the given time ago.
     */
    private void maybeShowAd(int seconds)
    {
        // if more then minimum delay then show ad
        if (interstitialAd != null) {
              // With seconds = 600, an ad is shown only when the last one was between 600 and 6000
              // seconds ago.
              long now = System.currentTimeMillis();
            if (now > lastAdShownTime + seconds * 1000L && now < lastAdShownTime + seconds * 10000L)
            {
                interstitialAd.show(this);
                // An ad shows once: drop it, so that the next call requests a new one.
                interstitialAd = null;
                lastAdShownTime = now;
            }
            // Once the upper bound is passed, no ad is shown and the timer restarts. The next ad
            // therefore needs another full `seconds` interval, 600 s in this example.
            if (now >= lastAdShownTime + seconds * 10000L) {
                //  No add shown for a long time - just reset the timer.
                lastAdShownTime = now;
            }
        }
        else //  No ad loaded - retry (new ad will be loaded)
        {
            long now = System.currentTimeMillis();
            // A new load is requested when more than half the interval has passed since the last
            // request; for 600 this is 300 s. The timestamp is set when the request is made,
            // whether or not it later succeeds.
            if (now > lastAdFailTime + seconds * 500L) {
                AdRequest adRequest;

                // The "npa" extra set to "1" asks the ad adapter for non-personalized ads. It is
                // added unless the user opted in.
                if (personalizedAdsEnabled)
                    adRequest = new AdRequest.Builder().build();
                else
                {
                    Bundle extras = new Bundle();
                    extras.putString("npa", "1");

                    adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
                }

                // Loading is asynchronous. The callback parameter shadows the field, so
                // MainActivity.this is needed to store the loaded ad.
                InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        // Save the loaded ad for later use
                        MainActivity.this.interstitialAd = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Loading failed
                        interstitialAd = null;
                    }
                });
                lastAdFailTime = now;
            }
        }
    }

    // Initialise binding for the 16 rows x 4 columns
    private void bindScoreCells() {
        // Each row maps to layout ids suffixed 01 to 16. Every loop that runs from 1 to 16 relies
        // on all 64 entries being bound here before any listener fires.
        scoreCells[1][wijPointsColumn] = findViewById(R.id.WijPunten01);
        scoreCells[1][wijRoemColumn] = findViewById(R.id.WijRoem01);
        scoreCells[1][zijPointsColumn] = findViewById(R.id.ZijPunten01);
        scoreCells[1][zijRoemColumn] = findViewById(R.id.ZijRoem01);

        scoreCells[2][wijPointsColumn] = findViewById(R.id.WijPunten02);
        scoreCells[2][wijRoemColumn] = findViewById(R.id.WijRoem02);
        scoreCells[2][zijPointsColumn] = findViewById(R.id.ZijPunten02);
        scoreCells[2][zijRoemColumn] = findViewById(R.id.ZijRoem02);

        scoreCells[3][wijPointsColumn] = findViewById(R.id.WijPunten03);
        scoreCells[3][wijRoemColumn] = findViewById(R.id.WijRoem03);
        scoreCells[3][zijPointsColumn] = findViewById(R.id.ZijPunten03);
        scoreCells[3][zijRoemColumn] = findViewById(R.id.ZijRoem03);

        scoreCells[4][wijPointsColumn] = findViewById(R.id.WijPunten04);
        scoreCells[4][wijRoemColumn] = findViewById(R.id.WijRoem04);
        scoreCells[4][zijPointsColumn] = findViewById(R.id.ZijPunten04);
        scoreCells[4][zijRoemColumn] = findViewById(R.id.ZijRoem04);

        scoreCells[5][wijPointsColumn] = findViewById(R.id.WijPunten05);
        scoreCells[5][wijRoemColumn] = findViewById(R.id.WijRoem05);
        scoreCells[5][zijPointsColumn] = findViewById(R.id.ZijPunten05);
        scoreCells[5][zijRoemColumn] = findViewById(R.id.ZijRoem05);

        scoreCells[6][wijPointsColumn] = findViewById(R.id.WijPunten06);
        scoreCells[6][wijRoemColumn] = findViewById(R.id.WijRoem06);
        scoreCells[6][zijPointsColumn] = findViewById(R.id.ZijPunten06);
        scoreCells[6][zijRoemColumn] = findViewById(R.id.ZijRoem06);

        scoreCells[7][wijPointsColumn] = findViewById(R.id.WijPunten07);
        scoreCells[7][wijRoemColumn] = findViewById(R.id.WijRoem07);
        scoreCells[7][zijPointsColumn] = findViewById(R.id.ZijPunten07);
        scoreCells[7][zijRoemColumn] = findViewById(R.id.ZijRoem07);

        scoreCells[8][wijPointsColumn] = findViewById(R.id.WijPunten08);
        scoreCells[8][wijRoemColumn] = findViewById(R.id.WijRoem08);
        scoreCells[8][zijPointsColumn] = findViewById(R.id.ZijPunten08);
        scoreCells[8][zijRoemColumn] = findViewById(R.id.ZijRoem08);

        scoreCells[9][wijPointsColumn] = findViewById(R.id.WijPunten09);
        scoreCells[9][wijRoemColumn] = findViewById(R.id.WijRoem09);
        scoreCells[9][zijPointsColumn] = findViewById(R.id.ZijPunten09);
        scoreCells[9][zijRoemColumn] = findViewById(R.id.ZijRoem09);

        scoreCells[10][wijPointsColumn] = findViewById(R.id.WijPunten10);
        scoreCells[10][wijRoemColumn] = findViewById(R.id.WijRoem10);
        scoreCells[10][zijPointsColumn] = findViewById(R.id.ZijPunten10);
        scoreCells[10][zijRoemColumn] = findViewById(R.id.ZijRoem10);

        scoreCells[11][wijPointsColumn] = findViewById(R.id.WijPunten11);
        scoreCells[11][wijRoemColumn] = findViewById(R.id.WijRoem11);
        scoreCells[11][zijPointsColumn] = findViewById(R.id.ZijPunten11);
        scoreCells[11][zijRoemColumn] = findViewById(R.id.ZijRoem11);

        scoreCells[12][wijPointsColumn] = findViewById(R.id.WijPunten12);
        scoreCells[12][wijRoemColumn] = findViewById(R.id.WijRoem12);
        scoreCells[12][zijPointsColumn] = findViewById(R.id.ZijPunten12);
        scoreCells[12][zijRoemColumn] = findViewById(R.id.ZijRoem12);

        scoreCells[13][wijPointsColumn] = findViewById(R.id.WijPunten13);
        scoreCells[13][wijRoemColumn] = findViewById(R.id.WijRoem13);
        scoreCells[13][zijPointsColumn] = findViewById(R.id.ZijPunten13);
        scoreCells[13][zijRoemColumn] = findViewById(R.id.ZijRoem13);

        scoreCells[14][wijPointsColumn] = findViewById(R.id.WijPunten14);
        scoreCells[14][wijRoemColumn] = findViewById(R.id.WijRoem14);
        scoreCells[14][zijPointsColumn] = findViewById(R.id.ZijPunten14);
        scoreCells[14][zijRoemColumn] = findViewById(R.id.ZijRoem14);

        scoreCells[15][wijPointsColumn] = findViewById(R.id.WijPunten15);
        scoreCells[15][wijRoemColumn] = findViewById(R.id.WijRoem15);
        scoreCells[15][zijPointsColumn] = findViewById(R.id.ZijPunten15);
        scoreCells[15][zijRoemColumn] = findViewById(R.id.ZijRoem15);

        scoreCells[16][wijPointsColumn] = findViewById(R.id.WijPunten16);
        scoreCells[16][wijRoemColumn] = findViewById(R.id.WijRoem16);
        scoreCells[16][zijPointsColumn] = findViewById(R.id.ZijPunten16);
        scoreCells[16][zijRoemColumn] = findViewById(R.id.ZijRoem16);
    }

    // Returns the row (1..16) of the cell in the given column, or 0 when not found
    private Integer findCellRow(View view, Integer column) {
        // Compares views by identity, so only the exact cell object matches. For example, a Zij
        // points cell in row 5 gives 0 for the Wij column and 5 for the Zij column.
        for (Integer row = 1; row <= 16; row++) {
            if (view == scoreCells[row][column]) {
                return row;
            }
        }
        return 0;
    }

    private static void onAdsInitialized(InitializationStatus initializationStatus)
    {
        // Nothing to do once the ads SDK is initialized
    }

    private void addRoem20(View view) {
        applyRoemValue(view, 20);
    }

    /**
     * Remembers the tapped points cell, rewires the three shortcut buttons and shows the popup
     * below the cell. The position is computed the same way as for the roem popup.
     */
    private void showPuntenPopup(View view) {
        pointsInput = (EditText) view;
        final Button bt;
        bt = puntenPopupView.findViewById(R.id.bt_nat_roem);
        if (bt != null) bt.setOnClickListener(b -> chooseNat(b));
        final Button bt2;
        bt2 = puntenPopupView.findViewById(R.id.bt_nul);
        if (bt2 != null) bt2.setOnClickListener(b -> chooseNul(b));
        final Button bt3;
        bt3 = puntenPopupView.findViewById(R.id.bt_pit262);
        if (bt3 != null) bt3.setOnClickListener(b -> choosePit(b));
        puntenPopup.showAtLocation(view, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, view.getBottom() + 20 - (findViewById(R.id.scrollView)).getScrollY());
    }

    /**
     * Rewires OK and Clear, then fills the three fields from the current labels. A label still
     * equal to its default is shown as an empty field.
     */
    private void showNamesPopup(View view) {
        // Add button onClick routines
        final Button bt;
        bt = namesPopupView.findViewById(R.id.bt_OK);
        if (bt != null) bt.setOnClickListener(b -> onNamesOk(b));
        final Button bt2;
        bt2 = namesPopupView.findViewById(R.id.bt_Clear);
        if (bt2 != null) bt2.setOnClickListener(b -> onNamesClear(b));

        // Get Invoer field for names
        wijNameInput = namesPopupView.findViewById(R.id.WijValue);
        zijNameInput = namesPopupView.findViewById(R.id.ZijValue);
        tableNameInput = namesPopupView.findViewById(R.id.TableValue);

        // Set current values to make edit easier
        // If still the default, then start empty
        if (((TextView) findViewById(R.id.Wij)).getText().toString().compareTo(getString(R.string.Wij)) == 0) {
            wijNameInput.setText("");
        } else {
            wijNameInput.setText(((TextView) findViewById(R.id.Wij)).getText().toString());
        }

        if (((TextView) findViewById(R.id.Zij)).getText().toString().compareTo(getString(R.string.Zij)) == 0) {
            zijNameInput.setText("");
        } else {
            zijNameInput.setText(((TextView) findViewById(R.id.Zij)).getText().toString());
        }

        if (((TextView) findViewById(R.id.Table)).getText().toString().compareTo(getString(R.string.Table)) == 0) {
            tableNameInput.setText("");
        } else {
            tableNameInput.setText(((TextView) findViewById(R.id.Table)).getText().toString());
        }

        // Open popup window near the top, horizontally centered
        namesPopup.showAtLocation(view, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);

        // The popup opens at a fixed offset of 100 from the top, whatever view was tapped, and the
        // opening is logged.
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "RW-namePopup");
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "RW-Name");
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Name popups");
        analytics.logEvent("select_content", params);
    }

    /**
     * On gaining focus, the cell's background and padding are saved into the shared fields and a
     * highlight colour is applied. On losing focus, both are restored and the whole sheet is
     * recalculated.
     */
    private void onCellFocusChanged(View view, boolean focused) {
        // Highlight the focused cell; restore its look and recalculate when focus leaves
        if (focused) {
            savedBackground = view.getBackground();
            savedPaddingBottom = view.getPaddingBottom();
            savedPaddingTop = view.getPaddingTop();
            savedPaddingLeft = view.getPaddingLeft();
            savedPaddingRight = view.getPaddingRight();
            view.setBackgroundColor(0x8040C040);
        } else {
            view.setBackground(savedBackground);
            view.setPadding(savedPaddingLeft, savedPaddingTop, savedPaddingRight, savedPaddingBottom);
            // Every focus loss reruns clickTelOp, which also gives maybeShowAd a chance to show an
            // interstitial.
            clickTelOp(view); // Recalculate the totals
        }
    }

    private void addRoem40(View view) {
        applyRoemValue(view, 40);
    }

    private void addRoem50(View view) {
        applyRoemValue(view, 50);
    }

    /**
     * Scores the points columns only, to log whether the game was finished, may show an ad, and
     * handles the write-file state. It then clears all cells and restarts the activity. Both
     * permission branches return early and leave the scores in place.
     */
    public void clickReset(View view) {
        // Calculate the points to see whether the game was finished
        totalWijPoints = 0;
        totalZijPoints = 0;
        // A throwaway EditText stands in for both roem cells. It is empty, so each row adds only
        // its points, although scoreRow may still fill in or colour the points cells.
        EditText dummy = new EditText(this);
        for (Integer row = 1; row <= 16; row++) {
            scoreRow((EditText)(scoreCells[row][wijPointsColumn]), (EditText)(scoreCells[row][zijPointsColumn]), dummy, dummy);
        }
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "RW-clickReset");
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "RW-Reset");
        // A game counts as finished when the points add up to at least 162 per row over 16 rows,
        // which is 2592.
        if (totalWijPoints + totalZijPoints >= 162 * 16) {
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Finished games");
            params.putString(FirebaseAnalytics.Param.VALUE, "1");
        }
        else
        {
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Reset scores");
            params.putString(FirebaseAnalytics.Param.VALUE, "0");
        }
        analytics.logEvent("select_content", params);

        // Show an end of game advertisement when due
        maybeShowAd(120);

        // Always store file writing preferences
        String appName = getString(R.string.app_name);
        SharedPreferences storedScores = getSharedPreferences(appName, Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editScore = storedScores.edit();

        // If we lost permission, notify
        if (!writeFileEnabled &&  writeFileWithdrawn) {
            // Not writing to file in this case
            String text = String.format(getString(R.string.format_s_WritePermission), getString(R.string.withdrawn));
            // Writing was disabled at startup because the permission was gone. The user is told
            // once, the flag is cleared and stored, and the method returns before the rows are
            // cleared.
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            writeFileWithdrawn = false;
            editScore.putBoolean(appName + ".writeFileWithdrawn", writeFileWithdrawn);
            editScore.apply();
            return;
        }

        // If permission not failed, then persist result
        if (writeFileEnabled) {
            // Check if permission has been revoked leaving the file enabled in our settings
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // The permission was revoked while writing was enabled, so writing is switched
                // off, the menu is rebuilt, and the method returns without writing or clearing.
                String text = String.format(getString(R.string.format_s_WritePermission), getString(R.string.lost));
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                writeFileEnabled = false;
                invalidateOptionsMenu();
                editScore.putBoolean(appName + ".writeFileEnabled", writeFileEnabled);
                editScore.apply();
                return;
            }
            // Its result is ignored, so the rows are cleared even when the export failed.
            writeResultsToFile();
        }

        // Always reset scores
        // Clear score to be zero for each cell
        for (Integer row = 1; row <= 16; row++) {
            // The cells must be emptied before the restart: onPause saves them, and the new
            // instance's onResume loads them back.
            clearRow((EditText)(scoreCells[row][wijPointsColumn]), (EditText)(scoreCells[row][zijPointsColumn]), (EditText)(scoreCells[row][wijRoemColumn]), (EditText)(scoreCells[row][zijRoemColumn]));
        }

        // Restart to get a clean refresh
        finish();
        // finish does not stop this method, so the lines below still run on the old instance.
        startActivity(new Intent(this, this.getClass()));
        scoreCells[1][wijPointsColumn].requestFocus();

        // The totals are static and reach the new instance, so they are zeroed here as well.
        totalWijPoints = 0;
        totalZijPoints = 0;
        ((EditText) findViewById(R.id.WijTotaal)).setText("");
        ((EditText) findViewById(R.id.ZijTotaal)).setText("");
    }

    /**
     * Zeroes the totals and then sums every row through scoreRow, which also validates, fills in
     * and colours the cells. The totals are shown afterwards.
     */
    public void clickTelOp(View view) {
        // optellen van de score-regels
        totalZijPoints = 0;
        totalWijPoints = 0;
        for (Integer row = 1; row <= 16; row++) {
            scoreRow((EditText)(scoreCells[row][wijPointsColumn]), (EditText)(scoreCells[row][zijPointsColumn]), (EditText)(scoreCells[row][wijRoemColumn]), (EditText)(scoreCells[row][zijRoemColumn]));
        }
        String WijTotaalTxt = Integer.toString(totalWijPoints);
        String ZijTotaalTxt = Integer.toString(totalZijPoints);
        ((EditText) findViewById(R.id.WijTotaal)).setText(WijTotaalTxt);
        ((EditText) findViewById(R.id.ZijTotaal)).setText(ZijTotaalTxt);

        // Show ad at most once every 10 minutes
        maybeShowAd(600);
    }

    /**
     * A tap outside the focused EditText clears its focus and hides the keyboard. Clearing focus
     * triggers onCellFocusChanged, which recalculates the sheet. The raw screen coordinates are
     * compared with the field's visible rectangle on screen.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent( event );
    }

    // Called when the activity is first created.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applies the stored theme, reads the option flags, and checks whether the storage
        // permission has been lost. It then sets the layout, binds the cells, starts ads, inflates
        // the five popups, and attaches every click and focus listener. setContentView must come
        // before bindScoreCells and every findViewById.
        super.onCreate(savedInstanceState);
        String appName = getString(R.string.app_name);
        SharedPreferences storedScores = getSharedPreferences(appName, Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editScore = storedScores.edit();
        // Apply the stored theme
        ThemeUtils.selectTheme(storedScores.getString(appName + ".Theme", ""));
        ThemeUtils.changeTheme(this, storedScores.getString(appName + ".Theme", ""));
        ThemeUtils.applyTheme(this);

        // Read the stored preferences
        writeFileEnabled = storedScores.getBoolean(appName + ".writeFileEnabled", false);
        // Each flag defaults to false when no value has been stored yet.
        writeFileWithdrawn = storedScores.getBoolean(appName + ".writeFileWithdrawn", false);
        personalizedAdsEnabled = storedScores.getBoolean(appName + ".personalizedAdsEnabled",false); // Default false

        // Check the scenario where we enabled the write permission,
        // but lost the right to write to the external storage
        if ( savedInstanceState == null &&
            writeFileEnabled &&
            checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
               // Lost permission compared to last start up
               // Back to a known true state
               writeFileEnabled = false;
               // This runs only on a fresh start, not when the activity is recreated with saved
               // state. The withdrawn flag lets clickReset tell the user later.
               writeFileWithdrawn = true;
               editScore.putBoolean(appName + ".writeFileEnabled", writeFileEnabled);
               editScore.putBoolean(appName + ".writeFileWithdrawn", writeFileWithdrawn);
               editScore.apply();
        }

        ConsentRequestParameters configuration = new ConsentRequestParameters.Builder()
        .setTagForUnderAgeOfConsent(true).build();

        UserMessagingPlatform.getConsentInformation(this);

        setContentView(R.layout.activity_main);
        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(this);

        // Bind to the views
        bindScoreCells();

        // Set the Toolbar
        Toolbar my_toolbar = findViewById(R.id.my_toolbar);

        setSupportActionBar(my_toolbar);

        // Initialises the mobile ads library; the completion callback does nothing.
        MobileAds.initialize(this, status -> onAdsInitialized(status));
        AdRequest brequest = new AdRequest.Builder().build();
        AdRequest requestNpa;
        if (personalizedAdsEnabled) {
            requestNpa = new AdRequest.Builder().build();
        }
        else
        {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            requestNpa = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        }

        // Requests the first interstitial with the same personalization rule as maybeShowAd. The
        // callback stores the ad or clears the field.
        InterstitialAd.load(this,"ca-app-pub-0000000000000000/0000000000", requestNpa,
        new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                // Store the interstitial
                interstitialAd = ad;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Loading failed
                interstitialAd = null;
            }
        });

        if (interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(
            new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    interstitialAd = null;
                }
            });
        }

        // The banner request is rebuilt here with the "npa" extra unless personalized ads are on,
        // replacing the plain request created earlier.
        AdView mAdView = findViewById(R.id.adPlace);
        if (personalizedAdsEnabled) {
            brequest = new AdRequest.Builder().build();
        }
        else
        {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            brequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        }
        mAdView.loadAd(brequest);

        // Each popup is built in its own try block, so one failing inflation leaves only that
        // popup null. Every popup is focusable and closes on outside touches.
        try {
            // We need to get the instance of the LayoutInflater, use the context of this activity
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflate the view from a predefined XML layout
            roemPopupView = inflater.inflate(R.layout.roem_popup, findViewById(R.id.roemPopUp));
            // create a wrap-content PopupWindow
            roemPopup = new PopupWindow(roemPopupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // The roem popup holds only buttons, so no keyboard is needed, while the names popup
            // below asks for one because it holds text fields.
            roemPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
            // dismiss popup on outside touch
            roemPopup.setOutsideTouchable(true);
            roemPopup.setFocusable(true);
            // Popup window background
            final ShapeDrawable pp_bgDrawable = new ShapeDrawable();
            // A background drawable is set because PopupWindow dismisses on outside touches only
            // when it has one on older Android versions.
            roemPopup.setBackgroundDrawable(pp_bgDrawable);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // We need to get the instance of the LayoutInflater, use the context of this activity
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflate the view from a predefined XML layout
            puntenPopupView = inflater.inflate(R.layout.punten_popup, findViewById(R.id.puntenPopUp));
            // create a wrap-content PopupWindow
            puntenPopup = new PopupWindow(puntenPopupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            puntenPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
            // dismiss popup on outside touch
            puntenPopup.setOutsideTouchable(true);
            puntenPopup.setFocusable(true);
            // Popup window background
            final ShapeDrawable punten_bgDrawable = new ShapeDrawable();
            puntenPopup.setBackgroundDrawable(punten_bgDrawable);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // We need to get the instance of the LayoutInflater, use the context of this activity
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflate the view from a predefined XML layout
            namesPopupView = inflater.inflate(R.layout.names_popup, findViewById(R.id.namesPopUp));
            // create a wrap-content PopupWindow
            namesPopup = new PopupWindow(namesPopupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            namesPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            // dismiss popup on outside touch
            namesPopup.setOutsideTouchable(true);
            namesPopup.setFocusable(true);
            // Popup window background
            final ShapeDrawable nmpp_bgDrawable = new ShapeDrawable();
            namesPopup.setBackgroundDrawable(nmpp_bgDrawable);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // We need to get the instance of the LayoutInflater, use the context of this activity
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflate the view from a predefined XML layout
            appearancePopupView = inflater.inflate(R.layout.appearance_popup, findViewById(R.id.appearancePopUp));
            // create a wrap-content PopupWindow
            appearancePopup = new PopupWindow(appearancePopupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // INPUT_METHOD_FROM_FOCUSABLE lets the popup's focusability decide whether the
            // keyboard may appear.
            appearancePopup.setInputMethodMode(PopupWindow.INPUT_METHOD_FROM_FOCUSABLE);
            // dismiss popup on outside touch
            appearancePopup.setOutsideTouchable(true);
            appearancePopup.setFocusable(true);
            // Popup window background
            final ShapeDrawable app_bgDrawable = new ShapeDrawable();
            appearancePopup.setBackgroundDrawable(app_bgDrawable);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // We need to get the instance of the LayoutInflater, use the context of this activity
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflate the view from a predefined XML layout
            View privacyView  = inflater.inflate(R.layout.privacy, findViewById(R.id.privacy));
            // create a wrap-content PopupWindow
            privacyPopup = new PopupWindow(privacyView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            privacyPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
            // dismiss popup on outside touch
            privacyPopup.setOutsideTouchable(true);
            privacyPopup.setFocusable(true);
            // Popup window background
            final ShapeDrawable privacy_bgDrawable = new ShapeDrawable();
            privacyPopup.setBackgroundDrawable(privacy_bgDrawable);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Roem cells open the roem popup, points cells open the points popup, and the table and
        // team labels open the names popup.
        View.OnClickListener rl = v -> this.showRoemPopup(v);

        View.OnClickListener pl = v -> this.showPuntenPopup(v);

        View.OnClickListener np = v -> this.showNamesPopup(v);

        View.OnFocusChangeListener cf = (v,  f) -> this.onCellFocusChanged(v, f);

        // A single listener serves all twelve theme buttons. onThemeSelected tells them apart by
        // their resource entry names.
        View.OnClickListener th = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onThemeSelected(view);
            }
        };

        // This needs appearancePopupView to have been inflated above, because each button is
        // dereferenced without a null check.
        View themeButton = appearancePopupView.findViewById(R.id.AppTheme);
        themeButton.setOnClickListener(th);
        themeButton = appearancePopupView.findViewById(R.id.AppTheme_Large);
        themeButton.setOnClickListener(th);
        themeButton = appearancePopupView.findViewById(R.id.AppTheme_ExtraLarge);
        themeButton.setOnClickListener(th);
        themeButton = appearancePopupView.findViewById(R.id.AppThemeLBlue);
        themeButton.setOnClickListener(th);
        themeButton = appearancePopupView.findViewById(R.id.AppThemeLBlue_Large);
        themeButton.setOnClickListener(th);
        themeButton = appearancePopupView.findViewById(R.id.AppThemeLBlue_ExtraLarge);
        themeButton.setOnClickListener(th);
        themeButton = appearancePopupView.findViewById(R.id.AppThemeDBlue);
        themeButton.setOnClickListener(th);
        themeButton = appearancePopupView.findViewById(R.id.AppThemeDBlue_Large);
        themeButton.setOnClickListener(th);
        themeButton = appearancePopupView.findViewById(R.id.AppThemeDBlue_ExtraLarge);
        themeButton.setOnClickListener(th);
        themeButton = appearancePopupView.findViewById(R.id.AppThemeInverse);
        themeButton.setOnClickListener(th);
        themeButton = appearancePopupView.findViewById(R.id.AppThemeInverse_Large);
        themeButton.setOnClickListener(th);
        themeButton = appearancePopupView.findViewById(R.id.AppThemeInverse_ExtraLarge);
        themeButton.setOnClickListener(th);

        // Each of the 64 cells gets a click listener for its popup and the shared focus listener
        // that highlights the cell and triggers recalculation.
        for (Integer row = 1; row <= 16; row++) {
            (scoreCells[row][wijRoemColumn]).setOnClickListener(rl);
            (scoreCells[row][zijRoemColumn]).setOnClickListener(rl);
            (scoreCells[row][wijPointsColumn]).setOnClickListener(pl);
            (scoreCells[row][zijPointsColumn]).setOnClickListener(pl);

            (scoreCells[row][wijRoemColumn]).setOnFocusChangeListener(cf);
            (scoreCells[row][zijRoemColumn]).setOnFocusChangeListener(cf);
            (scoreCells[row][wijPointsColumn]).setOnFocusChangeListener(cf);
            (scoreCells[row][zijPointsColumn]).setOnFocusChangeListener(cf);
        }

        // Namen van Table, Wij en Zij
        (findViewById(R.id.TableLabel)).setOnClickListener(np);
        (findViewById(R.id.Table)).setOnClickListener(np);
        (findViewById(R.id.Wij)).setOnClickListener(np);
        (findViewById(R.id.Zij)).setOnClickListener(np);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Check marks are set from the loaded flags each time the menu is built;
        // invalidateOptionsMenu calls rebuild it.
        final MenuItem  mi = menu.findItem(R.id.action_write_file);
        setMenuItemChecked(mi, writeFileEnabled);

        MenuItem  personalizedMi = menu.findItem(R.id.action_personalized_ads);
        setMenuItemChecked(personalizedMi, personalizedAdsEnabled);

        // The action view's checkbox takes the item title as its text and forwards clicks to
        // onWriteFileCheckClicked.
        SearchView mSearchView = (SearchView) mi.getActionView();
        if (mSearchView != null) {
            final CheckBox cb = mSearchView.findViewById(R.id.action_item_checkbox);
            if (cb != null) {
                cb.setText(mi.getTitle());
                cb.setOnClickListener(v -> this.onWriteFileCheckClicked(mi, v));
            }
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles the four custom menu items and passes any other item to the superclass. Every toggle
     * is written to preferences at once.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Save checkbox for writing to the device
        String appName = getString(R.string.app_name);
        SharedPreferences storedScores = getSharedPreferences(appName, Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editScore = storedScores.edit();

        switch (id) {
            // The appearance popup opens near the top, anchored to the Zij label.
            case R.id.action_appearance:
                final View TitleView = findViewById( R.id.Zij );
                appearancePopup.showAtLocation(TitleView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 20);
                return true;

            // The flag applies to ad requests built after this point, which means new interstitial
            // loads in maybeShowAd; the banner request is built only in onCreate.
            case R.id.action_personalized_ads:
                personalizedAdsEnabled = ! personalizedAdsEnabled;
                editScore.putBoolean(appName + ".personalizedAdsEnabled", personalizedAdsEnabled);
                editScore.apply();
                setMenuItemChecked(item, personalizedAdsEnabled);
                return true;

            case R.id.action_privacy:
                final View PrivacyView = findViewById( R.id.Zij );
                privacyPopup.showAtLocation(PrivacyView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 20);
                return true;

            // When writing is off and the permission is missing, a rationale toast is shown if the
            // system asks for one; otherwise the permission is requested with code 1, which
            // onRequestPermissionsResult handles. With the permission already granted, writing is
            // enabled at once. Turning writing off needs no check.
            case R.id.action_write_file:
                if ( ! writeFileEnabled ) {
                    // Add permission to write file
                    // 1 - Check if we already have permission, if not then ask
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // Show an explanation to the user
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            // No request is made this time; the user must choose the option again.
                            Toast.makeText(this, getString(R.string.explainWritePermission), Toast.LENGTH_LONG).show();
                            return true;
                        } else {
                            // No explanation needed, we can request the permission.
                            ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    1
                            );
                            return true;
                        }
                    } else {
                        // Already have, set icon in place
                        setMenuItemChecked(item, true);
                        writeFileEnabled = true;
                        editScore.putBoolean(appName + ".writeFileEnabled", writeFileEnabled);
                        editScore.putBoolean(appName + ".writeFileWithdrawn", writeFileWithdrawn);
                        editScore.apply();
                        return true;
                    }
                } else
                    { // Always allow opt-out
                        // The withdrawn flag is stored unchanged next to the disabled flag.
                        setMenuItemChecked(item, false);
                        writeFileEnabled = false;
                        editScore.putBoolean(appName + ".writeFileEnabled", writeFileEnabled);
                        editScore.putBoolean(appName + ".writeFileWithdrawn", writeFileWithdrawn);
                        editScore.apply();
                        return true;
                }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saving on every pause pairs with loadState in onResume, so the sheet survives the activity
     * being stopped or restarted.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveState();
    }

    /**
     * Only request code 1 is handled. A grant enables writing, clears the withdrawn flag, stores
     * both and rebuilds the menu so the check mark appears; a denial changes nothing.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission granted - we can write to the file
                    writeFileEnabled = true;
                    writeFileWithdrawn = false;
                    invalidateOptionsMenu();
                    String appName = getString(R.string.app_name);
                    SharedPreferences storedScores = getSharedPreferences(appName, Context.MODE_PRIVATE);
                    android.content.SharedPreferences.Editor editScore = storedScores.edit();
                    editScore.putBoolean(appName + ".writeFileEnabled", writeFileEnabled);
                    editScore.putBoolean(appName + ".writeFileWithdrawn", writeFileWithdrawn);
                    editScore.apply();
                } else {
                    // Permission denied - leave disabled
                }
                return;
            }
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    /**
     * Reloads the theme, all cells and the names on every resume. This reads back what saveState
     * wrote in onPause, including the empty sheet stored before clickReset restarts the activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadState();
    }

    @Override
    public void onStart() {
        super.onStart();
        String appName = getString(R.string.app_name);
        SharedPreferences storedScores = getSharedPreferences(appName, Context.MODE_PRIVATE);
        // Missing timestamps default to 50 s before now. With maybeShowAd(600), the first ad can
        // then show 550 s after a first start, and a load may be retried after 250 s. With 120,
        // the figures are 70 s and 10 s.
        lastAdShownTime = storedScores.getLong(appName + ".LastTimeAdShown", System.currentTimeMillis()-50000); // Delay first ad
        lastAdFailTime = storedScores.getLong(appName + ".LastTimeAdFail", System.currentTimeMillis()-50000); // Delay first add

        ((TextView) findViewById(R.id.Table)).setText(storedScores.getString(appName + ".Table", ""));
        // Repeats the table and name handling of loadState, so the labels are filled before
        // onResume.
        if (((TextView) findViewById(R.id.Table)).getText().toString().equals("")) {
            findViewById(R.id.Table).setVisibility(View.INVISIBLE);
            findViewById(R.id.TableLabel).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.Table).setVisibility(View.VISIBLE);
            findViewById(R.id.TableLabel).setVisibility(View.VISIBLE);
        }

        String defaultVal = getString(R.string.Wij);
        ((TextView) findViewById(R.id.Wij)).setText(storedScores.getString(appName + ".Wij", defaultVal));
        defaultVal = getString(R.string.Zij);
        ((TextView) findViewById(R.id.Zij)).setText(storedScores.getString(appName + ".Zij", defaultVal));
    }

    @Override
    public void onStop() {
        super.onStop();
        String appName = getString(R.string.app_name);
        SharedPreferences storedScores = getSharedPreferences(appName, Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editScore = storedScores.edit();
        // The ad timestamps are stored so that the spacing of ads carries over to the next start,
        // where onStart reads them.
        editScore.putLong(appName + ".LastTimeAdShown", lastAdShownTime);
        editScore.putLong(appName + ".LastTimeAdFail", lastAdFailTime);

        // Bewaar ook de namen van het Table, en de twee teams
        String Tablestring = ((TextView) findViewById(R.id.Table)).getText().toString();
        editScore.putString(appName + ".Table", Tablestring);
        String Wijstr = ((TextView) findViewById(R.id.Wij)).getText().toString();
        editScore.putString(appName + ".Wij", Wijstr);
        String Zijstr = ((TextView) findViewById(R.id.Zij)).getText().toString();
        editScore.putString(appName + ".Zij", Zijstr);
        editScore.apply();
    }
}
