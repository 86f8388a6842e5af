/*
 * Clicks MainActivity's five buttons in turn and checks each started activity; the two arrays pair
 * by index.
 */
package meldatia.yemoney;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import meldatia.yemoney.hisabati.ClientsActivity;
import meldatia.yemoney.hisabati.CurrencyActivity;
import meldatia.yemoney.hisabati.ExportImportActivity;
import meldatia.yemoney.hisabati.FormOpsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void eachButtonStartsItsScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] buttons = {R.id.btnsadad, R.id.btnclients, R.id.btncurrency, R.id.btnformops, R.id.btnexportimport};
        Class<?>[] screens = {SadadActivity.class, ClientsActivity.class, CurrencyActivity.class,
                FormOpsActivity.class, ExportImportActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each step reads the one its
            // own click produced.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
