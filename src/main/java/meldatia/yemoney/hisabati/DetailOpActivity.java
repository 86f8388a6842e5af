package meldatia.yemoney.hisabati;

import meldatia.yemoney.R;
import meldatia.yemoney.util.AppUtils;
import meldatia.yemoney.hisabati.common.BackgroundLoader;
import meldatia.yemoney.hisabati.common.DatabaseHelper;
import meldatia.yemoney.hisabati.common.LoadCallback;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

// LoadCallback هذه الواجهة للتحكم في التحميل والبحث في الخلفية
// هذه الكلاس تحمل بيانات عملية محددة باستخدام رقم العملية ويتم تمريره عبر intent كنص
public class DetailOpActivity extends AppCompatActivity implements LoadCallback {

    public ArrayList<HashMap<String,String>> operationRows;
    public DatabaseHelper dbHelper;
    public TableLayout tableLayout;
    public TextView resultsText;
    public int operationId=0;

    // تحميل البيانات في الخلفية مع إظهار رسالة التحميل
    public void loadOperation(){
        resultsText.setText("جاري التحميل...");
        resultsText.setVisibility(View.VISIBLE);
        // BackgroundLoader receives an empty map here; the only input the query needs is
        // operationId, which is read from the field when the query runs.
        HashMap<String,String> hm=new HashMap<String,String>();

        // The task name "loadops" is handed back to fetchInBackground and onLoadFinished, but this
        // class ignores it in both places, so any task name would load the same operation.
        BackgroundLoader backgroundLoader = new BackgroundLoader(this, hm, "loadops");
        backgroundLoader.callback= this; // تعيين هذا النشاط كمستقبل للنتائج
        backgroundLoader.execute();
    }





    // fetchInBackground: يتم استدعاؤها من BackgroundLoader في الخلفية
    @Override
    public void fetchInBackground(String operationType){
        // operationId is an int parsed in onCreate, so concatenating it into the SQL can only add
        // digits and a sign, never quotes or other SQL text.
        String sql;
        // The left joins keep the operation row even when its client or currency row has been
        // deleted; client_name and curr_name then come back without a value.
        sql="Select operations.*, clients.client_name, currencies.curr_name from operations "+
                "left join clients on clients.id=operations.op_client_id "+
                "left join currencies on currencies.id=operations.op_currency_id "+
                " where operations.id=" + operationId;
        // This runs off the UI thread, so it only fills the field; every view update waits for
        // onLoadFinished.
        this.operationRows = dbHelper.select(sql);
    }

    @Override
    public void onLoadFinished(String taskName, String result) {
        // Called back once the background query is done, so operationRows has been assigned by the
        // time showOperationDetails reads it.
        showOperationDetails();
    }

    public void showOperationDetails(){
        // The query filters on the primary key, so at most one row is expected and only the first
        // row is shown.
        if(operationRows.size()>0){
            addDetailRow("رقم العميل:", operationRows.get(0).get("op_client_id"));
            addDetailRow("اسم العميل:", operationRows.get(0).get("client_name"));
            addDetailRow("لكم (دائن):", operationRows.get(0).get("op_toyou"));
            addDetailRow("عليكم (مدين):", operationRows.get(0).get("op_mustyou"));
            addDetailRow("العملة:", operationRows.get(0).get("curr_name"));
            addDetailRow("البيان:", operationRows.get(0).get("op_payan"));
            addDetailRow("تأريخ الانشاء:", operationRows.get(0).get("op_date_created"));
            addDetailRow("تأريخ العملية:", operationRows.get(0).get("op_date_selected"));
            addDetailRow("تأريخ التحديث:", operationRows.get(0).get("op_date_updated"));
            // The status text is hidden only after rows were found; with no rows it stays visible
            // and shows the not-found message instead.
            resultsText.setText("");
            resultsText.setVisibility(View.GONE);
        } else {
            resultsText.setText("لم يتم العثور على بيانات");
            resultsText.setVisibility(View.VISIBLE);
        }
    }

    // addDetailRow يتم استدعاؤها لعرض التفاصيل
    public void addDetailRow(String detailTitle, String detailValue){
        TableRow tbrow = new TableRow(this);
        // إنشاء عنوان
        TextView titleView = new TextView(this);
        titleView.setText(detailTitle);
        // Column 0 holds the label and column 1 holds the value, so every row lines up in the same
        // two table columns.
        titleView.setLayoutParams(new TableRow.LayoutParams(0));
        // إنشاء قيمة
        TextView valueView = new TextView(this);
        valueView.setText(detailValue);
        valueView.setLayoutParams(new TableRow.LayoutParams(1));
        // ضبط اتجاه وتوزيع
        titleView.setGravity(Gravity.RIGHT);
        valueView.setGravity(Gravity.RIGHT);
        tbrow.addView(titleView);
        tbrow.addView(valueView);
        // ضبط أبعاد الصف وهوامشه
        TableLayout.LayoutParams trParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        trParams.setMargins(10, 10, 10, 10);
        tbrow.setLayoutParams(trParams);
        // ضبط الإطار
        tbrow.setBackgroundResource(R.drawable.bordershape);
        // اضافة الصف للجدول
        tableLayout.addView(tbrow);
    }


    public void bindViews(){
        tableLayout = findViewById(R.id.tblview);
        dbHelper=new DatabaseHelper(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_op);
        resultsText = findViewById(R.id.txtresults);
        this.setTitle("بيانات العملية");
        AppUtils.setActionBarTitle(this, "بيانات العملية", "dataopsdf");
        bindViews();
        Bundle extras = getIntent().getExtras();
        if(extras !=null) {
            if (extras.containsKey("opid")) {
                // Throws NumberFormatException if "opid" is missing a value or is not a number. An
                // id of zero or less skips loading and leaves the screen empty.
                operationId = Integer.parseInt(extras.getString("opid"));
                if (operationId > 0) {
                    loadOperation();
                }
            }
        }
    }
}
