/*
 * Lists clients from the local database in pages of 30, newest id first, with a text filter,
 * pull-to-refresh and delete, edit and detail actions on each row. loadClients starts a
 * BackgroundLoader with this activity as its callback. fetchInBackground builds the SQL from the
 * shared cursor fields lastId and lastIdValue plus searchText and stores the rows it reads.
 * onLoadFinished then either builds a new adapter or appends the page to the list already shown.
 * Refreshing and typing reset the cursor to "0", so the next fetch is a first page, and initViews
 * must run before loadClients because both use the views it looks up.
 */
package meldatia.yemoney.hisabati;

import meldatia.yemoney.LoginActivity;
import meldatia.yemoney.R;
import meldatia.yemoney.util.AppUtils;
import meldatia.yemoney.hisabati.common.AppDialogs;
import meldatia.yemoney.hisabati.common.BackgroundLoader;
import meldatia.yemoney.hisabati.common.ClientAdapter;
import meldatia.yemoney.hisabati.common.DatabaseHelper;
import meldatia.yemoney.hisabati.common.EndlessScrollListener;
import meldatia.yemoney.hisabati.common.LoadCallback;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

 public class ClientsActivity extends AppCompatActivity implements LoadCallback {
     public DatabaseHelper database;
     public ListView clientsList;
     /**
      * Rows behind the adapter: a first page replaces this list and each later page is appended
      * into it, so row positions in the list view match indexes here.
      */
     public ArrayList<HashMap<String, String>> clients;
     /**
      * Holds the latest page that is not a first page until onLoadFinished appends it; onLoadMore
      * also checks its size to decide whether to fetch again.
      */
     public ArrayList<HashMap<String, String>> moreClients;
     public TextView resultsText;
     public SwipeRefreshLayout swipeRefresh;
     public ClientAdapter clientAdapter;
     public EditText searchInput;
     /**
      * Id of the last (smallest) row fetched, kept as text; "0" means the next fetch starts from
      * the first page.
      */
     public String lastId = "0";
     /**
      * Parsed copy of lastId taken at the start of each fetch; onLoadFinished and onLoadMore read
      * it to tell a first page (0) from a later one.
      */
     public int lastIdValue = 0;
     public String searchText = "";

     /**
      * Looks up the views and creates the DatabaseHelper. onCreate calls it only for a logged-in
      * user, and every other method relies on these fields being set.
      */
     public void initViews() {
         clientsList = findViewById(R.id.listClients);
         swipeRefresh = findViewById(R.id.swiperefresh);
         database = new DatabaseHelper(this);
         swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
             @Override
             public void onRefresh() {
                 // Both cursor fields are reset so the next fetch is a first page and the adapter
                 // is rebuilt. The reset waits for a running fetch, which would otherwise
                 // overwrite it.
                 synchronized (ClientsActivity.this) {
                     lastId = "0";
                     lastIdValue=0;
                 }
                 loadClients();
             }
         });
         resultsText = findViewById(R.id.txtresults);
         searchInput = findViewById(R.id.clientname);
         searchInput.addTextChangedListener(new TextWatcher() {
             @Override
             public void beforeTextChanged(CharSequence s, int start, int count, int after) {

             }

             @Override
             public void onTextChanged(CharSequence s, int start, int before, int count) {
                 // Every keystroke restarts from the first page, so appended pages never mix rows
                 // from two different filters. The reset waits for a running fetch, which would
                 // otherwise overwrite it.
                 synchronized (ClientsActivity.this) {
                     searchText = s.toString();
                     lastIdValue = 0;
                     lastId = "0";
                 }
                 loadClients();
             }

             @Override
             public void afterTextChanged(Editable s) {

             }
         });
     }

     @Override
     public synchronized void fetchInBackground(String key) {
         // Only "loadclients", the key loadClients passes, runs a query; any other key leaves
         // every field unchanged.
         if (key.equals("loadclients")) {
             String sql = " Select * from clients ";
             // The cursor is read once here, so the whole query and the later onLoadFinished see
             // the same value. Example: after a first page with ids 100 down to 71, lastId is "71"
             // and this query gets where id<71.
             lastIdValue = Integer.parseInt(lastId);
             if (lastIdValue > 0) {
                 sql = " Select * from clients  where id<" + lastIdValue + " ";
             }

             if (!searchText.equals("")) {
                 // sqlEscapeString wraps the pattern in single quotes and doubles any quote inside
                 // it, so typing ab gives '%ab%' and the typed text stays a literal value in the
                 // SQL.
                 String filter = DatabaseUtils.sqlEscapeString("%" + searchText + "%");

                 // With a cursor the WHERE clause already exists, so the filter is joined with AND
                 // inside parentheses; on a first page the filter opens the WHERE clause itself.
                 if (lastIdValue > 0)
                     sql += "  and (client_name like " + filter + " OR client_tel like " + filter + " OR client_trade_name like " + filter + ")";
                 else
                     sql += " where  client_name like " + filter + " OR client_tel like " + filter + " OR client_trade_name like " + filter;
             }
             // Descending order makes the last row the smallest id, which becomes the next cursor;
             // the limit of 30 is the same number onLoadMore treats as a full page.
             sql += " order by id desc limit 30 ";
             if (lastIdValue > 0) {
                 // A later page goes into moreClients so that clients keeps the rows already shown
                 // until onLoadFinished appends them. An empty page leaves lastId unchanged.
                 moreClients = database.select(sql);
                 if (moreClients.size() > 0) {
                     lastId = moreClients.get(moreClients.size() - 1).get("id");
                 }
             } else {
                 // A first page replaces clients outright, dropping rows from an earlier filter or
                 // before a refresh.
                 clients = database.select(sql);
                 if (clients.size() > 0) {
                     lastId = clients.get(clients.size() - 1).get("id");
                 }
             }

         }
     }


     @Override
     public void onLoadFinished(String key, String result) {
         resultsText.setText("");
         resultsText.setVisibility(View.GONE);
         // The branch is chosen by clients, which on a later page still holds the earlier rows. An
         // empty later page therefore lands here and appends nothing, and the else branch is
         // reached only when clients itself is empty.
         if (clients.size() > 0) {
             resultsText.setText("");
             resultsText.setVisibility(View.GONE);
             if (lastIdValue > 0) {
                 clients.addAll(moreClients);
                 clientAdapter.notifyDataSetChanged();
             } else {
                 // fetchInBackground reassigned clients for a first page, so a fresh adapter is
                 // bound to the new list instead of notifying the old one.
                 clientAdapter = new ClientAdapter(this, R.layout.row_client, clients);
                 clientsList.setAdapter(clientAdapter);
             }

             // The listener is replaced after each load, and onLoadMore reads the cursor fields as
             // they stand when it fires. Paging stops once a page comes back with fewer than 30
             // rows.
             clientsList.setOnScrollListener(new EndlessScrollListener() {
                 @Override
                 public void onLoadMore(int page, int totalItemsCount) {
                     // a full page means more rows may follow
                     if (lastIdValue > 0) {
                         if (moreClients.size() == 30)
                             loadClients();
                     } else {
                         if (clients.size() == 30)
                             loadClients();
                     }
                 }
             });
         } else {
             // Nothing matched on a first page: the text is shown, and if an adapter exists its
             // list is emptied and detached so no earlier rows stay visible.
             if (lastIdValue == 0) {
                 resultsText.setText("لم يتم العثور على بيانات للعملاء");
                 resultsText.setVisibility(View.VISIBLE);
                 if (clientAdapter != null) {
                     clients.clear();
                     clientAdapter.notifyDataSetChanged();
                     clientsList.setAdapter(null);
                 }
             } else {
                 resultsText.setText("");
                 resultsText.setVisibility(View.GONE);
             }
         }
         swipeRefresh.setRefreshing(false);
     }

     /**
      * Puts a status text into resultsText and starts the background load; onLoadFinished later
      * hides the text and stops the refresh spinner.
      */
     public void loadClients() {
         resultsText.setText("جاري التحميل...");
         resultsText.setVisibility(View.VISIBLE);
         HashMap<String, String> params = new HashMap<String, String>();
         BackgroundLoader bgload = new BackgroundLoader(this, params, "loadclients");
         bgload.callback = this;
         bgload.execute();
     }

     public void goToFormClient(View v) {
         Intent intent = new Intent();
         intent.setClass(this, FormClient.class);
         startActivity(intent);
     }


     /**
      * Shared click handler for the row icons; the clicked view's id chooses delete, edit or
      * detail, and the tag carries the client id and the row position.
      */
     public void imgClicked(View v) {
         // tag format: "<key>:<id>;<key>:<position>"
         final String item[] = v.getTag().toString().split(";");
         // Example: the tag "<key>:12;<key>:3" gives clientId 12 and index 3, the row's position
         // in clients.
         int index = Integer.parseInt(item[1].split(":")[1]);
         String id_str[] = item[0].split(":");
         final int clientId = Integer.parseInt(id_str[1]);
         switch (v.getId()) {
             case R.id.imgdeleteClient:
                 new AlertDialog.Builder(this)
                         .setTitle("")
                         .setMessage("هل انت متأكد انك ترغب في حذف العميل؟")
                         .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int whichButton) {
                                 // The row is removed from the list by position only after the
                                 // database reports a successful delete, so the list and the table
                                 // stay in step.
                                 boolean result = database.delete(AppDialogs.TABLE_CLIENTS, "id=?", new String[]{clientId + ""});
                                 if (result) {
                                     AppDialogs.showMessage(ClientsActivity.this, "", "تمت عملية حـذف العميل بنجاح");
                                     clients.remove(index);
                                     clientAdapter.notifyDataSetChanged();
                                 } else {
                                     AppDialogs.showMessage(ClientsActivity.this, "", "لم تتم عملية الحذف بنجاح");
                                 }
                             }
                         })
                         .setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int whichButton) {
                             }
                         })
                         .setIcon(android.R.drawable.ic_dialog_alert)
                         .show();
                 break;
             case R.id.imgeditClient:
                 Intent intent = new Intent();
                 Bundle b = new Bundle();
                 // The id goes as a string under "cid"; DetailClient reads that key back with
                 // Integer.parseInt.
                 b.putString("cid", clientId + "");
                 intent.putExtras(b);
                 intent.setClass(this, FormClient.class);
                 startActivity(intent);
                 break;
             case R.id.imgdetailClient:
                 intent = new Intent();
                 b = new Bundle();
                 b.putString("cid", clientId + "");
                 intent.putExtras(b);
                 intent.setClass(this, DetailClient.class);
                 startActivity(intent);
                 break;
         }
     }
     @Override
     protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.activity_clients_1);
         setTitle("العملاء");
         AppUtils.setActionBarTitle(this,"العملاء","clienadfa");
         // When not logged in, the views are never set up, no load starts and the screen closes.
         if (!AppUtils.isLoggedIn(this)) {
             Intent pageIntent = new Intent();
             pageIntent.setClass(this, LoginActivity.class);
             // REORDER_TO_FRONT brings an existing LoginActivity in the task to the front instead
             // of stacking a new one.
             pageIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
             startActivity(pageIntent);
             finish();
         } else {
             initViews();
             loadClients();
         }
     }


 }
