/*
 * Checks order storage at two layers. The first goes straight through the content resolver to
 * MyContentProvider's table. The second sends MyIntentSQLService jobs from the menu screen in demo
 * mode. Rows written by line() hold quantity both as intkol in thousandths and as a kol string,
 * and are read back through Host.order and kolAndMsg.
 */
package ua.od.restretail.fastfood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The order storage, and the rules of MyIntentSQLService under the order jobs. */
@RunWith(RobolectricTestRunner.class)
public class OrderStorageTest {

    @Rule
    public final TestRule host = Host.rule();

    /**
     * kol comes from integer division, so intkol 1500 would be stored as "1". The provider tests
     * only use whole thousands.
     */
    static ContentValues line(int cod, int intkol) {
        ContentValues values = new ContentValues();
        values.put("cod", cod);
        values.put("name", "n" + cod);
        values.put("kol", String.valueOf(intkol / 1000));
        values.put("price", "1.00");
        values.put("rsd", 0);
        values.put("intkol", intkol);
        return values;
    }

    /**
     * The base URI reports the dir type and a row URI the item type, while an unknown path throws.
     * A row URI limits query, update and delete to that row. An extra selection that doesn't match
     * the row, cod=101 against row 102, makes update change 0 rows.
     */
    @Test
    public void providerTypesAndRowUrisLimitToThatRow() {
        ContentResolver cr = Host.app().getContentResolver();
        Uri first = cr.insert(MyContentProvider.CONTENT_URI, line(101, 1000));
        Uri second = cr.insert(MyContentProvider.CONTENT_URI, line(102, 2000));
        MyContentProvider provider = (MyContentProvider) cr.acquireContentProviderClient(MyContentProvider.CONTENT_URI)
                .getLocalContentProvider();
        assertEquals("vnd.android.cursor.dir/vnd.paad.elemental", provider.getType(MyContentProvider.CONTENT_URI));
        assertEquals("vnd.android.cursor.item/vnd.paad.elemental", provider.getType(second));
        assertThrows(IllegalArgumentException.class,
                () -> provider.getType(Uri.parse("content://ua.od.restretail.provider.fastfood/other")));

        try (Cursor row = cr.query(second, new String[] {"cod"}, null, null, null)) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            assertEquals(102, row.getInt(0));
        }
        assertEquals(1, cr.update(second, line(102, 5000), null, null));
        assertEquals(0, cr.update(second, line(102, 7000), "cod=101", null));
        assertEquals("101:1000 102:5000", Host.order());
        assertEquals(1, cr.delete(first, null, null));
        assertEquals("102:5000", Host.order());
    }

    /**
     * Wraps one order line in a KeyDialog, with kol in thousandths and an optional note, and
     * starts the SQL service. Type 0 adds or changes a line and type 1 deletes it. The services
     * run before returning.
     */
    static void sql(MainActivity main, int type, int cod, String price, int kol, String msg) throws Exception {
        KeyDialog line = new KeyDialog(cod, "n" + cod, price, kol, false, msg, 0);
        main.startService(new Intent(main, MyIntentSQLService.class).putExtra("type", type).putExtra("dataLine", line));
        Host.runServices();
    }

    /**
     * Assumes exactly one row for that code. The message column comes back as the string null when
     * no note was set.
     */
    static String kolAndMsg(int cod) {
        try (Cursor c = Host.app().getContentResolver().query(MyContentProvider.CONTENT_URI, new String[] {"kol", "msg"},
                "cod=" + cod, null, null)) {
            c.moveToFirst();
            return c.getString(0) + " " + c.getString(1);
        }
    }

    /**
     * Adding 1000 and then 500 for 202 merges into one line of 1500, with kol 1.50. Total: 1.5 x
     * 12.50 + 3.00 = 18.75 + 3.00 = 21.75. A job with a note and quantity 0 changes only the note.
     * Deleting 501 leaves a total of 18.75.
     */
    @Test
    public void serviceAddsToALineChangesTheNoteDeletesAndTotals() throws Exception {
        MainActivity main = Host.demo();
        sql(main, 0, 202, "12.50", 1000, null);
        sql(main, 0, 202, "12.50", 500, null);
        sql(main, 0, 501, "3.00", 1000, null);
        assertEquals("202:1500 501:1000", Host.order());
        assertEquals("1.50 null", kolAndMsg(202));
        assertEquals("21.75", MainActivityTest.text(MainActivity.txtSumma));
        sql(main, 0, 202, null, 0, "no salt");
        assertEquals("1.50 no salt", kolAndMsg(202));
        assertEquals("202:1500 501:1000", Host.order());
        sql(main, 1, 501, null, -1, null);
        assertEquals("202:1500", Host.order());
        assertEquals("18.75", MainActivityTest.text(MainActivity.txtSumma));
    }
}
