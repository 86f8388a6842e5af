/*
 * Starts the screen that matches the clicked button's id, so one click handler serves all five
 * launcher buttons.
 */
package meldatia.yemoney;

import meldatia.yemoney.hisabati.ClientsActivity;
import meldatia.yemoney.hisabati.CurrencyActivity;
import meldatia.yemoney.hisabati.ExportImportActivity;
import meldatia.yemoney.hisabati.FormOpsActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher: one button for each top-level screen.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    public void openScreen(View view) {
        Intent intent = new Intent();
        // Only these five ids set a target class; MainActivityTest clicks each button and checks
        // that it opens its own screen.
        switch (view.getId()) {
            case R.id.btnsadad:
                intent.setClass(this, SadadActivity.class);
                break;
            case R.id.btnclients:
                intent.setClass(this, ClientsActivity.class);
                break;
            case R.id.btncurrency:
                intent.setClass(this, CurrencyActivity.class);
                break;
            case R.id.btnformops:
                intent.setClass(this, FormOpsActivity.class);
                break;
            case R.id.btnexportimport:
                intent.setClass(this, ExportImportActivity.class);
                break;
        }
        startActivity(intent);
    }
}
