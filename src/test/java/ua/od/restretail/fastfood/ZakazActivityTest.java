package ua.od.restretail.fastfood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The order screen as the menu screen's Order button opens it. */
@RunWith(RobolectricTestRunner.class)
public class ZakazActivityTest {

    @Rule
    public final TestRule host = Host.rule();

    /** Taps the product buttons of the current menu, one tap each. */
    static void tap(MainActivity main, int... buttons) throws Exception {
        // All taps come first, then one runServices runs every queued service in turn.
        for (int button : buttons) Host.product(main, button, R.id.btnTovarName).performClick();
        Host.runServices();
    }

    static ZakazActivity order(MainActivity main) throws Exception {
        main.findViewById(R.id.btn_zakaz).performClick();
        return Host.open(main, ZakazActivity.class);
    }

    /** The list's line at that position: code, name, price, quantity. */
    static String line(ZakazActivity zakaz, int position) {
        ListView list = zakaz.findViewById(R.id.my_list_view);
        // A null convertView makes the adapter build a fresh row, so rows can be read without the
        // list being laid out.
        View row = list.getAdapter().getView(position, null, list);
        StringBuilder sb = new StringBuilder();
        for (int id : new int[] {R.id.textCod, R.id.textName, R.id.textPrs, R.id.textKol})
            sb.append(sb.length() == 0 ? "" : " | ").append(((TextView) row.findViewById(id)).getText());
        return sb.toString();
    }

    static String total(ZakazActivity zakaz) {
        return ((TextView) zakaz.findViewById(R.id.summaZakaz)).getText().toString();
    }

    static AlertDialog send(ZakazActivity zakaz) throws Exception {
        zakaz.findViewById(R.id.butSEND).performClick();
        Host.runServices();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    /**
     * Order on an empty order only shows a toast. Three taps on 202 store 3 x 350 = 1050, shown as
     * 1.05. Total: 3.50 + 1.05 x 12.50 = 3.50 + 13.125 = 16.625, shown as 16.63.
     */
    @Test
    public void orderScreenListsTheLinesAndEditsThemOnTheKeypad() throws Exception {
        MainActivity main = Host.enter();
        main.findViewById(R.id.btn_zakaz).performClick();
        assertEquals("The order is empty", ShadowToast.getTextOfLatestToast());
        tap(main, 1);
        MainActivityTest.tapPanel(main, 2, false);
        tap(main, 4, 4, 4);
        ZakazActivity zakaz = order(main);
        assertEquals("101 | Cheeseburger | 3.50 | 1", line(zakaz, 0));
        assertEquals("202 | Potato wedges | 12.50 | 1.05", line(zakaz, 1));
        assertEquals("16.63", total(zakaz));

        ListView list = zakaz.findViewById(R.id.my_list_view);
        for (int[] keys : new int[][] {{R.id.but_2, R.id.but_OK}, {R.id.but_del}}) {
            // The item click opens the keypad for that row's line. The first pass keys 2 and OK,
            // so 101 goes from 1 to 3. The second pass deletes it, leaving 202 alone and 13.125
            // shown as 13.13.
            list.performItemClick(null, 0, list.getItemIdAtPosition(0));
            KeyActivity key = Host.keypad(zakaz, keys);
            assertEquals("Cheeseburger", ((TextView) key.findViewById(R.id.lbl_Nominal)).getText().toString());
            if (keys.length == 2) assertEquals("101 | Cheeseburger | 3.50 | 3", line(zakaz, 0));
        }
        assertEquals("202:1050", Host.order());
        assertEquals("13.13", total(zakaz));

        // Menu finishes the order screen. After it is reopened, Clear finishes it too, empties the
        // storage and zeroes the menu's total.
        zakaz.findViewById(R.id.butMENU).performClick();
        assertTrue(zakaz.isFinishing());
        zakaz = order(main);
        zakaz.findViewById(R.id.butCLR).performClick();
        Host.runServices();
        assertTrue(zakaz.isFinishing());
        assertEquals("", Host.order());
        assertEquals("0.00", MainActivityTest.text(MainActivity.txtSumma));
    }

    /**
     * Terminal 5 appears in the server log as stl=5, with every line sent: 101 at 2000 and 102 at
     * 1000. OK on the success dialog clears the order. A fresh tap is then left for more than five
     * seconds to show that the dialog's timer doesn't clear the next order.
     */
    @Test
    public void sendRecordsEveryLineAndTheSuccessDialogClearsTheOrder() throws Exception {
        Host.settings("terminal", "5");
        MainActivity main = Host.enter();
        tap(main, 1, 1, 2);
        ZakazActivity zakaz = order(main);
        AlertDialog dialog = send(zakaz);
        assertTrue(Host.serverLog().contains("order ofc=0 stl=5 ter=0 dop=0: 101*2000 102*1000 (2 of 2 lines)"));
        assertEquals("The order is sent", title(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runServices();
        assertEquals("", Host.order());
        assertTrue(zakaz.isFinishing());
        tap(main, 1);
        Thread.sleep(5500);
        Host.runServices();
        assertEquals("the dialog's timer leaves the next order alone", "101:1000", Host.order());
    }

    @Test
    public void aLineTheServerDoesNotKnowGivesTheErrorDialogAndKeepsTheOrder() throws Exception {
        MainActivity main = Host.enter();
        tap(main, 1);
        // Code 999 goes straight into storage, skipping the menu. Because the server doesn't know
        // it, the send is reported as incomplete and both lines are kept.
        ContentValues unknown = new ContentValues();
        for (String[] kv : new String[][] {{"cod", "999"}, {"name", "Gone"}, {"kol", "1"}, {"price", "1.00"}, {"rsd", "0"}, {"intkol", "1000"}})
            unknown.put(kv[0], kv[1]);
        main.getContentResolver().insert(MyContentProvider.CONTENT_URI, unknown);
        AlertDialog dialog = send(order(main));
        assertEquals("The order is not sent", title(dialog));
        assertEquals("Not every line of the order was sent", shadowOf(dialog).getMessage().toString());
        assertEquals("101:1000 999:1000", Host.order());
    }

    @Test
    public void nothingListeningGivesTheErrorDialog() throws Exception {
        MainActivity main = Host.enter();
        tap(main, 2);
        ZakazActivity zakaz = order(main);
        // The address is changed after the order screen opens, so the send goes to a port where
        // nothing listens. It reports failure and the stored order stays.
        MyAppl.ipAddress = "127.0.0.1:" + Host.freePort();
        AlertDialog dialog = send(zakaz);
        assertEquals("The order is not sent", title(dialog));
        assertEquals("102:1000", Host.order());
    }

    /**
     * In demo mode the send reports success without any server, and OK clears the stored order.
     */
    @Test
    public void demoSendShowsSuccessWithoutAServer() throws Exception {
        MainActivity main = Host.demo();
        tap(main, 3);
        AlertDialog dialog = send(order(main));
        assertEquals("The order is sent", title(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runServices();
        assertEquals("", Host.order());
    }
}
