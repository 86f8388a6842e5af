/*
 * Drives the operation screens under Robolectric, with rows seeded through the base class's
 * helpers. The first test covers FormOpsActivity end to end: it picks a client through the search
 * dialog, sets a date through the picker and rejects a non-numeric amount. It then saves, reopens
 * the saved row by its "opid" extra to edit it, and opens a form prefilled from "add" extras. The
 * second test checks DetailOpActivity's table for a joined operation and its message for an
 * unknown id. Each waitFor polls for the state the screen loads before the asserts read it.
 */
package meldatia.yemoney.hisabati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableRow;

import java.util.HashMap;

import meldatia.yemoney.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OperationsTest extends HisabatiTestBase {

    /**
     * Builds an intent whose extras come as alternating key and value strings: intent(X, "opid",
     * "5") adds one extra, opid=5. An odd count throws ArrayIndexOutOfBoundsException on the
     * missing value.
     */
    private Intent intent(Class<?> screen, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return intent;
    }

    @Test
    public void addEditAndPrefillOperation() {
        addClient("Ali", "777111222", "");
        addClient("Saleh", "777333444", "");
        addRow("currencies", "curr_name", "USD");
        addRow("currencies", "curr_name", "YER");
        FormOpsActivity a = Robolectric.buildActivity(FormOpsActivity.class).setup().get();
        // The currency spinner is used below, so the test waits until the form has set
        // currencyNames.
        waitFor(() -> a.currencyNames != null);

        a.showDialog(null);
        Dialog search = ShadowDialog.getLatestDialog();
        // Of the two clients, only "Saleh" should match "Sal", so one result row is expected.
        setText(search.findViewById(R.id.clientnameSearch), "Sal");
        LinearLayout found = search.findViewById(R.id.layResSerClients);
        assertEquals(1, found.getChildCount());
        found.getChildAt(0).performClick();
        // Picking a result writes the name and phone joined by "  /  " and closes the dialog.
        assertEquals("Saleh  /  777333444", text(a.clientNameField));
        assertFalse(search.isShowing());

        // Position 1 is the second currency added (YER), saved below as currency id 2.
        a.currencySpinner.setSelection(1);
        a.dateField.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so 2 means March and the field reads 2024-03-05.
        picker.updateDate(2024, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs pending main-looper work so the date callback has filled the field before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2024-03-05", text(a.dateField));
        setText(a.payanField, "دفعة اولى");
        // "15o0" holds a letter, so saving must show the numbers-only message and insert no row.
        setText(a.toYouField, "15o0");
        a.saveOp(null);
        assertEquals("حقل لكم وحقل عليكم مسموح فقط ارقام!", lastMessage());
        assertEquals(0, count("select * from operations"));
        setText(a.toYouField, "1500");
        a.saveOp(null);
        assertEquals("تم اضافة العملية بنجاح", lastMessage());
        HashMap<String, String> op = db.select("select * from operations").get(0);
        // Client id 2 is Saleh, the second client added and the one chosen in the search.
        assertEquals("2", op.get("op_client_id"));
        assertEquals("2", op.get("op_currency_id"));
        assertEquals("1500", op.get("op_toyou"));
        assertEquals("2024-03-05", op.get("op_date_selected"));
        assertEquals("دفعة اولى", op.get("op_payan"));

        // With an "opid" extra the form loads that row; the wait ends once the stored 1500 is
        // shown.
        FormOpsActivity b = Robolectric.buildActivity(FormOpsActivity.class, intent(FormOpsActivity.class, "opid", op.get("id"))).setup().get();
        waitFor(() -> text(b.toYouField).equals("1500"));
        // Unlike a search pick, a loaded operation shows the bare client name without the phone.
        assertEquals("Saleh", text(b.clientNameField));
        assertEquals("YER", b.currencySpinner.getSelectedItem());
        setText(b.toYouField, "2000");
        b.saveOp(null);
        assertEquals("تم تحديث بيانات العملية بنجاح", lastMessage());
        op = db.select("select * from operations").get(0);
        assertEquals("2000", op.get("op_toyou"));
        assertNotNull(op.get("op_date_updated"));
        // the operation's currency row is gone: the form keeps its first currency, even when saved
        // before it is laid out
        db.getWritableDatabase().delete("currencies", "id=2", null);
        FormOpsActivity d = Robolectric.buildActivity(FormOpsActivity.class, intent(FormOpsActivity.class, "opid", op.get("id"))).create().get();
        waitFor(() -> text(d.toYouField).equals("2000"));
        d.saveOp(null);
        // After currency 2 is deleted, USD (id 1) is the only currency row left.
        assertEquals("1", db.select("select * from operations").get(0).get("op_currency_id"));

        // "add" extras prefill a new operation, and "opclientid" becomes clientId 1 (Ali).
        FormOpsActivity c = Robolectric.buildActivity(FormOpsActivity.class, intent(FormOpsActivity.class, "add", "1",
                "opclientid", "1", "opclientname", "Ali", "opmustyou", "300", "oppayan", "قسط", "opdate", "2024-04-01")).setup().get();
        assertEquals(1, c.clientId);
        assertEquals("Ali", text(c.clientNameField));
        assertEquals("300", text(c.mustYouField));
        assertEquals("قسط", text(c.payanField));
        assertEquals("2024-04-01", text(c.dateField));
    }

    @Test
    public void operationDetailsJoinClientAndCurrency() {
        addClient("Ali", "777111222", "");
        long client = addClient("Saleh", "777333444", "");
        addRow("currencies", "curr_name", "USD");
        long currency = addRow("currencies", "curr_name", "YER");
        long op = addRow("operations", "op_client_id", "" + client, "op_currency_id", "" + currency, "op_toyou", "700",
                "op_mustyou", "", "op_payan", "ايجار", "op_date_selected", "2024-05-01");
        DetailOpActivity a = Robolectric.buildActivity(DetailOpActivity.class, intent(DetailOpActivity.class, "opid", "" + op)).setup().get();
        // Only the first six of the nine rows are checked. Column 1 of each holds client id,
        // client name, op_toyou, op_mustyou (stored empty), currency name and payan.
        waitFor(() -> a.tableLayout.getChildCount() == 9);
        String[] values = {"" + client, "Saleh", "700", "", "YER", "ايجار"};
        for (int i = 0; i < values.length; i++) {
            assertEquals(values[i], text(((TableRow) a.tableLayout.getChildAt(i)).getChildAt(1)));
        }

        // No operation has id 99, so the screen must show its not-found text and make it visible.
        DetailOpActivity missing = Robolectric.buildActivity(DetailOpActivity.class, intent(DetailOpActivity.class, "opid", "99")).setup().get();
        waitFor(() -> text(missing.resultsText).equals("لم يتم العثور على بيانات"));
        assertEquals(View.VISIBLE, missing.resultsText.getVisibility());
    }
}
