/*
 * Lists currencies from the local database in pages of 30, newest id first, with pull-to-refresh
 * and delete and edit actions on each row. loadCurrencies starts a BackgroundLoader with this
 * activity as its callback and the key "loadclients". fetchInBackground turns lastId into
 * lastIdValue, queries the currencies table and stores the page, and onLoadFinished builds or
 * extends the adapter. lastId and lastIdValue are shared by the fetch, the finish handler and the
 * scroll listener. The paging works as on the clients screen, with no search filter and no login
 * check.
 */
package meldatia.yemoney.hisabati;

import meldatia.yemoney.R;
import meldatia.yemoney.util.AppUtils;
import meldatia.yemoney.hisabati.common.AppDialogs;
import meldatia.yemoney.hisabati.common.BackgroundLoader;
import meldatia.yemoney.hisabati.common.CurrencyAdapter;
import meldatia.yemoney.hisabati.common.DatabaseHelper;
import meldatia.yemoney.hisabati.common.EndlessScrollListener;
import meldatia.yemoney.hisabati.common.LoadCallback;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class CurrencyActivity extends AppCompatActivity implements LoadCallback{
    public DatabaseHelper database;
    public ListView currencyList;
    /**
     * Rows behind the adapter: a first page replaces the list and each later page is appended, so
     * list positions match the rows on screen.
     */
    public ArrayList<HashMap<String, String>> currencies;
    /**
     * The latest page after the first, kept until onLoadFinished appends it and onLoadMore checks
     * its size.
     */
    public ArrayList<HashMap<String, String>> moreCurrencies;
    public TextView resultsText;
    public SwipeRefreshLayout swipeRefresh;
    public CurrencyAdapter currencyAdapter;
    /**
     * Smallest id fetched so far, as text; "0" starts over from the newest row.
     */
    public String lastId="0";
    /**
     * Parsed from lastId at the start of each fetch, then read by onLoadFinished and onLoadMore to
     * tell a first page (0) from a later one.
     */
    public int lastIdValue=0;

    public void initViews() {
        currencyList= findViewById(R.id.listClients);
        swipeRefresh= findViewById(R.id.swiperefresh);
        database=new DatabaseHelper(this);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only lastId is reset here; the next fetch recomputes lastIdValue from it.
                lastId="0";
                loadCurrencies();
            }
        });
        resultsText= findViewById(R.id.txtresults);
    }
    @Override
    public void fetchInBackground(String key) {
        // The key must equal the string loadCurrencies passes to BackgroundLoader, or no query
        // runs.
        if(key.equals("loadclients")) {
            String sql=" Select * from  "+AppDialogs.TABLE_CURRENCIES;
            // Example: after a first page with ids 40 down to 11, lastId is "11" and the next
            // query adds where id<11.
            lastIdValue=Integer.parseInt(lastId);
            if(lastIdValue>0){
                sql+=" where id<"+lastIdValue+" ";
            }
            sql+=" order by id desc limit 30 ";
            if(lastIdValue>0){
                // A later page is kept apart from currencies until onLoadFinished appends it; an
                // empty page leaves lastId as it was.
                moreCurrencies=database.select(sql);
                if(moreCurrencies.size()>0){
                    lastId=moreCurrencies.get(moreCurrencies.size()-1).get("id");
                }
            }else{
                // A first page replaces the whole list.
                currencies=database.select(sql);
                if (currencies.size() > 0)
                    lastId = currencies.get(currencies.size() - 1).get("id");
            }

        }
    }


    @Override
    public void onLoadFinished(String key, String result) {
        resultsText.setText("");
        resultsText.setVisibility(View.GONE);
        // On a later page currencies still holds the earlier rows, so an empty later page enters
        // this branch and appends nothing; the else branch runs only when currencies is empty.
        if(currencies.size()>0){
            resultsText.setText("");
            resultsText.setVisibility(View.GONE);
            if(lastIdValue>0) {
                currencies.addAll(moreCurrencies);
                currencyAdapter.notifyDataSetChanged();
            }
            else {
                // A first page was assigned to a new list in fetchInBackground, so a new adapter
                // is bound to it.
                currencyAdapter =new CurrencyAdapter(this, R.layout.row_item_currency, currencies);
                currencyList.setAdapter(currencyAdapter);
            }
            // Re-registered after each load; paging continues only while the last page came back
            // with exactly 30 rows.
            currencyList.setOnScrollListener(new EndlessScrollListener() {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    // a full page means more rows may follow
                    if(lastIdValue>0){
                        if (moreCurrencies.size() == 30)
                            loadCurrencies();
                    }else {
                        if (currencies.size() == 30)
                            loadCurrencies();
                    }
                }
            });
        }else{
            // The empty message shows only when the first page is empty. As on the clients
            // screen, the adapter is then cleared so no stale rows stay beside it.
            if(lastIdValue==0) {
                resultsText.setText("لم يتم العثور على بيانات للعملات");
                resultsText.setVisibility(View.VISIBLE);
                if(currencyAdapter!=null) {
                    currencies.clear();
                    currencyAdapter.notifyDataSetChanged();
                    currencyList.setAdapter(null);
                }
            }else
            {
                resultsText.setText("");
                resultsText.setVisibility(View.GONE);
            }
        }
        swipeRefresh.setRefreshing(false);
    }
    /**
     * Shows the status text and starts the loader; onLoadFinished hides the text and ends the
     * refresh spinner.
     */
    public void loadCurrencies(){
        resultsText.setText("جاري التحميل...");
        resultsText.setVisibility(View.VISIBLE);
        HashMap<String,String> params=new HashMap<String, String>();
        BackgroundLoader bgload=new BackgroundLoader(this,params,"loadclients");
        bgload.callback =this;
        bgload.execute();
    }

    public void goToFormCurrency(View v){
        Intent intent=new Intent();
        intent.setClass(this,FormCurrencyActivity.class);
        startActivity(intent);
    }
    /**
     * Click handler for the row icons, sharing its view ids and tag layout with the clients
     * screen.
     */
    public void imgClicked(View v){
        // tag format: "<key>:<id>;<key>:<position>"
        final String item[]=v.getTag().toString().split(";");
        // Example: the tag "<key>:7;<key>:2" gives currencyId 7 and index 2 in currencies.
        int index=Integer.parseInt(item[1].split(":")[1]);
        String id_str[]=item[0].split(":");
        final int currencyId =Integer.parseInt(id_str[1]);
        switch (v.getId()){
            case R.id.imgdeleteClient:
                new AlertDialog.Builder(this)
                        .setTitle("")
                        .setMessage("هل انت متأكد انك ترغب في حذف العملة؟")
                        .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The row leaves the list only if the database delete succeeds,
                                // which keeps the adapter matching the table.
                                boolean result=  database.delete(AppDialogs.TABLE_CURRENCIES, "id=?", new String[]{""+ currencyId});
                                if(result) {
                                    AppDialogs.showMessage(CurrencyActivity.this, "", "تمت عملية حـذف العملة بنجاح");
                                    currencies.remove(index);
                                    currencyAdapter.notifyDataSetChanged();
                                }else{
                                    AppDialogs.showMessage(CurrencyActivity.this, "", "لم تتم عملية الحذف بنجاح");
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
                Intent intent=new Intent();
                Bundle b=new Bundle();
                // The id is passed under the same "cid" key the clients screen uses.
                b.putString("cid", currencyId + "");
                intent.putExtras(b);
                intent.setClass(this,FormCurrencyActivity.class);
                startActivity(intent);
                break;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_currency);
        setTitle("العملات");
        AppUtils.setActionBarTitle(this,"العملات","currdata");
        // initViews must come first, because loadCurrencies writes to resultsText.
        initViews();
        loadCurrencies();

    }
}
