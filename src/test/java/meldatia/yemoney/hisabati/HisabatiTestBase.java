/*
 * Before each test, a login response is written into the app cache and a DatabaseHelper is opened,
 * which subclasses use to insert and count rows; after each test the helper is closed. The static
 * helpers read and set TextView text, run the main looper until a condition holds, and read or
 * answer the latest AlertDialog through Robolectric's shadows.
 */
package meldatia.yemoney.hisabati;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import meldatia.yemoney.hisabati.common.DatabaseHelper;
import meldatia.yemoney.util.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Shared steps of the accounts-book tests: a logged-in user, rows the test makes, waiting on loads. */
public abstract class HisabatiTestBase {
    protected DatabaseHelper db;

    @Before
    public void logIn() {
        // A cached login with success "1" and a token, so the screens that check the cached login
        // stay open; userNotLoggedInIsSentToLogin replaces it to get the opposite case.
        AppUtils.saveCache(RuntimeEnvironment.getApplication(), "login",
                "{\"success\":\"1\",\"error\":\"\",\"token\":\"t1\",\"client_id\":\"5\",\"balance\":\"5000\"}");
        db = new DatabaseHelper(RuntimeEnvironment.getApplication());
    }

    @After
    public void closeDb() {
        db.close();
    }

    /**
     * pairs alternate column name and value, so it must hold an even number of strings. The result
     * is the row id from SQLiteDatabase.insert, or -1 if the insert fails.
     */
    protected long addRow(String table, String... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) values.put(pairs[i], pairs[i + 1]);
        return db.getWritableDatabase().insert(table, null, values);
    }

    /**
     * Every client gets the same address and creation date, which the tests read back as expected
     * values.
     */
    protected long addClient(String name, String tel, String trade) {
        return addRow("clients", "client_name", name, "client_tel", tel, "client_address", "صنعاء",
                "client_trade_name", trade, "date_created", "2024-01-01");
    }

    /**
     * Counts rows by loading the whole result list and taking its size.
     */
    protected int count(String sql) {
        return db.select(sql).size();
    }

    /** Lets the background loads and the main looper run until the condition holds (5 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        // Runs up to 500 rounds of idling the main looper and sleeping 10 ms, about 5 s, so
        // results posted from background threads can land; the final assert fails the test if the
        // condition never holds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    protected static void setText(View view, String value) {
        ((TextView) view).setText(value);
    }

    protected static String lastMessage() {
        // Reads the message of the most recent dialog, which is how the screens report validation
        // errors and successes.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Presses the latest dialog's positive (or negative) button. */
    protected static void answerDialog(boolean yes) {
        ShadowAlertDialog.getLatestAlertDialog()
                .getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling after the click runs whatever the button's handler posted, such as a list reload,
        // before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
