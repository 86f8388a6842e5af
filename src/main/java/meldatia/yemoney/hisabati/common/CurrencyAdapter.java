/*
 * Fills each currency row from a map with curr_name and id keys, reusing a recycled row when there
 * is one.
 */
package meldatia.yemoney.hisabati.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import meldatia.yemoney.R;

/**
 * Currency rows: the name, and the action views tagged "id:<id>;pos:<position>" for
 * CurrencyActivity.imgClicked.
 */
public class CurrencyAdapter extends ArrayAdapter<HashMap<String, String>> {
    private int layout;

    public CurrencyAdapter(Context context, int layout, ArrayList<HashMap<String, String>> rows) {
        super(context, layout, rows);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        }
        HashMap<String, String> currency = getItem(position);
        ((TextView) row.findViewById(R.id.txtCurrName)).setText(currency.get("curr_name"));
        // For id 2 at position 0 the tag is "id:2;pos:0".
        String tag = "id:" + currency.get("id") + ";pos:" + position;
        // These are the client layout's icon ids, so the layout passed in must define views with
        // them; otherwise findViewById returns null and setTag throws.
        row.findViewById(R.id.imgdeleteClient).setTag(tag);
        row.findViewById(R.id.imgeditClient).setTag(tag);
        return row;
    }
}
