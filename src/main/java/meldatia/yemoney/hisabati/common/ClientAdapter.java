/*
 * Fills each client row from a map with client_name, client_tel and id keys. It inflates the given
 * layout only when the list has no recycled row to hand back.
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
 * Client rows: name and phone, and the action views tagged "id:<id>;pos:<position>" for
 * ClientsActivity.imgClicked.
 */
public class ClientAdapter extends ArrayAdapter<HashMap<String, String>> {
    private int layout;

    public ClientAdapter(Context context, int layout, ArrayList<HashMap<String, String>> rows) {
        super(context, layout, rows);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row still holds the texts and tags of its previous item, so every field and
        // tag below is set again on each call.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        }
        HashMap<String, String> client = getItem(position);
        ((TextView) row.findViewById(R.id.txtClientName)).setText(client.get("client_name"));
        ((TextView) row.findViewById(R.id.txtClientTel)).setText(client.get("client_tel"));
        // For id 12 at position 3 the tag is "id:12;pos:3"; the same tag on all three icons lets
        // each one carry both the database id and the row position.
        String tag = "id:" + client.get("id") + ";pos:" + position;
        row.findViewById(R.id.imgdeleteClient).setTag(tag);
        row.findViewById(R.id.imgeditClient).setTag(tag);
        row.findViewById(R.id.imgdetailClient).setTag(tag);
        return row;
    }
}
