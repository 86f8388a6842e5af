/*
 * Shows one client's fields as label and value rows in a table, loaded by the id passed in the
 * "cid" extra. onCreate parses the id and, if it is positive, loadDetails starts a
 * BackgroundLoader with this activity as its callback. fetchInBackground selects the client row
 * into clientData, and onLoadFinished adds one table row per field through addDetailRow. The phone
 * row can be tapped and, after confirmation, dials the number when the CALL_PHONE permission is
 * held.
 */
package meldatia.yemoney.hisabati;

import meldatia.yemoney.R;
import meldatia.yemoney.util.AppUtils;
import meldatia.yemoney.hisabati.common.AppDialogs;
import meldatia.yemoney.hisabati.common.BackgroundLoader;
import meldatia.yemoney.hisabati.common.DatabaseHelper;
import meldatia.yemoney.hisabati.common.LoadCallback;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

 public class DetailClient extends AppCompatActivity implements LoadCallback {
     private DatabaseHelper helper;
     private TextView detailView;
     /**
      * Query result; only its first row is displayed.
      */
     private ArrayList<HashMap<String, String>> clientData;
     /**
      * Stays 0 until a positive id is parsed from the extra.
      */
     private int clientId = 0;
     public TextView resultText;
     public TableLayout detailTable;

     @Override
     protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.activity_detail_client);
         setTitle("بيانات العميل");
         AppUtils.setActionBarTitle(this,"بيانات العميل","dataclienta");
         helper = new DatabaseHelper(this);
         detailView = findViewById(R.id.viewDetailClient);
         resultText = findViewById(R.id.txtresults);
         detailTable = findViewById(R.id.tblview);
         Bundle b = getIntent().getExtras();
         // A missing extra or an id that is not positive shows a message and starts no load, so
         // the table stays empty.
         if (b != null && b.containsKey("cid")) {
             clientId = Integer.parseInt(b.getString("cid"));
             if (clientId > 0) {
                 loadDetails();
             } else {
                 AppDialogs.showMessage(this, "", "خطا2");
             }

         } else {
             AppDialogs.showMessage(this, "", "خطا1");
         }

     }

     public void loadDetails() {
         resultText.setText("جاري التحميل...");
         resultText.setVisibility(View.VISIBLE);
         HashMap<String, String> params = new HashMap<String, String>();
         // fetchInBackground runs its query for any key, so the key passed here has no effect on
         // what is loaded.
         BackgroundLoader bgload = new BackgroundLoader(this, params, "loadops");
         bgload.callback = this;
         bgload.execute();
     }

     @Override
     public void fetchInBackground(String key) {
         // clientId is an int, positive by the check in onCreate, so the query text holds only its
         // digits.
         String sql = "select * from " + AppDialogs.TABLE_CLIENTS + " where id=" + clientId + "";
         clientData = helper.select(sql);
     }

     @Override
     public void onLoadFinished(String key, String result) {
         // Rows are appended to detailTable in this order; the phone row is recognized later by
         // its label.
         if (clientData != null && clientData.size() > 0) {
             addDetailRow("رقم العميل:", clientData.get(0).get("id"));
             addDetailRow("اسم العميل:", clientData.get(0).get("client_name"));
             addDetailRow("رقم التلفون:", clientData.get(0).get("client_tel"));
             addDetailRow("العنوان:", clientData.get(0).get("client_address"));
             addDetailRow("تأريخ الاضافة:", clientData.get(0).get("date_created"));
             resultText.setText("");
             resultText.setVisibility(View.GONE);
         } else {
             resultText.setText("لم يتم العثور على بيانات");
             resultText.setVisibility(View.VISIBLE);
         }
     }

     /**
      * Builds a two-cell row with the label in column 0 and the value in column 1, both
      * right-aligned, then appends it to detailTable with 10-pixel margins and the bordered
      * background.
      */
     public void addDetailRow(final String item, final String value) {
         TableRow tablerow = new TableRow(this);

         TextView itemView = new TextView(this);
         itemView.setText(item);
         itemView.setLayoutParams(new TableRow.LayoutParams(0));

         final TextView valueView = new TextView(this);

         valueView.setText(value);
         itemView.setGravity(Gravity.RIGHT);
         valueView.setGravity(Gravity.RIGHT);
         valueView.setLayoutParams(new TableRow.LayoutParams(1));
         // The phone row is matched by its exact label text, so this string must equal the label
         // passed in onLoadFinished.
         if (item.equals("رقم التلفون:")) {
             valueView.setTextColor(Color.parseColor("#0380df"));
             valueView.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     //يمكن الاتصال بالرقم
                     new AlertDialog.Builder(DetailClient.this)
                             .setTitle("")
                             .setMessage("اجرا اتصال على الرقم " + value)
                             .setPositiveButton("اتصال", new DialogInterface.OnClickListener() {
                                 public void onClick(DialogInterface dialog, int whichButton) {
                                     Intent i = new Intent(Intent.ACTION_CALL);
                                     i.setData(Uri.parse("tel:" + value));
                                     // Without CALL_PHONE this tap only requests the permission,
                                     // with request code 1, and places no call; a tap after the
                                     // permission is granted dials.
                                     if (ContextCompat.checkSelfPermission(DetailClient.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                         ActivityCompat.requestPermissions(DetailClient.this,
                                                 new String[]{Manifest.permission.CALL_PHONE},
                                                 1);
                                     } else {
                                         startActivity(i);
                                     }

                                 }
                             })
                             .setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
                                 public void onClick(DialogInterface dialog, int whichButton) {
                                 }
                             })
                             .setIcon(android.R.drawable.ic_dialog_alert)
                             .show();
                 }
             });
         }
         tablerow.addView(itemView);
         tablerow.addView(valueView);
         // Full width with a weight of 1 so the rows share the table's space evenly.
         TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT, 1.0f);
         params.setMargins(10, 10, 10, 10);
         tablerow.setLayoutParams(params);
         tablerow.setBackgroundResource(R.drawable.bordershape);
         detailTable.addView(tablerow);
     }

 }
