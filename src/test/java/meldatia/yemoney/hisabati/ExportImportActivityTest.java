/*
 * Checks a backup round trip through ExportImportActivity. Export copies the database file to
 * external storage, the live client rows are then changed, and importing the chosen backup file
 * brings back the earlier rows, as a new clients list shows. The helper's connection is closed
 * before each export or import step and reopened by later queries.
 */
package meldatia.yemoney.hisabati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;

import java.io.File;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExportImportActivityTest extends HisabatiTestBase {

    @Test
    @SuppressWarnings("unchecked")
    public void exportThenImportBringsBackTheRows() {
        addClient("Ali", "777111222", "");
        addClient("Saleh", "777333444", "");
        db.close();
        ExportImportActivity a = Robolectric.buildActivity(ExportImportActivity.class).setup().get();
        a.export(null);
        // This is where the test expects the export to write the backup under external storage.
        File backup = new File(Environment.getExternalStorageDirectory(), "DaftarHisabati/backups/databases/databasehisabati");
        assertTrue(text(a.resultText).startsWith("تم تصدير قاعدة البيانات بنجاح!"));
        // Equal file lengths show that the whole database file was copied.
        assertEquals(a.getDatabasePath("databasehisabati").length(), backup.length());

        // the live rows change after the backup
        db.getWritableDatabase().delete("clients", null, null);
        addClient("Omar", "777555666", "");
        db.close();

        // importing before a file is chosen fails and leaves the database alone
        a.mimport(null);
        assertEquals("لم يتم استيراد قاعدة البيانات بنجاح! خطأ", text(a.pathText));
        assertEquals(1, count("select * from clients where client_name='Omar'"));
        db.close();

        a.showFileChooser(null);
        // The file chooser is started for a result, and sending back RESULT_OK with the backup's
        // file URI sets dbPath to that file's path.
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        assertEquals(backup.getPath(), a.dbPath);
        a.mimport(null);
        assertEquals("تم استيراد قاعدة البيانات بنجاح!", text(a.pathText));

        // A new clients list after the import shows the two backed-up clients, newest first, and
        // not the client added after the backup.
        ClientsActivity list = Robolectric.buildActivity(ClientsActivity.class).setup().get();
        waitFor(() -> list.resultsText.getVisibility() == View.GONE && list.clientsList.getAdapter() != null);
        ListAdapter rows = list.clientsList.getAdapter();
        assertEquals(2, rows.getCount());
        assertEquals("Saleh", ((HashMap<String, String>) rows.getItem(0)).get("client_name"));
        assertEquals("Ali", ((HashMap<String, String>) rows.getItem(1)).get("client_name"));
    }
}
