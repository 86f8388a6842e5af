/*
 * Tests FormClient for adding a client, editing one and taking the phone number from a picked
 * contact. The add and edit tests read each outcome from the latest dialog message and check the
 * clients table directly. Editing starts with the row id in the "cid" extra and waits for the
 * fields to fill in the background. The contact test registers PickedContact as a content provider
 * and sends its URI back through the activity-result path.
 */
package meldatia.yemoney.hisabati;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;

import java.util.HashMap;

import meldatia.yemoney.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FormClientTest extends HisabatiTestBase {

    /** The phone's contacts as the picker hands them back: one picked row with its number. */
    public static class PickedContact extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI, projection and selection: every query returns one column holding one
         * fixed number, so any lookup the form makes gets that number.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            cursor.addRow(new Object[]{"777555666"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Types into the four form fields in the order name, phone, address, trade name, and each call
     * sets all four.
     */
    private static void fill(Activity a, String name, String tel, String address, String trade) {
        setText(a.findViewById(R.id.clientName), name);
        setText(a.findViewById(R.id.clientTel), tel);
        setText(a.findViewById(R.id.clientAddress), address);
        setText(a.findViewById(R.id.tradename), trade);
    }

    @Test
    public void addClientChecksThenInsertsAndClears() {
        // One existing client means a later add with the same name hits the duplicate check.
        addClient("Ali", "777111222", "");
        FormClient a = Robolectric.buildActivity(FormClient.class).setup().get();
        View save = a.findViewById(R.id.btnSaveClient);
        // With every field empty, the save is refused for the missing name.
        save.performClick();
        assertEquals("الرجاء كتابة اسم العميل", lastMessage());
        // The same name as the existing row is refused, and the table still holds one row.
        fill(a, "Ali", "777999888", "تعز", "shopA");
        save.performClick();
        assertEquals("اسم العميل موجود مسبقاً!", lastMessage());
        assertEquals(1, count("select * from clients"));

        // A new name is accepted, the inserted row keeps the typed phone and trade name, and every
        // field is then emptied for the next entry.
        fill(a, "Saleh", "777999888", "تعز", "shopS");
        save.performClick();
        assertEquals("تمت عملية اضافة العميل بنجاح", lastMessage());
        HashMap<String, String> row = db.select("select * from clients where client_name='Saleh'").get(0);
        assertEquals("777999888", row.get("client_tel"));
        assertEquals("shopS", row.get("client_trade_name"));
        for (int field : new int[]{R.id.clientName, R.id.clientTel, R.id.clientAddress, R.id.tradename}) {
            assertEquals("", text(a.findViewById(field)));
        }
    }

    @Test
    public void editClientFillsFieldsAndUpdates() {
        addClient("Ali", "777111222", "shopA");
        long id = addClient("Saleh", "777333444", "shopS");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FormClient.class).putExtra("cid", "" + id);
        FormClient a = Robolectric.buildActivity(FormClient.class, intent).setup().get();
        // The fields fill after a background load, so the test waits on the trade-name field
        // before reading the others.
        waitFor(() -> text(a.tradeNameEdit).equals("shopS"));
        assertEquals("Saleh", text(a.findViewById(R.id.clientName)));
        assertEquals("777333444", text(a.findViewById(R.id.clientTel)));
        // The address is the fixed value that addClient stores for every client.
        assertEquals("صنعاء", text(a.findViewById(R.id.clientAddress)));

        // another client's name is refused; the client's own name is not a duplicate
        setText(a.findViewById(R.id.clientName), "Ali");
        a.findViewById(R.id.btnSaveClient).performClick();
        assertEquals("اسم العميل موجود مسبقاً!", lastMessage());
        setText(a.findViewById(R.id.clientName), "Saleh");
        setText(a.findViewById(R.id.clientTel), "777000111");
        // Keeping the client's own name while changing the phone succeeds and updates only that
        // row, and the trade name loaded into the form is saved back unchanged.
        a.findViewById(R.id.btnSaveClient).performClick();
        assertEquals("تمت تحديث بيانات العميل بنجاح", lastMessage());
        HashMap<String, String> row = db.select("select * from clients where id=" + id).get(0);
        assertEquals("Saleh", row.get("client_name"));
        assertEquals("777000111", row.get("client_tel"));
        assertEquals("shopS", row.get("client_trade_name"));
    }

    @Test
    public void phoneNumberFromPickedContact() {
        // Registers the provider under the authority used in the result URI below, so the form's
        // query on that URI reaches PickedContact.
        Robolectric.setupContentProvider(PickedContact.class, "picked.contacts");
        FormClient a = Robolectric.buildActivity(FormClient.class).setup().get();
        a.selectContactNumber(null);
        ShadowActivity shadow = shadowOf(a);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        // The pick intent is limited to phone-number items.
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, pick.getType());

        // a cancelled pick leaves the field as it was
        shadow.receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals("", text(a.findViewById(R.id.clientTel)));
        // An OK result with a URI on that authority makes the form query it and copy the number
        // into the phone field.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked.contacts/data/1")));
        assertEquals("777555666", text(a.findViewById(R.id.clientTel)));
    }
}
