/*
 * Collects an accounting operation (amounts in the toyou and mustyou fields, a payan text, a date,
 * a client and a currency) and inserts or updates it in the operations table. onCreate checks
 * login, wires the views, starts the currency load and, for a positive opid extra, the operation
 * load. It can also prefill fields from extras. Each load's select stores rows in fields, and
 * onLoadFinished then fills the spinner or the form. The currencyNames and currencyIds arrays are
 * shared: fillOperationForm maps a stored currency id to a spinner position, and saveOp maps the
 * chosen name back to an id. A search dialog sets clientId, and saveOp validates every field
 * before writing.
 */
package meldatia.yemoney.hisabati;

import meldatia.yemoney.LoginActivity;
import meldatia.yemoney.R;
import meldatia.yemoney.util.AppUtils;
import meldatia.yemoney.hisabati.common.AppDialogs;
import meldatia.yemoney.hisabati.common.BackgroundLoader;
import meldatia.yemoney.hisabati.common.DatabaseHelper;
import meldatia.yemoney.hisabati.common.LoadCallback;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Form for adding or editing an accounting operation tied to a client and a currency. Currencies
 * and the edited operation load through BackgroundLoader, which calls back into fetchInBackground
 * and onLoadFinished.
 */
public class FormOpsActivity extends AppCompatActivity implements LoadCallback {

    public EditText clientNameField;
    /**
     * Zero means no client is chosen; saveOp refuses to save until the search dialog, the
     * opclientid extra or a loaded operation sets it.
     */
    public int clientId = 0;
    public EditText dateField;
    public Dialog searchDialog;
    public EditText clientSearchInput;
    public LinearLayout searchResultsLayout;
    public DatabaseHelper dbHelper;
    public Calendar calendar;
    public Spinner currencySpinner;
    public ArrayList<HashMap<String,String>> currencyRows;
    /**
     * Parallel to currencyIds: position i holds the spinner label whose database id sits at
     * position i there. Both stay null until the currency load finishes, which saveOp uses to tell
     * the user to wait.
     */
    public String[] currencyNames;
    public String[] currencyIds;
    public EditText toYouField;
    public EditText mustYouField;
    public EditText payanField;
    private ArrayList<HashMap<String,String>> opRows;
    /**
     * Positive when editing; it picks update over insert in saveOp and selects the row the loadop
     * query fetches.
     */
    public int opId = 0;
    public TextView resultsText;
    /**
     * Taken from the oplink extra or the loaded row and written back on every save; empty for a
     * plain new operation.
     */
    private String opLink = "";

    private void updateDateField() {
        // Locale.US keeps the digits ASCII whatever the device locale, so the stored date text is
        // the same on every device.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        this.dateField.setText(format.format(calendar.getTime()));
    }


    /**
     * Shows a loading notice, which onLoadFinished hides once the row is in the form.
     */
    public void loadOperation() {

        this.resultsText.setText("جاري التحميل...");
        this.resultsText.setVisibility(View.VISIBLE);

        HashMap<String, String> params = new HashMap<String, String>();
        BackgroundLoader loader = new BackgroundLoader(this, params, "loadop");
        loader.callback = this;
        loader.execute();
    }

    @Override
    public void fetchInBackground(String task) {

        if(task.equals("loadcurrency")){
            this.currencyRows = this.dbHelper.select("select * from currencies ");
        }

        if(task.equals("loadop")) {
            // Left joins keep the operation row even when no client or currency matches it.
            String query = " Select operations.*, clients.client_name, currencies.curr_name from operations left join clients on clients.id=operations.op_client_id left join currencies on currencies.id=operations.op_currency_id where operations.id="+this.opId;
            this.opRows = this.dbHelper.select(query);
        }

    }

    @Override
    public void onLoadFinished(String task, String result) {

        if(task.equals("loadcurrency")){
            this.fillCurrencySpinner(this.currencyRows);
        }

        if(task.equals("loadop")) {
           this.fillOperationForm();
            this.resultsText.setText("");
            resultsText.setVisibility(View.GONE);
        }

    }

    /**
     * Walks every column of every row, picking out curr_name and id with separate counters. When
     * every row has both columns, names[i] and ids[i] come from the same row: rows {id 1, dollar}
     * and {id 2, euro} give names [dollar, euro] and ids [1, 2].
     */
    public void fillCurrencySpinner(ArrayList<HashMap<String, String>> rows) {
        String[] names = new String[rows.size()];
        String[] ids = new String[rows.size()];
        int nameCount = 0;
        int idCount = 0;

        for(int row = 0; row < rows.size(); ++row) {
            for(Map.Entry<String, String> entry : rows.get(row).entrySet()) {
                String value = entry.getValue();
                String key = entry.getKey();
                if(key.equals("curr_name")) {
                    names[nameCount] = value;
                    ++nameCount;
                }
                if(key.equals("id")) {
                    ids[idCount] = value;
                    ++idCount;
                }
            }
        }
        // The adapter keeps the order of names, so a spinner position is also the index into both
        // arrays.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, names);
        this.currencySpinner.setAdapter(adapter);
        this.currencyNames = names;
        this.currencyIds = ids;
    }


    /**
     * Expects opRows from the loadop task and currencyIds from the currency load. The lookup
     * compares id strings, so a stored op_currency_id of "2" selects the spinner entry whose id is
     * "2".
     */
    public void fillOperationForm() {


        if(this.opRows != null && this.opRows.size() > 0){
            // Sets clientId as well as the shown name, so saving an edit without reopening the
            // search keeps the same client.
            this.clientId = Integer.parseInt(opRows.get(0).get("op_client_id"));
            this.clientNameField.setText(opRows.get(0).get("client_name"));
            this.toYouField.setText(opRows.get(0).get("op_toyou"));
            this.mustYouField.setText(opRows.get(0).get("op_mustyou"));
            this.payanField.setText(opRows.get(0).get("op_payan"));
            this.dateField.setText(opRows.get(0).get("op_date_selected"));

            String currencyId = opRows.get(0).get("op_currency_id");
            int index = Arrays.asList(this.currencyIds).indexOf(currencyId);
            // indexOf returns -1 when the stored currency id is not in the loaded list. The spinner
            // then keeps its first currency, as on a new operation.
            if(index >= 0) {
                this.currencySpinner.setSelection(index);
            }
            // Keeping the row's op_link means an update writes the same link back.
            this.opLink = opRows.get(0).get("op_link");
        }else{
            // Reached when no operation matches opId.
            AppDialogs.showMessage(this,"","no");
        }
    }

    /**
     * Must run before the loads and the extras handling, since those write into these views and
     * use dbHelper.
     */
    public void initViews() {

        this.resultsText = this.findViewById(R.id.txtresults);
        this.dbHelper = new DatabaseHelper(this);
        this.clientNameField = this.findViewById(R.id.clientname);
        this.toYouField = this.findViewById(R.id.optoyou);
        this.mustYouField = this.findViewById(R.id.opmustyou);
        this.payanField = this.findViewById(R.id.opayan);
        this.dateField = this.findViewById(R.id.dateselected);
        this.calendar = Calendar.getInstance();
        this.currencySpinner = this.findViewById(R.id.spinCurrency);
        // MONTH is 0-based, as the picker also gives it.
        final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
                FormOpsActivity.this.calendar.set(Calendar.YEAR, year);
                FormOpsActivity.this.calendar.set(Calendar.MONTH, month);
                FormOpsActivity.this.calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                FormOpsActivity.this.updateDateField();
            }
        };
        this.dateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on the date last set in calendar, which starts as the current
                // date.
                new DatePickerDialog(FormOpsActivity.this, dateSetListener, FormOpsActivity.this.calendar.get(Calendar.YEAR), FormOpsActivity.this.calendar.get(Calendar.MONTH), FormOpsActivity.this.calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
    }

    public void loadCurrencies() {

        HashMap<String, String> params = new HashMap<String, String>();
        BackgroundLoader loader = new BackgroundLoader(this, params, "loadcurrency");
        loader.callback = this;
        loader.execute();
    }

    public void dismissDialog(View view) {
        this.searchDialog.dismiss();
    }

    public void goTofrmClient(View view) {
        Intent intent = new Intent();
        intent.setClass(this, FormClient.class);
        this.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_form_ops);
        // A user who is not logged in is sent to login, and this screen, whose form views are never
        // initialized, is closed.
        if(!AppUtils.isLoggedIn(this)) {
            Intent loginIntent = new Intent();
            loginIntent.setClass(this, LoginActivity.class);
            // Reordering to the front reuses an existing login screen instead of stacking a new one.
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            this.startActivity(loginIntent);
            this.finish();
        } else {

            AppUtils.setActionBarTitle(this, "اضافة عملية محاسبية جديدة", "newopnewos");
            this.initViews();
            // Currencies load in every mode, since saveOp needs the id arrays for a new operation
            // too.
            this.loadCurrencies();
            Bundle extras = this.getIntent().getExtras();
            if (extras != null && extras.getString("opid") != null) {
                this.opId = Integer.parseInt(extras.getString("opid"));
                if (this.opId > 0) {
                    this.setTitle("تحديث بيانات العملية");
                    AppUtils.setActionBarTitle(this, "تحديث بيانات العملية", "updatenewops");
                    this.loadOperation();
                }
            }
            // prefill the form with values passed by the caller
            if (extras != null && extras.getString("add") != null) {
                // Each value is applied only when present, so a caller can prefill any subset of
                // the fields. When opid is also given, the loaded operation can overwrite these
                // values.
                if (extras.getString("opclientid") != null) {
                    this.clientId = Integer.parseInt(extras.getString("opclientid"));
                }

                if (extras.getString("opclientname") != null) {
                    this.clientNameField.setText(extras.getString("opclientname"));
                }

                if (extras.getString("optoyou") != null) {
                    this.toYouField.setText(extras.getString("optoyou"));
                }

                if (extras.getString("opmustyou") != null) {
                    this.mustYouField.setText(extras.getString("opmustyou"));
                }

                if (extras.getString("oppayan") != null) {
                    this.payanField.setText(extras.getString("oppayan"));
                }

                if (extras.getString("opdate") != null) {
                    this.dateField.setText(extras.getString("opdate"));
                }

                if (extras.getString("oplink") != null) {
                    this.opLink = extras.getString("oplink");
                }
            }

        }
    }

    public void saveOp(View view) {
        String toYou = this.toYouField.getText().toString();
        String mustYou = this.mustYouField.getText().toString();
        String payan = this.payanField.getText().toString();
        String date = this.dateField.getText().toString();
        String currencyId = "0";
        // Until currencies load, currencyId stays "0"; otherwise the selected spinner label is
        // turned back into an id through the parallel arrays.
        if(this.currencyIds != null && this.currencyIds.length > 0) {
            currencyId = AppDialogs.lookupId(this.currencySpinner.getSelectedItem().toString(), this.currencyNames, this.currencyIds);
        }

        // Checks run in order and the first failure shows its message: client, at least one
        // amount, date, currencies loaded, currency chosen, numeric amounts, then payan.
        if(this.clientId == 0) {
            AppDialogs.showMessage(this, "", "يجب اختيار العميل");
        } else if(!toYou.equals("") || !mustYou.equals("")) {
            if(date.equals("")) {
                AppDialogs.showMessage(this, "", "من فضلك قم باختيار التأريخ!");
            } else if(this.currencyNames == null) {
                AppDialogs.showMessage(this, "", "انتظر حتى يتم تحميل البيانات المطلوبة");
            } else if(currencyId.equals("0")) {
                AppDialogs.showMessage(this, "", "اختر العملة");
            } else if((!toYou.equals("") && !AppDialogs.isNumeric(toYou) || !mustYou.equals("") && !AppDialogs.isNumeric(mustYou))) {
                AppDialogs.showMessage(this, "", "حقل لكم وحقل عليكم مسموح فقط ارقام!");
            } else if(payan.equals("")) {
                AppDialogs.showMessage(this, "", "يجب كتابة البيان ");
            } else {
                // Both amounts are stored as the entered text, including an empty one.
                ContentValues values = new ContentValues();
                values.put("op_toyou", toYou);
                values.put("op_mustyou", mustYou);
                values.put("op_payan", payan);
                values.put("op_client_id", this.clientId);
                values.put("op_date_selected", date);
                values.put("op_currency_id", currencyId);
                values.put("op_link", this.opLink);
                // The creation and update stamps use Locale.US, as the date picker format does.
                String today = (new SimpleDateFormat("yyyy-MM-dd", Locale.US)).format(new Date());
                // An update stamps op_date_updated and leaves op_date_created as it was; an insert
                // stamps only op_date_created.
                if(this.opId > 0) {
                    values.put("op_date_updated", today);
                    if(this.dbHelper.update(AppDialogs.TABLE_OPERATIONS, values, "id=?", new String[]{this.opId + ""})) {
                        AppDialogs.showMessage(this, "", "تم تحديث بيانات العملية بنجاح");
                    } else {
                        AppDialogs.showMessage(this, "", "لم يتم تحديث العملية بنجاح");
                    }
                } else {
                    values.put("op_date_created", today);
                    if(this.dbHelper.insert(values, AppDialogs.TABLE_OPERATIONS)) {
                        AppDialogs.showMessage(this, "", "تم اضافة العملية بنجاح");
                        // After an insert the form is emptied and clientId reset for the next
                        // entry, but the spinner selection and opLink stay.
                        this.toYouField.setText("");
                        this.mustYouField.setText("");
                        this.payanField.setText("");
                        this.dateField.setText("");
                        this.clientId = 0;
                        this.clientNameField.setText("");
                    } else {
                        AppDialogs.showMessage(this, "", "لم تتم الاضافة بنجاح");
                    }
                }

            }
        } else {
            AppDialogs.showMessage(this, "", "يجب تعبئة حقل عليكم او لكم!");
        }
    }


    /**
     * Builds a new dialog on each call and keeps it in searchDialog, which dismissDialog and a
     * result click close.
     */
    public void showDialog(View view) {

        this.searchDialog = new Dialog(this);
        this.searchDialog.setContentView(R.layout.dialog_search_client);
        this.searchResultsLayout = this.searchDialog.findViewById(R.id.layResSerClients);
        this.clientSearchInput = this.searchDialog.findViewById(R.id.clientnameSearch);
        this.clientSearchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Every keystroke clears the list and rebuilds it from a new query, so the results
                // follow the current text.
                FormOpsActivity.this.searchResultsLayout.removeAllViews();
                // The % signs go inside the escaped string, giving one quoted LIKE pattern that
                // matches the text anywhere: typing 77 matches any client whose name or telephone
                // contains 77.
                String pattern = DatabaseUtils.sqlEscapeString("%" + text.toString() + "%");
                // Newest clients first by id, at most 20 per search.
                ArrayList<HashMap<String, String>> clients = FormOpsActivity.this.dbHelper.select("select * from " + AppDialogs.TABLE_CLIENTS + " where client_name like  " + pattern + "  or client_tel like " + pattern + " ORDER BY ID DESC LIMIT 20 ");

                for(int index = 0; index < clients.size(); ++index) {
                    HashMap<String, String> client = clients.get(index);
                    String name = client.get("client_name");
                    String tel = client.get("client_tel");
                    int id = Integer.parseInt(client.get("id"));
                    TextView item = new TextView(FormOpsActivity.this);
                    // The view id carries the client's database id and the tag carries its label,
                    // so the click handler can read both back from the clicked view.
                    item.setId(id);
                    item.setPadding(6, 16, 6, 16);
                    item.setTextColor(Color.parseColor("#FF3594DC"));
                    item.setBackgroundResource(R.drawable.bordershape);
                    item.setTextSize(18.0F);
                    item.setText(name + "  /  " + tel);
                    item.setTag(name + "  /  " + tel);
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clicked) {
                            // Picking a result sets clientId, shows "name  /  tel" in the client
                            // field and closes the dialog.
                            String label = clicked.getTag().toString();
                            FormOpsActivity.this.clientId = clicked.getId();
                            FormOpsActivity.this.clientNameField.setText(label);
                            FormOpsActivity.this.searchDialog.dismiss();
                        }
                    });
                    FormOpsActivity.this.searchResultsLayout.addView(item);
                }

            }
        });
        this.searchDialog.show();
    }
}
