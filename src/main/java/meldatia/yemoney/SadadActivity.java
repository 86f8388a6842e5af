/*
 * Lets a logged-in user pay or top up a phone or line number. onCreate checks the login, and
 * bindViews wires the views and the text watchers. The first digits of the number, or a tapped
 * service button, set servicetype; a tapped type button ("fore", "rasid" or "offer") then sets
 * offertype and starts a fetch. Every server call is a ServerTask whose answer comes back to
 * onDataResponse under a case string such as "getmobile" or "billbalance", and that branch fills
 * the unit grid, offer spinner or radio list and caches server lists in LocalStore. Taps on those
 * items store the choice in selecedOfferText and secondchoice, which the payment methods read,
 * show in a confirm dialog and then post to the server or send as an SMS.
 */
package meldatia.yemoney;

import meldatia.yemoney.util.AppUtils;
import meldatia.yemoney.util.LocalStore;
import meldatia.yemoney.util.SmsSender;
import meldatia.yemoney.util.ServerTask;
import meldatia.yemoney.util.ResponseListener;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the ResponseListener of every ServerTask it starts. The case string passed to each
 * task's constructor picks the branch of onDataResponse that handles the answer.
 */
public class SadadActivity extends AppCompatActivity implements ResponseListener {
    // params of the last answer; params[0] "0" marks an answer from the server, whose lists are then saved
    private String[] responseParams;
    private  EditText numberTel;
    // hides the keyboard once the number has 9 digits; added to numberTel on its first change only
    private TextWatcher lengthWatcher;
    private TextView contactname,infopercent;
    private LinearLayout fmainbtns;
    private HorizontalScrollView scrollbtns;
    private String parameterName="";
    private String manualtype="";
    /**
     * True after a service button was tapped by hand. While true, the number watcher does not pick
     * a service from the prefix and keeps the service buttons visible. It is reset to false when
     * that button is tapped again.
     */
    boolean byManual=false;
    private Spinner spinnerAvailableOffers;
    /**
     * servicetype holds the tag of the chosen service button and is tested with contains for
     * "yem", "mtn", "saba", "why", "line" and "adsl". offertype holds the chosen type part
     * ("fore", "rasid", "offer"). isserver is the flag the next fetch sends before resetting it to
     * "0".
     */
    private  String servicetype="",offertype="",isserver="0";
    /**
     * Text of the chosen item: the plain tag of a grid cell (id_name-price), "name/price" from the
     * saba spinner, or a radio label. billSms and sendRequest split it to find the shown price;
     * empty means nothing is chosen.
     */
    private  String secondchoice="";
    private  GridLayout linUnits;
    private  HorizontalScrollView scrollunits;
    private  LinearLayout linBalance,layoutYemen,layoutOfferCheckBox,linMultiChoices,linMobileServices,linoffers;
    private  TextView  txtBalanceUser,txtStatusMobile,txtResponseBagat,txtyemprice,txtsrvcname;
    /**
     * Closed again right after each saveList call in the show methods.
     */
    private  LocalStore db;
    private  EditText editTextSum;
    private  Button btnbill,btnmobilequery,btnSendDetails,btnbillpost,btnSendRequest,btnbagaactive,btnPaidOffer,btncheckSolfa;
    private LinearLayout queryBagat,linbtnsmobile;
    private RelativeLayout relmain;
    private  CheckBox checkBoxSolfa;
    private  String flagupdate="";
    /**
     * Last list shown by showBagaOffers or showSabaOffers. Spinner positions and findDetails
     * lookups by selecedOfferText read from it; it stays null until one of those methods runs.
     */
    private ArrayList<HashMap<String,String>> MyoffersList;
    /**
     * Price of the chosen yem offer, plus 120 when checkBoxSolfa is ticked; it is written into
     * editTextSum as text.
     */
    private double offerpricevalue=0;
    /**
     * Id of the chosen unit or offer: the tag part before "_", a spinner entry's "id" or a radio
     * tag. Empty when nothing is chosen.
     */
    private  String selecedOfferText="";
    /**
     * Hex colour of the current service, read whenever items are selected or layouts tinted.
     * onCreate replaces it with the main background colour.
     */
    private  String currentColor="#01939f";
    /**
     * Name the server gave for the number, or the one found in contacts; confirm dialogs use it
     * when the device contacts have no name.
     */
    private String nameofsrv="";

    /**
     * Hides the keyboard of whichever view has focus. With no focused view, getCurrentFocus
     * returns null; that exception, like any other here, is only printed.
     */
    public static void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
                    Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow( activity.getCurrentFocus().getWindowToken(), 0);
        }
        catch (Exception ee ){
            ee.printStackTrace();
        }
    }
    private final void centerViewInScrollView(final HorizontalScrollView scrollView, final View view) {
        // Deferred with a posted Runnable, so the view's positions are read on a later pass of the
        // main thread rather than during the current click.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Scroll offset that puts the view's centre at the middle of the visible area.
                // Example: left 300, right 500 and scroll width 400 give (800 - 400) / 2 = 200.
                int leftForCenter = (view.getLeft() + view.getRight() - scrollView.getWidth()) / 2;
                scrollView.smoothScrollTo(leftForCenter, 0);
            }


        });
    }

    /**
     * Builds a tappable grid cell whose tag is "offerId_unitName", so the tag carries both the id
     * that selectItem reads and the "_selected" mark. A tap on a selected cell clears it and a tap
     * on any other cell selects it. For the "yem" service with an "offer" type, a tap also shows
     * the checkbox and writes the offer's price from MyoffersList, plus 120 when ticked, into the
     * amount field. Example: baga_price "500" with the box ticked gives 620.0.
     */
    public TextView createOfferItem(String unitName, String offerId) {
        TextView txt = new TextView(this);
        txt.setText(unitName);
        txt.setPadding(20,20,20,20);
        txt.setTextSize(18);
        txt.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        txt.setTextColor(ContextCompat.getColor(this, R.color.black));
        txt.setTag(offerId+"_"+unitName);
        LinearLayout.LayoutParams params
                = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(4, 4, 4, 4);
        txt.setLayoutParams(params);
        txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(txt.getTag().toString().contains("selected")){
                    clearSelection(txt);
                }
                else{
                    selectItem(txt);

                    if(servicetype.contains("yem") && offertype.contains("offer")){
                        checkBoxSolfa.setVisibility(View.VISIBLE);

                        // findDetails returns "0" when the id is not in MyoffersList, so a missing
                        // entry gives a price of 0.0 rather than an error.
                        String price = findDetails(MyoffersList,offerId,"baga_price");
                        offerpricevalue= Double.parseDouble(price);
                        if(checkBoxSolfa.isChecked()){
                            offerpricevalue+=120;
                        }
                        editTextSum.setText(String.valueOf(offerpricevalue));
                    }

                }

            }
        });
        return	txt;

    }
    // value of mykey in the entry whose id is myid, "0" when there is none
    public String findDetails(ArrayList<HashMap<String,String>> list,String myid,String mykey){
        // A null or empty list falls through to "0". The first entry whose "id" equals myid wins,
        // and if that entry lacks mykey the result is null.
        if(list!=null && list.size() > 0){
            for (int i=0;i < list.size();i++){
                if(list.get(i).get("id").equals(myid)){
                    return list.get(i).get(mykey);
                }

            }
        }
        return "0";
    }

    /**
     * Asks the server for the user's balance; the answer arrives as case "getbalance", which
     * writes it into txtBalanceUser. It always sends isserver "1" and also resets the shared
     * isserver field to "0". executeOnExecutor with the thread pool lets it run alongside other
     * tasks instead of queueing behind them in AsyncTask's default serial executor.
     */
    public void refreshBalance() {
        HashMap<String, String> postData = new HashMap<>();
        postData.put("isserver","1");
        isserver="0";
        String[] result = AppUtils.buildRequest( "android/getBalance" ,"POST");
        ServerTask backgroundTask = new ServerTask(this,postData, null, null, "getbalance");
        backgroundTask.listener = this;
        backgroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,result);
    }

    /**
     * Clears the selected look and the "_selected" mark from every TextView in the grid. The
     * grid's numeric id is passed as text, so the "lintype" reset in deselectItem never fires from
     * here and offertype is kept.
     */
    public void deselectGridItems(GridLayout gridLayout){
        for(int i= 0; i< gridLayout.getChildCount();i++){
            View v = gridLayout.getChildAt(i);
            if(v instanceof TextView){

                deselectItem((TextView)v,""+gridLayout.getId());

            }
        }
    }

    /**
     * Paints the direct children of a layout with currentColor. Every Button gets it as
     * background, other views only when tagged "mobiletxt" or "txtamttg", and ImageViews tagged
     * "mobileimg" get it as a colour filter. Nested children are not visited, which is why
     * setThemeColor calls this once per layout.
     */
    public void tintLayoutItems(LinearLayout linearLayout){
        for(int i= 0; i< linearLayout.getChildCount();i++){
            View v = linearLayout.getChildAt(i);
            // Button is tested first because it is also a TextView, so buttons are coloured
            // whatever their tag.
            if(v instanceof Button  ){
                v.setBackgroundColor(Color.parseColor(currentColor));
            }
            else if(v.getTag()!=null){
                String tagName=v.getTag().toString();
                if(tagName.equals("mobiletxt"))
                {
                    v.setBackgroundColor(Color.parseColor(currentColor));
                }
                if(tagName.equals("txtamttg"))
                {
                    v.setBackgroundColor(Color.parseColor(currentColor));
                }
                if(tagName.equals("mobileimg"))
                {
                    if(v instanceof ImageView){
                        ImageView img = (ImageView) v;
                        img.setColorFilter(Color.parseColor(currentColor));

                    }

                }

            }

        }
    }

    /**
     * Shows each TextView child whose tag, up to the first "_", is in filterTags, and hides the
     * rest with GONE. Example: the tag "fore_selected" matches "fore", so a selected button stays
     * visible.
     */
    public void filterVisibleItems(LinearLayout linearLayout , String[] filterTags){
        for(int i= 0; i< linearLayout.getChildCount();i++){
            View v = linearLayout.getChildAt(i);
            if(v instanceof TextView){
                TextView txt = (TextView)v;
                String VTAG = txt.getTag().toString();
                String vtag[] = VTAG.split("_");
                if(Arrays.asList(filterTags).contains(vtag[0])){
                    txt.setVisibility(View.VISIBLE);
                }else{
                    txt.setVisibility(View.GONE);
                }
            }
        }
    }
    // marks the item as selected by appending "_selected" to its tag
    public  void selectItem(TextView txt){
        // Only one grid cell may be selected, so all others are cleared first.
        deselectGridItems(linUnits);
        txt.setTextColor(ContextCompat.getColor(this, R.color.white));
        txt.setBackgroundColor(Color.parseColor(currentColor));
        // The tag is read before "_selected" is appended, so secondchoice holds the plain tag.
        // Example: the tag "12_100-500YER" gives selecedOfferText "12" and secondchoice
        // "12_100-500YER".
        String tag = txt.getTag().toString();
        txt.setTag(tag + "_selected");
        String[] chId = tag.split("_");
        selecedOfferText = chId[0];
        secondchoice=tag;
    }

    /**
     * Restores an item's unselected colours and strips "_selected" from its tag. offertype is
     * cleared only when the caller passes the literal "lintype", which only btnfclick1 does.
     */
    public  void deselectItem(TextView txt,String  linearid){
        txt.setTextColor(ContextCompat.getColor(this, R.color.black));
        txt.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        txt.setTag(txt.getTag().toString().replace("_selected",""));
        //reset
        if(linearid.equals("lintype")){
            offertype="";
        }

    }

    /**
     * Sets the service title, the action bar title and the theme colour from a service key. The
     * checks use contains and run in the order yem, mtn, saba, why, line, adsl, so the first key
     * found in the name wins. A name that matches none only clears the title and keeps the current
     * colour.
     */
    public void applyServiceType(String name){
        if(name.contains("yem")){
            txtsrvcname.setText("يمن موبايل");
            AppUtils.setActionBarTitle(SadadActivity.this,  "يمن موبايل" ,"sadad");
            setThemeColor("#ba0549");
        }
       else if(name.contains("mtn")){
            txtsrvcname.setText("ام تي ان");
            AppUtils.setActionBarTitle(SadadActivity.this,  "ام تي ان" ,"sadad");
            setThemeColor("#ffca08");

        }
        else if(name.contains("saba")){
            txtsrvcname.setText("سبافون");
            AppUtils.setActionBarTitle(SadadActivity.this,  "سبافون" ,"sadad");
            setThemeColor("#005098");
        }
        else if(name.contains("why")){
            txtsrvcname.setText("واي");
            AppUtils.setActionBarTitle(SadadActivity.this,  "واي" ,"sadad");
            setThemeColor("#703aab");

        }
        else if (name.contains("line")){
            txtsrvcname.setText("الهاتف الثابت");
            AppUtils.setActionBarTitle(SadadActivity.this,  "الهاتف الثابت" ,"sadad");
            setThemeColor("#e87d10");

        }
        else if(name.contains("adsl")){
            txtsrvcname.setText("الانترنت الارضي");
            AppUtils.setActionBarTitle(SadadActivity.this,  "الانترنت الارضي" ,"sadad");
            setThemeColor("#333491");

        }
        else{
            txtsrvcname.setText("");
        }

    }
    /**
     * Posts an action ("New", "Remove" or "Renew" in this class) with an offer key for the typed
     * number. The answer comes back as case "actionbaga", which shows the result and enables
     * btnbagaactive again. The number must be exactly 9 digits; otherwise only a dialog is shown.
     * When mybtn is null, as for the remove and renew buttons, btnbagaactive keeps whatever button
     * it held before.
     */
    public  void sendBagaValues(String action,String keynumber,View mybtn){
        String mobile = numberTel.getText().toString();
        if(!mobile.equals("") && AppUtils.isNumeric(mobile) && mobile.length() == 9){
            txtResponseBagat.setText("جاري تنفيذ العملية...");
            if(mybtn!=null){
                btnbagaactive = (Button)  mybtn;
                btnbagaactive.setEnabled(false);
            }
            HashMap<String, String> postData = new HashMap<>();
            postData.put("action" , action);
            postData.put("bagakey" , keynumber);
            postData.put("mobile" , mobile);
            String[] result = AppUtils.buildRequest("android/actionBaga","POST");
            ServerTask backgroundTask = new ServerTask(SadadActivity.this, postData, null, null, "actionbaga");
            backgroundTask.listener = this;
            backgroundTask.execute(result);

        }
        else{
            AppUtils.showDialog(SadadActivity.this,  "" ,"قم بكتابة رقم التلفون بشكل صحيح");
        }

    }





    /**
     * Handles every ServerTask answer and picks the branch by secondcase. "getnametel" only sets
     * the contact name. Every other case expects a JSON object with both "success" and "error"
     * keys and runs only when success is non-empty and error is empty. A missing key or bad JSON
     * lands in the catch, which sets the read-error text; any error text is shown as a toast and
     * in txtResponseBagat. After that, every action button that was disabled earlier is enabled
     * again.
     */
    @Override
    public void onDataResponse(String result, String secondcase, String... params) {
        // Kept so that the show methods called below can tell whether the list came from the
        // server and should be saved.
        responseParams=params;
        if(secondcase.equals("getnametel")){
            try{
                JSONObject jsonObject = new JSONObject(result);
                String myname= jsonObject.getString("Name");
                // A name containing "!" is treated as no name, and the device contacts are
                // searched instead; the same fallback runs when the answer cannot be parsed.
                // nameofsrv keeps the result for later confirm dialogs.
                if(!myname.contains("!")){
                    contactname.setText(myname);
                    nameofsrv=myname;
                }
                else{
                   String contactNameValue= AppUtils.getContactName(numberTel.getText().toString().trim(),SadadActivity.this);
                    if(!contactNameValue.isEmpty()){
                       contactname.setText(contactNameValue);
                       nameofsrv=contactNameValue;
                   }
                   else{
                       contactname.setText("");
                       nameofsrv="";
                   }
                }

            }catch(Exception e){
               String contactNameValue= AppUtils.getContactName(numberTel.getText().toString().trim(),SadadActivity.this);
                if(!contactNameValue.isEmpty()){
                    contactname.setText(contactNameValue);
                    nameofsrv=contactNameValue;
                }
                else{
                    contactname.setText("");
                    nameofsrv="";
                }

            }

        }
        else {
            String err="";
            try {
                JSONObject jsonObject = new JSONObject(result);
                String success= jsonObject.getString("success");
                String errormsg= jsonObject.getString("error");
                err=errormsg;
               if(!success.equals("") && errormsg.equals("")){
                    if(secondcase.equals("getadslwliner")){
                        // Each list case (getadslwliner, getmtn, getwhy, getsaba, getmobile,
                        // getsabaoffers, gettypetarif, getmtnoffers, getmobileoffers) turns the
                        // object into a list with AppUtils.jsonToList, passes it to the matching
                        // show method, and then clears the status line.
                        ArrayList<HashMap<String, String>> array = AppUtils.jsonToList(jsonObject);
                            showUnitItems(array);
                            txtResponseBagat.setText("");
                    }
                   if(secondcase.equals("getmtn")){
                       ArrayList<HashMap<String, String>> array = AppUtils.jsonToList(jsonObject);
                       showMtnUnits(array);
                       txtResponseBagat.setText("");
                   }
                   if(secondcase.equals("getwhy")){
                       ArrayList<HashMap<String, String>> array = AppUtils.jsonToList(jsonObject);
                       showWhyUnits(array);
                       txtResponseBagat.setText("");
                   }
                   if(secondcase.equals("getsaba")){
                       ArrayList<HashMap<String, String>> array = AppUtils.jsonToList(jsonObject);
                       showSabaUnits(array);
                       txtResponseBagat.setText("");
                   }
                    if(secondcase.equals("getmobile")){
                        ArrayList<HashMap<String, String>> array = AppUtils.jsonToList(jsonObject);
                       showMobileUnits(array);
                       txtResponseBagat.setText("");
                    }

                   if(secondcase.equals("getsabaoffers")){
                       ArrayList<HashMap<String, String>> array = AppUtils.jsonToList(jsonObject);
                      showSabaOffers(array);
                       txtResponseBagat.setText("");
                   }
                    if(secondcase.equals("gettypetarif")){
                        ArrayList<HashMap<String, String>> array = AppUtils.jsonToList(jsonObject);
                        showBagaOffers(array);
                        txtResponseBagat.setText("");
                    }
                    if(secondcase.equals("getmtnoffers")){
                        ArrayList<HashMap<String, String>> array = AppUtils.jsonToList(jsonObject);
                       showOfferRadios(array);
                       txtResponseBagat.setText("");
                    }

                    if(secondcase.equals("getmobileoffers")){
                        ArrayList<HashMap<String, String>> array = AppUtils.jsonToList(jsonObject);
                        showBagaOffers(array);
                        txtResponseBagat.setText("");
                    }

                    // Returns at once, so no button is enabled again and the balance update
                    // further down is skipped. The raw answer is cached only when params[0] is
                    // "0".
                    if(secondcase.equals("getbalance")){
                        txtBalanceUser.setText(success);
                        if(params!=null ){
                            if(params[0].equals("0")){
                                AppUtils.saveCache(SadadActivity.this,  secondcase , result);
                            }

                        }
                        return;

                    }
                   // The "actionbaga", "paidoffer", "post" and "billbalance" cases show the
                   // message. When the answer carries a non-empty "userbalance", they pass it to
                   // AppUtils.updateBalance together with txtBalanceUser.
                   if(secondcase.equals("actionbaga")){
                       txtResponseBagat.setText(success +". "+ errormsg);
                       if(jsonObject.has("userbalance")){
                           String userbalance= jsonObject.getString("userbalance");
                           if(!userbalance.equals("")){
                               AppUtils.updateBalance(SadadActivity.this, userbalance,txtBalanceUser);
                           }
                       }

                   }

                   if(secondcase.equals("paidoffer")){
                       txtResponseBagat.setText(errormsg  + ". "+ success);
                       // An "isinsert" of "1" empties the amount field; any other value, or no
                       // such key, leaves the field as typed.
                       if(jsonObject.has("isinsert")  && jsonObject.getString("isinsert").equals("1")){
                           editTextSum.setText("");
                       }
                       if(jsonObject.has("userbalance")){
                           String userbalance= jsonObject.getString("userbalance");
                           if(!userbalance.equals("")){
                               AppUtils.updateBalance(SadadActivity.this, userbalance,txtBalanceUser);
                           }
                       }

                   }

                    if(secondcase.equals("post")){
                        txtResponseBagat.setText(success);
                        if(jsonObject.has("isinsert")  && jsonObject.getString("isinsert").equals("1")){
                            editTextSum.setText("");
                        }
                        if(jsonObject.has("userbalance")){
                            String userbalance= jsonObject.getString("userbalance");
                            if(!userbalance.equals("")){
                                AppUtils.updateBalance(SadadActivity.this, userbalance,txtBalanceUser);
                            }
                        }
                        // A "bagaprice" other than "0" is written into the amount field, so a
                        // "query" sent through sendPost can fill in the amount.
                        if(jsonObject.has("bagaprice")){
                            if(jsonObject.get("bagaprice")!=null && !jsonObject.get("bagaprice").toString().equals("0")){
                                editTextSum.setText(jsonObject.get("bagaprice").toString());
                            }

                        }

                    }

                    if(secondcase.equals("billbalance")){
                        txtResponseBagat.setText(success +". "+ errormsg);
                        if(jsonObject.has("isinsert")  && jsonObject.getString("isinsert").equals("1")){
                            editTextSum.setText("");
                        }
                        if(jsonObject.has("userbalance")){
                            String userbalance= jsonObject.getString("userbalance");
                            if(!userbalance.equals("")){
                                AppUtils.updateBalance(SadadActivity.this, userbalance,txtBalanceUser);
                            }
                        }

                    }

                    // Only the "yem" service handles this case. The answer's list fills the offer
                    // spinner, "success" goes to the status line, and the "offers" array becomes
                    // one map per subscribed offer for showSubscribedOffers.
                    if(secondcase.equals("querybalance")){
                        if(servicetype.contains("yem")) {
                            ArrayList<HashMap<String, String>> array = AppUtils.jsonToList(jsonObject);
                            showBagaOffers(array);
                            parameterName = jsonObject.getString("typepaid");
                            txtStatusMobile.setText(success);
                            txtResponseBagat.setText("");
                            checkBoxSolfa.setVisibility(View.VISIBLE);
                            JSONArray array2 = jsonObject.getJSONArray("offers");
                            ArrayList<HashMap<String, String>> mydata = new ArrayList<>();

                            for (int i = 0; i < array2.length(); i++) {
                                JSONObject mainObject = array2.getJSONObject(i);
                                HashMap<String, String> map = new HashMap<>();
                                // Every value is stored as its toString text, so numbers and
                                // booleans become strings. A key whose read throws is left out of
                                // the map.
                                Iterator<?> keys = mainObject.keys();
                                while (keys.hasNext()) {
                                    String key = (String) keys.next();
                                    String value = "";
                                    try {
                                        Object obj = mainObject.get(key);
                                        if (obj != null) {
                                            value = obj.toString();
                                        }
                                        map.put(key, value);
                                    } catch (JSONException e) {
                                        // the key is skipped
                                    }

                                }
                                mydata.add(map);
                            }
                            if(mydata.size() > 0) {
                                showSubscribedOffers(mydata);
                            }

                            if(jsonObject.has("userbalance")){
                                String userbalance= jsonObject.getString("userbalance");
                                if(!userbalance.equals("")){
                                    AppUtils.updateBalance(SadadActivity.this, userbalance,txtBalanceUser);
                                }
                            }


                        }//end servicetype

                    }


                    if(secondcase.equals("addeditop")){
                        txtResponseBagat.setText(success);
                        editTextSum.setText("");
                    }

                   // Runs after every successful case, so any answer carrying a non-empty
                   // "userbalance" refreshes the shown balance.
                   if(jsonObject.has("userbalance")){
                       String userbalance= jsonObject.getString("userbalance");
                       if(!userbalance.equals("")){
                           AppUtils.updateBalance(SadadActivity.this, userbalance,txtBalanceUser);
                       }
                   }
                }
                // Sits outside the success check, so it runs whenever "success" and "error" were
                // read; a missing "solfa" key throws and shows the read-error text. The value "2"
                // with the box unticked ticks the box and adds 120 to the price. Example: 500.0
                // becomes 620.0.
                if(secondcase.equals("checksolfa")){
                    String isAllowedSolfa= jsonObject.getString("solfa");
                    if(isAllowedSolfa.equals("2") && !checkBoxSolfa.isChecked()){
                        checkBoxSolfa.setChecked(true);
                      offerpricevalue+=120;
                      editTextSum.setText(String.valueOf(offerpricevalue));

                    }
                }

            } catch (Exception e) {
               err="خطأ اثناء قراءة البيانات";
            }

            if(!err.equals("")){
                Toast.makeText(this,"error:"+err, Toast.LENGTH_SHORT).show();
                txtResponseBagat.setText(err);
            }
            // Each button field is set only by the action that disabled it, so a null field means
            // that action was never started here.
            if(btnmobilequery!=null) {
                btnmobilequery.setEnabled(true);
            }
            if(btnbillpost!=null) {
                btnbillpost.setEnabled(true);
            }
            if(btnSendRequest!=null){
                btnSendRequest.setEnabled(true);
            }
            if(btnbagaactive!=null){
                btnbagaactive.setEnabled(true);
            }
            if(btnPaidOffer!=null){
                btnPaidOffer.setEnabled(true);
            }
            if(btncheckSolfa!=null){
                btncheckSolfa.setEnabled(true);
            }
        }
    }

    /**
     * Only API 21 and later can colour the status bar; older versions keep the default colour. The
     * added flag is what lets setStatusBarColor take effect.
     */
    public void setStatusBarColor(String color){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(Color.parseColor(color));
        }
    }

    /**
     * Rebuilds the unit grid from a "getmobile" answer, one cell per unit labelled
     * "mobile_unit-mobile_priceYER". A non-empty list is saved to TABLE_MOBILE_UNITS only when the
     * answer came from the server. When the screen was opened with servtype "77", mobile_price1 is
     * shown instead. Example: unit "100" with price "500" gives "100-500YER".
     */
    public void showMobileUnits(ArrayList<HashMap<String, String>> array) {
        if(array.size() > 0) {
            if(responseParams != null) {
                if(responseParams[0].equals("0")) {
                    db.saveList(db.TABLE_MOBILE_UNITS, array);
                    db.close();
                }
            }
        }
        linUnits.removeAllViews();
        for (HashMap<String, String> item : array) {
            String unitId = item.get("mobile_id");
            String price = item.get("mobile_unit");
            String unit = item.get("mobile_price")+"YER";
            if(servicecode.equals("77")){
                unit=item.get("mobile_price1")+"YER";
            }
            String mixed = price+"-"+unit;
            TextView txtUnit = createOfferItem(mixed,unitId);
            linUnits.addView(txtUnit);
        }


    }

    /**
     * Sends "New" with the baga_key of the offer chosen in the spinner. With nothing chosen,
     * findDetails yields "0", and that value is what gets sent.
     */
    public  void activeOffer(View view){
        String bagakey= findDetails(MyoffersList,selecedOfferText,"baga_key");
        sendBagaValues("New",bagakey,view);
    }

    /**
     * Must run before any other method here, because every view field, the LocalStore and
     * servicecode are set in it; onCreate calls it only for a logged-in user. It also installs the
     * watchers on the number and amount fields.
     */
    public void bindViews(){
        infopercent=findViewById(R.id.infoprcnt);
        btnmobilequery=findViewById(R.id.mbtnquery);
        btnSendDetails=findViewById(R.id.btnbillsms);
        linoffers=findViewById(R.id.linoffers);
        spinnerAvailableOffers=findViewById(R.id.listOffers);

        linbtnsmobile=findViewById(R.id.linbtnsmobile);
        linMobileServices=findViewById(R.id.linmobile);
        relmain=findViewById(R.id.relmain);
        linBalance=findViewById(R.id.linbalance);

        txtBalanceUser=  findViewById(R.id.txtbalance);
        txtStatusMobile=  findViewById(R.id.txtStatusMobile);
        queryBagat=findViewById(R.id.listQueryBagat);
        btnbill= findViewById(R.id.btnbillf);
        layoutYemen=findViewById(R.id.linyem);

        txtResponseBagat=findViewById(R.id.txtResponsebaga);
        txtyemprice=findViewById(R.id.txtnoteprice);
        checkBoxSolfa=findViewById(R.id.checksolfa);
        editTextSum=findViewById(R.id.amount);
        txtsrvcname= findViewById(R.id.txtsrvcname);
        layoutOfferCheckBox=findViewById(R.id.linpaid);


        // servicecode comes from the "servtype" extra. The show methods compare it with a prefix
        // such as "77" to pick an alternative price column.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            if(extras.containsKey("servtype")) {
                servicecode= (String) extras.get("servtype");

            }
        }





        linUnits=findViewById(R.id.linunits);
        scrollunits=findViewById(R.id.scrollunits);
        db=new LocalStore(this);
        linMultiChoices=findViewById(R.id.linsecond);
        numberTel=  findViewById(R.id.numbertel);
        contactname=findViewById(R.id.lblcontactname);
        fmainbtns=findViewById(R.id.linfbtns);
        scrollbtns=findViewById(R.id.scrollfbtns);
        // On each change of the number, the watcher picks a service from its first digits, toggles
        // the service buttons and asks for the number's name.
        numberTel.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                InputFilter[] filters = new InputFilter[1];
                filters[0] = new InputFilter.LengthFilter( 9 );
                // lengthWatcher is added once, on the first change. From then on it hides the
                // keyboard whenever the text reaches 9 characters.
                if(lengthWatcher == null) numberTel.addTextChangedListener(lengthWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        if (s.length() == 9) {
                            InputMethodManager inputMethodManager =
                                    (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                            inputMethodManager.hideSoftInputFromWindow(numberTel.getWindowToken(), 0);
                        }

                    }
                });


                String number = numberTel.getText().toString();
                // With two or more characters and no service chosen by hand, the prefix picks the
                // service: "77" yem, "73" mtn, "71" saba, "70" why, and any number starting with
                // "0" the fixed-line services. The service buttons are then hidden.
                if (number.length() >= 2) {
                    if(!byManual) {//not by clicking the button
                        String n2 = number.substring(0, 2);
                        String n3 = number.substring(0, 1);

                        if (n2.equals("77")) {
                            applyServiceType("yem");
                            selectFilterByType("yem");
                        } else if (n2.equals("73")) {
                            applyServiceType("mtn");
                            selectFilterByType("mtn");
                        } else if (n2.equals("71")) {
                            applyServiceType("saba");
                            selectFilterByType("saba");

                        } else if (n2.equals("70")) {
                            applyServiceType("why");
                            selectFilterByType("why");

                        } else if (n3.equals("0")){//lines
                            applyServiceType("adsl");
                            selectFilterByType("line");
                            applyServiceType("line");
                            selectFilterByType("adsl");
                        }
                        fmainbtns.setVisibility(View.GONE);
                    }
                    else{//by clicking
                        fmainbtns.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(!byManual){
                        clearFilterSelections();
                    }
                    fmainbtns.setVisibility(View.VISIBLE);

                }



                // At 9 characters the keyboard is hidden and the name of the number is looked up.
                if (number.length() == 9) {
                    try {
                        hideSoftKeyboard(SadadActivity.this);
                        lookupContactName(number);
                    }
                    catch (Exception ee ){
                        ee.printStackTrace();
                    }
                }
                lookupContactName(number);

            }

        });
        // Only for "yem": shows the amount multiplied by 0.8511 with two decimals. Example: 1000
        // shows 851.10, and an empty field clears the text.
        editTextSum.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if(servicetype.contains("yem")){
                    String sumpaid=editTextSum.getText().toString();
                    if(sumpaid.equals("")){
                     infopercent.setText("");
                    }
                    else {
                        Double number =Double.parseDouble(sumpaid) ;
                        double prcnt=0.8511;
                        Double Resultnumb=number * prcnt;
                        infopercent.setText("المبلغ بعد خصم الضريبة الحكومية: "+String.format("%.2f", Resultnumb) + " ريال");
                    }

                }


            }

        });
    }

    /**
     * Same as deselectGridItems but for a LinearLayout. The id is passed as text, so offertype is
     * not reset.
     */
    public void deselectLinearItems(LinearLayout linearLayout){
        for(int i= 0; i< linearLayout.getChildCount();i++){
            View v = linearLayout.getChildAt(i);
            if(v instanceof TextView){
                deselectItem((TextView)v,""+linearLayout.getId());
            }
        }
    }
    /**
     * Unselects a single item and forgets the choice by emptying selecedOfferText and
     * secondchoice. Later payment checks then report that nothing is chosen.
     */
    public  void clearSelection(TextView txt){
        txt.setTextColor(ContextCompat.getColor(this, R.color.black));
        txt.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        txt.setTag(txt.getTag().toString().replace("_selected",""));
        selecedOfferText = "";
        secondchoice="";
    }

    /**
     * Stores the colour in currentColor first, because tintLayoutItems and later selections read
     * it. It then colours the status bar, the balance strip, the title, the action bar, the listed
     * button rows and every LinearLayout that is a direct child of relmain.
     */
    public  void setThemeColor(String hexColor){
        currentColor =hexColor;
        setStatusBarColor(hexColor);
        linBalance.setBackgroundColor(Color.parseColor(hexColor));
        txtsrvcname.setBackgroundColor(Color.parseColor(hexColor));
       getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(hexColor)));
        tintLayoutItems(layoutOfferCheckBox);
        tintLayoutItems(linMobileServices);
        tintLayoutItems(linbtnsmobile);
        btnbill.setBackgroundColor(Color.parseColor(hexColor));
        btnSendDetails.setBackgroundColor(Color.parseColor(hexColor));
        for(int i= 0; i< relmain.getChildCount();i++){
            View v = relmain.getChildAt(i);

            if(v instanceof LinearLayout){
                LinearLayout mylayout= (LinearLayout)v;
               tintLayoutItems(mylayout);
            }

        }


    }

    /**
     * Fills the grid from a "getadslwliner" answer with labels "unit_name-unit_priceYER". Unlike
     * the other grids, it uses createUnitItem, so a tap also copies the price into the amount
     * field. A non-empty server list is saved to TABLE_ADSL_UNITS.
     */
    public void showUnitItems(ArrayList<HashMap<String, String>> array) {
        if(array.size() > 0) {
            if(responseParams != null) {
                if(responseParams[0].equals("0")) {
                    db.saveList(db.TABLE_ADSL_UNITS, array);
                    db.close();
                }
            }
        }
        linUnits.removeAllViews();
        for (HashMap<String, String> item : array) {
            String unitId = item.get("id");
            String name = item.get("unit_name");
            String price = item.get("unit_price")+"YER";
            String mixed=name+"-"+price;
            TextView txtUnit = createUnitItem(mixed,unitId);
            linUnits.addView(txtUnit);
        }


    }

    /**
     * An "adsl" service pays a typed amount through billBalance; every other service pays the
     * chosen unit or offer through sendRequest.
     */
    public void bill(View view) {
        if(servicetype.contains("adsl")){
            billBalance(view);
        }
        else{
            sendRequest(view);
        }
    }

    /**
     * Pays a typed amount. Each service branch validates its input and shows a confirm dialog. The
     * button is disabled and the request started only when the dialog's Callable runs. A
     * servicetype that matches none of the branches does nothing.
     */
    public  void billBalance(View view)  {
        if(servicetype.contains("yem")) {
            String mobile = numberTel.getText().toString();
            String balance = editTextSum.getText().toString();
            // yem needs a 9-digit numeric number and a numeric amount other than "0".
            if (!mobile.equals("") && AppUtils.isNumeric(mobile) && mobile.length() == 9) {

                if (AppUtils.isNumeric(balance) && !balance.equals("0")) {
                    String anothername= AppUtils.getContactName(mobile,this);
                    if(anothername.isEmpty() && !nameofsrv.isEmpty()){
                        anothername=nameofsrv;
                    }
                    String msg = "سيتم تسديد الرقم:" + mobile + ". " + "بمبلغ: " + balance + "\n"+ anothername+"\n"+"هل توافق؟";
                    AppUtils.showConfirmDialog(this, "yem", "رصيد يمن موبايل", "تسديد رصيد يمن موبايل", balance, mobile + " | " + anothername,
                           new Callable<Void>() {
                                @Override
                                public Void call(){
                                    txtResponseBagat.setText("جاري التحميل...");
                                    // btnbillpost is kept so that onDataResponse can enable it
                                    // again when the "billbalance" answer arrives.
                                    btnbillpost = (Button)  view;
                                    btnbillpost.setEnabled(false);
                                    HashMap<String, String> postData = new HashMap<>();
                                    postData.put("mobile" , mobile);
                                    postData.put("amount" , balance);
                                    String[] result = AppUtils.buildRequest("android/billBalance" ,"POST");
                                    ServerTask backgroundTask = new ServerTask(SadadActivity.this, postData, null, null, "billbalance");
                                    backgroundTask.listener = SadadActivity.this;
                                    backgroundTask.execute(result);
                                    return null;
                                }
                            });

                } else {
                    txtResponseBagat.setText("المبلغ غير صحيح");
                }


            } else {
                txtResponseBagat.setText("قم بكتابة رقم التلفون بشكل صحيح");
            }
        }
        else if(servicetype.contains("line") || servicetype.contains("adsl") ){
            String balance= editTextSum.getText().toString();
            String mobile= numberTel.getText().toString();
            String txtPost="";
            String numType="";
            if(balance.isEmpty()){
                AppUtils.showDialog(SadadActivity.this, "خطأ" , "من فضلك اكتب المبلغ !");
                return;
            }
            if(!AppUtils.isNumeric(balance)){
                AppUtils.showDialog(SadadActivity.this, "خطأ" , "المبلغ غير صحيح!");
                return;
            }
            if(mobile.isEmpty()){
                AppUtils.showDialog(SadadActivity.this, "خطأ" , "اكتب رقم الهاتف من فضلك!");
                return;
            }
            String anothername= AppUtils.getContactName(mobile,this);
            if(anothername.isEmpty() && !nameofsrv.isEmpty()){
                anothername=nameofsrv;
            }
            // numtype "5" is sent for adsl and "4" for line; adsl is tested first, as it is in
            // query().
            if(servicetype.contains("adsl")){
                txtPost="تسديد الانترنت الارضي ADSL";
                numType="5";
            }
            else if(servicetype.contains("line")){
                txtPost="تسديد الهاتف الثابت";
                numType="4";
            }
            // A final copy is needed because numType is reassigned above, and the anonymous
            // Callable can only capture effectively final variables.
            String postNumType = numType;
            AppUtils.showConfirmDialog(this,servicetype,txtPost,txtPost,balance,mobile + " | " +anothername,
                    new Callable<Void>() {
                        @Override
                        public Void call() {
                            txtResponseBagat.setText("جاري التنفيذ...");
                            sendPost("bill", postNumType);


                            return null;
                        }
                    });

        }//end if
        else if(servicetype.contains("saba")){
            String mobile= numberTel.getText().toString();
            String editbalance= editTextSum.getText().toString();
            String txtsrvc=txtsrvcname.getText().toString();

            if(editbalance.isEmpty()){
                AppUtils.showDialog(SadadActivity.this, "خطأ" , "من فضلك اكتب المبلغ !");
                return;
            }
            // saba accepts a number of 8 or 9 characters.
            if(mobile.length() != 9 && mobile.length()!=8) {
                AppUtils.showDialog(SadadActivity.this, txtsrvc, "رقم التلفون غير صحيح");
                return;
            }


                // The dialog shows the amount as units. The request goes to addEditOp as case
                // "addeditop", whose success clears the amount field.
                String txtshow = " وحدة ";
                AppUtils.showConfirmDialog(this,"sabagomla",txtsrvc,editbalance+txtshow,editbalance,mobile + " | " + contactname.getText().toString(),
                        new Callable<Void>() {
                            @Override
                            public Void call() {
                                txtResponseBagat.setText("جاري التنفيذ...");
                                btnSendRequest = (Button)  view;
                                btnSendRequest.setEnabled(false);
                                HashMap<String, String> paramBillTel = new HashMap<>();
                                paramBillTel.put("anothersum",editbalance);
                                paramBillTel.put("tel",mobile);
                                paramBillTel.put("metag",servicetype);
                                paramBillTel.put("secmetag",offertype);
                                String[] resultBilltel = AppUtils.buildRequest("android/addEditOp","POST");
                                ServerTask backgroundTaskBilltel = new ServerTask(SadadActivity.this, paramBillTel, null, null, "addeditop");
                                backgroundTaskBilltel.listener = SadadActivity.this;
                                backgroundTaskBilltel.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,resultBilltel);
                                return null;
                            }
                        });

        }//end saba
    }

    /**
     * Sends the payment as an SMS instead of a server request. After checking the number, amount
     * and choice, it builds a one-letter operation code from the number's prefix and the type, and
     * works out the price to show. On confirmation it sends
     * "#S@hash@seconds@number@amount@unit@code@solfa" through SmsSender. The hash is AppUtils.md5
     * over the seconds, the user's token and the number, so it changes every second. The method
     * returns false on every path.
     */
    public  boolean billSms(View v){
        String mobileTel = numberTel.getText().toString();

    if (!mobileTel.equals("")) {
            String bagprice = editTextSum.getText().toString();
            // A "rasid" payment needs a numeric amount other than "0". The saba wording asks for a
            // unit count instead of an amount.
            if(offertype.contains("rasid") && (bagprice.equals("") || bagprice.equals("0") || !AppUtils.isNumeric(bagprice))){
                if(this.servicetype.contains("saba")){
                    AppUtils.showDialog(this, "" ,"من فضلك اكتب عدد الوحدات ");
                }else{
                    AppUtils.showDialog(this, "" ,"من فضلك اكتب المبلغ ");
                }
                return false;
            }
        String offSelected = selecedOfferText.split("_")[0];
        // Only lengths 8 and 9 pass, so the one- and two-character substrings below never run past
        // the end.
        if(mobileTel.length() !=9 && mobileTel.length()!=8){
            AppUtils.showDialog(SadadActivity.this, "" ,"قم التلفون غير صحيح ");
            return false;
        }
        // A "fore" payment needs a chosen grid cell.
        if(offertype.contains("fore") && secondchoice.equals("")){
            AppUtils.showDialog(SadadActivity.this, "" ,"من فضلك اختر الفئة");
            return false;
        }

        // Seconds since the epoch; the same value goes into the hash and into the message.
        long MyUnixTime = System.currentTimeMillis();
        long seconds = TimeUnit.MILLISECONDS.toSeconds(MyUnixTime);
        String date1 = String.valueOf(seconds);
        HashMap<String, String> dt = AppUtils.getUserData(this);
        String mystr = date1+dt.get("token")+mobileTel;
        String md5 = AppUtils.md5(mystr);
        String sendTxt=mobileTel;
        String numberpreffix = sendTxt.substring(0, 2);

        // one-letter operation code sent in the SMS request
        String unitscore="";
        // An empty amount is sent as "0", which also makes the shown price below come from
        // secondchoice.
        if(bagprice.equals("")){
            bagprice="0";
        }
        String checkedSolfa="N";
        if(checkBoxSolfa.isChecked()){
            checkedSolfa="Y";
        }

        String unitNumber = selecedOfferText.split("_")[0];
        String numberFirst = sendTxt.substring(0, 1);


           // The code depends on prefix and type. "fore" gives Y, S, W or M for 77, 71, 70 and 73,
           // and "offer" gives T, C or O for 73, 71 and 77. "rasid" gives Y for 77, A or L for
           // numbers starting with "0" under adsl or line, and H for saba. Other combinations
           // leave it empty. For 77 "fore" the amount is forced to "0", and for 77 "rasid" the
           // unit is blank.
           if(numberpreffix.equals("77") && offertype.contains("fore")){
            unitscore="Y";
            bagprice="0";
         }
           else if(numberpreffix.equals("71") && offertype.contains("fore")){
            unitscore="S";
        }


            else if(numberpreffix.equals("70") && offertype.contains("fore")){
            unitscore="W";
        }
            else if(numberpreffix.equals("73") && offertype.contains("fore")){
            unitscore="M";
        }
           else if(numberpreffix.equals("73") && offertype.contains("offer")){
            unitscore="T";
        }

            else if(numberpreffix.equals("71") && offertype.contains("offer")){
                unitscore="C";
        }

           else if(numberpreffix.equals("77") && offertype.contains("offer")) {
                unitscore = "O";
                unitNumber = offSelected;
         }

            else if(numberpreffix.equals("77") && offertype.contains("rasid")) {
                unitscore = "Y";
                unitNumber = "";
         }
           else if(offertype.contains("rasid") && numberFirst.equals("0") && servicetype.contains("adsl")){
                unitscore = "A";
            }
            else if(offertype.contains("rasid") && numberFirst.equals("0") && servicetype.contains("line")){
                unitscore = "L";
            }

            else if(offertype.contains("rasid")  && servicetype.contains("saba") ){
            unitscore = "H";
        }

        String txtPrice=bagprice;

        // With no typed amount, the price shown is the last piece of secondchoice, split on "-"
        // for "fore" and on "/" otherwise. Example: "12_100-500YER" gives "500YER".
        if(txtPrice.equals("0"))
        {
            String sep="/";
            if(offertype.contains("fore")){
                sep="-";
                }
            String myoffr[] = secondchoice.split(sep);
            txtPrice = myoffr[myoffr.length - 1];
        }

        // A 77 offer shows the offer's baga_price from MyoffersList. When the box is ticked, a
        // note of the extra 120 is appended to that text.
        if(numberpreffix.equals("77") && offertype.contains("offer")){
            txtPrice=findDetails(MyoffersList,selecedOfferText,"baga_price");
            if(checkedSolfa.equals("Y")){
                txtPrice+=" + 120"+" مبلغ سلفة . ";
            }

        }
            String msg = "سيتم تسديد مبلغ: " +txtPrice +"  ريال من رصيدك! "+"للرقم "  + mobileTel+" هل توافق؟ ";
            if(unitscore.equals("H")){
                msg= "سيتم تحويل وحدات: "+txtPrice+"   للرقم "  + mobileTel+" هل توافق؟ ";
            }

            // typevalue is the dialog's detail line. For "fore" it is the name-price part of the
            // tag ("100-500YER" in the example above), for "rasid" a fixed word, and for "offer"
            // the offer label, or its baga_arname under yem.
            String typevalue="";
            String sep="-";
            if(offertype.contains("fore")){
                typevalue=secondchoice;
                if(offertype.contains("fore")){
                    typevalue=secondchoice.split("_")[1];
                    sep="-";
                }
                else if (servicetype.contains("saba")){
                    sep="/";
                }
            }
            else if(offertype.contains("rasid")){
                typevalue="رصيد";//balance
            }
            else if(offertype.contains("offer")){
                typevalue=secondchoice;
                //arabic name
                if(servicetype.contains("yem")){
                    typevalue=findDetails(MyoffersList,selecedOfferText,"baga_arname");
                }
            }
            // unitPrice is the last "-" piece of secondchoice and is shown for "fore". "rasid" and
            // yem offers show txtPrice instead, and a saba transfer ("H") shows the unit count as
            // the detail.
            String myoffr[] = secondchoice.split(sep);
            String unitPrice = myoffr[myoffr.length - 1];
            String txtsrvc=txtsrvcname.getText().toString();
            String txtshowunit = unitPrice;
            if(offertype.contains("rasid")){
                txtshowunit=txtPrice;
            }
            else if(offertype.contains("offer") && servicetype.contains("yem")){
                txtshowunit=txtPrice;
            }
            String txtdetails = typevalue;
            if(unitscore.equals("H")){
                txtdetails = txtPrice+"وحدة";
            }

        String anothername= AppUtils.getContactName(mobileTel,this);
        if(anothername.isEmpty() && !nameofsrv.isEmpty()){
            anothername=nameofsrv;
        }
            // Copied into final locals because bagaprice, unitNumber, unitscore and checkedSolfa
            // are reassigned above, and the Callable can only capture effectively final variables.
            String smsAmount = bagprice;
            String smsUnit = unitNumber;
            String smsCode = unitscore;
            String smsSolfa = checkedSolfa;
            AppUtils.showConfirmDialog(this, detectServiceType(servicetype), txtsrvc,txtdetails,txtshowunit,mobileTel + " | " + anothername,
                    new Callable<Void>() {
                        @Override
                        public Void call() {
                            String msg="#S@"+md5+"@"+date1+"@"+mobileTel+"@"+smsAmount+"@"+smsUnit+"@"+smsCode+"@"+smsSolfa;
                            SmsSender smsSender = new SmsSender();
                            Toast.makeText(SadadActivity.this, "جاري التنفيذ", Toast.LENGTH_SHORT).show();
                            smsSender.send(SadadActivity.this, msg);

                            return null;
                        }
                    });

    } else {
        AppUtils.showDialog(this, "" ,"من فضلك اكتب رقم الهاتف");
    }

    return false;
}

    /**
     * Handles a tap on a service button. Tapping the selected button deselects it and lets the
     * prefix choose again. Tapping another button selects it, sets byManual, and empties the
     * number if its prefix belongs to a different service; for example, "73..." is cleared when
     * yem is chosen. Clearing the field runs the number watcher, which, with byManual set, keeps
     * the choice and shows the service buttons.
     */
    public void btnfclick(View view) {
        TextView txt = (TextView) view;
        if(view.getTag().toString().contains("selected")){
            deselectService(txt);
            byManual=false;
        }
        else {
            selectService(txt);
            byManual=true;
            String fulltxt=numberTel.getText().toString();
            if(fulltxt.length() >= 2){
                String n2 = fulltxt.substring(0, 2);
                String n3 = fulltxt.substring(0, 1);
                if(n2.equals("77")&& !servicetype.contains("yem")){
                    numberTel.setText("");
                }
                else if(n2.equals("73")&& !servicetype.contains("mtn")){
                    numberTel.setText("");
                }
                else if(n2.equals("71")&& !servicetype.contains("saba")){
                    numberTel.setText("");

                }
                else if(n2.equals("70")&& !servicetype.contains("why")){
                    numberTel.setText("");

                }
                else if(n3.equals("0")&& !servicetype.contains("adsl") && !servicetype.contains("line")){
                    numberTel.setText("");

                }



            }
        }
    }

    /**
     * Handles a tap on a type button ("fore", "rasid", "offer"). All panels are hidden first, and
     * a second tap on the selected button deselects it and clears offertype. Otherwise the type
     * decides what loads. "fore" fetches units and shows the bill button, and "rasid" shows only
     * the amount panel, with adsl fetching its units first. "offer" loads the service's offers and
     * shows the bill button for every service except yem.
     */
    public  void btnfclick1(View view) {
            hideAllPanels();
            String offertag = view.getTag().toString();
            // Holds the raw tag only briefly; deselectItem or selectUnitItem below replace it with
            // "" or the part before "_".
            offertype=offertag;
            TextView txt = (TextView) view;
            if(offertag.contains("selected")){
              deselectItem(txt,"lintype");
                }
           else {
                    selectUnitItem(txt);
                if(offertag.contains("fore")){
                fetchMobileUnits();
                btnbill.setVisibility(View.VISIBLE);
                }
                else if(offertag.contains("rasid")){

                    if(servicetype.contains("adsl")){
                        fetchMobileUnits();
                        btnbill.setVisibility(View.VISIBLE);
                    }
                    showBalanceOnly();

               }
               else if(offertag.contains("offer")){
                   showServiceOptions();
                   if(!servicetype.contains("yem")) {
                       btnbill.setVisibility(View.VISIBLE);
                   }
            }
            btnSendDetails.setVisibility(View.VISIBLE);
               }//end else
        hidekeyboard(view);

}

    /**
     * Resets the input area before a new choice by hiding the offer, amount and bill panels and
     * clearing the tax text.
     */
    public void hideAllPanels(){
        layoutYemen.setVisibility(View.GONE);
        btnbill.setVisibility(View.GONE);
        layoutYemen.setVisibility(View.GONE);
        layoutOfferCheckBox.setVisibility(View.GONE);
        infopercent.setVisibility(View.GONE);
        infopercent.setText("");
        spinnerAvailableOffers.setVisibility(View.GONE);
        linoffers.setVisibility(View.GONE);
        btnSendDetails.setVisibility(View.GONE);

    }

    /**
     * Selects one type button and unselects the others in linMultiChoices. It also clears any unit
     * or offer chosen under the previous type.
     */
    public  void selectUnitItem(TextView txt){
        deselectLinearItems(linMultiChoices);
        txt.setTextColor(ContextCompat.getColor(this, R.color.white));
        txt.setBackgroundColor(Color.parseColor(currentColor));
        String tag = txt.getTag().toString();
        txt.setTag(tag + "_selected");
        String[] chId = tag.split("_");
        offertype = chId[0];
        selecedOfferText = "";
        secondchoice = "";

    }

    /**
     * Posts the typed amount and number to the "post" endpoint, together with an action ("bill" or
     * "query" in this class) and a numtype. The answer is handled as case "post".
     */
    public  void sendPost(String action,String numType){
        String balance = editTextSum.getText().toString();
        String mobile = numberTel.getText().toString();
        HashMap<String, String> postData = new HashMap<>();
        postData.put("action" , action);
        postData.put("mobile" , mobile);
        postData.put("amount" , balance);
        postData.put("numtype" , numType);
        String[] result = AppUtils.buildRequest("android/post","POST");
        ServerTask backgroundTask = new ServerTask(SadadActivity.this, postData, null, null, "post");
        backgroundTask.listener = this;
        backgroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,result);
    }

    /**
     * Same as showMobileUnits but for "why" units. Labels are "why_unit-why_priceYER", why_price1
     * is used when servicecode is "70", and lists are saved to TABLE_WHY_UNITS.
     */
    public void showWhyUnits(ArrayList<HashMap<String, String>> array) {
        if(array.size() > 0) {
            if(responseParams != null) {
                if(responseParams[0].equals("0")) {
                    db.saveList(db.TABLE_WHY_UNITS, array);
                    db.close();
                }
            }
        }
        linUnits.removeAllViews();
        for (HashMap<String, String> item : array) {
            String unitId = item.get("why_id");
            String price = item.get("why_unit");
            String unit = item.get("why_price")+"YER";
            if(servicecode.equals("70")){
                unit=item.get("why_price1")+"YER";
            }
            String mixed = price+"-"+unit;
            TextView txtUnit = createOfferItem(mixed,unitId);
            linUnits.addView(txtUnit);
        }


    }

    /**
     * Asks the server whether the number allows the extra 120. The "checksolfa" answer ticks the
     * box and raises the price when "solfa" is "2", and the button stays disabled until that
     * answer arrives.
     */
    public void checkSolfa(View view) {
        String mobile = numberTel.getText().toString();
        if(!mobile.equals("") && AppUtils.isNumeric(mobile) && mobile.length() == 9){
            txtResponseBagat.setText("جاري التحميل...");
            btncheckSolfa = (Button)  view;
            btncheckSolfa.setEnabled(false);

            HashMap<String, String> postData = new HashMap<>();
            postData.put("mobile" , mobile);
            String[] result = AppUtils.buildRequest("android/checkSolfa","POST");
            ServerTask backgroundTask = new ServerTask(SadadActivity.this, postData, null, null, "checksolfa");
            backgroundTask.listener = this;
            backgroundTask.execute(result);

        }
        else{
            txtResponseBagat.setText("قم بكتابة رقم التلفون بشكل صحيح");
        }
    }

    /**
     * Recomputes the price when the box is toggled: the chosen offer's baga_price, plus 120 when
     * ticked. With no offer chosen, findDetails gives "0", so the amount becomes 0.0 or 120.0.
     */
    public void clickSolfa(View view){
        offerpricevalue=Double.parseDouble(findDetails(MyoffersList,selecedOfferText,"baga_price"));
        if(checkBoxSolfa.isChecked()){
            offerpricevalue+=120;
        }
        txtyemprice.setText("سيتم تسديد الرقم بملغ:"+offerpricevalue +". يمكنك تعديل المبلغ!");
        editTextSum.setText(String.valueOf(offerpricevalue));
    }

    /**
     * Shows the offer input for the current service. yem loads its offers into the spinner and
     * shows the price and tax panels. mtn loads radio offers into linoffers, and saba loads offers
     * into the spinner. Any other service only shows the emptied grid.
     */
    public  void showServiceOptions(){
        hideAllPanels();
        linUnits.removeAllViews();
        if(servicetype.contains("yem")){
            loadYemenOffers();
            layoutYemen.setVisibility(View.VISIBLE);
            layoutOfferCheckBox.setVisibility(View.VISIBLE);
            spinnerAvailableOffers.setVisibility(View.VISIBLE);
            infopercent.setVisibility(View.VISIBLE);

        }
        else if(servicetype.contains("mtn")){
            fetchMtnOffers();
            linoffers.setVisibility(View.VISIBLE);
        }
        else if(servicetype.contains("saba")){
            fetchSabaOffers();
        }
        scrollunits.setVisibility(View.VISIBLE);

    }

    /**
     * Makes a service button the only selected one. clearFilterSelections runs first and resets
     * servicetype. applyServiceType runs before the button is coloured, so the button takes the
     * new service's colour. servicetype is set to the tag before "_selected" is appended, and
     * configureInputForService then shows the matching type buttons.
     */
    public  void selectService(TextView txt){
        clearFilterSelections();
        hideAllPanels();
        editTextSum.setText("");
        String tag = txt.getTag().toString();
        applyServiceType(tag);
        txt.setTextColor(ContextCompat.getColor(this, R.color.white));
        txt.setBackgroundColor(Color.parseColor(currentColor));
        servicetype= txt.getTag().toString();
        txt.setTag(tag + "_selected");
        linMultiChoices.setVisibility(View.VISIBLE);
        configureInputForService();

    }

    /**
     * Selects and centres the service button whose tag, up to "_", equals the given key; with no
     * match nothing is selected. For line and adsl, the title text is then replaced.
     */
    public void selectFilterByType(String tag){
        hideAllPanels();
        for(int i= 0; i< fmainbtns.getChildCount();i++){
            View v = fmainbtns.getChildAt(i);
            if(v instanceof TextView){
                String VTAG = v.getTag().toString();
                String vtag[] = VTAG.split("_");
                if(vtag[0].equals(tag)){
                    TextView tmp= (TextView) v;
                    centerViewInScrollView(scrollbtns,v);
                    selectService(tmp);

                }
            }
        }
        if(tag.equals("line")){
            txtsrvcname.setText("الهاتف الثابت");
        }
        else if(tag.equals("adsl")){
            txtsrvcname.setText("والانترنت الارضي");
        }

    }

    /**
     * Same as showMobileUnits but for saba units, labelled "saba_unit-saba_priceYER" and saved to
     * TABLE_SABA_UNITS.
     */
    public void showSabaUnits(ArrayList<HashMap<String, String>> array) {
        if(array.size() > 0) {
            if(responseParams != null) {
                if(responseParams[0].equals("0")) {
                    db.saveList(db.TABLE_SABA_UNITS, array);
                    db.close();
                }
            }
        }
        linUnits.removeAllViews();
        for (HashMap<String, String> item : array) {
            String unitId = item.get("saba_id");
            String name = item.get("saba_unit");
            String price = item.get("saba_price")+"YER";
            if(servicecode.equals("71")){
                price=item.get("saba_price")+"YER";
            }
            String mixed=name+"-"+price;
            TextView txtUnit = createOfferItem(mixed,unitId);
            linUnits.addView(txtUnit);
        }
    }

    /**
     * Starts the unit fetch for the current service; a line service has no fetch here. In every
     * case the grid is shown and the price and tax panels are hidden.
     */
    public void fetchMobileUnits() {
        if(servicetype.contains("yem") ){
            fetchYemenUnits();
        }
        else if(servicetype.contains("mtn") ){
            fetchMtnUnits();
        }
        else if(servicetype.contains("why")){
            fetchWhyUnits();
        }
        else if(servicetype.contains("saba")){
            fetchSabaUnits();
        }
        else if(servicetype.contains("adsl")){
            fetchAdslUnits();
        }


        scrollunits.setVisibility(View.VISIBLE);
        layoutOfferCheckBox.setVisibility(View.GONE);
        infopercent.setVisibility(View.GONE);
    }

    /**
     * Unselects a service button and resets everything under it: servicetype, the type buttons and
     * the unit grid.
     */
    public  void deselectService(TextView txt){
        txt.setTextColor(ContextCompat.getColor(this, R.color.black));
        txt.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        txt.setTag(txt.getTag().toString().replace("_selected",""));
        servicetype="";
        linMultiChoices.setVisibility(View.GONE);
        deselectLinearItems(linMultiChoices);
        scrollunits.setVisibility(View.GONE);
        linUnits.removeAllViews();

    }

    /**
     * Sends the number as "baseUrl" in a GET to android/test. The answer's "Name" is handled as
     * case "getnametel".
     */
    public void lookupContactName(String lineTel) {
        HashMap<String, String> paramGetService = new HashMap<>();
        paramGetService.put("baseUrl", "" + lineTel);
        String[] result = AppUtils.buildRequest("android/test","GET");
        ServerTask backgroundTask = new ServerTask(SadadActivity.this,paramGetService, null, null, "getnametel");
        backgroundTask.listener = this;
        backgroundTask.execute(result);
    }

    /**
     * Same as showMobileUnits but for mtn units, labelled "mtn_unit-mtn_priceYER". mtn_price1 is
     * used when servicecode is "73", and lists are saved to TABLE_MTN_UNITS.
     */
    public void showMtnUnits(ArrayList<HashMap<String, String>> array) {
        if(array.size() > 0) {
            if(responseParams != null && responseParams[0].equals("0")) {
                    db.saveList(db.TABLE_MTN_UNITS, array);
                    db.close();
                }
            }
        linUnits.removeAllViews();
        for (HashMap<String, String> item : array) {
            String unitId = item.get("mtn_id");
            String name = item.get("mtn_unit");
            String price = item.get("mtn_price")+"YER";
            if(servicecode.equals("73")){
                price=item.get("mtn_price1")+"YER";
            }

            String mixed=name+"-"+price;
            TextView txtUnit = createOfferItem(mixed,unitId);
            linUnits.addView(txtUnit);
        }

    }

    /**
     * A "rasid" payment needs only an amount, so the grid is emptied and hidden and the amount
     * panel and tax text are shown.
     */
    public void showBalanceOnly(){
            linUnits.removeAllViews();
            scrollunits.setVisibility(View.GONE);
            layoutOfferCheckBox.setVisibility(View.VISIBLE);
            infopercent.setVisibility(View.VISIBLE);

    }

    /**
     * Fills the offer spinner and keeps the list in MyoffersList for later lookups. The spinner's
     * first entry is a prompt, so position n maps to list index n - 1. Choosing entry 3 takes
     * MyoffersList index 2, stores its id, and writes its price, plus 120 when the box is ticked,
     * into the amount field. Position 0 changes nothing. A non-empty server list is saved to
     * TABLE_MOBILE_OFFERS.
     */
    public void showBagaOffers(ArrayList<HashMap<String, String>> array) {
        MyoffersList=array;
        if(array.size() > 0) {
            if(responseParams != null) {
                if(responseParams[0].equals("0")) {
                    db.saveList(db.TABLE_MOBILE_OFFERS, array);
                    db.close();
                }
            }
        }
        linUnits.removeAllViews();

        ArrayList<String> mylistoffers = new ArrayList<String>();
        mylistoffers.add("اختر الباقة");
        for (HashMap<String, String> item : array) {
            String unitId = item.get("id");

            String price = item.get("baga_arname");

            String unit = item.get("baga_price")+"YER";
            mylistoffers.add(price+"/ "+unit);

        }

        ArrayAdapter<String> a1 = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, mylistoffers);
        spinnerAvailableOffers.setAdapter(a1);
        spinnerAvailableOffers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if(position>0){
                    selecedOfferText=MyoffersList.get(position-1).get("id");
                    offerpricevalue= Double.parseDouble(MyoffersList.get(position-1).get("baga_price"));
                    if(checkBoxSolfa.isChecked()){
                        offerpricevalue+=120;
                    }
                    editTextSum.setText(String.valueOf(offerpricevalue));
                    txtyemprice.setText("سيتم تسديد الرقم بملغ:"+offerpricevalue +". يمكنك تعديل المبلغ!");
                }


            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });



    }

    /**
     * Lists the number's current offers from a "querybalance" answer. Each offer gets a bordered
     * card with its name, its start and end times formatted by formatDateString, and two buttons.
     * The cancel button sends "Remove" and the renew button sends "Renew" with the card's offerId
     * through sendBagaValues; both record that key in flagupdate and the card in btnupdate.
     */
    public void showSubscribedOffers(ArrayList<HashMap<String, String>> array) {
        queryBagat.removeAllViews();
        LinearLayout.LayoutParams param =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT);
        param2.weight = 50f;
        for(HashMap<String, String> item : array) {
            final String offerId = item.get("offerId");
            String offerName = item.get("offerName");
            String startDate = item.get("offerStartDate");
            startDate=formatDateString(startDate);
            String endDate = item.get("offerEndDate");
            endDate =formatDateString(endDate);
            final LinearLayout mylay = new LinearLayout(this);
            mylay.setOrientation(LinearLayout.VERTICAL);
            final TextView txt=new TextView(this);
            Button btnremove=new Button(this);
            Button btnRenew=new Button(this);
            LinearLayout linmybtns=new LinearLayout(this);
            linmybtns.setOrientation(LinearLayout.HORIZONTAL);
            linmybtns.setLayoutParams(param);
            btnremove.setLayoutParams(param2);
            btnRenew.setLayoutParams(param2);
            btnremove.setTextColor(Color.parseColor("#e20b4a"));
            btnRenew.setTextColor(Color.parseColor("#1b5e72"));

            txt.setText(offerName+"\n"+"/ تاريخ الاشتراك:"+startDate+"\n"+"/ تاريخ الانتهاء: "+endDate);
            btnremove.setTag(offerId);
            btnremove.setText("الغاء");
            btnRenew.setText("تجديد");
            linmybtns.addView(btnremove);
            linmybtns.addView(btnRenew);
            mylay.addView(txt);
            mylay.addView(linmybtns);
            mylay.setBackgroundResource(R.drawable.bordershape);
            btnremove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String bagakey=null;
                    if(offerId!=null){
                        bagakey=offerId;
                    }
                    if(bagakey!=null){
                        sendBagaValues("Remove",bagakey,null);
                        flagupdate=bagakey;
                        btnupdate=mylay;
                    }else{
                        txtResponseBagat.setText("خطاء");
                    }
                }
            });

            btnRenew.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String bagakey=null;
                    if(offerId!=null){
                        bagakey=offerId;
                    }
                    if(bagakey!=null){
                        sendBagaValues("Renew",bagakey,null);
                        flagupdate=bagakey;
                        btnupdate=mylay;

                    }else{
                        txtResponseBagat.setText("خطاء");
                    }

                }
            });
            queryBagat.addView(mylay);
        }
        txtResponseBagat.setText("");
    }

    /**
     * Requests the yem units, answered as case "getmobile". It sends the current isserver and then
     * resets it to "0", like every fetch below. Only this method and fetchWhyUnits send both the
     * user's client_id and AppUtils.apiKey.
     */
    public void fetchYemenUnits() {
        HashMap<String, String> postData = new HashMap<>();
        postData.put("isserver",isserver);
        isserver="0";
        txtResponseBagat.setText("جاري التحميل...");
        postData.put("client_id", AppUtils.getUserData(this).get("client_id"));
        postData.put("key", AppUtils.apiKey);
        String[] result = AppUtils.buildRequest( "android/getMobileUnits","POST");
        ServerTask backgroundTask = new ServerTask(SadadActivity.this,postData, null, null, "getmobile");
        backgroundTask.listener = this;
        backgroundTask.execute(result);
    }

    /**
     * Requests the saba units, answered as case "getsaba".
     */
    public void fetchSabaUnits() {
        HashMap<String, String> postData = new HashMap<>();
        postData.put("isserver",isserver);
        isserver="0";
        String[] result = AppUtils.buildRequest( "android/getSabaUnits","POST");
        ServerTask backgroundTask = new ServerTask(SadadActivity.this,postData, null, null, "getsaba");
        backgroundTask.listener = this;
        backgroundTask.execute(result);
    }

    /**
     * Requests the mtn offers, answered as case "getmtnoffers" and shown as radio buttons.
     */
    public void fetchMtnOffers() {
        HashMap<String, String> postData = new HashMap<>();
        postData.put("isserver",isserver);
        isserver="0";
        String[] result = AppUtils.buildRequest( "android/getMtnOffers","POST");
        ServerTask backgroundTask = new ServerTask(SadadActivity.this,postData, null, null, "getmtnoffers");
        backgroundTask.listener = this;
        backgroundTask.execute(result);
    }

    /**
     * Requests the mtn units, answered as case "getmtn".
     */
    public void fetchMtnUnits() {
        HashMap<String, String> postData = new HashMap<>();
        postData.put("isserver",isserver);
        isserver="0";
        txtResponseBagat.setText("جاري التحميل...");
        String[] result = AppUtils.buildRequest( "android/getMtnUnits","POST");
        ServerTask backgroundTask = new ServerTask(SadadActivity.this,postData, null, null, "getmtn");
        backgroundTask.listener = this;
        backgroundTask.execute(result);
    }

    /**
     * Requests the fixed-line units, answered as case "getadslwliner" and shown with
     * createUnitItem.
     */
    public void fetchAdslUnits() {
        HashMap<String, String> postData = new HashMap<>();
        postData.put("isserver",isserver);
        isserver="0";
        String[] result = AppUtils.buildRequest( "android/getAdslwLiner" ,"POST");
        ServerTask backgroundTask = new ServerTask(SadadActivity.this,postData, null, null, "getadslwliner");
        backgroundTask.listener = this;
        backgroundTask.execute(result);
    }

    /**
     * Requests the "why" units, answered as case "getwhy".
     */
    public void fetchWhyUnits() {
        HashMap<String, String> postData = new HashMap<>();
        postData.put("isserver",isserver);
        isserver="0";
        txtResponseBagat.setText("جاري التحميل...");
        postData.put("client_id", AppUtils.getUserData(SadadActivity.this).get("client_id"));
        postData.put("key", AppUtils.apiKey);
        String[] result = AppUtils.buildRequest( "android/getWhyUnits" ,"POST");
        ServerTask backgroundTask = new ServerTask(SadadActivity.this,postData, null, null, "getwhy");
        backgroundTask.listener = this;
        backgroundTask.execute(result);
    }

    /**
     * Requests the saba offers with the user's client_id, answered as case "getsabaoffers".
     */
    public void fetchSabaOffers() {
        HashMap<String, String> postData = new HashMap<>();
        postData.put("client_id", AppUtils.getUserData(SadadActivity.this).get("client_id"));
        postData.put("isserver",isserver);
        isserver="0";
        txtResponseBagat.setText("جاري التحميل...");
        String[] result = AppUtils.buildRequest( "android/getSabaOffers","POST");
        ServerTask backgroundTask = new ServerTask(SadadActivity.this,postData, null, null, "getsabaoffers");
        backgroundTask.listener = this;
        backgroundTask.execute(result);
    }

    /**
     * Requests the yem offers, answered as case "getmobileoffers" and shown in the spinner by
     * showBagaOffers.
     */
    private void loadYemenOffers() {
        HashMap<String, String> postData = new HashMap<>();
        postData.put("isserver",isserver);
        isserver="0";
        txtResponseBagat.setText("جاري التنفيذ");
        String[] result = AppUtils.buildRequest( "android/getMobileOffers","POST");
        ServerTask backgroundTask = new ServerTask(SadadActivity.this,postData, null, null, "getmobileoffers");
        backgroundTask.listener = this;
        backgroundTask.execute(result);
    }

    // turns yyyyMMddHHmmss into yyyy-MM-dd HH:mm:ss
    public String formatDateString(String srcDate){
        String tmpdat="";
        // Separators are inserted after positions 3, 5, 7, 9 and 11, whatever the input length.
        // Example: "abcdefghijklmn" gives "abcd-ef-gh ij:kl:mn", while a 6-character text gives
        // "abcd-ef-". An empty text stays empty.
        if(!srcDate.equals("")){
            char[] tmpchar = srcDate.toCharArray();
            for(int i=0;i<tmpchar.length;i++){
                String ch = String.valueOf(tmpchar[i]);
                if(i==3){ ch+="-";  }
                if(i==5){ ch+="-";  }
                if(i==7){ ch+=" ";  }
                if(i==9){ ch+=":";  }
                if(i==11){ ch+=":";  }
                tmpdat+=ch;
            }
        }

        return  tmpdat;
    }

    /**
     * Unselects every service button through deselectService, which also hides the type buttons
     * and empties the grid.
     */
    public  void clearFilterSelections(){
        for(int i= 0; i< fmainbtns.getChildCount();i++){
            View v = fmainbtns.getChildAt(i);
            if(v instanceof TextView){
                TextView tmp= (TextView) v;
                deselectService(tmp);
            }
        }
        servicetype="";

    }

    /**
     * Works like showBagaOffers for saba offers, saved under the key "getsabaoffers". A chosen
     * entry sets selecedOfferText to its id and secondchoice to "offer_name/offer_price".
     * sendRequest later splits that on "/" to show the price; for example, "X/300" shows 300.
     */
    public void showSabaOffers(ArrayList<HashMap<String, String>> array) {
        MyoffersList=array;
        if(array.size() > 0) {
            if(responseParams != null && responseParams[0].equals("0")) {
                db.saveList("getsabaoffers", array);
                db.close();
            }
        }

        linUnits.removeAllViews();
        ArrayList<String> mylistoffers = new ArrayList<String>();
        mylistoffers.add("اختر الباقة");
        for (HashMap<String, String> item : array) {
            String offerid = item.get("id");
            String offername = item.get("offer_name");
            String price = item.get("offer_price")+"YER";
            mylistoffers.add(offername+"/ "+price);

        }

        ArrayAdapter<String> a1 = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, mylistoffers);
        spinnerAvailableOffers.setAdapter(a1);
        spinnerAvailableOffers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if(position>0){
                    selecedOfferText=MyoffersList.get(position-1).get("id");
                    secondchoice= MyoffersList.get(position -1).get("offer_name")+"/" + MyoffersList.get(position -1).get("offer_price");
                }


            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        spinnerAvailableOffers.setVisibility(View.VISIBLE);




    }

    /**
     * Pays a chosen unit or offer through addEditOp. The number must have 8 or 9 characters, and
     * selecedOfferText must be an integer, so a grid cell, spinner entry or radio button must be
     * chosen first. The dialog shows the detail and price cut from secondchoice. On confirmation
     * the button is disabled and unit_id, tel, metag and secmetag are posted as case "addeditop".
     */
    public void sendRequest(View view) {
        String mobileTel = numberTel.getText().toString();
        String offSelected = selecedOfferText.split("_")[0];
        String txtsrvc= txtsrvcname.getText().toString();
        if(mobileTel.length() !=9 && mobileTel.length()!=8){
            AppUtils.showDialog(SadadActivity.this, txtsrvc ,"رقم التلفون غير صحيح");
            return;
        }
        if(selecedOfferText.equals("") ||  offSelected.equals("") ){
            AppUtils.showDialog(SadadActivity.this, txtsrvc ,"من فضلك اختر الفئة");
            return;
        }
        if(!AppUtils.isInteger(selecedOfferText) || !AppUtils.isInteger(offSelected)){
            AppUtils.showDialog(this, txtsrvc ,"رقم الفئة غير صحيح!");
            return;
        }





        String txtPrice;
        String sep="-";
        txtPrice = secondchoice;
        // For "fore", secondchoice is a grid tag: "12_100-500YER" gives the detail "100-500YER"
        // and, split on "-", the price "500YER". saba offers are split on "/" instead. Everything
        // else keeps the "-" split, which fits radio labels such as "name-priceYER".
        if(offertype.contains("fore")){
            sep="-";
            txtPrice =secondchoice.split("_")[1];
        }
        else if(servicetype.contains("saba")){
            sep="/";
        }
        String anothername= AppUtils.getContactName(mobileTel,this);
        if(anothername.isEmpty() && !nameofsrv.isEmpty()){
            anothername=nameofsrv;
        }
        String myoffr[] = secondchoice.split(sep);
        String txtshowunit = myoffr[myoffr.length - 1];
        AppUtils.showConfirmDialog(this, detectServiceType(servicetype), txtsrvc,txtPrice,txtshowunit,mobileTel + " | " + anothername,
                new Callable<Void>() {
                    @Override
                    public Void call() {
                        txtResponseBagat.setText("جاري التنفيذ...");
                        btnSendRequest = (Button)  view;
                        btnSendRequest.setEnabled(false);

                        HashMap<String, String> paramBillTel = new HashMap<>();
                        paramBillTel.put("unit_id",offSelected);
                        paramBillTel.put("tel",mobileTel);
                        paramBillTel.put("metag",servicetype);
                        paramBillTel.put("secmetag",offertype);
                        String[] resultBilltel = AppUtils.buildRequest("android/addEditOp", "POST");
                        ServerTask backgroundTaskBilltel = new ServerTask(SadadActivity.this, paramBillTel, null, null, "addeditop");
                        backgroundTaskBilltel.listener = SadadActivity.this;
                        backgroundTaskBilltel.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,resultBilltel);



                        return null;
                    }
                });

    }

    /**
     * Pays the yem offer chosen in the spinner with the typed amount. The number must be 9 digits
     * and the offer must have a baga_key; with nothing chosen, findDetails gives "0" and the user
     * is asked to choose. On confirmation the button is disabled and mobile, amount and offer_key
     * are posted as case "paidoffer".
     */
    public void paidOffer(View view) {
        String balance = editTextSum.getText().toString();
        String mobile = numberTel.getText().toString();
        String bagakey= findDetails(MyoffersList,selecedOfferText,"baga_key");



        if(!mobile.equals("") && AppUtils.isNumeric( mobile) && mobile.length()==9){
            if(!bagakey.equals("0") && !bagakey.equals("")){

                String txtsrvc=findDetails(MyoffersList,selecedOfferText,"baga_arname");
                String anothername= AppUtils.getContactName(mobile,this);
                if(anothername.isEmpty() && !nameofsrv.isEmpty()){
                    anothername=nameofsrv;
                }
                String msg = "سيتم تسديد الرقم:" + mobile + ". " + "بمبلغ: " + balance + "\n" + anothername+ "\n"+"هل توافق؟";
                AppUtils.showConfirmDialog(this, "yem", "باقات يمن موبايل", txtsrvc, balance, mobile + " | " + anothername,
                        new Callable<Void>() {
                            @Override
                            public Void call() {

                                btnPaidOffer = (Button)  view;
                                btnPaidOffer.setEnabled(false);

                                    txtResponseBagat.setText("جاري التنفيذ...");
                                    HashMap<String, String> postData = new HashMap<>();
                                    postData.put("mobile" , mobile);
                                    postData.put("amount" , balance);
                                    postData.put("offer_key" , bagakey);
                                    String[] result = AppUtils.buildRequest( "android/paidOffer" ,"POST");
                                    ServerTask backgroundTask = new ServerTask(SadadActivity.this, postData, null, null, "paidoffer");
                                    backgroundTask.listener = SadadActivity.this;
                                    backgroundTask.execute(result);


                                return null;
                            }
                        });
            }else {
                txtResponseBagat.setText("من فضلك اختر الباقة المطلوبة");
            }

        }
        else{
            txtResponseBagat.setText("قم بكتابة رقم التلفون بشكل صحيح");
        }
    }

    /**
     * Queries the number for the current service. yem goes through queryYemenBalance with the
     * offer panels shown, while line and adsl go through sendPost("query") with numtype 5 or 4.
     * Other services do nothing.
     */
    public  void query(View view) {
        hidekeyboard(view);
        if(servicetype.contains("yem")){
            queryYemenBalance();
            layoutYemen.setVisibility(View.VISIBLE);
            layoutOfferCheckBox.setVisibility(View.VISIBLE);
            spinnerAvailableOffers.setVisibility(View.VISIBLE);
        }
        else if(servicetype.contains("line") || servicetype.contains("adsl")){
        String mobile= numberTel.getText().toString();
        if(mobile.isEmpty()){
            AppUtils.showDialog(SadadActivity.this, "خطأ" , "اكتب رقم الهاتف من فضلك!");
        }
        else {
            String paidType = "";
            if(servicetype.contains("adsl")){
                paidType = "5";
            }
            else if(servicetype.contains("line")){
                paidType = "4";
            }
            btnmobilequery=(Button) view;
            btnmobilequery.setEnabled(false);
            txtResponseBagat.setText("جاري التنفيذ...");
            sendPost("query", paidType);
        }
        hidekeyboard(view);
     }
    }

    /**
     * Always sends isserver "1" and resets the shared field to "0". The 9-digit check matches the
     * other yem actions, and the answer is case "querybalance".
     */
    private  void queryYemenBalance() {
        String mobile = numberTel.getText().toString();
        if(!mobile.equals("") && AppUtils.isNumeric(mobile) && mobile.length() == 9){
            HashMap<String, String> postData = new HashMap<>();
            postData.put("isserver","1");
            postData.put("mobile",mobile);


            isserver="0";


            txtResponseBagat.setText("جاري التنفيذ");
            String[] result = AppUtils.buildRequest( "android/queryBalance" ,"POST");
            ServerTask backgroundTask = new ServerTask(SadadActivity.this,postData , null, null, "querybalance");
            backgroundTask.listener = this;
            backgroundTask.execute(result);
        }
        else{
              AppUtils.showDialog(SadadActivity.this, "" ,"قم بكتابة رقم التلفون بشكل صحيح");
        }
    }

    /**
     * Reloads, from the server, the list behind the current service and type. isserver is set to
     * "1" here, and the fetch that follows sends it and sets it back to "0". A combination with no
     * list, such as yem with "rasid", leaves isserver at "1" for the next fetch.
     */
    public void refreshMyData() {
        isserver="1";
        if(servicetype.contains("yem") && offertype.contains("fore")){
            fetchYemenUnits();
        }
        else if(servicetype.contains("saba") && offertype.contains("fore")){
            fetchSabaUnits();
        }
        //mtn
        if(servicetype.contains("mtn") && offertype.contains("fore")){
            fetchMtnUnits();
        }
        if(servicetype.contains("why") && offertype.contains("fore")){
            fetchWhyUnits();
        }

        if(servicetype.contains("saba") && offertype.contains("offer")){
            fetchSabaOffers();
        }
        if(servicetype.contains("mtn") && offertype.contains("offer")){
            fetchMtnOffers();
        }
        if(servicetype.contains("yem") && offertype.contains("offer")){
            loadYemenOffers();
        }
        if(servicetype.contains("adsl") && offertype.contains("rasid")){
            fetchAdslUnits();
        }

    }

    /**
     * Opens the phone contact picker when AppUtils grants contacts access. Request code 100 is the
     * one onActivityResult handles.
     */
    public  void selectContactNumber(View view) {
        if (AppUtils.checkContactsPermission(this)) {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            startActivityForResult(intent, 100);
        }

    }

    /**
     * Builds a RadioGroup of mtn offers inside linoffers. Entries with parent_id "0" become plain
     * category titles, and the rest become radio buttons labelled "offer_name-offer_priceYER". A
     * non-empty server list is saved to TABLE_MTN_OFFERS.
     */
    public void showOfferRadios(ArrayList<HashMap<String, String>> array) {
        if(array.size() > 0) {
            if(responseParams != null) {
                if(responseParams[0].equals("0")) {
                    db.saveList(db.TABLE_MTN_OFFERS, array);
                    db.close();
                }
            }
        }
       linUnits.removeAllViews();
       linoffers.removeAllViews();
       final RadioGroup rg = new RadioGroup(SadadActivity.this);
        rg.setPadding(10, 10, 10, 10);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param.setMargins(10, 10, 10, 10);
        rg.setLayoutParams(param);
        for (HashMap<String, String> item : array) {
            String offerId = item.get("id");
            String offerName = item.get("offer_name");
            String parentId = item.get("parent_id");
            String offerPrice = item.get("offer_price")+"YER";
            String value=offerName+"-"+offerPrice;
            final RadioButton radioButton = new RadioButton(SadadActivity.this);
            radioButton.setTag(offerId);
            radioButton.setText(value);
            // The offer id doubles as the view id, so the checked id can be turned back into its
            // button with findViewById. Each offer id must therefore parse as an integer.
            radioButton.setId(Integer.parseInt(offerId));
            radioButton.setTextSize(16);
            radioButton.setPadding(5, 10, 5, 10);
            radioButton.setBackgroundResource(R.color.black_overlay1);
            radioButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // entries with parent_id 0 are category titles
            if(parentId.equals("0")){
                TextView catsTitle = new TextView(SadadActivity.this);
                catsTitle.setText(offerName);
                catsTitle.setBackgroundResource(R.color.backs4);
                catsTitle.setTextColor(getResources().getColor(R.color.black));
                catsTitle.setPadding(5, 10, 5, 10);
                catsTitle.setTextSize(18);
                catsTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                rg.addView(catsTitle);
            }
            else{
                rg.addView(radioButton);
            }

        }

        linoffers.addView(rg);

        // A checked button sets selecedOfferText to its id and secondchoice to its label.
        // sendRequest splits that label on "-" to get the shown price.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton r = findViewById(checkedId);
                String tag= r.getTag().toString();
                selecedOfferText =tag;
                String txt =r.getText().toString();
                secondchoice=txt;

            }
        });

    }

    public void hidekeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Value of the "servtype" extra, set in bindViews.
     */
    private  String servicecode="";
    /**
     * Card of the subscribed offer that was last removed or renewed.
     */
    private LinearLayout btnupdate;
    /**
     * Handles the contact picked through selectContactNumber. It reads the contact's number,
     * strips dashes, brackets, spaces and a "+967" or "00967" prefix, and puts the result in the
     * number field, which runs the number watcher. Example: "00967 123-456" becomes "123456".
     */
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        switch (reqCode) {
            case 100:
                if (resultCode == RESULT_OK) {
                    Uri contactData = data.getData();
                    Cursor c = managedQuery(contactData, null, null, null, null);
                    c.moveToFirst();
                    String number = c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    number = number.replace("-", "").replace(")", "").replace("(", "").replace("+967", "").replace("00967", "").replace(" ", "");
                    numberTel.setText(number);
                    String contactNameValue= AppUtils.getContactName(number,SadadActivity.this);
                    contactname.setText(contactNameValue);
                }
                break;
        }
    }

    /**
     * Without a login, the login screen is opened and this one finished, so bindViews never runs.
     * Otherwise the views are bound before refreshBalance, whose answer writes into
     * txtBalanceUser.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sadad);

           if(!AppUtils.isLoggedIn(this)){
               Intent intent = new Intent();
               intent.setClass(SadadActivity.this,LoginActivity.class);
               intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
               startActivity(intent);
               finish();
           }
           else{
               AppUtils.setActionBarTitle(SadadActivity.this,  "التسديدات" ,"sadad");
               bindViews();
               refreshBalance();
               int colorr = ContextCompat.getColor(this, R.color.colorBackMain);
                // Integer.toHexString of the ARGB int gives "#AARRGGBB", a form that
                // Color.parseColor accepts. Example: opaque 0xFF01939F becomes "#ff01939f".
                currentColor = "#"+Integer.toHexString(colorr);
            }


    }

    /**
     * Reduces servicetype to the plain key passed to showConfirmDialog, testing yem, mtn, saba,
     * why, line and adsl in that order. No match gives an empty string.
     */
    public String detectServiceType(String mType) {
        String servName = "";
        if (mType.contains("yem")) {
            servName = "yem";
        } else if (mType.contains("mtn")) {
            servName = "mtn";
        } else if (mType.contains("saba")) {
            servName = "saba";
        } else if (mType.contains("why")) {
            servName = "why";
        }
        else if (mType.contains("line")) {
            servName = "line";
        }
        else if (mType.contains("adsl")) {
            servName = "adsl";
        }
        return servName;
    }

    /**
     * Shows only the type buttons a service offers: all three for yem and saba, "fore" and "offer"
     * for mtn, only "fore" for why, and only "rasid" for line and adsl. The query button is shown
     * for yem, line and adsl and hidden for saba, which also asks for a unit count instead of an
     * amount.
     */
    public void configureInputForService() {
        editTextSum.setHint("المبلغ");
       if(servicetype.contains("yem")){
            filterVisibleItems(linMultiChoices , new String[]{"rasid", "fore", "offer"});
            btnmobilequery.setVisibility(View.VISIBLE);
        }
        else if(servicetype.contains("mtn")){
            filterVisibleItems(linMultiChoices , new String[]{"fore", "offer"});
        }
        else if(servicetype.contains("saba")){
            filterVisibleItems(linMultiChoices , new String[]{"rasid", "fore", "offer"});
           btnmobilequery.setVisibility(View.GONE);
            editTextSum.setHint("عدد الوحدات");
        }
        else if(servicetype.contains("why")){
            filterVisibleItems(linMultiChoices , new String[]{"fore"});
        }
        else if(servicetype.contains("line")){
            filterVisibleItems(linMultiChoices , new String[]{"rasid"});
            btnmobilequery.setVisibility(View.VISIBLE);
        }
        else if(servicetype.contains("adsl")){
            filterVisibleItems(linMultiChoices , new String[]{"rasid"});
            btnmobilequery.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Works like createOfferItem but for fixed-line units. A tap selects the cell and copies its
     * price into the amount field; a second tap unselects it and empties the field.
     */
    public TextView createUnitItem(String unitName,String unitId) {

        TextView txt=new TextView(this);
        txt.setText(unitName);
        txt.setPadding(20,20,20,20);
        txt.setTextSize(18);
        txt.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        txt.setTextColor(ContextCompat.getColor(this, R.color.black));
        txt.setTag(unitId+"_"+unitName);
        LinearLayout.LayoutParams params
                = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(4, 4, 4, 4);
        txt.setLayoutParams(params);
        txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(txt.getTag().toString().contains("selected")){
                    clearSelection(txt);
                    editTextSum.setText("");
                }
                else{
                    selectItem(txt);
                    setPriceValue(unitName);
                }

            }
        });
        return	txt;
    }

    // puts the price part of "name-priceYER" into the amount field
    public void setPriceValue(String unitName){
        try {
            // Example: "Plan-500YER" gives "500". A label without "-" throws
            // ArrayIndexOutOfBoundsException, which is caught, so the field keeps its text.
            String price = unitName.split("-")[1].replace("YER", "");
            editTextSum.setText(price);
        } catch (Exception e) {
            // text without a price part is ignored
        }
    }

}
