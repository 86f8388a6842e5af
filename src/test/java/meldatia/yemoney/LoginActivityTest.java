/*
 * Drives LoginActivity against a local payments server that SadadActivityTest.startServer starts;
 * the server accepts one user name and password pair. The test first checks that three screens
 * opened with no cached login start LoginActivity and finish. It then walks through the
 * empty-field dialog, a refused password, and a successful login. After that login the saved
 * answer marks the user logged in, MainActivity starts, and the server's balance is kept.
 */
package meldatia.yemoney;

import static meldatia.yemoney.SadadActivityTest.dialogMessage;
import static meldatia.yemoney.SadadActivityTest.startServer;
import static meldatia.yemoney.SadadActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import meldatia.yemoney.hisabati.ClientsActivity;
import meldatia.yemoney.hisabati.FormOpsActivity;
import meldatia.yemoney.util.AppUtils;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void logIn() throws Exception {
        // Each Robolectric test starts with empty preferences, so none of these screens finds a
        // cached login.
        for (Class<? extends Activity> screen : List.of(SadadActivity.class, ClientsActivity.class, FormOpsActivity.class)) {
            Activity closed = Robolectric.buildActivity(screen).setup().get();
            assertEquals(LoginActivity.class.getName(), shadowOf(closed).getNextStartedActivity().getComponent().getClassName());
            assertTrue(closed.isFinishing());
        }

        HttpServer server = startServer();
        try {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            login.findViewById(R.id.btnlogin).performClick();
            assertEquals("من فضلك اكتب اسم المستخدم وكلمة المرور", dialogMessage());

            ((EditText) login.findViewById(R.id.username)).setText("ali");
            ((EditText) login.findViewById(R.id.password)).setText("wrong");
            login.findViewById(R.id.btnlogin).performClick();
            // The ServerTask answer comes from a background thread and reaches the activity only
            // when waitFor idles the main looper.
            waitFor(() -> dialogMessage().equals("اسم المستخدم او كلمة المرور غير صحيحة"));
            assertFalse(AppUtils.isLoggedIn(login));

            ((EditText) login.findViewById(R.id.password)).setText("secret");
            login.findViewById(R.id.btnlogin).performClick();
            waitFor(() -> AppUtils.isLoggedIn(login));
            Intent next = shadowOf(login).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            // getUserData returns the server's balance as text, not as a number.
            assertEquals("10000", AppUtils.getUserData(login).get("balance"));
            assertTrue(login.isFinishing());
        } finally {
            // Stopping the server in finally frees its port even when an assertion fails.
            server.stop(0);
        }
    }
}
