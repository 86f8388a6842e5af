/*
 * Collects a user name and password, posts them to the server's android/login path through a
 * ServerTask, and reacts to the JSON answer that comes back on the UI thread through
 * onDataResponse. A login is accepted only when the answer's "success" is non-empty and its
 * "error" is empty. The whole answer is then kept under the "login" cache key, where
 * AppUtils.getUserData and isLoggedIn read it, and MainActivity replaces this screen. Any other
 * answer shows its error text, and an answer that can't be parsed shows a read-failure message.
 */
package meldatia.yemoney;

import meldatia.yemoney.util.AppUtils;
import meldatia.yemoney.util.ResponseListener;
import meldatia.yemoney.util.ServerTask;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements ResponseListener {
    private EditText userName, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        AppUtils.setActionBarTitle(this, "تسجيل الدخول", "login");
        userName = findViewById(R.id.username);
        password = findViewById(R.id.password);
    }

    public void login(View view) {
        // The name is trimmed but the password is not, so spaces around a password are sent as
        // typed.
        String user = userName.getText().toString().trim();
        String pass = password.getText().toString();
        if (user.isEmpty() || pass.isEmpty()) {
            AppUtils.showDialog(this, "", "من فضلك اكتب اسم المستخدم وكلمة المرور");
            return;
        }
        HashMap<String, String> postData = new HashMap<>();
        postData.put("username", user);
        postData.put("password", pass);
        ServerTask backgroundTask = new ServerTask(this, postData, null, null, "login");
        // This must be set before execute, because ServerTask.onPostExecute calls the listener
        // without checking it.
        backgroundTask.listener = this;
        backgroundTask.execute(AppUtils.buildRequest("android/login", "POST"));
    }

    @Override
    public void onDataResponse(String result, String secondcase, String... params) {
        try {
            // An empty body, which ServerTask returns on any network failure, fails to parse and
            // ends in the catch below; a missing "success" or "error" key ends there too.
            JSONObject jsonObject = new JSONObject(result);
            String success = jsonObject.getString("success");
            String errormsg = jsonObject.getString("error");
            if (!success.equals("") && errormsg.equals("")) {
                AppUtils.saveCache(this, "login", result);
                startActivity(new Intent(this, MainActivity.class));
                finish();
            } else {
                AppUtils.showDialog(this, "", errormsg);
            }
        } catch (Exception e) {
            AppUtils.showDialog(this, "", "خطأ اثناء قراءة البيانات");
        }
    }
}
