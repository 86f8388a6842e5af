/*
 * Edits one client record, either adding a new client or updating the one whose id arrives in the
 * "cid" extra. In edit mode the row is fetched through a BackgroundLoader task named "loadclient":
 * fetchInBackground fills clientRows, and onLoadFinished copies the first row into the text
 * fields. The phone field can also be filled from a picked contact through onActivityResult.
 * saveClient validates the inputs and rejects a name already used by another client. Depending on
 * clientId, it then inserts or updates the row through DatabaseHelper.
 */
package meldatia.yemoney.hisabati;

import meldatia.yemoney.R;
import meldatia.yemoney.util.AppUtils;
import meldatia.yemoney.hisabati.common.AppDialogs;
import meldatia.yemoney.hisabati.common.BackgroundLoader;
import meldatia.yemoney.hisabati.common.DatabaseHelper;
import meldatia.yemoney.hisabati.common.LoadCallback;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class FormClient extends AppCompatActivity implements LoadCallback {

    private ArrayList<HashMap<String, String>> clientRows;
    private DatabaseHelper dbHelper;
    /**
     * Zero means add mode, while a positive value parsed from "cid" is the row id to edit.
     * saveClient uses it to choose between update and insert.
     */
    private int clientId = 0;
    private Button saveButton;
    private EditText clientNameEdit;
    private EditText clientAddressEdit;
    private EditText clientTelEdit;
    public TextView resultsText;
    public EditText tradeNameEdit;

    // Initialize the BackgroundLoader task
    public void loadClient() {
        resultsText.setText("جاري التحميل...");
        resultsText.setVisibility(View.VISIBLE);
        HashMap<String, String> hm = new HashMap<String, String>();

        // Both callbacks receive this task name back and act only when it equals "loadclient".
        BackgroundLoader backgroundLoader = new BackgroundLoader(this, hm, "loadclient");
        backgroundLoader.callback = this; // Set this activity as the callback
        backgroundLoader.execute();
    }


    // Implement fetchInBackground from LoadCallback to fetch data in the background
    @Override
    public void fetchInBackground(String operationType) {
        // Only fills clientRows; the views are touched later, in onLoadFinished, after this
        // returns.
        if (operationType.equals("loadclient")) {
            // clientId is an int, so concatenating it into the SQL yields only digits.
            String sql = "select * from " + AppDialogs.TABLE_CLIENTS + " where id=" + clientId;
            this.clientRows = dbHelper.select(sql);
        }
    }

    @Override
    public void onLoadFinished(String taskName, String result) {
        if (taskName.equals("loadclient")) {
            fillClientFields();
            // After the task finishes, hide the resultsText
            resultsText.setText("");
            resultsText.setVisibility(View.GONE);
        }
    }

    // fillClientFields يتم استدعاؤها لعرض التفاصيل
    // fill the fields with data from clientRows
    public void fillClientFields() {
        // Fill the fields from the first row
        if (clientRows.size() > 0) {
            clientNameEdit.setText(clientRows.get(0).get("client_name"));
            clientTelEdit.setText(clientRows.get(0).get("client_tel"));
            clientAddressEdit.setText(clientRows.get(0).get("client_address"));
            tradeNameEdit.setText(clientRows.get(0).get("client_trade_name"));
            // Runs only when a row was found; with no match the fields and the button label stay
            // as they were.
            this.saveButton.setText("حفظ");
        }
    }

    public void bindViews() {
        // initialize views here using findViewById
        clientNameEdit = findViewById(R.id.clientName);
        clientAddressEdit = findViewById(R.id.clientAddress);
        clientTelEdit = findViewById(R.id.clientTel);
        dbHelper = new DatabaseHelper(this);
        saveButton = findViewById(R.id.btnSaveClient);
        resultsText = findViewById(R.id.txtresults);
        tradeNameEdit = findViewById(R.id.tradename);
    }

    /**
     * Request code 409 ties the request made in selectContactNumber to the branch in
     * onActivityResult that reads the phone number.
     */
    public static int REQUEST_PICK_CONTACT = 409;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri contactData;
        Cursor cursor;
        String phoneNumber;
        if (resultCode == RESULT_OK && requestCode == REQUEST_PICK_CONTACT) {
            // Make sure the request was successful
            contactData = data.getData();
            // The query has no projection or filter on the returned Uri; moveToFirst positions on
            // the picked entry, and getColumnIndexOrThrow throws IllegalArgumentException if the
            // NUMBER column is absent.
            cursor = managedQuery(contactData, null, null, null, null);
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
            phoneNumber = cursor.getString(columnIndex);
            // this is the phone number field
            this.clientTelEdit.setText(phoneNumber);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_client);
        this.setTitle("اضافة عميل جديد");
        AppUtils.setActionBarTitle(this, "اضافة عميل جديد", "addnewclient");
        bindViews();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Edit mode needs the extra to be present and to parse to a positive number; a
            // non-numeric "cid" makes parseInt throw NumberFormatException.
            if (extras.getString("cid") != null) {
                clientId = Integer.parseInt(extras.getString("cid"));
                if (clientId > 0) {
                    this.setTitle("تحديث بيانات العميل");
                    AppUtils.setActionBarTitle(this, "تحديث بيانات العميل", "updateclientdata");
                    loadClient();
                }
            }
        }
    } // end create

    public void saveClient(View view) {
        String addedDate;
        String clientName = clientNameEdit.getText().toString();
        String clientTel = clientTelEdit.getText().toString();
        String clientAddress = clientAddressEdit.getText().toString();
        String clientTrdName = tradeNameEdit.getText().toString();

        // Checks run in order and only the first failure is reported. For example, the phone
        // "12345678901234567" (17 characters) passes the empty checks but stops at the
        // 15-character limit before the numeric test.
        if (clientName.equals("")) {
            AppDialogs.showMessage(this, "", "الرجاء كتابة اسم العميل");
        } else if (clientTel.equals("")) {
            AppDialogs.showMessage(this, "", "الرجاء كتابة رقم هاتف العميل");
        } else if (clientAddress.equals("")) {
            AppDialogs.showMessage(this, "", "الرجاء كتابة عنوان العميل");
        } else if (clientTel.length() > 15) {
            AppDialogs.showMessage(this, "", "رقم التلفون طويل جداً");
        } else if (!AppDialogs.isNumeric(clientTel)) {
            AppDialogs.showMessage(this, "", " رقم التلفون المسموح فقط ارقامً");
        } else {
            // Get current date
            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date now = new Date();
            addedDate = sdfDate.format(now);

            ContentValues content = new ContentValues();
            content.put("client_name", clientName);
            content.put("client_tel", clientTel);
            content.put("client_address", clientAddress);
            content.put("client_trade_name", clientTrdName);
            // This value is put in both branches, so an update also resets date_created to today.
            content.put("date_created", addedDate);
            if (clientId > 0) {
                // Escaping happens after the ContentValues are filled, so the raw name is stored
                // and the quoted form is used only in the duplicate-check SQL.
                clientName = DatabaseUtils.sqlEscapeString(clientName);
                // Excluding the client's own id lets an unchanged name be saved again while still
                // rejecting a name held by any other row.
                String sqlChk = "select * from " + AppDialogs.TABLE_CLIENTS + " where client_name=" + clientName + "  and id!=" + clientId;
                ArrayList<HashMap<String, String>> rowsCount = dbHelper.select(sqlChk);
                if (rowsCount != null && rowsCount.size() > 0) {
                    AppDialogs.showMessage(this, "", "اسم العميل موجود مسبقاً!");
                } else {
                    // update in database
                    boolean saved = dbHelper.update(AppDialogs.TABLE_CLIENTS, content, "id=?", new String[]{clientId + ""});
                    if (saved) {
                        AppDialogs.showMessage(this, "", "تمت تحديث بيانات العميل بنجاح");
                    } else {
                        AppDialogs.showMessage(this, "", "لم تتم عملية تحديث بيانات العميل بنجاح");
                    }
                }
            } else {
                // An insert is refused when any row already has this exact name.
                clientName = DatabaseUtils.sqlEscapeString(clientName);
                String sqlChk = "select * from " + AppDialogs.TABLE_CLIENTS + " where client_name=" + clientName;
                ArrayList<HashMap<String, String>> rowsCount = dbHelper.select(sqlChk);
                if (rowsCount != null && rowsCount.size() > 0) {
                    AppDialogs.showMessage(this, "", "اسم العميل موجود مسبقاً!");
                } else {
                    // add to database
                    boolean saved = dbHelper.insert(content, AppDialogs.TABLE_CLIENTS);
                    if (saved) {
                        AppDialogs.showMessage(this, "", "تمت عملية اضافة العميل بنجاح");
                        // make empty fields
                        clientNameEdit.setText("");
                        clientAddressEdit.setText("");
                        clientTelEdit.setText("");
                        tradeNameEdit.setText("");
                    } else {
                        AppDialogs.showMessage(this, "", "لم تتم  عملية اضافة العميل بنجاح");
                    }
                }
            }
        }
    } // end saveClient

    public void selectContactNumber(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Asks a picker for a phone entry; the chosen entry's Uri returns to onActivityResult
        // under REQUEST_PICK_CONTACT.
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        startActivityForResult(intent, REQUEST_PICK_CONTACT);
    }
}
