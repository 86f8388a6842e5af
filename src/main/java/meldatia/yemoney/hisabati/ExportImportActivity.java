/*
 * Copies the app's SQLite database file, opened through getDatabasePath, to and from external
 * storage. Export writes a copy into a fixed folder under the external storage root. Import reads
 * from the path in dbPath, which is set only when a file comes back from the chooser that
 * showFileChooser opens. So the user must pick a file before running the import. Both directions
 * copy raw bytes with FileChannel.transferFrom. Import reports its outcome in pathText and export
 * in resultText, each with a toast.
 */
package meldatia.yemoney.hisabati;

import meldatia.yemoney.R;
import meldatia.yemoney.util.AppUtils;
import meldatia.yemoney.hisabati.common.AppDialogs;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class ExportImportActivity extends AppCompatActivity {

    // لعرض مسار قاعدة البيانات ونتيجة الاستيراد والتصدير
    public TextView pathText;
    public TextView resultText;
    /**
     * Starts empty, is filled in onActivityResult from the chosen file's Uri, and is read by
     * importDatabase as the source file path.
     */
    public String dbPath = "";

    private void importDatabase() {
        try {
            File sd = Environment.getExternalStorageDirectory();

            // The external storage check also decides the import, even though the import writes
            // into the app's own database file.
            if (sd.canWrite()) {
                String backupDBPath = this.dbPath;
                // The live database file, wherever this app keeps its databases.
                File currentDB_File = getDatabasePath("databasehisabati");
                File backupDB_File = new File(backupDBPath);

                // The channels close when the copy ends, whether it succeeds or throws.
                try (FileChannel src = new FileInputStream(backupDB_File).getChannel();
                     FileChannel dst = new FileOutputStream(currentDB_File).getChannel()) {
                    // transferFrom copies src.size() bytes starting at offset 0 into the target,
                    // which FileOutputStream emptied when it opened it.
                    dst.transferFrom(src, 0, src.size());
                }
                // displaying on output
                Toast.makeText(getBaseContext(), currentDB_File.toString(), Toast.LENGTH_LONG).show();
                pathText.setText("تم استيراد قاعدة البيانات بنجاح!");

            } else {
                pathText.setText("الرجاء اتاحة الصلاحيات للتطبيق لكي نتمكن من حفظ قاعدة البيانات في مجلد الملفات الخاص بالهاتف!");
            }
        } catch (Exception e) {
            // displaying on output
            Toast.makeText(getBaseContext(), e.toString(), Toast.LENGTH_LONG).show();
            pathText.setText("لم يتم استيراد قاعدة البيانات بنجاح! خطأ");

        }
    }
    /**
     * Runs on the calling thread, so the progress text set in export is replaced only after the
     * copy returns or fails.
     */
    private void exportDatabase() {
        try {
            File sd = Environment.getExternalStorageDirectory();

            if (sd.canWrite()) {
                String backupDBPath = "/DaftarHisabati/backups/databases/databasehisabati";
                File folder = new File(Environment.getExternalStorageDirectory() +
                        "/DaftarHisabati/backups/databases");

                boolean success = true;
                // mkdirs creates every missing parent in the chain; when the folder already exists
                // no call is made and success stays true.
                if (!folder.exists()) {
                    success = folder.mkdirs();
                }
                if (!success) {
                    resultText.setText("الرجاء اتاحة الصلاحيات للتطبيق لكي نتمكن من حفظ قاعدة البيانات في مجلد الملفات الخاص بالهاتف!");
                }
                // The live database is the source, and FileOutputStream creates or truncates the
                // backup file, so a newer export replaces the older one.
                File currentDB_File = getDatabasePath("databasehisabati");
                File backupDB_File = new File(sd, backupDBPath);
                try (FileChannel src = new FileInputStream(currentDB_File).getChannel();
                     FileChannel dst = new FileOutputStream(backupDB_File).getChannel()) {
                    dst.transferFrom(src, 0, src.size());
                }
                // displaying on output
                Toast.makeText(getBaseContext(), backupDB_File.toString(), Toast.LENGTH_LONG).show();
                resultText.setText("تم تصدير قاعدة البيانات بنجاح! تستطيع ايجاد ملف قاعدة البيانت على المسار التالي: " + backupDBPath);
            } else {
                resultText.setText("الرجاء اتاحة الصلاحيات للتطبيق لكي نتمكن من حفظ قاعدة البيانات في مجلد الملفات الخاص بالهاتف!");
            }
        } catch (Exception e) {
            // displaying on output
            resultText.setText("لم يتم تصدير قاعدة البيانات بنجاح! خطأ");
            Toast.makeText(getBaseContext(), e.toString(), Toast.LENGTH_LONG).show();

        }
    }
    /**
     * Sets a progress message first; because exportDatabase is synchronous, the success or error
     * text from it overwrites this message.
     */
    public void export(View view) {
        resultText.setText("جاري تصدير قاعدة البيانات...");
        exportDatabase();
    }

    public void mimport(View view) {
        pathText.setText("جاري استيراد قاعدة البيانات...");
        importDatabase();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        switch (requestCode) {
            // Request code 0 matches the one showFileChooser passes to startActivityForResult, so
            // only that chooser's result is handled here.
            case 0: {
                if (resultCode == RESULT_OK) {
                    // Get the Uri of the selected file
                    Uri uri = data.getData();
                    Toast.makeText(this, "File Uri: " + uri.toString(), Toast.LENGTH_SHORT)
                            .show();
                    try {
                        // The string returned for the Uri becomes dbPath, which importDatabase
                        // later opens as a plain File.
                        String path = AppDialogs.getPath(this, uri);
                        this.dbPath = path;
                        Toast.makeText(this, "مسار ملف قاعدة البيانت: " + path, Toast.LENGTH_SHORT).show();
                        pathText.setText("مسار ملف قاعدة البيانات: " + path);
                    } catch (Exception e) {
                        Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
                        pathText.setText("خطأ!");
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_import);
        this.pathText = findViewById(R.id.pathdb);
        this.resultText= findViewById(R.id.resExport);
        AppUtils.setActionBarTitle(this, "استيراد وتصدير بيانات التطبيق المحاسبي", "importandexport");
    }

    public void showFileChooser(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(
                    Intent.createChooser(intent, "اختر قاعدة البيانات للاستيراد"),
                    0);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "من فضلك قم بتثبيت تطبيق ادارة الملفات.",
                    Toast.LENGTH_SHORT).show();
        }
    }
}
