/*
 * Exercises SadadActivity under Robolectric against a local payments server on a free port. Each
 * test caches a login with token "t1" and balance 5000, then waits until the screen shows the
 * server's balance of 10000. Helpers type into fields, click views found by text or tag, press a
 * dialog's positive button, and count rows LocalStore saved under a list name. Each interaction
 * idles the main looper so that AsyncTask results run. Tests cover operator detection, unit and
 * offer lists, payment by server and by SMS, line queries and contacts.
 */
package meldatia.yemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import meldatia.yemoney.util.AppUtils;
import meldatia.yemoney.util.LocalStore;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import stubs.PaymentsServer;

import java.security.MessageDigest;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class SadadActivityTest {
    private HttpServer server;
    private SadadActivity activity;

    // the phone's contacts: every number is "سالم", the picked contact's number is "+967 771-234-567"
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * The uri and selection are ignored, so a lookup by any number and the query for a picked
         * phone uri both get this one row.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER});
            cursor.addRow(new Object[]{"سالم", "+967 771-234-567"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    // the stand-in on a free loopback port, AppUtils pointed at it
    static HttpServer startServer() throws Exception {
        // Port 0 lets the system choose a free port; the real port is read back into the static
        // serverUrl, which every later buildRequest uses.
        HttpServer s = PaymentsServer.start(0, "ali", "secret");
        AppUtils.serverUrl = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
        return s;
    }

    /**
     * Up to 500 rounds of 10 ms, about five seconds; the condition is checked once more
     * afterwards, so a success in the last round still passes.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            // Idling runs the callbacks posted to the main thread, such as onPostExecute; without
            // it no ServerTask result would reach the activity.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static String dialogMessage() {
        // Reads the most recent AlertDialog; an earlier dialog stays the latest until another is
        // shown.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Before
    public void setUp() throws Exception {
        server = startServer();
        // The cached balance of 5000 differs from the server's 10000, so the wait below proves the
        // screen fetched its balance and did not just copy the cache.
        AppUtils.saveCache(RuntimeEnvironment.getApplication(), "login",
                "{\"success\":\"1\",\"error\":\"\",\"token\":\"t1\",\"client_id\":\"5\",\"balance\":\"5000\"}");
        activity = Robolectric.buildActivity(SadadActivity.class).setup().get();
        waitFor(() -> text(R.id.txtbalance).equals("10000"));
    }

    @After
    public void tearDown() throws Exception {
        // answers still on their way (a contact name lookup, say) land in this test, not in the next one's start
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        // One more idle delivers the results those finished tasks posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        server.stop(0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Idling after setText lets any work the screen posts in response run before the next
     * assertion.
     */
    private void type(int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // clicks the view showing this text (or with this tag) in the screen
    private void click(String textOrTag) {
        // The search starts at R.id.relmain, so dialog buttons are not found here; a text or tag
        // that is missing gives null, and performClick then throws and fails the test.
        View view = find(activity.findViewById(R.id.relmain), textOrTag);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String textOrTag) {
        // The search is depth-first and the first match in child order wins; && binds tighter than
        // ||, so the instanceof check guards the cast.
        if (textOrTag.equals(view.getTag()) || view instanceof TextView && ((TextView) view).getText().toString().equals(textOrTag)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), textOrTag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void confirm() {
        // In showConfirmDialog, the positive button is the one that runs onConfirm.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * This opens the same database file through the activity context; count(*) always returns one
     * row, 0 for an unknown name, so moveToFirst cannot fail.
     */
    private int listRows(String name) {
        Cursor c = new LocalStore(activity).getReadableDatabase()
                .rawQuery("select count(*) from lists where listname=?", new String[]{name});
        c.moveToFirst();
        return c.getInt(0);
    }

    @Test
    public void openShowsServerBalance() {
        assertEquals("10000", text(R.id.txtbalance));
    }

    @Test
    public void numberSelectsOperatorAndName() throws Exception {
        // Each case holds a number prefix, the expected service name and the expected background
        // colour of linbalance; "73", for example, expects #ffca08.
        String[][] cases = {{"77", "يمن موبايل", "#ba0549"}, {"73", "ام تي ان", "#ffca08"}, {"71", "سبافون", "#005098"},
                {"70", "واي", "#703aab"}, {"01", "والانترنت الارضي", "#333491"}};
        for (String[] c : cases) {
            type(R.id.numbertel, c[0]);
            assertEquals(c[1], text(R.id.txtsrvcname));
            assertEquals(Color.parseColor(c[2]),
                    ((ColorDrawable) activity.findViewById(R.id.linbalance).getBackground()).getColor());
        }
        // The title set by the last case stays until the full number typed below changes it.
        assertEquals("الانترنت الارضي", activity.getSupportActionBar().getTitle().toString());
        type(R.id.numbertel, "771234567");
        assertEquals("يمن موبايل", activity.getSupportActionBar().getTitle().toString());
        // This number is one the server knows, so the name shown comes from the server's answer.
        waitFor(() -> text(R.id.lblcontactname).equals("محمد علي"));
        // a number the server does not know: the phone's contacts name it
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        type(R.id.numbertel, "779876543");
        waitFor(() -> text(R.id.lblcontactname).equals("سالم"));
    }

    @Test
    public void chooseOperatorAndKindShowsListsAndKeepsThem() throws Exception {
        // an operator chosen by hand clears a number of another operator and stays chosen
        type(R.id.numbertel, "771234567");
        // A "_selected" suffix on a tag marks the view that is currently chosen, so "yem_selected"
        // is clicked here and plain "yem" after the switch.
        click("yem_selected");
        click("mtn");
        assertEquals("", text(R.id.numbertel));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linsecond).getVisibility());
        click("yem");
        click("fore");
        // Three children here match the three rows the server gives for mobile units, which
        // listRows confirms at the end.
        waitFor(() -> ((ViewGroup) activity.findViewById(R.id.linunits)).getChildCount() == 3);
        View unit = ((ViewGroup) activity.findViewById(R.id.linunits)).getChildAt(1);
        unit.performClick();
        // The clicked unit's tag gains "_selected"; the "-290YER" part prices this unit, as
        // buyUnit relies on.
        assertEquals("2_250 وحدة-290YER_selected", unit.getTag());
        click("adsl");
        click("rasid");
        waitFor(() -> ((ViewGroup) activity.findViewById(R.id.linunits)).getChildCount() == 2);
        click("mtn");
        click("offer");
        LinearLayout offers = activity.findViewById(R.id.linoffers);
        waitFor(() -> offers.getChildCount() == 1);
        RadioGroup group = (RadioGroup) offers.getChildAt(0);
        // The group holds a heading and then one option per offer; LocalStore saves 5 rows for MTN
        // offers below.
        assertEquals(5, group.getChildCount());
        assertEquals("باقات الانترنت", ((TextView) group.getChildAt(0)).getText().toString());
        assertEquals("نت 1 جيجا-1000YER", ((TextView) group.getChildAt(1)).getText().toString());
        // offers chosen again replace the list instead of adding a second one
        click("offer_selected");
        click("offer");
        // A new last child shows the list was built again, and the count of 1 after it shows the
        // old list was removed.
        waitFor(() -> offers.getChildAt(offers.getChildCount() - 1) != group);
        assertEquals(1, offers.getChildCount());
        Spinner spinner = activity.findViewById(R.id.listOffers);
        click("saba");
        click("offer");
        // For Sabafon and Yemen Mobile, offers fill the listOffers spinner instead, and its item 1
        // is checked.
        waitFor(() -> spinner.getAdapter() != null && spinner.getAdapter().getItem(1).equals("باقة سبافون اليومية/ 200YER"));
        click("yem");
        click("offer");
        waitFor(() -> spinner.getAdapter().getItem(1).equals("باقة مزايا الشهرية/ 1500YER"));
        // Each count equals one fetched list, so choosing offers again replaced the saved rows
        // rather than adding to them.
        assertEquals(3, listRows(LocalStore.TABLE_MOBILE_UNITS));
        assertEquals(2, listRows(LocalStore.TABLE_ADSL_UNITS));
        assertEquals(5, listRows(LocalStore.TABLE_MTN_OFFERS));
        // This list name has no LocalStore constant, so the literal is used.
        assertEquals(2, listRows("getsabaoffers"));
        assertEquals(2, listRows(LocalStore.TABLE_MOBILE_OFFERS));
    }

    @Test
    public void payBalances() throws Exception {
        type(R.id.numbertel, "771234567");
        click("rasid");
        click("تسديد الرصيد");
        assertEquals("المبلغ غير صحيح", text(R.id.txtResponsebaga));
        type(R.id.amount, "500");
        // 10000 - 500 leaves 9500.
        payAndWait("تسديد الرصيد", "9500");
        // Sabafon units: a short number is refused first
        type(R.id.numbertel, "71123");
        click("rasid");
        type(R.id.amount, "100");
        click("تسديد الرصيد");
        // A five-digit number is refused with a dialog before any request is made.
        assertEquals("رقم التلفون غير صحيح", dialogMessage());
        type(R.id.numbertel, "711234567");
        click("rasid");
        type(R.id.amount, "100");
        // 9500 - 100 leaves 9400.
        payAndWait("تسديد الرصيد", "9400");
        // a landline bill, the operator chosen by hand
        type(R.id.numbertel, "012345678");
        click("line");
        click("rasid");
        click("تسديد الرصيد");
        assertEquals("من فضلك اكتب المبلغ !", dialogMessage());
        type(R.id.amount, "1000");
        // 9400 - 1000 leaves 8400.
        payAndWait("تسديد الرصيد", "8400");
        // an ADSL bill through bill
        click("adsl");
        click("rasid");
        type(R.id.amount, "2500");
        // 8400 - 2500 leaves 5900; the ADSL bill is paid through the other pay button.
        payAndWait("تسديد", "5900");
        // The new balance is also kept in the cached login, as updateBalance does.
        assertEquals("5900", AppUtils.getUserData(activity).get("balance"));
    }

    private void payAndWait(String button, String balance) throws Exception {
        // Clicks, confirms the dialog, then waits for the balance the server returns.
        click(button);
        confirm();
        waitFor(() -> text(R.id.txtbalance).equals(balance));
    }

    @Test
    public void buyUnit() throws Exception {
        type(R.id.numbertel, "771234567");
        click("fore");
        waitFor(() -> ((ViewGroup) activity.findViewById(R.id.linunits)).getChildCount() == 3);
        click("تسديد");
        assertEquals("من فضلك اختر الفئة", dialogMessage());
        // an offer chosen before is no unit choice
        click("offer");
        Spinner spinner = activity.findViewById(R.id.listOffers);
        waitFor(() -> spinner.getAdapter() != null);
        // An offer picked in the spinner must not count as a unit choice once the screen is back
        // on units.
        spinner.setSelection(1);
        click("fore");
        waitFor(() -> ((ViewGroup) activity.findViewById(R.id.linunits)).getChildCount() == 3);
        // After the reset, dialogMessage throws unless a new dialog appears, so the identical
        // message below must come from this click.
        ShadowAlertDialog.reset();
        click("تسديد");
        assertEquals("من فضلك اختر الفئة", dialogMessage());
        ((ViewGroup) activity.findViewById(R.id.linunits)).getChildAt(1).performClick();
        // The unit at index 1 costs 290, so 10000 - 290 leaves 9710.
        payAndWait("تسديد", "9710");
        assertEquals("تمت العملية للرقم 771234567", text(R.id.txtResponsebaga));
    }

    @Test
    public void queryLines() throws Exception {
        type(R.id.numbertel, "771234567");
        click("استعلام");
        ViewGroup subscribed = activity.findViewById(R.id.listQueryBagat);
        // The server reports one subscribed bundle for this number.
        waitFor(() -> subscribed.getChildCount() == 1);
        assertEquals("الرقم 771234567 فعال - دفع مسبق", text(R.id.txtStatusMobile));
        assertEquals("باقة مزايا الشهرية\n/ تاريخ الاشتراك:2024-01-01 00:00:00\n/ تاريخ الانتهاء: 2024-01-31 23:59:59",
                ((TextView) ((ViewGroup) subscribed.getChildAt(0)).getChildAt(0)).getText().toString());
        click("تجديد");
        // Renewing the 1500 bundle leaves 10000 - 1500 = 8500.
        waitFor(() -> text(R.id.txtbalance).equals("8500"));
        assertEquals("تم تجديد باقة مزايا الشهرية. ", text(R.id.txtResponsebaga));
        click("الغاء");
        waitFor(() -> text(R.id.txtResponsebaga).equals("تم الغاء باقة مزايا الشهرية. "));
        type(R.id.numbertel, "012345678");
        click("استعلام");
        waitFor(() -> text(R.id.txtResponsebaga).equals("خط الانترنت الارضي 012345678: فعال"));
    }

    @Test
    public void yemenOffersPayActivateAndLoan() throws Exception {
        type(R.id.numbertel, "771234567");
        click("offer");
        Spinner spinner = activity.findViewById(R.id.listOffers);
        waitFor(() -> spinner.getAdapter() != null);
        click("تسديد الباقة");
        assertEquals("من فضلك اختر الباقة المطلوبة", text(R.id.txtResponsebaga));
        spinner.setSelection(1);
        // Choosing offer 1 writes its price into the amount field as a double's text, 1500.0.
        waitFor(() -> text(R.id.amount).equals("1500.0"));
        click("فحص السلفة");
        waitFor(() -> ((CheckBox) activity.findViewById(R.id.checksolfa)).isChecked());
        // The loan check ticks checksolfa and raises the amount by 120, to 1620.0.
        assertEquals("1620.0", text(R.id.amount));
        // 10000 - 1620 leaves 8380, and the amount field is cleared afterwards.
        payAndWait("تسديد الباقة", "8380");
        assertEquals("", text(R.id.amount));
        click("تفعيل الباقة");
        // Activating the 1500 bundle leaves 8380 - 1500 = 6880.
        waitFor(() -> text(R.id.txtbalance).equals("6880"));
        assertEquals("تم تفعيل باقة مزايا الشهرية. ", text(R.id.txtResponsebaga));
    }

    @Test
    public void payBySms() throws Exception {
        type(R.id.numbertel, "771234567");
        click("fore");
        waitFor(() -> ((ViewGroup) activity.findViewById(R.id.linunits)).getChildCount() == 3);
        click("تسديد عبر رسالة SMS");
        assertEquals("من فضلك اختر الفئة", dialogMessage());
        click("rasid");
        click("تسديد عبر رسالة SMS");
        assertEquals("من فضلك اكتب المبلغ ", dialogMessage());
        type(R.id.amount, "500");
        click("تسديد عبر رسالة SMS");
        confirm();
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(AppUtils.smsNumber, sms.getDestinationAddress());
        // A limit of -1 keeps trailing empty fields, so the parts keep their indexes.
        String[] parts = sms.getText().split("@", -1);
        // This checks the prefix, number, amount, an empty field and two flags; parts 1 and 2 are
        // checked separately below.
        assertEquals("#S|771234567|500||Y|N", String.join("|", parts[0], parts[3], parts[4], parts[5], parts[6], parts[7]));
        StringBuilder md5 = new StringBuilder();
        // Part 1 must be the lower-case hex MD5 of part 2, followed by the cached token "t1" and
        // the number, the same form that AppUtils.md5 produces.
        for (byte b : MessageDigest.getInstance("MD5").digest((parts[2] + "t1771234567").getBytes("UTF-8"))) {
            md5.append(String.format("%02x", b));
        }
        assertEquals(md5.toString(), parts[1]);
    }

    @Test
    public void numberFromContacts() throws Exception {
        click("جهات الاتصال");
        // Without READ_CONTACTS the button asks for the permission, and Robolectric records that
        // request as a started activity.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        click("جهات الاتصال");
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked row's number "+967 771-234-567" is expected to appear as 771234567, without
        // the country code, spaces or dashes.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1")));
        assertEquals("771234567", text(R.id.numbertel));
        assertEquals("سالم", text(R.id.lblcontactname));
    }
}
