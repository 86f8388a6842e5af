/*
 * Tests the currency list and the currency form the same way the client tests work: rows go in
 * through addRow, activities are built under Robolectric, and waitFor covers the background loads.
 * The list test checks paging, deleting behind a confirm dialog and the intent sent by the edit
 * button. The form test checks that an empty name or a duplicate name is refused, both when adding
 * and when renaming, and reads each outcome from the latest dialog message and the table's row
 * count.
 */
package meldatia.yemoney.hisabati;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.HashMap;

import meldatia.yemoney.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CurrencyScreensTest extends HisabatiTestBase {

    /**
     * Uses the same wait condition as the client list: the no-results text is gone and the adapter
     * has exactly rows entries.
     */
    private static boolean shows(CurrencyActivity a, int rows) {
        return a.resultsText.getVisibility() == View.GONE && a.currencyList.getAdapter() != null
                && a.currencyList.getAdapter().getCount() == rows;
    }

    @SuppressWarnings("unchecked")
    private static String nameAt(ListView list, int position) {
        return ((HashMap<String, String>) list.getAdapter().getItem(position)).get("curr_name");
    }

    @Test
    public void currencyListPagesDeletesAndOpensEdit() {
        // Inserts 32 currencies, cur1 to cur32, so the second page holds only two rows.
        for (int i = 1; i <= 32; i++) {
            addRow("currencies", "curr_name", "cur" + i);
        }
        CurrencyActivity a = Robolectric.buildActivity(CurrencyActivity.class).setup().get();
        // On the first page of 30 rows, the newest currency, cur32, is at position 0.
        waitFor(() -> shows(a, 30));
        assertEquals("cur32", nameAt(a.currencyList, 0));
        // Selecting the last loaded row pulls in the remaining two, which puts cur1 at position
        // 31.
        a.currencyList.setSelection(29);
        waitFor(() -> shows(a, 32));
        assertEquals("cur1", nameAt(a.currencyList, 31));

        // Scrolls back to the top and waits for child views there, because the delete and edit
        // buttons are looked up on child 0.
        a.currencyList.setSelection(0);
        waitFor(() -> a.currencyList.getFirstVisiblePosition() == 0 && a.currencyList.getChildCount() > 1);
        a.currencyList.getChildAt(0).findViewById(R.id.imgdeleteClient).performClick();
        answerDialog(false);
        assertEquals(32, count("select * from currencies"));
        // After a cancel that left all 32 rows, confirming deletes the top row, cur32, from both
        // the adapter and the table.
        a.currencyList.getChildAt(0).findViewById(R.id.imgdeleteClient).performClick();
        answerDialog(true);
        assertEquals("تمت عملية حـذف العملة بنجاح", lastMessage());
        assertEquals(31, a.currencyList.getAdapter().getCount());
        assertEquals(0, count("select * from currencies where curr_name='cur32'"));
        assertEquals(31, count("select * from currencies"));

        // The list reloads after the delete, so the test waits for cur31 to be on top before
        // pressing its edit button.
        waitFor(() -> nameAt(a.currencyList, 0).equals("cur31") && a.currencyList.getChildCount() > 1);
        a.currencyList.getChildAt(0).findViewById(R.id.imgeditClient).performClick();
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(FormCurrencyActivity.class.getName(), edit.getComponent().getClassName());
        // The edit intent carries the row id as a string, and this relies on a fresh table
        // numbering rows from 1, which makes the 31st insert id 31.
        assertEquals("31", edit.getStringExtra("cid"));
    }

    @Test
    public void addAndRenameCurrency() {
        long usd = addRow("currencies", "curr_name", "USD");
        addRow("currencies", "curr_name", "YER");
        FormCurrencyActivity a = Robolectric.buildActivity(FormCurrencyActivity.class).setup().get();
        View name = a.findViewById(R.id.clientName);
        View save = a.findViewById(R.id.btnSaveClient);
        // Saving with an empty name gives the empty-name message and inserts nothing.
        save.performClick();
        assertEquals("الرجاء كتابة اسم العملة", lastMessage());
        // YER already exists, so this add is refused as a duplicate, while SAR is then accepted
        // and the field is cleared.
        setText(name, "YER");
        save.performClick();
        assertEquals("اسم العملة موجود مسبقاً!", lastMessage());
        setText(name, "SAR");
        save.performClick();
        assertEquals("تمت عملية اضافة العملة بنجاح", lastMessage());
        assertEquals("", text(name));
        assertEquals(3, count("select * from currencies"));

        // Opening the form with the USD row's id in "cid" loads that name for editing. Renaming it
        // to an existing name is refused, and a new name updates the same row without adding one.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FormCurrencyActivity.class).putExtra("cid", "" + usd);
        FormCurrencyActivity b = Robolectric.buildActivity(FormCurrencyActivity.class, intent).setup().get();
        View rename = b.findViewById(R.id.clientName);
        assertEquals("USD", text(rename));
        setText(rename, "YER");
        b.findViewById(R.id.btnSaveClient).performClick();
        assertEquals("اسم العملة موجود مسبقاً!", lastMessage());
        setText(rename, "EUR");
        b.findViewById(R.id.btnSaveClient).performClick();
        assertEquals("تمت تحديث بيانات العملة بنجاح", lastMessage());
        assertEquals("EUR", db.select("select * from currencies where id=" + usd).get(0).get("curr_name"));
        assertEquals(3, count("select * from currencies"));
    }
}
