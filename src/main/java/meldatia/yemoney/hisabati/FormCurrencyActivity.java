/*
 * Lets the user add a currency name to the currencies table or rename an existing one. onCreate
 * builds the views and, when the launching intent carries a positive cid extra, loads that row and
 * fills the form through fillForm. saveClient, bound to the save button, uses currencyId to choose
 * between update and insert, after checking that no other row already has the name.
 */
package meldatia.yemoney.hisabati;

import meldatia.yemoney.R;
import meldatia.yemoney.util.AppUtils;
import meldatia.yemoney.hisabati.common.AppDialogs;
import meldatia.yemoney.hisabati.common.DatabaseHelper;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;

public class FormCurrencyActivity extends AppCompatActivity {

    private EditText currencyNameField;
    /**
     * Rows of the currency being edited; only assigned in edit mode, so it stays null while
     * adding.
     */
    private ArrayList<HashMap<String,String>> currencyRows;
    private DatabaseHelper dbHelper;
    /**
     * Zero means a new currency is being added; a positive value is the id of the row being edited
     * and sends saveClient down the update path.
     */
    private int currencyId = 0;
    private Button saveButton;

    /**
     * Copies the name from the first loaded row and relabels the save button; when no row matches,
     * the form stays empty.
     */
    public void fillForm() {
        if(this.currencyRows.size() > 0) {
            this.currencyNameField.setText(this.currencyRows.get(0).get("curr_name"));
            this.saveButton.setText("حفظ");
        }

    }

    public void initViews() {
        this.currencyNameField = this.findViewById(R.id.clientName);
        this.dbHelper = new DatabaseHelper(this);
        this.saveButton = this.findViewById(R.id.btnSaveClient);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_form_currency);
        this.setTitle("اضافةعملة ");
        AppUtils.setActionBarTitle(this, "اضافة عملة", "addnewcurr");
        this.initViews();
        Bundle extras = this.getIntent().getExtras();
        if(extras != null && extras.getString("cid") != null) {
            // The cid extra is a decimal string; zero or a negative value leaves the screen in add
            // mode.
            this.currencyId = Integer.parseInt(extras.getString("cid"));
            if(this.currencyId > 0) {
                this.setTitle("تحديث بيانات العملة");
                AppUtils.setActionBarTitle(this, "تحديث بيانات العملة", "updatedatacurr");
                String query = "select * from " + AppDialogs.TABLE_CURRENCIES + " where id=" + this.currencyId;
                this.currencyRows = this.dbHelper.select(query);
                this.fillForm();
            }
        }

    }

    public void saveClient(View view) {
        String name = this.currencyNameField.getText().toString();
        // Only an exactly empty name is rejected; text made only of spaces passes.
        if(name.equals("")) {
            AppDialogs.showMessage(this, "", "الرجاء كتابة اسم العملة");
        } else {
            ContentValues values = new ContentValues();
            values.put("curr_name", name);
            if(this.currencyId > 0) {
                // sqlEscapeString wraps the name in single quotes and doubles any inner quote, so
                // the query adds no quotes of its own.
                String escapedName = DatabaseUtils.sqlEscapeString(name);
                // Excluding the row's own id lets an unchanged name save: editing id 3 without
                // changing its name finds no other row, so the update goes ahead.
                ArrayList<HashMap<String,String>> existing = this.dbHelper.select("select * from " + AppDialogs.TABLE_CURRENCIES + " where curr_name=" + escapedName + "  and id!=" + this.currencyId);
                if(existing != null && existing.size() > 0) {
                    AppDialogs.showMessage(this, "", "اسم العملة موجود مسبقاً!");
                } else if(this.dbHelper.update(AppDialogs.TABLE_CURRENCIES, values, "id=?", new String[]{this.currencyId + ""})) {
                    AppDialogs.showMessage(this, "", "تمت تحديث بيانات العملة بنجاح");
                } else {
                    AppDialogs.showMessage(this, "", "لم تتم عملية تحديث بيانات العملة بنجاح");
                }
            } else {
                String escapedName = DatabaseUtils.sqlEscapeString(name);
                ArrayList<HashMap<String,String>> existing = this.dbHelper.select("select * from " + AppDialogs.TABLE_CURRENCIES + " where curr_name=" + escapedName);
                if(existing != null && existing.size() > 0) {
                    AppDialogs.showMessage(this, "", "اسم العملة موجود مسبقاً!");
                } else if(this.dbHelper.insert(values, AppDialogs.TABLE_CURRENCIES)) {
                    AppDialogs.showMessage(this, "", "تمت عملية اضافة العملة بنجاح");
                    // Only an insert clears the field for the next currency; an update keeps the
                    // edited name on screen.
                    this.currencyNameField.setText("");
                } else {
                    AppDialogs.showMessage(this, "", "لم تتم  عملية اضافة العملة بنجاح");
                }
            }

        }
    }
}
