/*
 * Drives the client screens under Robolectric against the real local database from
 * HisabatiTestBase. Each test inserts rows directly, builds an activity, waits for its background
 * load with waitFor, then checks the list adapter, the detail table, dialogs or the started
 * intent. The list test expects pages of 30 rows, newest first, with another page loaded when the
 * last row is selected, and a search that matches a name, phone digits or a trade name. The
 * delete, call and login tests rely on the base class's dialog helpers and its saved login cache.
 */
package meldatia.yemoney.hisabati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TableRow;

import java.util.HashMap;

import meldatia.yemoney.LoginActivity;
import meldatia.yemoney.R;
import meldatia.yemoney.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ClientScreensTest extends HisabatiTestBase {

    /**
     * Serves as a waitFor condition, so it stays false until loading is done: the no-results text
     * is hidden, an adapter is set, and that adapter holds exactly rows entries.
     */
    private static boolean shows(ClientsActivity a, int rows) {
        return a.resultsText.getVisibility() == View.GONE && a.clientsList.getAdapter() != null
                && a.clientsList.getAdapter().getCount() == rows;
    }

    @SuppressWarnings("unchecked")
    private static String nameAt(ListView list, int position) {
        // Adapter items are maps keyed by column name, so the client_name entry is the name the
        // row shows.
        return ((HashMap<String, String>) list.getAdapter().getItem(position)).get("client_name");
    }

    @Test
    public void clientsListPagesNewestFirstAndSearches() {
        // Creates 35 clients with zero-padded names, phones and trade names, so client01 is the
        // oldest insert and client35 the newest, and each search term below matches a single row.
        for (int i = 1; i <= 35; i++) {
            addClient(String.format("client%02d", i), String.format("7770%05d", i), String.format("shop%02d", i));
        }
        ClientsActivity a = Robolectric.buildActivity(ClientsActivity.class).setup().get();
        // The first page holds 30 rows, newest first, so positions 0 to 29 run from client35 down
        // to client06.
        waitFor(() -> shows(a, 30));
        assertEquals("client35", nameAt(a.clientsList, 0));
        assertEquals("client06", nameAt(a.clientsList, 29));

        // scrolling to the last row brings the next page
        a.clientsList.setSelection(29);
        // Selecting position 29 loads the next page and appends the last five clients, client05
        // down to client01, for 35 rows.
        waitFor(() -> shows(a, 35));
        assertEquals("client01", nameAt(a.clientsList, 34));

        // Each pair is a search term and the one client it must find: by name, by the padded phone
        // digits and by trade name.
        String[][] searches = {{"client07", "client07"}, {"000012", "client12"}, {"shop33", "client33"}};
        for (String[] search : searches) {
            setText(a.searchInput, search[0]);
            waitFor(() -> shows(a, 1));
            assertEquals(search[1], nameAt(a.clientsList, 0));
        }
        setText(a.searchInput, "nobody");
        // A search with no match shows the no-results text with the expected message and sets the
        // adapter back to null.
        waitFor(() -> a.resultsText.getVisibility() == View.VISIBLE
                && text(a.resultsText).equals("لم يتم العثور على بيانات للعملاء"));
        assertEquals(null, a.clientsList.getAdapter());
    }

    @Test
    public void deleteClientAfterConfirm() {
        addClient("Ali", "777111222", "");
        addClient("Saleh", "777333444", "");
        ClientsActivity a = Robolectric.buildActivity(ClientsActivity.class).setup().get();
        // Also waits for two child views, because the delete buttons are found on rows that have
        // been laid out.
        waitFor(() -> shows(a, 2) && a.clientsList.getChildCount() == 2);

        // cancelling the confirm dialog keeps the row
        a.clientsList.getChildAt(0).findViewById(R.id.imgdeleteClient).performClick();
        answerDialog(false);
        assertEquals(2, count("select * from clients"));

        // Confirming the same click removes the top row, which is the newer client, so the
        // first-added client is the only one left in both the adapter and the table.
        a.clientsList.getChildAt(0).findViewById(R.id.imgdeleteClient).performClick();
        answerDialog(true);
        assertEquals("تمت عملية حـذف العميل بنجاح", lastMessage());
        assertEquals(1, a.clientsList.getAdapter().getCount());
        assertEquals("Ali", nameAt(a.clientsList, 0));
        assertEquals("Ali", db.select("select * from clients").get(0).get("client_name"));
    }

    @Test
    public void clientDetailsShowRowsAndOfferACall() {
        addClient("Ali", "777111222", "");
        long id = addClient("Saleh", "777333444", "");
        // DetailClient reads the client id from the "cid" extra as a string.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailClient.class).putExtra("cid", "" + id);
        DetailClient a = Robolectric.buildActivity(DetailClient.class, intent).setup().get();
        // Expects five rows: id, name, phone, address and creation date, in that order, with each
        // value in the row's second cell.
        waitFor(() -> a.detailTable.getChildCount() == 5);
        String[] values = {"" + id, "Saleh", "777333444", "صنعاء", "2024-01-01"};
        for (int i = 0; i < values.length; i++) {
            assertEquals(values[i], text(((TableRow) a.detailTable.getChildAt(i)).getChildAt(1)));
        }
        // The phone value sits in the third row's second cell, and clicking it opens a dialog that
        // is answered before any call.
        View phone = ((TableRow) a.detailTable.getChildAt(2)).getChildAt(1);
        ShadowActivity shadow = shadowOf(a);

        // With CALL_PHONE denied, confirming must request that permission and must not start an
        // ACTION_CALL intent.
        shadowOf(a.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        phone.performClick();
        answerDialog(true);
        assertEquals(Manifest.permission.CALL_PHONE, shadow.getLastRequestedPermission().requestedPermissions[0]);
        assertNotEquals(Intent.ACTION_CALL, shadow.getNextStartedActivity().getAction());

        // Once the permission is granted, the same confirmation starts ACTION_CALL with a tel: URI
        // built from the stored phone.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        phone.performClick();
        answerDialog(true);
        Intent call = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:777333444", call.getDataString());
    }

    @Test
    public void userNotLoggedInIsSentToLogin() {
        // Replaces the login cache written by logIn with an empty JSON object, after which each
        // screen must start LoginActivity.
        AppUtils.saveCache(RuntimeEnvironment.getApplication(), "login", "{}");
        Activity[] screens = {Robolectric.buildActivity(ClientsActivity.class).setup().get(),
                Robolectric.buildActivity(FormOpsActivity.class).setup().get()};
        for (Activity a : screens) {
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        }
    }
}
